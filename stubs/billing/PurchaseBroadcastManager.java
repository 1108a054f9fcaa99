// Stand-in for Play Billing's broadcast manager: holds the context (b) and the purchase receiver (c_2).
package billing;

import android.content.Context;

public final class PurchaseBroadcastManager {
    public final Object b;
    public final Object c_2;

    public PurchaseBroadcastManager(Context context) {
        b = context;
        c_2 = new PurchaseReceiver(this);
    }
}
