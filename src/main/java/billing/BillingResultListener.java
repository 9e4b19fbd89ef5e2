/*
 * Callback interface receiving a single BillingResult from the Play Billing library.
 */
package billing;

public interface BillingResultListener {
    void onBillingResult(com.android.billingclient.api.BillingResult billingResult);
}
