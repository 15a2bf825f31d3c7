/*
 * Refreshes the download area of a PregameDialogFragment from a numeric state. The switch picks
 * the progress bar's visibility and mode plus a status string, then sets the status text and the
 * play button on the owner. It changes views directly, so it is run on the UI thread;
 * PregameDialogFragment.onStart posts it with runOnUiThread.
 */
package com.belrebex.framework.fragments;

import android.view.View;

import com.belrebex.tropico3demo.R;

//=====================================================================================================================
//
public final class DownloadStateRunnable implements Runnable {
    //
    //-----------------------------------------------------------------------------------------------------------------
    //
    public final PregameDialogFragment owner;
    /**
     * The only constructor fixes this at 5, the completed branch of the switch.
     */
    public final int state;

    //-----------------------------------------------------------------------------------------------------------------
    //
    public DownloadStateRunnable(PregameDialogFragment owner) {
        this.owner = owner;

        state = 5;
    }

    //-----------------------------------------------------------------------------------------------------------------
    //
    @Override
    public void run() {
        int stringId;

        switch (state) {
            case 1:
                owner.progressBar.setVisibility(View.INVISIBLE);
                stringId = R.string.state_idle;
                break;

            case 4:
                owner.progressBar.setVisibility(View.INVISIBLE);
                stringId = R.string.state_paused_by_request;
                break;

            case 5:
                owner.progressBar.setVisibility(View.INVISIBLE);
                stringId = R.string.state_completed;
                break;

            // Connecting has no known size yet, so the bar spins indeterminately; state 3,
            // downloading, switches it to a determinate bar.
            case 2:
                owner.progressBar.setVisibility(View.VISIBLE);
                owner.progressBar.setIndeterminate(true);
                stringId = R.string.state_connecting;
                break;

            case 6:
                owner.progressBar.setVisibility(View.INVISIBLE);
                stringId = R.string.state_paused_network_setup_failure;
                break;

            case 7:
                owner.progressBar.setVisibility(View.INVISIBLE);
                stringId = R.string.state_failed_unlicensed;
                break;

            case 3:
                owner.progressBar.setVisibility(View.VISIBLE);
                owner.progressBar.setIndeterminate(false);
                stringId = R.string.state_downloading;
                break;

            default:
                owner.progressBar.setVisibility(View.INVISIBLE);
                stringId = R.string.state_unknown;
                break;
        }

        // Every status gets a literal "[LOCALISE] " prefix in front of the resource text.
        owner.statusText.setText("[LOCALISE] " + owner.getResources().getString(stringId));
        // Play is visible only in state 5, so the player can start only from the completed state.
        owner.playButton.setVisibility(state != 5 ? View.INVISIBLE : View.VISIBLE);
    }
}
