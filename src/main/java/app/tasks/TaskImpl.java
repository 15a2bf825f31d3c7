/*
 * Completion state (complete, result, exception) is written and read under lock, and only one call
 * to setResult or setException can complete the task. Every add and continue method wraps its
 * callback in a dispatcher and passes it to listen, which queues it in listenerQueue. The
 * completing call drains the queue, or listen drains it at once when the task is already complete.
 * Continuations return a fresh TaskImpl and leave its completion to the dispatcher it is handed
 * to.
 */
package app.tasks;

import java.util.concurrent.Executor;

import tasks.TaskCallback;

/**
 * A request completed from outside, through TaskCompletionSource or a chain. Listeners are queued
 * and drained once it completes; the ones without an executor run on the main thread.
 */
public final class TaskImpl<TResult> extends Request<TResult> {
    public final Object lock = new Object();
    public final ListenerQueue<TResult> listenerQueue = new ListenerQueue<>();
    public boolean complete;
    public boolean canceled;
    public TResult result;
    public Exception exception;

    public final void setResult(TResult result) {
        synchronized (lock) {
            checkNotComplete();
            complete = true;
            this.result = result;
        }
        // The lock is released before draining, so dispatch never runs while holding it.
        listenerQueue.drainListeners(this);
    }

    public final void setException(Exception exception) {
        // Checked before taking the lock, so a null argument leaves the task incomplete;
        // isSuccessful relies on a non-null exception to tell failure from success.
        if (exception == null) {
            throw new NullPointerException("Exception must not be null");
        }
        synchronized (lock) {
            checkNotComplete();
            complete = true;
            this.exception = exception;
        }
        listenerQueue.drainListeners(this);
    }

    private void checkNotComplete() {
        if (complete) {
            // A second completion throws; the earlier exception, or null after setResult, is
            // attached as the cause.
            throw new TaskStateException("Task is already complete", exception);
        }
    }

    /**
     * The listener is queued before complete is read. If another thread completes in between, its
     * own drain finds the listener; if the task was already complete, this drain runs it, so late
     * listeners are not lost.
     */
    private Request<TResult> listen(CompletionListener<TResult> listener) {
        listenerQueue.addListener(listener);
        synchronized (lock) {
            if (!complete) {
                return this;
            }
        }
        listenerQueue.drainListeners(this);
        return this;
    }

    @Override
    public final Request<TResult> addCompleteListener(TaskCallback<TResult> listener) {
        return listen(new CompleteDispatcher(TaskExecutors.mainThreadExecutor, listener));
    }

    @Override
    public final Request<TResult> addOnFailureListener(OnFailureListener listener) {
        return addOnFailureListener(TaskExecutors.mainThreadExecutor, listener);
    }

    @Override
    public final Request<TResult> addOnFailureListener(Executor executor, OnFailureListener listener) {
        return listen(new FailureDispatcher<>(executor, listener));
    }

    @Override
    public final Request<TResult> addOnSuccessListener(DirectExecutor executor, Consumer<TResult> listener) {
        // With DirectExecutor the listener runs on the thread doing the drain: the completing
        // thread, or the one adding the listener after completion.
        return listen(new CompletionNotifier(executor, listener));
    }

    public final Request<TResult> addOnCanceledListener(DirectExecutor executor, OnCanceledListener listener) {
        return listen(new CompletionNotifier(executor, listener));
    }

    @Override
    public final <TContinuationResult> Request<TContinuationResult> continueWith(Continuation<TResult, TContinuationResult> continuation) {
        // The new task is returned incomplete, before the continuation has run.
        TaskImpl<TContinuationResult> task = new TaskImpl<>();
        listen(new CompleteDispatcher(TaskExecutors.mainThreadExecutor, continuation, task));
        return task;
    }

    @Override
    public final <TContinuationResult> Request<TContinuationResult> continueWithTask(Continuation<TResult, Request<TContinuationResult>> continuation) {
        TaskImpl<TContinuationResult> task = new TaskImpl<>();
        listen(new ChainedTask<>(TaskExecutors.mainThreadExecutor, continuation, task));
        return task;
    }

    public final boolean isComplete() {
        synchronized (lock) {
            return complete;
        }
    }

    @Override
    public final Exception getException() {
        synchronized (lock) {
            return exception;
        }
    }

    @Override
    public final TResult getResult() {
        synchronized (lock) {
            return result;
        }
    }

    @Override
    public final boolean isCanceled() {
        synchronized (lock) {
            return canceled;
        }
    }

    @Override
    public final boolean isSuccessful() {
        synchronized (lock) {
            // setResult(null) still counts as success: complete is true, canceled false and
            // exception null.
            return complete && !canceled && exception == null;
        }
    }
}
