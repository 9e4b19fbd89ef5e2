/*
 * Consumer that hands its argument to b_2.a and then throws IllegalArgumentException on every
 * call.
 */
package billing;

import java.util.function.Consumer;

public final class NullCheckConsumer implements Consumer {
    @Override
    public final void accept(Object obj) {
        android.support.v4.media.session.b_2.a(obj);
        throw new IllegalArgumentException("ProductDetailsParams cannot be null.");
    }
}
