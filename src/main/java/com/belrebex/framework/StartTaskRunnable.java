package com.belrebex.framework;

/**
 * Marks the task successful and not cancelled before complete() runs, so listeners see success.
 */
public final class StartTaskRunnable implements Runnable {
    public final TaskExecutor.AllTasks task;

    public StartTaskRunnable(TaskExecutor.AllTasks task) {
        this.task = task;
    }

    @Override
    public final void run() {
        TaskExecutor.CompletableTask completableTask = this.task;
        completableTask.cancelled = false;
        completableTask.successful = true;
        completableTask.complete();
    }
}
