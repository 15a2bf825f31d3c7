/*
 * Builds an alert dialog on the UI thread from the fields of its AlertDialogRunnable. An opened
 * overlay is first animated with animateOpen(false). The dialog is then created under dialogLock,
 * and a positive delay schedules an AlertDialogHideDelayRunnable.
 */
package com.belrebex.framework;

import android.os.Handler;

import com.belrebex.framework.fragments.FeralCommonDialog;

public final class AlertDialogShowRunnable implements Runnable {

    public final AlertDialogRunnable owner;

    public AlertDialogShowRunnable(AlertDialogRunnable owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        if (owner.activity.overlay != null && owner.activity.overlay.isOverlayOpened()) {
            owner.activity.overlay.animateOpen(false);
        }
        synchronized (FeralGameActivity.dialogLock)
        {
            FeralCommonDialog.create(owner.dialogId, owner.activity, owner.activity, owner.title, owner.message, owner.explanation, owner.buttons, owner.resultCodes, owner.components);
            if (owner.delay > 0.0f) {
                // The Handler binds to the looper of the thread running this, here the UI thread.
                // A delay of 2.5 seconds becomes Math.round(2500.0f) = 2500 ms.
                new Handler().postDelayed(new AlertDialogHideDelayRunnable(this), Math.round(owner.delay * 1000.0f));
            }
        }
    }
}
