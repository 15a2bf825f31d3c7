/*
 * Abstract contract for a one-shot asynchronous result. Every add and continue method returns a
 * request, so calls can be chained; TaskImpl is the implementation completed from outside.
 */
package app.tasks;

import java.util.concurrent.Executor;

import tasks.TaskCallback;

/**
 * A piece of work that completes once, with a result, an exception, or cancelled. Listeners and
 * continuations added after completion still run.
 */
public abstract class Request<TResult> {
    public abstract Request<TResult> addCompleteListener(TaskCallback<TResult> listener);

    public abstract Request<TResult> addOnFailureListener(OnFailureListener listener);

    public abstract Request<TResult> addOnFailureListener(Executor executor, OnFailureListener listener);

    /**
     * Success listeners take a DirectExecutor, so they run synchronously on whichever thread
     * drains the listeners.
     */
    public abstract Request<TResult> addOnSuccessListener(DirectExecutor executor, Consumer<TResult> listener);

    /**
     * The continuation's return value is the result of the returned request.
     */
    public abstract <TContinuationResult> Request<TContinuationResult> continueWith(Continuation<TResult, TContinuationResult> continuation);

    /**
     * The continuation returns a request; the returned request completes when that one does.
     */
    public abstract <TContinuationResult> Request<TContinuationResult> continueWithTask(Continuation<TResult, Request<TContinuationResult>> continuation);

    /**
     * Null while the request is incomplete or succeeded, as TaskImpl sets it only in setException.
     */
    public abstract Exception getException();

    public abstract TResult getResult();

    public abstract boolean isCanceled();

    public abstract boolean isSuccessful();
}
