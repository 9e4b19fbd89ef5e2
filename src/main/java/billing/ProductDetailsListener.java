/*
 * Callback receiving a BillingResult with a raw product details list, which may be null.
 */
package billing;

import java.util.List;

public interface ProductDetailsListener {
    void onProductDetailsResponse(com.android.billingclient.api.BillingResult billingResult, List productDetailsList);
}
