/*
 * Failure callback; FailureDispatcher delivers it on the executor given with it.
 */
package app.tasks;

/**
 * Told of a failure, with its exception.
 */
public interface OnFailureListener {
    void onFailure(Exception exception);
}
