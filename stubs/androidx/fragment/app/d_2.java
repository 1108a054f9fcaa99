// Stand-in for two merged Play classes: the app-update component (b = provider of the update manager) and the product-details query builder (b = product list).
package androidx.fragment.app;

import java.util.ArrayList;
import java.util.List;

public final class d_2 {
    public Object b;

    public d_2(integration.UpdateContext context) { b = new inject.Provider(context); }

    public d_2(int kind, boolean unused) { }

    /** setProductList */
    public d_2 A(List products) { b = new ArrayList(products); return this; }
}
