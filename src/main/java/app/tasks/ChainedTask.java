/*
 * Links a source request to a dependent TaskImpl. Success goes to task.setResult, failure to
 * task.setException, and cancellation marks the task complete and canceled under its lock and then
 * drains its listeners. When the source request completes, this listener and the request are
 * wrapped in a CompletionRunnable and handed to the main-thread executor.
 */
package app.tasks;

import java.util.concurrent.Executor;

import dispatch.CompletionRunnable;

public final class ChainedTask<TResult, TContinuationResult> implements Consumer<TContinuationResult>, OnFailureListener, OnCanceledListener, CompletionListener {
    public final Executor executor;
    public final Continuation<TResult, Request<TContinuationResult>> continuation;
    public final TaskImpl<TContinuationResult> task;

    public ChainedTask(MainThreadExecutor executor, Continuation continuation, TaskImpl task) {
        this.executor = executor;
        this.continuation = continuation;
        this.task = task;
    }

    @Override
    public final void onCanceled() {
        synchronized (task.lock) {
            // A task that is already complete is left alone, so a late cancel cannot overwrite its
            // outcome.
            if (task.complete) {
                return;
            }
            task.complete = true;
            task.canceled = true;
        }
        // Listeners are drained outside the lock, so their callbacks never run while task.lock is
        // held.
        task.listenerQueue.drainListeners(task);
    }

    @Override
    public final void onSuccess(TContinuationResult result) {
        task.setResult(result);
    }

    @Override
    public final void onFailure(Exception exception) {
        task.setException(exception);
    }

    @Override
    public final void onComplete(Request request) {
        executor.execute(new CompletionRunnable(this, request, 1));
    }
}
