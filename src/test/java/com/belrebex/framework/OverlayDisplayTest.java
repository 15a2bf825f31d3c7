/*
 * Drives a fully set-up MainActivity and checks what display state it forwards to the Engine
 * recorder: cutout rectangles, system UI visibility changes, the visible window frame for keyboard
 * checks, and whether the navigation bar counts as hard. Every test starts from Engine.reset(), so
 * the calls read back with Engine.last belong to that test. Timed behaviour is reached by
 * advancing the paused main looper rather than by really waiting.
 */
package com.belrebex.framework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Looper;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

import com.belrebex.framework.engine.Engine;
import com.belrebex.tropico3demo.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;

import java.time.Duration;

/** Display: cutouts, system UI visibility, keyboard frame and navigation bar. */
@RunWith(RobolectricTestRunner.class)
public class OverlayDisplayTest {
    @Before
    public void setUp() {
        Engine.reset();
    }

    private static void idle(int millis) {
        // Moves the main looper's clock forward by millis and runs whatever became due, so delayed
        // posts from the activity fire without real sleeping; idle(0) runs only what is already
        // queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void cutoutsReachEngineAsFractionsOfTheView() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View decor = activity.getWindow().getDecorView();
        float w = decor.getWidth();
        float h = decor.getHeight();
        // An 80 px top safe inset with a single bounding rect on the top edge, from x 300 to 380
        // and y 0 to 80; the other edges have no rects.
        DisplayCutout cutout = new DisplayCutout(Insets.of(0, 80, 0, 0), null, new Rect(300, 0, 380, 80), null, null);
        // The insets go to the decor view, and idle(0) then runs anything posted to the main
        // looper before the recorded call is read.
        decor.dispatchApplyWindowInsets(new WindowInsets.Builder().setDisplayCutout(cutout).build());
        idle(0);
        Object[] args = Engine.last("nativeSetCutouts");
        // Arguments are a count followed by parallel left, top, right and bottom arrays, each edge
        // divided by the decor width or height: this one rect gives left 300/w, top 0, right
        // 380/w, bottom 80/h.
        assertEquals(1, args[0]);
        assertArrayEquals(new float[]{300 / w}, (float[]) args[1], 1e-6f);
        assertArrayEquals(new float[]{0}, (float[]) args[2], 1e-6f);
        assertArrayEquals(new float[]{380 / w}, (float[]) args[3], 1e-6f);
        assertArrayEquals(new float[]{80 / h}, (float[]) args[4], 1e-6f);
    }

    @Test
    public void systemUiChangeReachesEngineAndImmersiveFlagsReturn() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View decor = activity.getWindow().getDecorView();
        // The system brings the bars back.
        decor.setSystemUiVisibility(0);
        decor.dispatchSystemUiVisibilityChanged(0);
        // The new visibility is forwarded at once, before any looper time passes.
        assertArrayEquals(new Object[]{0}, Engine.last("nativeSystemUiVisibilityChange"));
        // The two checks pin the restore delay: the flags are still cleared after one second and
        // set again by two, so a delay outside that window fails one of them.
        idle(1000);
        assertEquals(0, decor.getSystemUiVisibility());
        idle(1000);
        // Compared as one combined int, so adding or dropping any flag in the activity changes the
        // expected value.
        assertEquals(3846, decor.getSystemUiVisibility());
    }

    @Test
    public void keyboardCheckSendsVisibleFrame() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Called directly rather than through a layout pass; the frame's edges are sent in left,
        // top, right, bottom order.
        activity.onCheckKeyboardVisibility();
        Rect frame = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        // Guards against an empty frame, which would make the comparison below pass trivially.
        assertTrue(frame.right > 0);
        assertArrayEquals(new Object[]{frame.left, frame.top, frame.right, frame.bottom},
                Engine.last("nativeEventKeyboardCheckVisibility"));
    }

    @Test
    public void navigationBarIsHardOnlyWhenItTakesNoRoom() {
        // With the default shadow display the real height equals the usable height, so no bar
        // takes room and the navigation bar counts as hard.
        assertTrue(Robolectric.buildActivity(MainActivity.class).setup().get().hasHardNavigationBar());
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        // A real height 48 px greater than the usable height models an on-screen bar; a new
        // activity is built so its check runs against the changed display.
        display.setRealHeight(ShadowDisplay.getDefaultDisplay().getHeight() + 48);
        assertFalse(Robolectric.buildActivity(MainActivity.class).setup().get().hasHardNavigationBar());
    }
}
