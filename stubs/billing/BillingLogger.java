// Stand-in for Play Billing's event logger: writes each setup/acknowledge event to the log.
package billing;

import android.util.Log;

public final class BillingLogger {
    public void S(Object successEvent) { Log.d("BillingClient", "event " + successEvent); }

    public void R(Object failureEvent) { Log.d("BillingClient", "event " + failureEvent); }
}
