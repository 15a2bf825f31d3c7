/*
 * Submits each runnable by posting it to a MainHandler bound to the main looper.
 */
package app.tasks;

import android.os.Looper;

import java.util.concurrent.Executor;

import handlers.MainHandler;

public final class MainThreadExecutor implements Executor {
    public final MainHandler handler = new MainHandler(Looper.getMainLooper());

    @Override
    public final void execute(Runnable runnable) {
        handler.post(runnable);
    }
}
