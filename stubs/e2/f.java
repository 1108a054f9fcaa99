// Stand-in for Play Billing's SubscriptionOfferDetails: offer token (a) and pricing phases (b.a).
package e2;

import java.util.ArrayList;

public final class f {
    public final String a;
    public final Phases b;

    public f(String offerToken, ArrayList<e_2> phases) { a = offerToken; b = new Phases(phases); }

    public static final class Phases {
        public final ArrayList a;

        public Phases(ArrayList<e_2> phases) { a = phases; }
    }
}
