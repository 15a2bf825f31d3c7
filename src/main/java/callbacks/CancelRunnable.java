/*
 * Delivers cancellation: run casts the notifier's listener to OnCanceledListener, so it suits only
 * notifiers built with one, as addOnCanceledListener builds them.
 */
package callbacks;

import app.tasks.CompletionNotifier;
import app.tasks.OnCanceledListener;

public final class CancelRunnable implements Runnable {
    public final CompletionNotifier notifier;

    public CancelRunnable(CompletionNotifier notifier) {
        this.notifier = notifier;
    }

    @Override
    public final void run() {
        ((OnCanceledListener) notifier.listener).onCanceled();
    }
}
