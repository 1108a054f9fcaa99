// Stand-in for Play Billing's QueryProductDetailsParams.Product.Builder: product id (a) and type (b).
package e2;

public final class h_2 {
    public String a;
    public String b;

    /** build */
    public Product a() {
        if (a == null) throw new IllegalArgumentException("Product id must be provided.");
        if (b == null) throw new IllegalArgumentException("Product type must be provided.");
        return new Product(a, b);
    }

    public static final class Product {
        public final String productId;
        public final String productType;

        Product(String productId, String productType) { this.productId = productId; this.productType = productType; }
    }
}
