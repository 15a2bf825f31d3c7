/*
 * Queues completion listeners and runs them one at a time, in insertion order, each time the queue
 * is drained. The running flag lets only one drain proceed, so a nested or concurrent call returns
 * at once.
 */
package app.tasks;

import java.util.ArrayDeque;

public final class ListenerQueue<TResult> {
    public final Object lock = new Object();
    public ArrayDeque listeners;
    public boolean running;

    public final void addListener(CompletionListener<TResult> listener) {
        synchronized (lock) {
            if (listeners == null) {
                listeners = new ArrayDeque<>();
            }
            listeners.add(listener);
        }
    }

    public final void drainListeners(Request<TResult> request) {
        synchronized (lock) {
            // If nothing was ever added, listeners is still null and draining does nothing.
            if (listeners == null || running) {
                return;
            }
            running = true;
        }
        while (true) {
            CompletionListener listener;
            synchronized (lock) {
                // Polling under the lock lets addListener append during a drain; the new listener
                // runs in the same pass.
                listener = (CompletionListener) listeners.poll();
                if (listener == null) {
                    running = false;
                    return;
                }
            }
            // The callback runs outside the lock, so a listener may add more listeners without
            // deadlock.
            listener.onComplete(request);
        }
    }
}
