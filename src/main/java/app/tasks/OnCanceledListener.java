/*
 * Cancellation callback; CancelRunnable calls it through a CompletionNotifier's listener field.
 */
package app.tasks;

/**
 * Told that a request was canceled.
 */
public interface OnCanceledListener {
    void onCanceled();
}
