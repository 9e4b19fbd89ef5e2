package billing;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Reports a billing result to ListResultListener with a fresh empty list rather than null.
 */
public final class ListResultConsumer implements Consumer {
    public final ListResultListener listener;

    public ListResultConsumer(ListResultListener listener) {
        this.listener = listener;
    }

    @Override
    public final void accept(Object obj) {
        // A non-BillingResult argument throws ClassCastException.
        com.android.billingclient.api.BillingResult billingResult = (com.android.billingclient.api.BillingResult) obj;
        ListResultListener listener = this.listener;
        List arrayList = new ArrayList();
        listener.onListResult(billingResult, arrayList);
    }
}
