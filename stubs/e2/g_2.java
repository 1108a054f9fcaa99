// Stand-in for Play Billing's ProductDetails: product id (c), subscription offers (h), one-time offer (a()).
package e2;

import java.util.List;

public final class g_2 {
    public final String c;
    public final List h;
    private final OneTimeOffer offer;

    public g_2(String productId, List subscriptionOffers, OneTimeOffer offer) {
        this.c = productId;
        this.h = subscriptionOffers;
        this.offer = offer;
    }

    public OneTimeOffer a() { return offer; }

    /** A one-time purchase offer: formatted price (a) and offer token (b). */
    public static final class OneTimeOffer {
        public final String a;
        public final String b;

        public OneTimeOffer(String formattedPrice, String offerToken) { a = formattedPrice; b = offerToken; }
    }
}
