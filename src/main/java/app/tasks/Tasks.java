/*
 * Blocks a background thread until a TaskImpl finishes, then unwraps its outcome. A result is
 * returned, cancellation becomes a CancellationException, and failure becomes an
 * ExecutionException that wraps the task's exception. A task that is already complete skips
 * listener registration and the latch.
 */
package app.tasks;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import checks.ThreadGuard;

public final class Tasks {
    public static Object await(TaskImpl task) throws InterruptedException, ExecutionException {
        ThreadGuard.checkNotMainThread("Must not be called on the main application thread");
        if (task == null) {
            throw new NullPointerException("Task must not be null");
        }
        if (task.isComplete()) {
            return getResult(task);
        }
        AwaitListener listener = new AwaitListener();
        DirectExecutor executor = TaskExecutors.directExecutor;
        // One listener covers all three outcomes; whichever fires first opens the latch.
        task.addOnSuccessListener(executor, listener);
        task.addOnFailureListener(executor, listener);
        task.addOnCanceledListener(executor, listener);
        // Blocks until the task succeeds, fails or is canceled
        listener.latch.await();
        return getResult(task);
    }

    public static Object getResult(TaskImpl task) throws ExecutionException {
        if (task.isSuccessful()) {
            return task.getResult();
        }
        // Cancellation is checked before failure, so a canceled task never reports its exception.
        if (task.canceled) {
            throw new CancellationException("Task is already canceled");
        }
        throw new ExecutionException(task.getException());
    }
}
