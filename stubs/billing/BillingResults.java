// Stand-in for Play Billing's fixed BillingResults that the setup reports.
package billing;

import e2.c;

public final class BillingResults {
    public static final c ok = new c(0, "");
    public static final c connecting = new c(5, "Client is already in the process of connecting to the billing service.");
    public static final c clientClosed = new c(5, "Billing client was already closed and can't be reused.");
    public static final c serviceUnavailable = new c(3, "Billing service unavailable on device.");
}
