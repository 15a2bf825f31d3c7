/*
 * Startup step that first calls onPreStartup. If startupHelper still has pending work, it stores a
 * continuation in pendingCallback and startup moves on only when that callback is run. Otherwise
 * it advances at once.
 */
package com.belrebex.framework;

public final class StartupTaskRunnable implements  Runnable {

	public final FeralGameActivity activity;

	public StartupTaskRunnable(FeralGameActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.onPreStartup();
		if (activity.startupHelper != null && activity.startupHelper.pendingCount > 0) {
			final ProfileSyncHandler helper = activity.startupHelper;
			Runnable cont = new StartupTaskContinuation(this);
			if (helper.pendingCount > 0) {
				helper.pendingCallback = cont;
			} else {
				cont.run();
			}
		} else {
			activity.runNextStartupTask();
		}
	}
}
