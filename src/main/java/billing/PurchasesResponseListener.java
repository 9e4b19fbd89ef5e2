/*
 * Callback receiving a BillingResult together with a raw list of purchases.
 */
package billing;

import java.util.List;

public interface PurchasesResponseListener {
    void onPurchasesResponse(com.android.billingclient.api.BillingResult billingResult, List purchases);
}
