/*
 * Exercises three billing helpers on their own. TimeoutTask cancels a future only while it is
 * still running, and reports each cancellation once through its callback. A completed future and
 * the counter are left untouched. The ConsumeParams builder refuses to build without a purchase
 * token. ListResultConsumer turns a null list into an empty one before handing it on.
 */
package billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingPiecesTest {

    @Test
    public void timeoutCancelsOnlyARunningFuture() {
        AtomicInteger timeouts = new AtomicInteger();
        CompletableFuture<String> running = new CompletableFuture<>();
        new TimeoutTask(running, timeouts::incrementAndGet).run();
        assertTrue(running.isCancelled());
        assertEquals(1, timeouts.get());

        CompletableFuture<String> done = CompletableFuture.completedFuture("done");
        // The completed future is neither cancelled nor counted, so the count stays at 1.
        new TimeoutTask(done, timeouts::incrementAndGet).run();
        assertFalse(done.isCancelled());
        assertEquals(1, timeouts.get());
    }

    @Test
    public void consumeParamsNeedAToken() {
        assertEquals("t1", ConsumeParams.newBuilder().setPurchaseToken("t1").build().getPurchaseToken());
        try {
            ConsumeParams.newBuilder().build();
            fail("a missing token must be refused");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void listResultConsumerHandsOnAnEmptyList() {
        List[] received = new List[1];
        // The raw List array gives the lambda somewhere to store what it receives.
        new ListResultConsumer((result, list) -> received[0] = list).accept(null);
        assertNotNull(received[0]);
        assertTrue(received[0].isEmpty());
    }
}
