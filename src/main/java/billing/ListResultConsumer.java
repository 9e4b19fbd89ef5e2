/*
 * Consumer that casts its argument to BillingResult, so any other type throws ClassCastException,
 * and reports it to the listener with a new empty list.
 */
package billing;

import java.util.ArrayList;
import java.util.function.Consumer;

public final class ListResultConsumer implements Consumer {
    public final ListResultListener listener;

    public ListResultConsumer(ListResultListener listener) {
        this.listener = listener;
    }

    @Override
    public final void accept(Object obj) {
        listener.onListResult((com.android.billingclient.api.BillingResult) obj, new ArrayList());
    }
}
