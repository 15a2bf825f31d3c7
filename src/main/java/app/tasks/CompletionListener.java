/*
 * Callback run with a request once it finishes; ListenerQueue calls these in insertion order.
 */
package app.tasks;

public interface CompletionListener<TResult> {
    void onComplete(Request<TResult> request);
}
