/*
 * Applies new text from an AlertMessageRunnable to the dialog with its id, on the UI thread. Each
 * non-null string is stored on the dialog's field and, when the matching view already exists,
 * rendered into it with setHtmlText. Null strings leave that part as it is, and an id with no
 * dialog makes the whole update a no-op.
 */
package com.belrebex.framework;

import com.belrebex.framework.fragments.CommonDialogFragment;
import com.belrebex.framework.fragments.FeralCommonDialog;

public final class AlertMessageUpdateRunnable implements Runnable {

    public final AlertMessageRunnable owner;

    public AlertMessageUpdateRunnable(AlertMessageRunnable owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        final FeralCommonDialog dialog = (FeralCommonDialog) CommonDialogFragment.findById(owner.dialogId);
        if (dialog != null) {
            if (owner.title != null) {
                dialog.title = owner.title;
                // The stored field changes even while titleView is still null; only the rendering
                // needs the view.
                if (dialog.titleView != null) {
                    CommonDialogFragment.setHtmlText(dialog.titleView, owner.title);
                }

            }
            if (owner.message != null) {
                dialog.message = owner.message;
                if (dialog.messageView != null) {
                    CommonDialogFragment.setHtmlText(dialog.messageView, owner.message);
                }
            }
            if (owner.explanation != null) {
                dialog.explanation = owner.explanation;
                if (dialog.explanationView != null) {
                    CommonDialogFragment.setHtmlText(dialog.explanationView, owner.explanation);
                    // Only an explanation change is followed by updatePadding; title and message
                    // changes do not call it.
                    dialog.updatePadding();
                }
            }
        }
    }
}
