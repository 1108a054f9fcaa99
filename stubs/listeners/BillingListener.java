// Stand-in for the app's acknowledge-purchase listener: logs the acknowledge outcome of a purchase.
package listeners;

import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.syrivex.word.search.generator.MainActivity;

public final class BillingListener {
    public final int kind;
    public final Purchase purchase;
    public final MainActivity activity;

    public BillingListener(int kind, Purchase purchase, MainActivity activity) {
        this.kind = kind;
        this.purchase = purchase;
        this.activity = activity;
    }

    /** onAcknowledgePurchaseResponse */
    public void a(e2.c result) { Log.d("BillingClient", "acknowledge " + purchase.a() + ": " + result); }
}
