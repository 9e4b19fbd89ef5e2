package billing;

import com.google.android.gms.internal.play_billing.d1_2;

import java.util.concurrent.Future;

/**
 * Watchdog that cancels a still-running future and then runs the optional timeout callback.
 */
public final class TimeoutTask implements Runnable {
    public final Future future;
    public final Runnable onTimeout;

    public TimeoutTask(Future future, Runnable onTimeout) {
        this.future = future;
        this.onTimeout = onTimeout;
    }

    @Override
    public final void run() {
        Future future = this.future;
        // Done or cancelled futures are left alone, so onTimeout runs only when this task does the
        // cancelling.
        if (!future.isDone() && !future.isCancelled()) {
            Runnable onTimeout = this.onTimeout;
            future.cancel(true);
            d1_2.j("BillingClient", "Async task is taking too long, cancel it!");
            if (onTimeout != null) {
                onTimeout.run();
            }
        }
    }
}
