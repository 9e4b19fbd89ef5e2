// Stand-in for the Play Billing library's SkuDetails: the product that a billing flow is for.
package com.android.billingclient.api;

public final class SkuDetails {
    final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
