/*
 * Shows or hides the retry-login button of a PregameDialogFragment; attemptAutoLogin posts it with
 * runOnUiThread because it changes a view.
 */
package com.belrebex.framework.fragments;

import android.view.View;

import com.belrebex.tropico3demo.R;

//=====================================================================================================================
//
public final class RetryVisibilityRunnable implements Runnable {
    //
    //-----------------------------------------------------------------------------------------------------------------
    //
    public final PregameDialogFragment owner;
    public final boolean showRetry;

    //-----------------------------------------------------------------------------------------------------------------
    //
    public RetryVisibilityRunnable(PregameDialogFragment owner, boolean showRetry) {
        this.owner = owner;
        this.showRetry = showRetry;
    }

    //-----------------------------------------------------------------------------------------------------------------
    //
    @Override
    public void run() {
        // GONE rather than INVISIBLE, so the hidden button takes no layout space; owner.view must
        // already exist.
        owner.view.findViewById(R.id.btnFeralNetRetry).setVisibility(showRetry ? View.VISIBLE : View.GONE);
    }
}
