/*
 * Passed to continueWith or continueWithTask; then may throw any checked exception.
 */
package app.tasks;

/**
 * Runs after a request completes, whatever its outcome, and receives that request.
 */
public interface Continuation<TResult, TContinuationResult> {
    TContinuationResult then(Request<TResult> task) throws Exception;
}
