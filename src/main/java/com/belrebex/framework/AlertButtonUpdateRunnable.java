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
        final CommonDialogFragment f = dialog;
        // Position 1 maps to buttonInfos[0]. Out-of-range positions, including 0, are ignored.
        final int index = owner.buttonPosition - 1;
        final boolean enabled = owner.enable;
        if (0 <= index) {
            if (index < f.buttonInfos.length) {
                CommonDialogFragment.ButtonInfo bi = f.buttonInfos[index];
                if (bi != null) {
                    bi.enabled = enabled;
                    // The button view is changed only when it exists. The stored enabled flag is
                    // always set.
                    if (f.buttons != null && f.buttons.length > index) {
                        f.buttons[index].setEnabled(enabled);
                    }
                }
            }
        }
    }
}
