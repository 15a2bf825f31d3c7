/*
 * Carries the arguments of FeralGameActivity.showAlertDialog until the dialog can be built. run
 * only posts an AlertDialogShowRunnable to the UI thread, and that runnable reads these fields.
 * Because showAlertDialog queues this through runWhenResumed, the id it returns may name a dialog
 * that does not exist yet.
 */
package com.belrebex.framework;

import com.belrebex.framework.fragments.FeralCommonDialog;

public final class AlertDialogRunnable implements Runnable {

    public final String title;
    public final String message;
    public final String explanation;
    public final FeralGameActivity activity;
    public final int[] resultCodes;
    public final String[] buttons;
    public final int dialogId;
    public final FeralCommonDialog.Component[] components;
    /**
     * Auto-dismiss time in seconds. Only values above zero schedule a hide, so the -1 passed by
     * the FeralNet alerts leaves the dialog open.
     */
    public final float delay;

    public AlertDialogRunnable(final FeralGameActivity activity, final int dialogId, final String title,
			final String message, final String explanation, final String[] buttons,
			final int[] resultCodes, final FeralCommonDialog.Component[] components, final float delay) {
        this.activity = activity;
        this.dialogId = dialogId;
        this.title = title;
        this.message = message;
        this.explanation = explanation;
        this.buttons = buttons;
        this.resultCodes = resultCodes;
        this.components = components;
        this.delay = delay;
    }

    @Override
    public final void run() {
        activity.runOnUiThread(new AlertDialogShowRunnable(this));
    }

}
