/*
 * Drives the activity's dialog calls under Robolectric and checks both what is shown and the calls
 * that reach Engine, read back through Engine.count and Engine.last. Each test starts from
 * Engine.reset and a freshly set-up activity. Show calls post their work, so idle runs the main
 * looper before a dialog is looked up, and waitFor blocks until a result arrives from another
 * thread. The tests cover alerts with components, the reused progress dialog, text input, custom
 * layouts and the open-dialog counter.
 */
package com.belrebex.framework.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.FragmentManager;
import android.graphics.Rect;
import android.os.Looper;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;

import com.belrebex.framework.engine.Engine;
import com.belrebex.tropico3demo.MainActivity;
import com.belrebex.tropico3demo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.function.BooleanSupplier;

/** The engine's dialog calls: alerts, progress, text input, custom layouts and dialog focus. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    MainActivity activity;
    FragmentManager fm;

    @Before
    public void setUp() {
        Engine.reset();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        fm = activity.getFragmentManager();
    }

    /**
     * Runs every task queued on the main looper, where posted dialog shows and dismissals happen.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Dialog results and the Drive sync step reach the engine from worker threads. */
    public static void waitUntil(BooleanSupplier condition) {
        Engine.runUntil(condition);
        idle();
    }

    /**
     * Waits until at least count calls named name are recorded, then asserts exactly count, so an
     * extra duplicate report fails the test.
     */
    static void waitFor(String name, int count) {
        waitUntil(() -> Engine.count(name) >= count);
        assertEquals(count, Engine.count(name));
    }

    /**
     * A small landscape screen, so five components overflow and the content has to scroll to keep
     * the buttons whole.
     */
    @Test
    @Config(qualifiers = "w640dp-h360dp-land-mdpi")
    public void alertWithComponentsReportsButtonAndValues() {
        FeralCommonDialog.ComponentTextMessage label = new FeralCommonDialog.ComponentTextMessage();
        label.mTitle = "Label";
        label.mMessage = "Some words";
        FeralCommonDialog.ComponentProgressBar bar = new FeralCommonDialog.ComponentProgressBar();
        bar.mPercent = 0.25f;
        FeralCommonDialog.ComponentSpinner spinner = new FeralCommonDialog.ComponentSpinner();
        spinner.mOptions = new String[]{"Easy", "Normal", "Hard"};
        spinner.mValue = 2;
        FeralCommonDialog.ComponentCheckboxes switches = new FeralCommonDialog.ComponentCheckboxes();
        switches.mLabels = new String[]{"Music", "Sound"};
        switches.mValues = new boolean[]{true, false};
        switches.mIDs = new String[]{"music", "sound"};
        FeralCommonDialog.ComponentText text = new FeralCommonDialog.ComponentText();
        text.mLabel = "Name";
        text.mValue = "Ann";
        // The components come back in this order, one entry per component in the result's values
        // array.
        int id = activity.showAlertDialog("Title", "Body<br>More", "Footer", new String[]{"OK", "Cancel", "Later"}, new int[]{1, 2, 3},
                new FeralCommonDialog.Component[]{label, bar, spinner, switches, text}, 0);
        idle();
        FeralCommonDialog dialog = (FeralCommonDialog) CommonDialogFragment.findById(id);
        assertTrue(dialog.getDialog().isShowing());
        // The content scrolls; every button stays whole on screen.
        for (Button button : dialog.buttons) {
            Rect shown = new Rect();
            assertTrue(button.getGlobalVisibleRect(shown) && shown.height() >= button.getMinimumHeight());
        }
        assertEquals("Title", dialog.titleView.getText().toString());
        assertEquals(2, ((Spinner) dialog.getView().findViewById(R.id.selectionSpinner)).getSelectedItemPosition());

        // Button numbers here count from 1, so button 2 is buttons[1]. The progress fraction is
        // scaled by 100: 0.5 shows 50.
        activity.setAlertDialogButton(id, 2, false);
        activity.setAlertMessage(id, null, "New body", null);
        activity.setAlertProgress(id, "Half", null, 0.5f, 0);
        assertFalse(dialog.buttons[1].isEnabled());
        assertEquals("New body", dialog.messageView.getText().toString());
        assertEquals(50, ((ProgressBar) dialog.getView().findViewById(R.id.progressBar)).getProgress());

        ((EditText) dialog.getView().findViewById(R.id.editText)).setText("Bob");
        // The result holds the id, the button number (buttons[0] is 1), that button's code from
        // the codes array (also 1), then the values: null for the text message and the progress
        // bar, spinner index 2, the checkbox states and the edited text "Bob".
        dialog.buttons[0].performClick();
        waitFor("nativeDialogComplete", 1);
        Object[] args = Engine.last("nativeDialogComplete");
        assertEquals(id, args[0]);
        assertEquals(1, args[1]);
        assertEquals(1, args[2]);
        Object[] values = (Object[]) args[3];
        assertNull(values[0]);
        assertNull(values[1]);
        assertEquals(2, values[2]);
        assertArrayEquals(new boolean[]{true, false}, (boolean[]) values[3]);
        assertEquals("Bob", values[4]);
        assertNull(CommonDialogFragment.findById(id));

        // A spinner with no options reports no selection.
        FeralCommonDialog.ComponentSpinner empty = new FeralCommonDialog.ComponentSpinner();
        empty.mOptions = new String[0];
        // The missing selection is reported as -1, not as null.
        int other = activity.showAlertDialog(null, "Pick", null, new String[]{"OK"}, new int[]{1}, new FeralCommonDialog.Component[]{empty}, 0);
        idle();
        CommonDialogFragment.findById(other).buttons[0].performClick();
        waitFor("nativeDialogComplete", 2);
        assertEquals(-1, ((Object[]) Engine.last("nativeDialogComplete")[3])[0]);
    }

    @Test
    public void hideAlertReportsButtonZeroAndCodeZeroButtonOnlyCloses() {
        // A button with code 0 dismisses the dialog without any report to the engine; idle lets
        // the dismissal run.
        int id = activity.showAlertDialog(null, "Wait", null, new String[]{"Close"}, new int[]{0}, null, 0);
        idle();
        CommonDialogFragment.findById(id).buttons[0].performClick();
        idle();
        assertNull(CommonDialogFragment.findById(id));
        assertEquals(0, Engine.count("nativeDialogComplete"));

        int other = activity.showAlertDialog(null, "Wait", null, new String[]{"OK"}, new int[]{1}, null, 0);
        idle();
        // Hiding from the engine side does report: button 0, code 0 and no values array.
        activity.hideAlertDialog(other);
        waitFor("nativeDialogComplete", 1);
        assertEquals("[" + other + ", 0, 0, null]", java.util.Arrays.toString(Engine.last("nativeDialogComplete")));
        assertNull(CommonDialogFragment.findById(other));
    }

    @Test
    public void progressDialogUpdatesOneDialogAndHides() {
        int first = activity.showProgressDialog(-1f, "Sync", "Phase 1", null, "Cancel", 7);
        idle();
        FeralCommonDialog dialog = activity.progressDialog;
        // While a progress dialog is up, a second show call updates the same fragment and returns
        // the same id instead of opening another.
        int again = activity.showProgressDialog(0.5f, null, "Phase 2", "Step", null, 0);
        idle();
        assertEquals(first, again);
        assertTrue(dialog == activity.progressDialog);
        assertEquals("Phase 2", dialog.messageView.getText().toString());
        assertEquals(50, ((ProgressBar) dialog.getView().findViewById(R.id.progressBar)).getProgress());

        // Hiding clears activity.progressDialog and removes the fragment, so the next show makes a
        // new one with a new id.
        activity.hideProgressDialog();
        idle();
        assertNull(activity.progressDialog);
        assertFalse(dialog.isAdded());

        // The button sits in slot 2, where the sync Cancel and later updates look for it.
        int next = activity.showProgressDialog(-1f, null, "Phase", null, "Cancel", 7);
        idle();
        assertTrue(next != first);
        // Reports button number 2 and the code 7 given at show time.
        activity.progressDialog.buttons[1].performClick();
        waitFor("nativeDialogComplete", 1);
        Object[] args = Engine.last("nativeDialogComplete");
        assertEquals(2, args[1]);
        assertEquals(7, args[2]);
    }

    @Test
    public void singleLineInputReportsOkAndCancelWithMaxLength() {
        // false gives the AlertTextInputDialogFragment, and 3 is the maximum length, so "xyzzy" is
        // cut to "xyz". The overlay is reported up on show and reported down right after the
        // result, before any idle.
        activity.showTextInputDialog(false, 0, 3, "Name", "abc", 0);
        idle();
        assertEquals(true, Engine.last("nativeOverlayUpdated")[0]);
        AlertTextInputDialogFragment input = (AlertTextInputDialogFragment) fm.findFragmentByTag("text_input");
        input.m_editText.setText("xyzzy");
        input.buttons[0].performClick();
        assertEquals("[false, xyz]", java.util.Arrays.toString(Engine.last("nativeTextInputComplete")));
        assertEquals(false, Engine.last("nativeOverlayUpdated")[0]);
        idle();
        assertNull(fm.findFragmentByTag("text_input"));

        // Flag 1 alone leaves the field single-line.
        activity.showTextInputDialog(false, 0, 0, null, "abc", 1);
        idle();
        input = (AlertTextInputDialogFragment) fm.findFragmentByTag("text_input");
        assertEquals(0, input.m_editText.getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        input.m_editText.setText("zz");
        // buttons[1] cancels: the first element is true and the text is the starting "abc", not
        // the edited "zz".
        input.buttons[1].performClick();
        assertEquals("[true, abc]", java.util.Arrays.toString(Engine.last("nativeTextInputComplete")));
    }

    @Test
    public void multiLineInputSendsLiveUpdatesAndHides() {
        // true gives the multi-line fragment, which does not report the overlay and forwards every
        // edit through nativeTextInputUpdate as it happens.
        activity.showTextInputDialog(true, 0, 0, null, "x", 2);
        idle();
        TextInputDialogFragment input = (TextInputDialogFragment) fm.findFragmentByTag("text_input");
        assertTrue(input.multiLine);
        assertNull(Engine.last("nativeOverlayUpdated"));
        input.editText.setText("xy");
        assertEquals("xy", Engine.last("nativeTextInputUpdate")[0]);
        input.getView().findViewById(R.id.btnTextInputOK).performClick();
        assertEquals("[false, xy]", java.util.Arrays.toString(Engine.last("nativeTextInputComplete")));

        activity.showTextInputDialog(true, 0, 0, null, "x", 0);
        idle();
        // Hiding from the engine side closes the dialog without a second completion report.
        activity.hideTextInputDialog();
        idle();
        assertNull(fm.findFragmentByTag("text_input"));
        assertEquals(1, Engine.count("nativeTextInputComplete"));
    }

    @Test
    public void customDialogAnswersThroughCompleteCustomDialog() {
        // The layout is looked up by its name, which is also the fragment tag; for this call the
        // window has an animation style of 0.
        int id = activity.showCustomDialog("custom_dialog_confirm", true, false);
        idle();
        ButtonDialogFragment custom = (ButtonDialogFragment) fm.findFragmentByTag("custom_dialog_confirm");
        assertEquals(0, custom.getDialog().getWindow().getAttributes().windowAnimations);
        custom.getView().findViewById(R.id.btnCustomOK).performClick();
        // The OK button reports the dialog's id and the string "ok".
        assertEquals("[" + id + ", ok]", java.util.Arrays.toString(Engine.last("nativeDialogCompleteCustom")));
        idle();
        assertNull(fm.findFragmentByTag("custom_dialog_confirm"));

        // An unknown layout name returns id 0 and shows nothing.
        assertEquals(0, activity.showCustomDialog("no_such_layout", false, false));
        idle();
        assertNull(fm.findFragmentByTag("no_such_layout"));
    }

    @Test
    public void dialogFocusTellsEngineOnFirstOpenAndLastClose() {
        // Calls are counted: only the first true (0 to 1) and the last false (1 to 0) reach the
        // engine, so two opens and two closes make two reports.
        activity.addDialogFocus(true);
        activity.addDialogFocus(true);
        activity.addDialogFocus(false);
        assertEquals("[true]", java.util.Arrays.toString(Engine.last("nativeSetDialogsOpen")));
        assertEquals(1, Engine.count("nativeSetDialogsOpen"));
        activity.addDialogFocus(false);
        assertEquals(2, Engine.count("nativeSetDialogsOpen"));
        assertEquals(false, Engine.last("nativeSetDialogsOpen")[0]);
    }
}
