// Stand-in for Play Billing's BillingClient as MainActivity starts it: the bind to the Play Store finds no billing service, so it never connects.
package billing;

import android.content.Context;
import android.content.ServiceConnection;

import app.billing.BillingCallbacks;

public final class PlayBillingClient extends e2.a_2 {
    public final Context context;
    public final String libraryVersion = "6.0.1";
    public final PurchaseBroadcastManager broadcastManager;
    public ServiceConnection serviceConnection;

    public PlayBillingClient(Context context, BillingCallbacks purchasesListener) {
        super(purchasesListener);
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.broadcastManager = new PurchaseBroadcastManager(this.context);
    }

    public boolean isReady() { return a(); }
}
