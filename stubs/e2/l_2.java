// Stand-in for Play Billing's table of fixed BillingResults.
package e2;

public final class l_2 {
    public static final c b = new c(-2, "Client does not support this feature.");
    public static final c g = new c(5, "Invalid purchase token.");
    public static final c j = new c(-1, "Service connection is disconnected.");
}
