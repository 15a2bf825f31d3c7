/*
 * Defers showing: while the static sShowImmediately flag is false, show() parks fragments in the
 * shared static pendingFragments list instead of the fragment manager. dismiss() takes a parked
 * fragment back out without touching the manager. It also stretches the window when fullScreen is
 * set.
 */
package com.belrebex.framework.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.view.ViewGroup;

import java.util.LinkedList;

//=====================================================================================================================
//
public class BaseDialogFragment extends DialogFragment {
    //
    //-----------------------------------------------------------------------------------------------------------------
    //
    /**
     * Set once the activity window is attached and resumed. Until then show() queues fragments in
     * pendingFragments, and the activity shows them oldest first.
     */
    public static boolean sShowImmediately;
    public static final LinkedList<BaseDialogFragment> pendingFragments = new LinkedList<>();

    /**
     * showImmediately skips the queue for this fragment. fullScreen stretches the dialog window
     * over the whole screen when it starts.
     */
    public boolean showImmediately;
    public boolean fullScreen;

    //-----------------------------------------------------------------------------------------------------------------
    //
    @Override
    public void show(FragmentManager manager, String tag) {
        // Either flag suffices: a fragment with showImmediately set is shown at once, even before
        // the window is ready.
        if (sShowImmediately || showImmediately) {
            super.show(manager, tag);
        } else {
            // The manager and tag are not kept, so whatever shows a queued fragment later has to
            // supply them again.
            pendingFragments.add(this);
        }
    }

    //-----------------------------------------------------------------------------------------------------------------
    //
    @Override
    public void dismiss() {
        // A fragment still waiting in the queue is only taken out of it.
        if (!pendingFragments.remove(this)) {
            super.dismiss();
        }
    }

    //-----------------------------------------------------------------------------------------------------------------
    //
    @Override
    public void onStart() {
        // super.onStart shows the dialog, so the layout is set on a window that is already
        // showing.
        super.onStart();

        // Applied here, after onCreateDialog, so subclasses that build their own Dialog still get it.
        Dialog dialog = getDialog();
        if (fullScreen && dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }
}
