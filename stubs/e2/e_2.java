// Stand-in for Play Billing's PricingPhase: formatted price (a) and billing period such as "P1M" (b).
package e2;

public final class e_2 {
    public final String a;
    public final String b;

    public e_2(String formattedPrice, String billingPeriod) { a = formattedPrice; b = billingPeriod; }
}
