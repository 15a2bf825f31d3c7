/*
 * Hands the source task's mResult to the consumer's onSuccess when run, so delivery can be posted
 * elsewhere.
 */
package com.belrebex.framework;

import app.tasks.Consumer;

public final class ResultDeliveryRunnable implements Runnable {
    public final TaskExecutor.BaseTask source;
    public final Consumer callback;

    public ResultDeliveryRunnable(TaskExecutor.BaseTask source, Consumer callback) {
        this.source = source;
        this.callback = callback;
    }

    /**
     * Unchecked because Consumer is used as a raw type.
     */
    @SuppressWarnings("unchecked")
    @Override
    public final void run() {
        this.callback.onSuccess(this.source.mResult);
    }
}
