/*
 * Holds one shared MainThreadExecutor and one shared DirectExecutor for callers.
 */
package app.tasks;

public final class TaskExecutors {
    public static final MainThreadExecutor mainThreadExecutor = new MainThreadExecutor();
    public static final DirectExecutor directExecutor = new DirectExecutor();
}
