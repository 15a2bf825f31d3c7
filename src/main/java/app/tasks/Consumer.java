/*
 * Success callback handed to Request.addOnSuccessListener together with its executor.
 */
package app.tasks;

/**
 * Receives the result of a successful request.
 */
public interface Consumer<TResult> {
    void onSuccess(TResult result);
}
