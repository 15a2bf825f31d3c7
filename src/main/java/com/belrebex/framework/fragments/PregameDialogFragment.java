/*
 * A full-screen dialog with a title, download status, a play button, an auto-play toggle and login
 * controls. onCreateDialog builds the views and keeps them in fields that DownloadStateRunnable,
 * RetryVisibilityRunnable and setLoginState later update on the UI thread. onStart posts the
 * download state and tries an automatic login through the host. Play calls dismiss, which reports
 * the toggle and the dismissal to the host and slides the view off-screen before the real dismiss
 * runs. Every use of host casts it to FeralGameActivity.
 */
package com.belrebex.framework.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.app.FragmentManager;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.belrebex.framework.FeralGameActivity;
import com.belrebex.tropico3demo.R;

//=====================================================================================================================
//
public final class PregameDialogFragment extends BaseDialogFragment implements View.OnClickListener, LoginDialogFragment.LoginDialogListener {
    //
    //-----------------------------------------------------------------------------------------------------------------
    //
    public interface PregameHost {
    }

    //-----------------------------------------------------------------------------------------------------------------
    //
    public String  title;
    /**
     * If either this or autoPlayStored is true, the toggle starts checked; its final state goes
     * back to the host on dismiss.
     */
    public boolean autoPlayOn;
    public boolean autoPlayStored;
    /**
     * Display width in pixels, which is also the distance the view slides left on dismiss.
     */
    public int     screenWidth;

    /**
     * Root view. The helper runnables and setLoginState read it, so it must be set before any of
     * them runs.
     */
    public View view;
    public ProgressBar progressBar;
    public TextView statusText;
    public Button playButton;

    /**
     * The three flags are reset on each onStart. While loggingIn is true, a second auto-login is
     * blocked.
     */
    public boolean started;
    public boolean loginDisabled;
    public boolean loggingIn;
    /**
     * User name taken from the host during auto-login, and passed to
     * LoginDialogFragment.newInstance.
     */
    public String userName;

    public PregameHost host;

    //-----------------------------------------------------------------------------------------------------------------
    //
    public final class DismissAnimationListener extends AnimatorListenerAdapter {
        /**
         * Both end and cancel finish with the base dismiss, so the dialog closes even if the slide
         * is cut short.
         */
        @Override
        public void onAnimationCancel(Animator animation) {
            PregameDialogFragment.super.dismiss();
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            PregameDialogFragment.super.dismiss();
        }
    }

    //-----------------------------------------------------------------------------------------------------------------
    //
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        final LayoutInflater inflater = getActivity().getLayoutInflater();
        final View view = inflater.inflate(R.layout.fragment_feral_pregame_ui, null);
        Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        // FLAG_NOT_TOUCH_MODAL lets touches outside this window go to windows behind it; the mask
        // equals the value, so only these three flags change.
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

        // Make sure we keep the immersive mode bits
        dialog.getWindow().getDecorView().setSystemUiVisibility(((FeralGameActivity) getActivity()).getImmersiveModeVisibilityOverrideFlags());

        dialog.setContentView(view);

        Point screenSize = new Point();
        dialog.getWindow().getWindowManager().getDefaultDisplay().getSize(screenSize);
        screenWidth = screenSize.x;
        // Cached before setLoginState(0) below, whose runnable reads this.view.
        this.view = view;

        if (title != null && !title.isEmpty()) {
            TextView titleLabel = (TextView) view.findViewById(R.id.labelTitle);
            titleLabel.setText(title);
        }

        progressBar = (ProgressBar) view.findViewById(R.id.progressBarDownload);
        progressBar.setMax(100);
        progressBar.setProgress(0);
        statusText = (TextView) this.view.findViewById(R.id.labelProgressBarDownload);

        playButton = (Button) this.view.findViewById(R.id.btnPlay);
        playButton.setVisibility(View.INVISIBLE);

        ToggleButton toggleButton  = (ToggleButton) view.findViewById(R.id.btnAutoPlay);
        String baseString  = getResources().getString(R.string.Startup_DisplayLaunchOptions);
        baseString += " : ";
        String yesText = getResources().getString(R.string.GenericUI_Yes);
        // Unchecked shows the Startup_DisplayLaunchOptions text with Yes; checked shows it with
        // No.
        toggleButton.setTextOff(baseString + yesText);
        String noText = getResources().getString(R.string.GenericUI_No);
        toggleButton.setTextOn(baseString + noText);

        // State 0 hides all three login layouts until attemptAutoLogin decides what to show.
        setLoginState(0);

        toggleButton.setChecked(autoPlayOn || autoPlayStored);

        playButton.setOnClickListener(this);
        toggleButton.setOnClickListener(this);
        view.findViewById(R.id.btnFeralNetLogin).setOnClickListener(this);
        view.findViewById(R.id.btnFeralNetLogOut).setOnClickListener(this);
        view.findViewById(R.id.btnFeralNetRetry).setOnClickListener(this);

        return dialog;
    }

    //-----------------------------------------------------------------------------------------------------------------
    //
    public void setLoginState(final int status) {
        // Posting through runOnUiThread lets callers on other threads use this. The states are 1
        // for login buttons, 2 for logged on and 3 for progress; any other value hides all three
        // layouts.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View layoutButtons = view.findViewById(R.id.layoutFeralNetButtons);
                View layoutProgress = view.findViewById(R.id.layoutFeralNetProgress);
                View layoutLoggedOn = view.findViewById(R.id.layoutFeralNetLoggedOn);

                switch(status) {
                    default:
                        layoutButtons.setVisibility(View.GONE);
                        layoutProgress.setVisibility(View.GONE);
                        layoutLoggedOn.setVisibility(View.GONE);
                        break;

                    case 1:
                        layoutButtons.setVisibility(View.VISIBLE);
                        layoutProgress.setVisibility(View.GONE);
                        layoutLoggedOn.setVisibility(View.GONE);
                        break;

                    case 2:
                        layoutButtons.setVisibility(View.GONE);
                        layoutProgress.setVisibility(View.GONE);
                        layoutLoggedOn.setVisibility(View.VISIBLE);
                        break;

                    case 3:
                        layoutButtons.setVisibility(View.GONE);
                        layoutProgress.setVisibility(View.VISIBLE);
                        layoutLoggedOn.setVisibility(View.GONE);
                        break;
                }
            }
        });
    }

    //-----------------------------------------------------------------------------------------------------------------
    //
    public void attemptAutoLogin() {
        // Skipped while a login attempt is already marked as running.
        if(!loginDisabled && !loggingIn) {
            String userName = ((FeralGameActivity) host).getAutoLoginUsername();

            if(userName != null && !userName.isEmpty()) {
                // This method only records the user and shows the progress layout.
                loggingIn = true;
                this.userName = userName;
                setLoginState(3);
            } else {
                // Show login button
                setLoginState(1);
                // With no stored user, the login button is shown and the retry button is hidden.
                getActivity().runOnUiThread(new RetryVisibilityRunnable(this, false));
            }
        }
    }

    //-----------------------------------------------------------------------------------------------------------------
    //
    @Override
    public void dismiss() {
        // Made not focusable, so key input no longer goes to this window while it slides out.
        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        ToggleButton toggleButton = (ToggleButton) view.findViewById(R.id.btnAutoPlay);

        ((FeralGameActivity) host).onPregameFlag(toggleButton.isChecked());

        // Set pregameDialog to null
        ((FeralGameActivity) host).onPregameDismissed();

        // Slides the view left by the screen width over 500 ms; the listener then calls the base
        // dismiss, which this override never calls directly.
        view.animate().setListener(new DismissAnimationListener()).setDuration(500).translationX(-screenWidth);
    }

    //-----------------------------------------------------------------------------------------------------------------
    //
    @Override
    public void onClick(View v) {
        // Handle the button presses
        final int id = v.getId();
        if (id == R.id.btnPlay) {
            dismiss();
        } else if (id == R.id.btnFeralNetLogin) {
            FragmentManager fm = getFragmentManager();
            // The login dialog gets this fragment as its LoginDialogListener, along with the last
            // auto-login user name.
            LoginDialogFragment dialogFragment = LoginDialogFragment.newInstance(userName, this);
            dialogFragment.show(fm, "feralnet_login");
        } else if(id == R.id.btnFeralNetRetry ) {
            attemptAutoLogin();
        } else if (id == R.id.btnFeralNetLogOut) {
            ((FeralGameActivity) host).feralNetLogout();
        }
    }

    //-----------------------------------------------------------------------------------------------------------------
    //
    @Override
    public void onStart() {
        super.onStart();

        // Because the flags are cleared on every start, auto-login is tried again each time the
        // fragment starts.
        loginDisabled = false;
        loggingIn = false;
        started = false;

        // view stays null until onCreateDialog has run, and DownloadStateRunnable reads the
        // progress bar, status text and play button from this fragment.
        if (view != null) {
            getActivity().runOnUiThread(new DownloadStateRunnable(this));
        }

        started = true;
        attemptAutoLogin();
    }
}
