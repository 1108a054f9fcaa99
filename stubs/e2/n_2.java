// Stand-in for Play Billing's acknowledge call: the stand-in client has no service, so it answers SERVICE_DISCONNECTED.
package e2;

import java.util.concurrent.Callable;

import listeners.BillingListener;

public final class n_2 implements Callable<Object> {
    private final billing.PlayBillingClient client;
    private final a3.g2_2 params;
    private final BillingListener listener;

    public n_2(billing.PlayBillingClient client, a3.g2_2 params, BillingListener listener, int kind) {
        this.client = client;
        this.params = params;
        this.listener = listener;
    }

    @Override
    public Object call() {
        client.e().post(() -> listener.a(l_2.j));
        return null;
    }
}
