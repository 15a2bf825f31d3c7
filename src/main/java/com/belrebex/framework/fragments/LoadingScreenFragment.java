/*
 * Shows a full-screen, non-cancellable splash dialog that keeps the screen on while the game
 * loads, themed from themeAnimation or a default splash style, until the activity dismisses the
 * fragment.
 */
package com.belrebex.framework.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.view.WindowManager;

import com.belrebex.tropico3demo.R;

//=====================================================================================================================
//
public final class LoadingScreenFragment extends BaseDialogFragment {
    //
    //-----------------------------------------------------------------------------------------------------------------
    //
    /**
     * Theme of the splash window. It stays up until the activity dismisses it.
     */
    public int themeAnimation;

    //-----------------------------------------------------------------------------------------------------------------
    //
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A themeAnimation of 0 means none was set, so the default splash style is used.
        Dialog dialog = new Dialog(getActivity(), themeAnimation != 0 ? themeAnimation : R.style.feralSplashTheme);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        dialog.setContentView(R.layout.fragment_loading_screen);
        // Called on the fragment so back presses and outside taps cannot close the splash.
        setCancelable(false);
        return dialog;
    }
}
