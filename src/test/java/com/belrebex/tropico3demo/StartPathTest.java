/*
 * Tests MainActivity's ordinary start under Robolectric: after setup() it is resumed with its
 * loading screen showing, a call to onStartupDialog with the second flag set brings up the pregame
 * dialog, and startup completes only when Play is clicked, recording one nativeStartupComplete
 * call whose first argument is 2.
 */
package com.belrebex.tropico3demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.belrebex.framework.engine.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: MainActivity created and resumed, splash, pregame screen, Play ends startup. */
@RunWith(RobolectricTestRunner.class)
public class StartPathTest {
    @Before
    public void setUp() {
        Engine.reset();
    }

    @Test
    public void splashThenPregameThenPlayCompletesStartup() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.resumed);
        assertNotNull(activity.loadingScreen);
        assertTrue(activity.loadingScreen.getDialog().isShowing());

        // Only the second flag differs from ProfileTransferTest's all-false calls, which complete
        // startup without this pregame screen.
        activity.onStartupDialog(false, true, false, false, false);
        assertTrue(Engine.runUntil(() -> activity.pregameDialog != null));
        assertTrue(activity.pregameDialog.getDialog().isShowing());
        // Completion waits for the Play click.
        assertEquals(0, Engine.count("nativeStartupComplete"));

        activity.pregameDialog.playButton.performClick();
        assertTrue(Engine.runUntil(() -> Engine.count("nativeStartupComplete") > 0));
        assertEquals(1, Engine.count("nativeStartupComplete"));
        assertEquals(2, Engine.last("nativeStartupComplete")[0]);
    }
}
