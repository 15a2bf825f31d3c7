/*
 * Forwards a finished request through an executor in one of two modes, fixed by the constructor.
 * Kind 0 pairs a continuation with a TaskImpl and always dispatches on the main-thread executor.
 * Kind 1 wraps a TaskCallback and dispatches only if the listener is non-null, which is checked
 * under the instance lock.
 */
package app.tasks;

import java.util.concurrent.Executor;

import dispatch.DispatchRunnable;

import tasks.TaskCallback;

public final class CompleteDispatcher implements CompletionListener {
    public final Object lock;
    public final Object listener;
    public final Executor executor;
    public final int kind; // 0 = continuation on the main thread executor, 1 = completion callback

    public CompleteDispatcher(MainThreadExecutor executor, Continuation continuation, TaskImpl task) {
        kind = 0;
        this.executor = executor;
        // In this mode the lock field holds the continuation and listener holds the task; the kind
        // 0 path never synchronizes on it.
        this.lock = continuation;
        this.listener = task;
    }

    public CompleteDispatcher(Executor executor, TaskCallback callback) {
        kind = 1;
        this.lock = new Object();
        this.executor = executor;
        this.listener = callback;
    }

    @Override
    public final void onComplete(Request request) {
        switch (kind) {
            case 0:
                executor.execute(new DispatchRunnable(this, request, 1));
                return;
            default: {
                synchronized (lock) {
                    if (listener == null) {
                        return;
                    }
                }
                executor.execute(new DispatchRunnable(this, request, 2));
            }
        }
    }
}
