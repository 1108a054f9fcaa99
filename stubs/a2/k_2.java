// Stand-in for Play Billing's acknowledge timeout: tells the listener the service timed out.
package a2;

import listeners.BillingListener;

public final class k_2 implements Runnable {
    private final BillingListener listener;

    public k_2(int kind, billing.PlayBillingClient client, BillingListener listener) { this.listener = listener; }

    @Override
    public void run() { listener.a(new e2.c(-3, "Timeout communicating with service.")); }
}
