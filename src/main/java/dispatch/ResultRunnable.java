/*
 * Hands a request's result to the CompletionNotifier's listener, which must be a Consumer, by
 * calling onSuccess with getResult.
 */
package dispatch;

import app.tasks.CompletionNotifier;
import app.tasks.Consumer;
import app.tasks.Request;

public final class ResultRunnable implements Runnable {
    public final CompletionNotifier notifier;
    public final Request request;

    public ResultRunnable(CompletionNotifier notifier, Request request) {
        this.notifier = notifier;
        this.request = request;
    }

    @Override
    public final void run() {
        ((Consumer) notifier.listener).onSuccess(request.getResult());
    }
}
