// Stand-in for Play Billing's BillingFlowParams: the product details params and the subscription update params.
package com.google.android.gms.internal.ads;

import java.util.List;

public final class o8 {
    public final List productDetailsParams;
    public final e1_2 subscriptionUpdate;

    public o8(List productDetailsParams, e1_2 subscriptionUpdate) {
        this.productDetailsParams = productDetailsParams;
        this.subscriptionUpdate = subscriptionUpdate;
    }
}
