package com.belrebex.framework;

/**
 * Marks the task successful and not cancelled before complete() runs, so listeners see success.
 */
public final class StartTaskRunnable implements Runnable {
    public final TaskExecutor.WhenAllTask task;

    public StartTaskRunnable(TaskExecutor.WhenAllTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        TaskExecutor.BaseTask completableTask = this.task;
        completableTask.mCanceled = false;
        completableTask.mSuccessful = true;
        completableTask.complete();
    }
}
