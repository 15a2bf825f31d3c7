/*
 * A full-screen dialog in which the user drags a marker across FeralNotchCalibrationView to set a
 * side inset. Touches the dialog receives update touchX and redraw the marker. onCreateView
 * centres the marker once layout gives the view a width. OK turns touchX into a signed inset
 * clamped to a quarter of the view width and passes it to the host activity; Cancel passes 0; any
 * click then dismisses.
 */
package com.belrebex.framework.fragments;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.belrebex.framework.FeralGameActivity;
import com.belrebex.tropico3demo.R;

//=====================================================================================================================
//
public final class NotchCalibrationFragment extends BaseDialogFragment implements View.OnClickListener {
    //
    //-----------------------------------------------------------------------------------------------------------------
    //
    public FeralNotchCalibrationView calibrationView;
    public Button okButton;
    public Button cancelButton;

    /**
     * Marker position in calibration-view pixels, kept between 0 and the view width.
     */
    public int touchX;

    //-----------------------------------------------------------------------------------------------------------------
    //
    public interface CalibrationHost {
    }

    /**
     * Both button paths cast this to FeralGameActivity. When it is null, no override is sent but
     * the dialog still closes.
     */
    public CalibrationHost host;

    //-----------------------------------------------------------------------------------------------------------------
    //
    @Override
    public void onClick(View view) {
        if (view == okButton) {
            if (host != null) {
                int inset;
                Display display = getActivity().getWindowManager().getDefaultDisplay();
                int rotation = display.getRotation();
                // The inset is the distance to the nearer edge, signed by which edge that is.
                // Example with width 1000: touchX 100 gives 100 normally and -100 at 270 degrees;
                // touchX 950 gives -50 normally and 50 at 270 degrees.
                if (rotation == Surface.ROTATION_270) {
                    // Rotated 270 degrees, so the sign of the inset is reversed.
                    if (touchX < (calibrationView.getWidth() - touchX)) {
                        inset = -touchX;
                    } else {
                        inset = calibrationView.getWidth() - touchX;
                    }
                } else {
                    if (touchX >= (calibrationView.getWidth() - touchX)) {
                        inset = touchX - calibrationView.getWidth();
                    } else {
                        inset = touchX;
                    }
                }

                // Clamped to plus or minus width/4: width 1000 allows -250 to 250, so touchX 400
                // (inset 400) is sent as 250.
                int maxSize = calibrationView.getWidth() / 4;
                ((FeralGameActivity) host).setNotchSizeOverride(Math.min(Math.max(-maxSize, inset), maxSize));
            }
        } else if (view == cancelButton) {
            if (host != null) {
                ((FeralGameActivity) host).setNotchSizeOverride(0);
            }
        }

        // Reached for any clicked view, not only the two buttons.
        dismiss();
    }

    //-----------------------------------------------------------------------------------------------------------------
    //
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The Dialog subclass receives touches that no view in the window consumed. It clamps x
        // into the view's width before moving the marker, so drags past either edge stop at 0 or
        // the width.
        Dialog dialog = new Dialog(getActivity(), R.style.feralSplashTheme) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                touchX = Math.min(calibrationView.getWidth(), Math.max(0, (int) event.getX()));
                calibrationView.setCalibrationPosition(touchX);
                return true;
            }
        };

        Window window = dialog.getWindow();
        if (window != null) {
            // Make sure we keep the immersive mode bits
            window.getDecorView().setSystemUiVisibility(((FeralGameActivity) getActivity()).getImmersiveModeVisibilityOverrideFlags());
            // Panel window type with the fullscreen and keep-screen-on flags; the mask equals the
            // value, so only those two flags change.
            window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_PANEL);
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        return dialog;
    }

    //-----------------------------------------------------------------------------------------------------------------
    //
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.feral_notch_calibration, null);
        RelativeLayout buttonBar = (RelativeLayout) view.findViewById(R.id.ButtonBar);
        buttonBar.setBackgroundColor(Color.BLACK);

        calibrationView = (FeralNotchCalibrationView) view.findViewById(R.id.CalibrationView);
        okButton = (Button) view.findViewById(R.id.OKButton);
        cancelButton = (Button) view.findViewById(R.id.CancelButton);

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // The width reads 0 until layout, so centring is posted to run after the view is attached
        // and measured; for example, width 1080 puts the marker at 540.
        calibrationView.post(new Runnable() {
            @Override
            public void run() {
                touchX = calibrationView.getWidth() / 2;
                calibrationView.setCalibrationPosition(touchX);
            }
        });

        return view;
    }
}
