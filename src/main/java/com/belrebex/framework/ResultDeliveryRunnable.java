package com.belrebex.framework;

public final class ResultDeliveryRunnable implements Runnable {
    public final AsyncTasks.CompletableTask source;
    public final c2.f_2 callback;

    public ResultDeliveryRunnable(AsyncTasks.CompletableTask source, c2.f_2 callback) {
        this.source = source;
        this.callback = callback;
    }

    @SuppressWarnings("unchecked")
    @Override
    public final void run() {
        final AsyncTasks.CompletableTask task = this.source;
        this.callback.b(task.result);
    }
}
