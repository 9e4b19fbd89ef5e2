/*
 * Predicate that hands each argument to b_2.a and then returns false for every input.
 */
package billing;

import java.util.function.Predicate;

public final class NeverMatchPredicate implements Predicate {
    @Override
    public final boolean test(Object obj) {
        android.support.v4.media.session.b_2.a(obj);
        return false;
    }
}
