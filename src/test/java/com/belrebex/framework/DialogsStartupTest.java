/*
 * Drives MainActivity under Robolectric through splash, the startup queue, the pregame screen and
 * login results, then checks what reached the native side through the calls Engine records. Every
 * test starts from Engine.reset in setUp, builds a fresh activity, and then either calls the
 * activity's startup callback directly or clicks buttons in the shown fragments. Dialogs, clicks
 * and result callbacks are posted to the main looper, so idle runs that posted work before an
 * assertion. DialogsTest.waitUntil is used for conditions that one idle does not settle. pregame
 * and findAlert are package-visible static helpers.
 */
package com.belrebex.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.belrebex.framework.engine.Engine;
import com.belrebex.framework.fragments.BaseDialogFragment;
import com.belrebex.framework.fragments.CommonDialogFragment;
import com.belrebex.framework.fragments.DialogsTest;
import com.belrebex.framework.fragments.LoginDialogFragment;
import com.belrebex.framework.fragments.PregameDialogFragment;
import com.belrebex.tropico3demo.MainActivity;
import com.belrebex.tropico3demo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Splash, the startup queue and the pregame screen, as the engine drives them. */
@RunWith(RobolectricTestRunner.class)
public class DialogsStartupTest {
    @Before
    public void setUp() {
        // Engine keeps recorded calls and settings such as autoLogin and username in static
        // fields, so they are cleared before every test. Without this, counts like
        // nativeStartupComplete would carry over from earlier tests.
        Engine.reset();
    }

    /**
     * Runs every task already posted to the paused main looper. This is how shown fragments, click
     * handlers and result callbacks take effect before the next assertion.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts up as the engine does and waits past the Drive sync step to the pregame screen. */
    static PregameDialogFragment pregame(MainActivity activity) {
        // Only the second flag is set here. The test that sets only the third flag never gets a
        // pregame screen.
        activity.onStartupDialog(false, true, false, false, false);
        // Waiting for the view as well as the fragment means callers can look up buttons through
        // view right away.
        DialogsTest.waitUntil(() -> activity.pregameDialog != null && activity.pregameDialog.view != null);
        return activity.pregameDialog;
    }

    @Test
    public void splashShowsAndDrainsQueuedDialogsUntilHidden() {
        // With immediate showing off, show() parks the fragment in the static pendingFragments
        // list instead of adding it, as the assertion below checks.
        BaseDialogFragment.sShowImmediately = false;
        // Only create() runs here, so the fragment is queued before the activity is started.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        BaseDialogFragment queued = new BaseDialogFragment();
        queued.show(controller.get().getFragmentManager(), "queued");
        assertTrue(BaseDialogFragment.pendingFragments.contains(queued));

        // Starting, resuming and showing the activity, then idling, brings up the loading screen
        // and drains the queue. Afterwards the queued fragment is added and the list is empty.
        MainActivity activity = controller.start().resume().visible().get();
        idle();
        assertTrue(activity.loadingScreen.getDialog().isShowing());
        assertTrue(queued.isAdded());
        assertTrue(BaseDialogFragment.pendingFragments.isEmpty());

        // Hiding removes the fragment tagged Loading and clears the field, so both lookups are
        // null once the looper has run.
        activity.hideLoadingScreen();
        idle();
        assertNull(activity.loadingScreen);
        assertNull(activity.getFragmentManager().findFragmentByTag("Loading"));
    }

    @Test
    public void startupQueueEndsInStartupCompleteWithoutPregame() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Only the third flag is set, so startup runs to nativeStartupComplete without ever
        // creating the pregame screen.
        activity.onStartupDialog(false, false, true, false, false);
        DialogsTest.waitUntil(() -> Engine.count("nativeStartupComplete") > 0);
        assertNull(activity.pregameDialog);
        assertEquals(1, Engine.count("nativeStartupComplete"));
        // The recorded calls are joined into one string so the order of two calls can be compared
        // by position. nativeGetBuildType must be present and must come before the first
        // nativeStartupComplete.
        String calls = Engine.calls().toString();
        int buildType = calls.indexOf("nativeGetBuildType()");
        assertTrue(buildType >= 0 && buildType < calls.indexOf("nativeStartupComplete("));
        Object[] args = Engine.last("nativeStartupComplete");
        // On this path the first argument is 2 and the second is true.
        assertEquals(2, args[0]);
        assertEquals(true, args[1]);
    }

    @Test
    public void pregamePlayWithToggleMovesStartupOn() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PregameDialogFragment pregame = pregame(activity);
        // While the pregame screen is up, startup is held and nothing has been reported as
        // complete.
        assertEquals(0, Engine.count("nativeStartupComplete"));

        // The auto-play toggle is clicked before Play, and the second nativeStartupComplete
        // argument is then checked to be true.
        pregame.view.findViewById(R.id.btnAutoPlay).performClick();
        pregame.playButton.performClick();
        idle();
        // Play dismisses the pregame screen and clears the activity's field once the posted work
        // has run.
        assertNull(activity.pregameDialog);
        assertEquals(1, Engine.count("nativeStartupComplete"));
        assertEquals(true, Engine.last("nativeStartupComplete")[1]);
    }

    @Test
    public void pregameLoginThroughDialogThenLogOut() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PregameDialogFragment pregame = pregame(activity);
        // Before login the button row is visible; after a successful login the logged-on layout is
        // shown instead.
        assertEquals(View.VISIBLE, pregame.view.findViewById(R.id.layoutFeralNetButtons).getVisibility());

        pregame.view.findViewById(R.id.btnFeralNetLogin).performClick();
        idle();
        // The login dialog is found by its fragment tag, after idle has let it be shown.
        LoginDialogFragment login = (LoginDialogFragment) activity.getFragmentManager().findFragmentByTag("feralnet_login");
        ((EditText) login.getView().findViewById(R.id.editLoginUser)).setText("ann@example.com");
        ((EditText) login.getView().findViewById(R.id.editLoginPassword)).setText("secret");
        // OK sets loggingIn at once, before the looper runs. The native login call and the result
        // that clears the flag only come after idle.
        login.getView().findViewById(R.id.btnLoginOK).performClick();
        assertTrue(pregame.loggingIn);
        idle();
        // The two typed fields reach the native login call in order, user then password.
        assertEquals("[ann@example.com, secret]", java.util.Arrays.toString(Engine.last("nativeFeralNetLogin")));
        assertFalse(pregame.loggingIn);
        assertEquals(View.VISIBLE, pregame.view.findViewById(R.id.layoutFeralNetLoggedOn).getVisibility());

        // The logout count is checked without idling, so the click itself makes the native call,
        // exactly once.
        pregame.view.findViewById(R.id.btnFeralNetLogOut).performClick();
        assertEquals(1, Engine.count("nativeFeralNetLogout"));
    }

    @Test
    public void loginFailuresShowRetryOnlyForNetworkErrorsAndAnAlert() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PregameDialogFragment pregame = pregame(activity);
        // The retry button is looked up once, and its visibility is re-read after each result.
        View retry = pregame.view.findViewById(R.id.btnFeralNetRetry);

        // In this test, code 3 shows the retry button with a network error alert, code 1 hides it
        // with a credentials alert, and code 2 raises an alert about another device.
        activity.onFeralNetLoginResult(3, "");
        idle();
        assertEquals(View.VISIBLE, retry.getVisibility());
        assertNotNull(findAlert("Network error"));

        activity.onFeralNetLoginResult(1, "");
        idle();
        assertEquals(View.GONE, retry.getVisibility());
        assertNotNull(findAlert("Incorrect user credentials"));

        activity.onFeralNetLoginResult(2, "");
        idle();
        assertNotNull(findAlert("another device"));

        // Retry with a stored user goes straight to logging in.
        Engine.autoLogin = true;
        Engine.username = "bob";
        // With autoLogin and a stored username set, a network error followed by retry starts
        // logging in at once and shows the progress layout.
        activity.onFeralNetLoginResult(3, "");
        idle();
        retry.performClick();
        idle();
        assertTrue(pregame.loggingIn);
        assertEquals(View.VISIBLE, pregame.view.findViewById(R.id.layoutFeralNetProgress).getVisibility());
    }

    /**
     * Returns the first added common dialog whose message contains the text, or null. The static
     * instances map is shared by all dialogs, so isAdded excludes entries no longer attached.
     */
    static CommonDialogFragment findAlert(String text) {
        for (CommonDialogFragment f : CommonDialogFragment.instances.values()) {
            if (f.message != null && f.message.contains(text) && f.isAdded()) {
                return f;
            }
        }
        return null;
    }
}
