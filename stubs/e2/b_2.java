// Stand-in for Play Billing's BillingFlowParams.ProductDetailsParams, built from its builder (a q_2 holding details and offer token).
package e2;

public final class b_2 {
    public final g_2 productDetails;
    public final String offerToken;

    public b_2(androidx.emoji2.text.q_2 builder) {
        productDetails = (g_2) builder.b;
        offerToken = (String) builder.c_2;
    }
}
