/*
 * Drives the overlay the way the engine does, through onStartupDialog, getFeralOverlay,
 * animateOpen, showTab and sendCommand, and checks the dialog state and the nativeOverlayUpdated
 * reports. idle advances the main looper by a given time and is shared with the other overlay
 * tests; each test lets 600 ms pass after opening, closing or switching tabs. Several tests make
 * calls before the posted show has run, to check that the overlay ends in the state last asked
 * for.
 */
package com.belrebex.framework.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belrebex.framework.engine.Engine;
import com.belrebex.tropico3demo.MainActivity;
import com.belrebex.tropico3demo.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** The overlay the engine drives, and its FeralNet tab. */
@RunWith(RobolectricTestRunner.class)
public class OverlayTest {
    /** The FeralNet page the project ships (res/raw), as the engine names it. */
    static final String PAGE = "file:///android_res/raw/feralnet.html";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        Engine.reset();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // With true as the second flag, the overlay gets both tabs; idle lets the posted work run.
        activity.onStartupDialog(false, true, false, false, false);
        idle(0);
    }

    static void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The engine's second getFeralOverlay call binds the overlay and shows it, hidden. */
    private FeralOverlay bindOverlay() {
        FeralOverlay overlay = activity.getFeralOverlay();
        idle(0);
        return overlay;
    }

    @Test
    public void engineOpensSwitchesTabsAndClosesOverlay() {
        FeralOverlay overlay = bindOverlay();
        assertTrue(overlay.tabs.get(0) instanceof FeralOverlay_FeralNet);
        assertTrue(overlay.tabs.get(1) instanceof OverlaySettingsFragment);
        // Bound but not yet opened: the dialog exists and is hidden.
        assertFalse(overlay.getDialog().isShowing());

        overlay.animateOpen(true);
        idle(600);
        assertTrue(overlay.isOverlayOpened());
        assertTrue(overlay.getDialog().isShowing());
        // Opening reports true to the engine, and closing reports false.
        assertArrayEquals(new Object[]{true}, Engine.last("nativeOverlayUpdated"));

        overlay.showTab(1);
        idle(600);
        assertEquals(1, overlay.currentTab);
        assertEquals("Options", overlay.titleView.getText().toString());
        assertTrue(((OverlaySettingsFragment) overlay.tabs.get(1)).isResumed());

        overlay.animateOpen(false);
        idle(600);
        assertFalse(overlay.isOverlayOpened());
        assertFalse(overlay.getDialog().isShowing());
        assertArrayEquals(new Object[]{false}, Engine.last("nativeOverlayUpdated"));
    }

    @Test
    public void closeOnResumeBeforeOverlayShowsKeepsItClosed() throws InterruptedException {
        // The engine binds the overlay from its own thread; the activity stops before the show runs.
        Thread engine = new Thread(activity::getFeralOverlay);
        // join makes sure the bind call has returned. The show it posted is still queued when
        // pause and stop run, because the looper is idled only afterwards.
        engine.start();
        engine.join();
        controller.pause().stop();
        idle(0);
        controller.start().resume();
        idle(600);
        assertFalse(activity.overlay.isOverlayOpened());
        assertFalse(activity.overlay.getDialog().isShowing());
        // No update was sent at all, so the overlay never opened, not even briefly.
        assertEquals(0, Engine.count("nativeOverlayUpdated"));
    }

    @Test
    public void dragReleasedBeforeOverlayViewExistsLeavesItHidden() {
        FeralOverlay overlay = activity.getFeralOverlay();
        // Called before any idle, so the overlay has no view yet, and the drag end must not show
        // it.
        overlay.animatePositionEnd(100);
        idle(600);
        assertFalse(overlay.getDialog().isShowing());
        assertEquals(0, Engine.count("nativeOverlayUpdated"));
    }

    @Test
    public void tabAskedForBeforeOverlayStartsIsTheOneOpened() {
        FeralOverlay overlay = activity.getFeralOverlay();
        // The tab asked for before start is kept and is the one shown when the overlay opens.
        overlay.showTab(1);
        idle(600);
        assertTrue(overlay.getDialog().isShowing());
        assertEquals(1, overlay.currentTab);
        assertEquals("Options", overlay.titleView.getText().toString());
    }

    @Test
    public void withoutPregameUiThereIsNoFeralNetTab() {
        // The activity built in setUp already called the engine, so the record is cleared again
        // for the second activity.
        Engine.reset();
        MainActivity other = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With false as the second flag, slot 0 stays empty, so the settings tab becomes the
        // primary one.
        other.onStartupDialog(false, false, false, false, false);
        idle(0);
        assertNull(other.overlay.tabs.get(0));
        assertTrue(other.overlay.getPrimaryTab() instanceof OverlaySettingsFragment);
    }

    @Test
    public void feralNetPageReadsAndWritesEngineProperties() throws JSONException {
        FeralOverlay overlay = bindOverlay();
        // The test expects this command to have loaded PAGE into the web view by the time the
        // overlay has opened.
        overlay.sendCommand(0, 101, PAGE);
        overlay.animateOpen(true);
        idle(600);
        FeralOverlay_FeralNet tab = (FeralOverlay_FeralNet) overlay.tabs.get(0);
        assertEquals(PAGE, shadowOf(tab.webView).getLastLoadedUrl());
        // After a switch to Options and back, the page on screen is loaded again and is the one the bridge serves.
        overlay.showTab(1);
        idle(600);
        // A message for the page while Options is on screen is no crash.
        overlay.sendCommand(0, 102, "Hello");
        overlay.showTab(0);
        idle(600);
        assertEquals(tab.getView().findViewById(R.id.webView), tab.webView);
        assertEquals(PAGE, shadowOf(tab.webView).getLastLoadedUrl());
        // sendCommand returns the URL here, matching the page that was reloaded on screen.
        assertEquals(PAGE, overlay.sendCommand(0, 100, null));

        // A message with a quote, a backslash and a line break reaches the page's entToWeb whole:
        // the script's string literal read as JavaScript reads it, then the page's JSON.parse.
        String message = "Say \"hi\" \\o/\nBye";
        overlay.sendCommand(0, 102, message);
        String script = shadowOf(tab.webView).getLastEvaluatedJavascript();
        // The argument between "entToWeb(" (9 characters) and the last ");" is a quoted string.
        // JSONTokener reads it back as a string, which is then parsed as JSON with a message
        // field.
        String literal = script.substring(script.indexOf("entToWeb(") + 9, script.lastIndexOf(");"));
        assertEquals(message, new JSONObject((String) new JSONTokener(literal).nextValue()).getString("message"));

        FeralOverlay_FeralNet.WebViewInterface page =
                (FeralOverlay_FeralNet.WebViewInterface) shadowOf(tab.webView).getJavascriptInterface("feral");
        assertEquals("success", page.registerProperty("FeralNet", "PlayerName", "Ada"));
        assertEquals("Ada", page.getPropertyValue("FeralNet", "PlayerName"));
        assertEquals("success", page.setPropertyValue("FeralNet", "PlayerName", "Bo"));
        // Engine properties are keyed as the group, a slash, then the name.
        assertEquals("Bo", Engine.properties.get("FeralNet/PlayerName"));
        assertEquals("success", page.resetPropertyList());
        // A property the engine does not know is refused: null to the page.
        assertNull(page.setPropertyValue("FeralNet", "PlayerName", "Cy"));
        assertEquals(1, Engine.count("nativeResetPropertyList"));

        tab.getView().findViewById(R.id.btnFeralNetLogOut).performClick();
        // The log-out button sits in the tab's own view and reports once.
        assertEquals(1, Engine.count("nativeFeralNetLogout"));

        // The page's "HideOverlay" closes the overlay and never reaches the engine.
        assertEquals("success", page.setPropertyValue("HideOverlay", "", ""));
        idle(600);
        assertFalse(overlay.isOverlayOpened());
        // The two calls are the accepted "Bo" and the refused "Cy"; registerProperty and
        // HideOverlay add none.
        assertEquals(2, Engine.count("nativeSetPropertyValue"));
    }
}
