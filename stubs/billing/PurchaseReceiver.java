// Stand-in for Play Billing's purchase broadcast receiver: with no Play Store there is no sender to trust, so a broadcast grants nothing.
package billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public final class PurchaseReceiver extends BroadcastReceiver {
    public boolean registered;
    public final PurchaseBroadcastManager manager;

    public PurchaseReceiver(PurchaseBroadcastManager manager) { this.manager = manager; }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.w("BillingClient", "Ignoring purchase broadcast " + intent.getAction() + ": no Play Store billing service");
    }
}
