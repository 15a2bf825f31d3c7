/*
 * Holds replacement title, message and explanation for an existing alert dialog. run posts an
 * AlertMessageUpdateRunnable to the UI thread, which applies them and leaves any part given as
 * null unchanged.
 */
package com.belrebex.framework;

public final class AlertMessageRunnable implements Runnable {

    public final int dialogId;
    public final String title;
    public final String message;
    public final String explanation;
    public final FeralGameActivity activity;

    public AlertMessageRunnable(final FeralGameActivity activity, final int dialogId, final String title, final String message, final String explanation) {
        this.activity = activity;
        this.dialogId = dialogId;
        this.title = title;
        this.message = message;
        this.explanation = explanation;
    }

    @Override
    public final void run() {
        activity.runOnUiThread(new AlertMessageUpdateRunnable(this));
    }
}
