/*
 * Dialog callback that ends the process with System.exit(0) whatever button or source is reported,
 * so its false return is never reached.
 */
package com.belrebex.framework;

import com.belrebex.framework.fragments.FeralCommonDialog;

public final class ExitOnButtonCallback implements FeralCommonDialog.ResultCallback{
    @Override
    public final boolean onDialogButton(FeralCommonDialog dialog, int button, int source, Object[] extra) {
        System.exit(0);
        return false;
    }
}
