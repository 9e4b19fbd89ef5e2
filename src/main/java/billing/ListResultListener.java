/*
 * A single-method callback, so a lambda can receive each billing list result.
 */
package billing;

import java.util.List;

/**
 * Receives a billing result with the list it describes, which ListResultConsumer never leaves null.
 */
public interface ListResultListener {
    void onListResult(com.android.billingclient.api.BillingResult billingResult, List list);
}
