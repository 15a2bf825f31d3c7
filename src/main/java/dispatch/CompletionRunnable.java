/*
 * Runs one deferred step of a task chain for its owner. With action 2 it hands the request's
 * exception to a FailureDispatcher's listener. Otherwise it calls the ChainedTask's continuation
 * on the finished request and subscribes the chained task to the returned request, so the chain
 * completes when that request does. A thrown exception or a null return fails the chained task at
 * once.
 */
package dispatch;

import app.tasks.ChainedTask;
import app.tasks.DirectExecutor;
import app.tasks.FailureDispatcher;
import app.tasks.Request;
import app.tasks.TaskExecutors;
import app.tasks.TaskImpl;

public final class CompletionRunnable implements Runnable {
    public final Object owner;
    public final Request request;
    public final int action; // 1 = continueWithTask step of a ChainedTask, 2 = failure listener

    public CompletionRunnable(Object owner, Request request, int action) {
        this.owner = owner;
        this.request = request;
        this.action = action;
    }

    @Override
    public final void run() {
        if (action == 2) {
            ((FailureDispatcher) owner).listener.onFailure(request.getException());
            return;
        }
        // Every action other than 2 takes this path, so owner must then be a ChainedTask.
        ChainedTask chained = (ChainedTask) owner;
        Request next;
        try {
            next = (Request) chained.continuation.then(request);
        } catch (Exception exception) {
            chained.onFailure(exception);
            return;
        }
        if (next == null) {
            chained.onFailure(new NullPointerException("Continuation returned null"));
            return;
        }
        // The returned request hands its outcome straight to the chained task.
        DirectExecutor direct = TaskExecutors.directExecutor;
        next.addOnSuccessListener(direct, chained);
        next.addOnFailureListener(direct, chained);
        if (next instanceof TaskImpl) {
            ((TaskImpl) next).addOnCanceledListener(direct, chained);
        }
    }
}
