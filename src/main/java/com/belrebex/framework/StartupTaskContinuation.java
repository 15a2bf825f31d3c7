/*
 * Continuation that StartupTaskRunnable leaves with the startup helper; running it advances
 * startup to the next task.
 */
package com.belrebex.framework;

public final class StartupTaskContinuation implements Runnable {

	public final StartupTaskRunnable owner;

	public StartupTaskContinuation(StartupTaskRunnable owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.activity.runNextStartupTask();
	}
}
