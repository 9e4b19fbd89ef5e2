/*
 * When run, checks the future and, only if it is neither done nor cancelled, cancels it with
 * interruption, logs a warning and runs the onTimeout callback if one was given; otherwise it does
 * nothing.
 */
package billing;

import android.util.Log;

import java.util.concurrent.Future;

public final class TimeoutTask implements Runnable {
    public final Future future;
    public final Runnable onTimeout;

    public TimeoutTask(Future future, Runnable onTimeout) {
        this.future = future;
        this.onTimeout = onTimeout;
    }

    @Override
    public final void run() {
        if (!future.isDone() && !future.isCancelled()) {
            future.cancel(true);
            Log.w("BillingClient", "Async task is taking too long, cancel it!");
            if (onTimeout != null) {
                onTimeout.run();
            }
        }
    }
}
