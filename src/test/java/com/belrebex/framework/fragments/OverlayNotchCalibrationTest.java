/*
 * Opens the notch calibration dialog, moves its line with a synthetic touch and checks the value
 * sent to the engine through nativeSetNotchSizeOverride. It also checks that the
 * render-under-notch setting reaches the window's cutout mode only once the activity is resumed.
 * The controller is kept so a test can pause and resume the activity, and idle comes from
 * OverlayTest.
 */
package com.belrebex.framework.fragments;

import static com.belrebex.framework.fragments.OverlayTest.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.belrebex.framework.engine.Engine;
import com.belrebex.tropico3demo.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Notch calibration screen and the render-under-notch setting. */
@RunWith(RobolectricTestRunner.class)
public class OverlayNotchCalibrationTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        Engine.reset();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Opening is posted, so the looper runs before the fragment is looked up by its tag.
     */
    private NotchCalibrationFragment openCalibration() {
        activity.onRequestNotchCalibration();
        idle(0);
        NotchCalibrationFragment cal = (NotchCalibrationFragment) activity.getFragmentManager().findFragmentByTag("NotchCallibration");
        assertTrue(cal.getDialog().isShowing());
        return cal;
    }

    /**
     * A single ACTION_DOWN at x, with y fixed at 10; the down event alone moves the line.
     */
    private static void touch(Dialog dialog, int x) {
        dialog.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10, 0));
    }

    @Test
    public void movedLineReachesNotchSizeOverride() {
        NotchCalibrationFragment cal = openCalibration();
        int width = cal.calibrationView.getWidth();
        // The line starts at the centre of the view.
        assertEquals(width / 2, cal.calibrationView.lineX);

        touch(cal.getDialog(), width / 10);
        assertEquals(width / 10, cal.calibrationView.lineX);
        cal.okButton.performClick();
        idle(0);
        assertArrayEquals(new Object[]{width / 10}, Engine.last("nativeSetNotchSizeOverride"));
        assertNull(activity.getFragmentManager().findFragmentByTag("NotchCallibration"));
    }

    @Test
    public void rightEdgeIsNegativeClampedAndCancelClears() {
        NotchCalibrationFragment cal = openCalibration();
        int width = cal.calibrationView.getWidth();
        // A touch right of centre is sent as a negative offset from the right edge, and a touch
        // just left of centre is clamped to a quarter of the width. For a 400-pixel view, x=370
        // sends -30, x=199 sends 100, and x=40 sends 40 unchanged.
        touch(cal.getDialog(), width - 30);
        cal.okButton.performClick();
        assertArrayEquals(new Object[]{-30}, Engine.last("nativeSetNotchSizeOverride"));

        cal = openCalibration();
        touch(cal.getDialog(), width / 2 - 1);
        cal.okButton.performClick();
        assertArrayEquals(new Object[]{width / 4}, Engine.last("nativeSetNotchSizeOverride"));

        cal = openCalibration();
        // Cancel sends 0, which clears any override.
        cal.cancelButton.performClick();
        assertArrayEquals(new Object[]{0}, Engine.last("nativeSetNotchSizeOverride"));
    }

    @Test
    public void renderUnderNotchAppliesAfterResume() {
        activity.setRenderUnderNotch(false);
        idle(0);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT, activity.getWindow().getAttributes().layoutInDisplayCutoutMode);

        // While the activity is paused, the new setting leaves the cutout mode unchanged; resume
        // applies SHORT_EDGES.
        controller.pause();
        activity.setRenderUnderNotch(true);
        idle(0);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT, activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
        controller.resume();
        idle(0);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
    }
}
