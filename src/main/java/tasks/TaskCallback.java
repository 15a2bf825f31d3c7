/*
 * Completion callback for a request; DispatchRunnable invokes it for action 2.
 */
package tasks;

import app.tasks.Request;

/**
 * Called with the request once it has completed, whatever the outcome.
 */
public interface TaskCallback<TResult> {
    void onComplete(Request<TResult> task);
}
