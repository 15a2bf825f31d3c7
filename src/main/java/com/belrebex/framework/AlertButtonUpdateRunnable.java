/*
 * Applies one button's enable change to a live common dialog on the UI thread. AlertButtonRunnable
 * posts it once it has found the dialog by id. The flag is written into the dialog's stored
 * ButtonInfo first, and onto the button view only when a view exists at that index.
 */
package com.belrebex.framework;

import com.belrebex.framework.fragments.CommonDialogFragment;

public final class AlertButtonUpdateRunnable implements Runnable {
    public final AlertButtonRunnable owner;
    public final CommonDialogFragment dialog;

    public AlertButtonUpdateRunnable(AlertButtonRunnable owner, CommonDialogFragment dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }
    
    @Override
    public final void run() {
        // Position 1 maps to buttonInfos[0]. Out-of-range positions, including 0, are ignored.
        final int index = owner.buttonPosition - 1;
        final boolean enabled = owner.enable;
        if (0 <= index) {
            if (index < dialog.buttonInfos.length) {
                CommonDialogFragment.ButtonInfo bi = dialog.buttonInfos[index];
                if (bi != null) {
                    bi.enabled = enabled;
                    if (dialog.buttons != null && dialog.buttons.length > index) {
                        dialog.buttons[index].setEnabled(enabled);
                    }
                }
            }
        }
    }
}
