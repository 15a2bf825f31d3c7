/*
 * Carries the arguments of showProgressDialog until the activity is resumed. run posts a
 * ProgressDialogUpdater to the UI thread, which either creates the progress dialog from these
 * fields or updates the existing one. dialogId is used only when a new dialog is created.
 */
package com.belrebex.framework;

public final class ProgressDialogRunnable implements Runnable {

    public final String title;
    public final String message;
    public final String progressText;
    public final String buttonText;
    public final int dialogId;
    public final float progress;
    public final int resultCode;
    public final FeralGameActivity activity;

    public ProgressDialogRunnable(final FeralGameActivity activity, final int dialogId, final float progress, final String title, final String message, final String progressText, final String buttonText, final int resultCode) {
        this.activity = activity;
        this.dialogId = dialogId;
        this.progress = progress;
        this.title = title;
        this.message = message;
        this.progressText = progressText;
        this.buttonText = buttonText;
        this.resultCode = resultCode;
    }

    @Override
    public final void run() {
        activity.runOnUiThread(new ProgressDialogUpdater(this));
    }
}
