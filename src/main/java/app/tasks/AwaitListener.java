/*
 * Releases a one-count latch on success, failure or cancellation, so a waiting thread wakes on
 * whichever outcome comes first; later calls change nothing.
 */
package app.tasks;

import java.util.concurrent.CountDownLatch;

public final class AwaitListener implements Consumer, OnFailureListener, OnCanceledListener {
    public final CountDownLatch latch = new CountDownLatch(1);

    @Override
    public final void onCanceled() {
        latch.countDown();
    }

    @Override
    public final void onSuccess(Object result) {
        latch.countDown();
    }

    @Override
    public final void onFailure(Exception exception) {
        latch.countDown();
    }
}
