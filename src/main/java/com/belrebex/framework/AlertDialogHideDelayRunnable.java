/*
 * Delayed auto-dismiss step posted by AlertDialogShowRunnable, which hides the dialog whose id the
 * originating AlertDialogRunnable carries.
 */
package com.belrebex.framework;

public final class AlertDialogHideDelayRunnable implements Runnable {

    public final AlertDialogShowRunnable owner;

    public AlertDialogHideDelayRunnable(AlertDialogShowRunnable owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.owner.activity.hideAlertDialog(owner.owner.dialogId);
    }
}
