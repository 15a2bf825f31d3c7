/*
 * Carries a progress update from setAlertProgress for an alert dialog. run posts an
 * AlertProgressUpdateRunnable to the UI thread, which passes title, message, progress and stage on
 * to the dialog.
 */
package com.belrebex.framework;

public final class AlertProgressRunnable implements Runnable {

    public final int dialogId;
    public final String title;
    public final String message;
    public final float progress;
    public final FeralGameActivity activity;
    public final int stage;

    public AlertProgressRunnable(final FeralGameActivity activity, final int dialogId, final String title, final String message, final float progress, final int stage) {
        this.activity = activity;
        this.dialogId = dialogId;
        this.title = title;
        this.message = message;
        this.progress = progress;
        this.stage = stage;
    }

    @Override
    public final void run() {
        activity.runOnUiThread(new AlertProgressUpdateRunnable(this));
    }
}
