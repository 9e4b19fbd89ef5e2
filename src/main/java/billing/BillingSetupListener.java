/*
 * Callback pair: one takes the setup BillingResult, the other takes a disconnect notice.
 */
package billing;

public interface BillingSetupListener {
    void onBillingSetupFinished(com.android.billingclient.api.BillingResult billingResult);

    void onBillingServiceDisconnected();
}
