/*
 * Checks Tasks.await against TaskCompletionSource tasks. On a background thread await returns the
 * result once it is set, or rethrows the failure. On the test's own thread, which Robolectric
 * treats as the main looper thread, await throws IllegalStateException. A single-thread executor
 * hosts the blocked calls.
 */
package app.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Tasks.await on a TaskCompletionSource task: blocks a background thread, refused on the main one. */
@RunWith(RobolectricTestRunner.class)
public class TasksAwaitTest {
    private final ExecutorService background = Executors.newSingleThreadExecutor();

    @Test
    public void awaitOnABackgroundThreadReturnsTheOutcome() throws Exception {
        TaskCompletionSource<String> source = new TaskCompletionSource<>();
        Future<Object> waiting = background.submit(() -> Tasks.await(source.task));
        // The pause lets the background thread reach await before the check.
        Thread.sleep(100);
        assertFalse(waiting.isDone());
        source.task.setResult("saved");
        assertEquals("saved", waiting.get(5, TimeUnit.SECONDS));

        TaskCompletionSource<String> failing = new TaskCompletionSource<>();
        Future<Object> failed = background.submit(() -> Tasks.await(failing.task));
        Exception cause = new Exception("gone");
        assertTrue(failing.trySetException(cause));
        // A second trySetException on a completed source returns false and keeps the first cause.
        assertFalse(failing.trySetException(new Exception("second")));
        try {
            failed.get(5, TimeUnit.SECONDS);
            fail();
        } catch (ExecutionException e) {
            // Two layers of wrapping: Future.get wraps what the call threw, and await wraps the
            // task's failure once more, so the original cause is two getCause calls down.
            assertSame(cause, e.getCause().getCause());
        }
    }

    @Test
    public void awaitIsRefusedOnTheMainThread() throws Exception {
        TaskCompletionSource<String> source = new TaskCompletionSource<>();
        // The task is already complete, so the refusal happens before any result is looked at.
        source.task.setResult("done");
        try {
            Tasks.await(source.task);
            fail();
        } catch (IllegalStateException e) {
            assertEquals("Must not be called on the main application thread", e.getMessage());
        }
    }
}
