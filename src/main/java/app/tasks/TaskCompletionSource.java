/*
 * Owns a TaskImpl and lets a producer fail it once: the first exception wins and drains the task's
 * listeners, and later calls return false.
 */
package app.tasks;

public final class TaskCompletionSource<TResult> {
    public final TaskImpl<TResult> task = new TaskImpl<>();

    public final boolean trySetException(Exception exception) {
        if (exception == null) {
            // A null exception is rejected before any task state changes.
            throw new NullPointerException("Exception must not be null");
        }
        synchronized (task.lock) {
            if (task.complete) {
                return false;
            }
            task.complete = true;
            task.exception = exception;
        }
        task.listenerQueue.drainListeners(task);
        return true;
    }
}
