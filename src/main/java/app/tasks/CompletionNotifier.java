/*
 * Filters completion events by outcome before dispatching them. Kind 0 reacts only to canceled
 * requests and runs a CancelRunnable, while kind 1 reacts only to successful ones and runs a
 * ResultRunnable with the request. Both modes use a DirectExecutor and skip dispatch when the
 * listener is null, checked under the per-instance lock.
 */
package app.tasks;

import java.util.concurrent.Executor;

import callbacks.CancelRunnable;

import dispatch.ResultRunnable;

public final class CompletionNotifier implements CompletionListener {
    public final Object lock;
    public final Executor executor;
    public final Object listener;
    public final int kind; // 0 = canceled listener, 1 = success listener

    public CompletionNotifier(DirectExecutor executor, OnCanceledListener listener) {
        kind = 0;
        this.lock = new Object();
        this.executor = executor;
        this.listener = listener;
    }

    public CompletionNotifier(DirectExecutor executor, Consumer listener) {
        kind = 1;
        this.lock = new Object();
        this.executor = executor;
        this.listener = listener;
    }

    @Override
    public final void onComplete(Request request) {
        switch (kind) {
            case 0:
                // Requests that failed or succeeded fall through to return without any dispatch.
                if (request.isCanceled()) {
                    synchronized (lock) {
                        if (listener == null) {
                            return;
                        }
                    }
                    executor.execute(new CancelRunnable(this));
                }
                return;
            default:
                // Failed and canceled requests are ignored by this mode.
                if (request.isSuccessful()) {
                    synchronized (lock) {
                        if (listener == null) {
                            return;
                        }
                    }
                    executor.execute(new ResultRunnable(this, request));
                }
        }
    }
}
