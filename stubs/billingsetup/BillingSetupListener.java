// Stand-in for the app's billing setup listener: the stand-in client never connects, so the setup ends unavailable and the user stays unpaid.
package billingsetup;

import android.util.Log;

import com.syrivex.word.search.generator.MainActivity;

import e2.c;

public final class BillingSetupListener {
    public final MainActivity activity;

    public BillingSetupListener(MainActivity activity) { this.activity = activity; }

    public void onSetupFinished(c result) {
        Log.d("BillingClient", "Billing setup finished: " + result);
    }
}
