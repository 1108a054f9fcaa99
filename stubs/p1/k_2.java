// Stand-in for Play Billing's QueryProductDetailsParams: the product list taken from its builder.
package p1;

import java.util.List;

public final class k_2 {
    public final List products;

    public k_2(androidx.fragment.app.d_2 builder) { products = (List) builder.b; }
}
