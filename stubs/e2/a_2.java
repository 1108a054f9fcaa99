// Stand-in for Play Billing's BillingClientImpl: never connected, so every request answers SERVICE_DISCONNECTED and nothing is bought.
package e2;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import app.billing.BillingCallbacks;
import billing.BillingLogger;

public abstract class a_2 {
    /** 0 disconnected, 1 connecting, 2 connected, 3 closed. */
    public int connectionState = 0;
    /** Whether the connected service can acknowledge purchases. */
    public boolean l = false;
    public final BillingLogger logger = new BillingLogger();
    public final BillingCallbacks purchasesListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ExecutorService executor;

    protected a_2(BillingCallbacks purchasesListener) { this.purchasesListener = purchasesListener; }

    /** isReady */
    public boolean a() { return connectionState == 2; }

    public Handler e() { return mainHandler; }

    /** The result that stands for the current connection state. */
    public c g() { return connectionState == 0 || connectionState == 3 ? l_2.j : new c(6, "An internal error occurred."); }

    /** Runs the call on a worker thread; the timeout runnable runs on the handler if it has not finished by then. */
    public Future<?> h(Callable<?> call, long timeoutMs, Runnable onTimeout, Handler handler) {
        if (executor == null) executor = Executors.newSingleThreadExecutor();
        Future<?> future = executor.submit(call);
        handler.postDelayed(() -> { if (!future.isDone()) { future.cancel(true); onTimeout.run(); } }, (long) (timeoutMs * 0.95));
        return future;
    }

    /** launchBillingFlow: without a connection the purchase listener hears SERVICE_DISCONNECTED. */
    public c b(Activity activity, com.google.android.gms.internal.ads.o8 params) {
        c result = l_2.j;
        mainHandler.post(() -> purchasesListener.onPurchasesUpdated(result, null));
        return result;
    }

    /** queryProductDetailsAsync: no service, so no details. */
    public void c(p1.k_2 params, BillingCallbacks listener) {
        mainHandler.post(() -> listener.onProductDetailsResponse(g(), new ArrayList()));
    }
}
