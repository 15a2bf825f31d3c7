/*
 * Finishes a WhenAllTask as a success; any earlier canceled flag is overwritten with false, so a
 * task flagged canceled still completes as successful.
 */
package com.belrebex.framework;

/**
 * Marks the task successful and not cancelled before complete() runs, so listeners see success.
 */
public final class CompleteTaskRunnable implements Runnable {
    public final TaskExecutor.WhenAllTask task;

    public CompleteTaskRunnable(TaskExecutor.WhenAllTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        task.mCanceled = false;
        task.mSuccessful = true;
        task.complete();
    }
}
