/*
 * Callback receiving a BillingResult together with a raw list of purchase history entries.
 */
package billing;

import java.util.List;

public interface PurchaseHistoryListener {
    void onPurchaseHistoryResponse(com.android.billingclient.api.BillingResult billingResult, List purchaseHistoryList);
}
