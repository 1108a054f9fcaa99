// Stand-in for Play Billing's AcknowledgePurchaseParams: the purchase token (a).
package a3;

public final class g2_2 {
    public String a;
}
