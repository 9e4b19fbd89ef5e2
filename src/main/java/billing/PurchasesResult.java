/*
 * Immutable pairing of a BillingResult and a purchases list, both stored exactly as passed; the
 * list reference itself is kept, so later changes to that list show through getPurchases.
 */
package billing;

import java.util.List;

public final class PurchasesResult {
    private final List purchases;
    private final com.android.billingclient.api.BillingResult billingResult;

    public PurchasesResult(com.android.billingclient.api.BillingResult billingResult, List purchases) {
        this.purchases = purchases;
        this.billingResult = billingResult;
    }

    public final com.android.billingclient.api.BillingResult getBillingResult() {
        return billingResult;
    }

    public final List getPurchases() {
        return purchases;
    }
}
