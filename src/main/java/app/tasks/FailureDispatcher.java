/*
 * Adapts the completion listener queue to an OnFailureListener. onComplete drops successful and
 * canceled requests, then queues a CompletionRunnable on the chosen executor, built from this
 * dispatcher and the request. TaskImpl creates one per addOnFailureListener call, with the main
 * thread executor when the caller gives none.
 */
package app.tasks;

import java.util.concurrent.Executor;

import dispatch.CompletionRunnable;

/**
 * Passes outcomes that are neither successful nor canceled to the listener on the given executor.
 */
public final class FailureDispatcher<TResult> implements CompletionListener<TResult> {
    public final Object lock = new Object();
    public final Executor executor;
    public final OnFailureListener listener;

    public FailureDispatcher(Executor executor, OnFailureListener listener) {
        this.executor = executor;
        this.listener = listener;
    }

    @Override
    public final void onComplete(Request<TResult> request) {
        // Only dispatched when the task neither succeeded nor was canceled
        if (request.isSuccessful() || request.isCanceled()) {
            return;
        }
        // A null listener ends dispatch; execution is queued outside the lock.
        synchronized (lock) {
            if (listener == null) {
                return;
            }
        }
        executor.execute(new CompletionRunnable(this, request, 2));
    }
}
