/*
 * Consumer that casts its argument to BillingResult and reports it to the listener with null in
 * place of a product details list.
 */
package billing;

import java.util.function.Consumer;

public final class NullListConsumer implements Consumer {
    public final ProductDetailsListener listener;

    public NullListConsumer(ProductDetailsListener listener) {
        this.listener = listener;
    }

    @Override
    public final void accept(Object obj) {
        listener.onProductDetailsResponse((com.android.billingclient.api.BillingResult) obj, null);
    }
}
