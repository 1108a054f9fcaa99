// Stand-in for Play Billing's BillingClient (BillingClientImpl): the bind to the Play Store finds no billing service, so it never connects; every request answers SERVICE_DISCONNECTED and nothing is bought.
package billing;

import android.app.Activity;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import app.billing.BillingCallbacks;

public final class PlayBillingClient {
    public final Context context;
    public final String libraryVersion = "6.0.1";
    public final PurchaseBroadcastManager broadcastManager;
    public ServiceConnection serviceConnection;

    /** 0 disconnected, 1 connecting, 2 connected, 3 closed. */
    public int connectionState = 0;
    /** Whether the connected service can acknowledge purchases. */
    public boolean l = false;
    public final BillingLogger logger = new BillingLogger();
    public final BillingCallbacks purchasesListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ExecutorService executor;

    public PlayBillingClient(Context context, BillingCallbacks purchasesListener) {
        this.purchasesListener = purchasesListener;
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.broadcastManager = new PurchaseBroadcastManager(this.context);
    }

    /** isReady */
    public boolean a() { return connectionState == 2; }

    public boolean isReady() { return a(); }

    public Handler e() { return mainHandler; }

    /** The result that stands for the current connection state. */
    public e2.c g() { return connectionState == 0 || connectionState == 3 ? e2.l_2.j : new e2.c(6, "An internal error occurred."); }

    /** Runs the call on a worker thread; the timeout runnable runs on the handler if it has not finished by then. */
    public Future<?> h(Callable<?> call, long timeoutMs, Runnable onTimeout, Handler handler) {
        if (executor == null) executor = Executors.newSingleThreadExecutor();
        Future<?> future = executor.submit(call);
        handler.postDelayed(() -> { if (!future.isDone()) { future.cancel(true); onTimeout.run(); } }, (long) (timeoutMs * 0.95));
        return future;
    }

    /** launchBillingFlow: without a connection the purchase listener hears SERVICE_DISCONNECTED. */
    public e2.c b(Activity activity, com.google.android.gms.internal.ads.o8 params) {
        e2.c result = e2.l_2.j;
        mainHandler.post(() -> purchasesListener.onPurchasesUpdated(result, null));
        return result;
    }

    /** queryProductDetailsAsync: no service, so no details. */
    public void c(p1.k_2 params, BillingCallbacks listener) {
        mainHandler.post(() -> listener.onProductDetailsResponse(g(), new ArrayList()));
    }
}
