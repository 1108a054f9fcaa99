// Stand-in for Play Billing's service connection: there is no billing service API to talk to, so a bound service still ends the setup as unavailable.
package billing;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import billingsetup.BillingSetupListener;

public final class BillingServiceConnection implements ServiceConnection {
    private final PlayBillingClient client;
    private final BillingSetupListener listener;

    public BillingServiceConnection(PlayBillingClient client, BillingSetupListener listener) {
        this.client = client;
        this.listener = listener;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        client.connectionState = 0;
        listener.onSetupFinished(BillingResults.serviceUnavailable);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) { client.connectionState = 0; }
}
