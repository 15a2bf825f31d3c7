package com.belrebex.framework;

import com.belrebex.framework.fragments.CommonDialogFragment;

/**
 * buttonPosition is 1-based. The lookup runs when this runs, so a dialog not
 * created yet ignores the change.
 */
public final class AlertButtonRunnable implements Runnable {
    
    public final int dialogId;
    public final int buttonPosition;
    public final boolean enable;
    public final FeralGameActivity activity;
    
    public AlertButtonRunnable(final FeralGameActivity activity, final int dialogId, final int buttonPosition, final boolean enable) {
        this.activity = activity;
        this.dialogId = dialogId;
        this.buttonPosition = buttonPosition;
        this.enable = enable;
    }
    
    @Override
    public final void run() {
        CommonDialogFragment dialog = CommonDialogFragment.findById(dialogId);
        if (dialog != null) {
            activity.runOnUiThread(new AlertButtonUpdateRunnable(this, dialog));
        }
    }
}
