// The app's own billing setup listener: it logs how the setup finished (the stand-in client never connects, so the user stays unpaid).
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
