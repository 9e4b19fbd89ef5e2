/*
 * A single-method callback that receives the outcome of one product details query.
 */
package billing;

import java.util.List;

/**
 * Receives a billing result with the product details it describes.
 */
public interface SkuDetailsListener {
    void onSkuDetailsResponse(com.android.billingclient.api.BillingResult billingResult, List productDetailsList);
}
