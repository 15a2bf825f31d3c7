/*
 * Runs one deferred completion step against a CompleteDispatcher, whose listener and lock fields
 * are read differently per action. With action 2 the listener is a TaskCallback and gets
 * onComplete with the request. Otherwise the listener is a TaskImpl and the lock is the
 * Continuation: its return value becomes the task's result, or its exception becomes the task's
 * exception.
 */
package dispatch;

import app.tasks.CompleteDispatcher;
import app.tasks.Continuation;
import app.tasks.Request;
import app.tasks.TaskImpl;

import tasks.TaskCallback;

public final class DispatchRunnable implements Runnable {
    public final CompleteDispatcher dispatcher;
    public final Request request;
    public final int action; // 1 = run the continuation into the task, 2 = completion callback

    public DispatchRunnable(CompleteDispatcher dispatcher, Request request, int action) {
        this.dispatcher = dispatcher;
        this.request = request;
        this.action = action;
    }

    @Override
    public final void run() {
        if (action == 2) {
            ((TaskCallback) dispatcher.listener).onComplete(request);
            return;
        }
        // The continuation runs whatever the outcome; what it returns or throws completes the task.
        TaskImpl task = (TaskImpl) dispatcher.listener;
        Object result;
        try {
            result = ((Continuation) dispatcher.lock).then(request);
        } catch (Exception exception) {
            task.setException(exception);
            return;
        }
        task.setResult(result);
    }
}
