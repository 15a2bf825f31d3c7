/*
 * Checks the options screen inside the overlay's settings tab against Engine. Values are read from
 * Engine.preferences when the screen loads, and changes are written back through
 * nativeSetPreferenceValues when the overlay closes. The engine's HideDisplayOptions flag drops a
 * whole category. setUp only seeds the engine, and each test builds its own activity afterwards,
 * mostly through openOptions, so the seeds are in place before the screen first reads them.
 */
package com.belrebex.framework.fragments;

import static com.belrebex.framework.fragments.OverlayTest.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.ListPreference;

import com.belrebex.framework.engine.Engine;
import com.belrebex.framework.layoutComponents.NumberEditPreference;
import com.belrebex.framework.layoutComponents.SeekBarPreference;
import com.belrebex.tropico3demo.MainActivity;
import com.belrebex.tropico3demo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The options tab's settings screen (res/xml/options.xml), backed by the engine's preferences. */
@RunWith(RobolectricTestRunner.class)
public class OverlaySettingsTest {
    private MainActivity activity;
    private FeralOverlay overlay;

    @Before
    public void setUp() {
        Engine.reset();
        Engine.preferences.put("Brightness", 70);
        Engine.preferences.put("AutosaveMinutes", 10);
        Engine.preferences.put("Language", "fr_FR");
    }

    /** The engine starts the game, binds the overlay and opens it on the options tab. */
    private FeralSettingsScreen openOptions() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onStartupDialog(false, true, false, false, false);
        idle(0);
        overlay = activity.getFeralOverlay();
        idle(0);
        overlay.showTab(1);
        idle(600);
        // The screen is taken from entry 1 of the tab's entries only after idle(600) has let the
        // tab switch run.
        return ((OverlaySettingsFragment) overlay.tabs.get(1)).entries.get(1).screen;
    }

    @Test
    public void settingsLoadFromEngineAndSaveChanges() {
        FeralSettingsScreen screen = openOptions();
        // The screen first asks whether to hide the display category, then fetches the remaining
        // keys in one batch.
        assertArrayEquals(new Object[]{"HideDisplayOptions"}, Engine.last("nativeGetPreferenceBool"));
        assertArrayEquals(new String[]{"Brightness", "AutosaveMinutes", "Language"},
                (String[]) Engine.last("nativeGetPreferenceValues")[0]);
        assertEquals(70f, ((SeekBarPreference) screen.findPreference("Brightness")).currentValue, 0f);
        NumberEditPreference number = (NumberEditPreference) screen.findPreference("AutosaveMinutes");
        assertEquals("10", number.getText());
        ListPreference language = (ListPreference) screen.findPreference("Language");
        assertEquals("fr_FR", language.getValue());

        // A change is saved when the overlay closes; this key needs no restart.
        number.getEditText().setText("15");
        number.onDialogClosed(true);
        overlay.animateOpen(false);
        idle(600);
        // The saved call holds the keys, the values and whether a restart is needed; the typed
        // "15" is sent as the integer 15.
        assertArrayEquals(new Object[]{new String[]{"AutosaveMinutes"}, new Object[]{15}, false},
                Engine.last("nativeSetPreferenceValues"));

        // The language is in settings_restart_required, and it becomes the activity's locale. The
        // engine now holds it as an integer, which a chosen string differs from.
        Engine.preferences.put("Language", 0);
        // The overlay is reopened after each engine change and closed after each choice, so every
        // close saves one batch and Engine.last holds only that change.
        overlay.animateOpen(true);
        idle(600);
        // The language list reports its choice to the screen's change listener.
        screen.onPreferenceChange(language, "de_DE");
        overlay.animateOpen(false);
        idle(600);
        assertArrayEquals(new Object[]{new String[]{"Language"}, new Object[]{"de_DE"}, true},
                Engine.last("nativeSetPreferenceValues"));
        // The chosen locale is also kept in the activity's own preferences under "_locale".
        assertEquals("de_DE", activity.getPrefs().getString("_locale", null));

        // A brightness the engine holds as a float differs from the seek bar's whole number.
        Engine.preferences.put("Brightness", 72.5f);
        overlay.animateOpen(true);
        idle(600);
        // 75 is sent as an integer, although the engine held 72.5f.
        screen.onPreferenceChange(screen.findPreference("Brightness"), 75);
        overlay.animateOpen(false);
        idle(600);
        assertArrayEquals(new Object[]{new String[]{"Brightness"}, new Object[]{75}, false},
                Engine.last("nativeSetPreferenceValues"));
    }

    @Test
    public void categoryTheEngineHidesIsNotLoaded() {
        // With the flag set, Brightness is neither on the screen nor among the keys asked of the
        // engine.
        Engine.preferences.put("HideDisplayOptions", true);
        FeralSettingsScreen screen = openOptions();
        assertNull(screen.findPreference("Brightness"));
        assertArrayEquals(new String[]{"AutosaveMinutes", "Language"},
                (String[]) Engine.last("nativeGetPreferenceValues")[0]);
    }

    @Test
    public void screenWithoutPreferenceResourceReopensWithTheOverlay() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onStartupDialog(false, true, false, false, false);
        idle(0);
        OverlaySettingsFragment options = activity.getOptionsFragment();
        // Adds a third entry, whose screen has no preference resource; selectEntry(2) opens it.
        options.addEntry(0, "about", 0, R.string.GenericUI_MenuTitleOptions);
        overlay = activity.getFeralOverlay();
        idle(0);
        overlay.showTab(1);
        idle(600);
        options.selectEntry(2);
        idle(600);
        // After the overlay closes and reopens, the selected screen must be resumed again, not
        // left paused.
        overlay.animateOpen(false);
        idle(600);
        overlay.animateOpen(true);
        idle(600);
        assertTrue(options.entries.get(2).screen.isResumed());
    }

    @Test
    public void seekBarStartsAtItsXmlDefault() {
        FeralSettingsScreen screen = openOptions();
        // A preference built outside options.xml: once it is added to the screen, its defaultValue
        // "40" becomes currentValue.
        SeekBarPreference contrast = new SeekBarPreference(activity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.key, "Contrast")
                .addAttribute(android.R.attr.defaultValue, "40")
                .addAttribute(R.attr.maxValue, "100")
                .build());
        screen.getPreferenceScreen().addPreference(contrast);
        assertEquals(40f, contrast.currentValue, 0f);
    }
}
