/*
 * Shows preferences from XML resources and keeps them in step with native settings storage.
 * onCreate inflates the screen, and collectPreferences lists every leaf preference in order.
 * loadValues reads all their values in one native call when the fragment starts or becomes
 * visible. Each user change passes through onPreferenceChange, which queues it as VariantData in
 * pendingValues only if it differs from the loaded value. saveValues writes the queue in one
 * native call on stop or when the fragment is hidden, flagging a restart when any queued key needs
 * one, and nothing loads or saves while preferencesResId is 0.
 */
package com.belrebex.framework.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.TwoStatePreference;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.belrebex.framework.FeralGameActivity;
import com.belrebex.framework.Utilities;
import com.belrebex.framework.layoutComponents.HideablePreferenceCategory;
import com.belrebex.framework.layoutComponents.NumberEditPreference;
import com.belrebex.framework.layoutComponents.SeekBarPreference;
import com.belrebex.tropico3demo.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;

public class FeralSettingsScreen extends PreferenceFragment implements Preference.OnPreferenceChangeListener
{
    /**
     * Leaf preferences in screen order; index i matches keys[i] and currentValues[i] in the native
     * calls.
     */
    public ArrayList preferences;
    /**
     * Maps a preference key to a VariantData change not yet written; each load and each save
     * clears it.
     */
    public ArrayMap pendingValues;
    /**
     * Keys from the standard and the app's own restart lists; a queued write to any of them sets
     * the restart flag.
     */
    public ArrayList restartRequiredKeys;
    /**
     * Main preference XML, or 0 for none; extraPreferencesResId, if set, is placed before it.
     */
    public int preferencesResId;
    public int extraPreferencesResId;
    public String languageKey;

    /**
     * Values from the last loadValues, aligned with preferences; any entry may be null.
     */
    public Utilities.VariantData currentValues[];

    private static native void nativeSetPreferenceValues(String keys[], Utilities.VariantData values[], boolean restartRequired);
    private static native Utilities.VariantData[] nativeGetPreferenceValues(String keys[], int valueTypes[]);

    /**
     * Fills the summary only for preferences marked with "manual_summary": with the format "Name:
     * %s", the value "abc" gives "Name: abc" and null gives "Name: ".
     */
    public static void updateSummary(Preference preference, Object value) {
        final Bundle extras = preference.getExtras();
        if (extras.containsKey("manual_summary")) {
            String format = extras.getString("manual_summary");
            if (value == null) {
                value = "";
            }
            preference.setSummary(String.format(format, value));
        }
    }

    /**
     * Called with null to start over: the list is reset and the walk begins at the root screen.
     * Nested groups are walked in place, except PreferenceScreen children, which are neither
     * walked nor listed.
     */
    public final void collectPreferences(PreferenceGroup group) {
        if (group == null) {
            this.preferences = new ArrayList();
            group = this.getPreferenceScreen();
        }
        int i = 0;
        for (int count = group.getPreferenceCount(); i < count; ++i) {
            final Preference preference = group.getPreference(i);
            if (preference instanceof PreferenceGroup) {
                boolean removed = false;
                if (preference instanceof HideablePreferenceCategory) {
                    removed = ((HideablePreferenceCategory)preference).hidden;
                    if (removed) {
                        // A hidden category is removed from the root screen, and i and count step
                        // back by one so the preference that moves into slot i is not skipped.
                        this.getPreferenceScreen().removePreference(preference);
                        --i;
                        --count;
                    }
                }
                if (!(preference instanceof PreferenceScreen) && !removed) {
                    this.collectPreferences((PreferenceGroup)preference);
                }
            } else {
                String s = (String) preference.getSummary();
                if (s != null && !s.isEmpty()) {
                    // Single line breaks become blank lines, and the text then passes through
                    // FeralGameActivity.replaceNativeStrings before it is shown.
                    s = s.replace("\n", "\n\n");
                    ((FeralGameActivity)this.getActivity()).getClass();
                    s = FeralGameActivity.replaceNativeStrings(s);
                    preference.setSummary(s);
                    // Marks summaries to refill on each change: edit texts containing "%s", and
                    // lists whose summary is their current entry, which then show it through "%s".
                    if (preference instanceof EditTextPreference && s.contains("%s")) {
                        preference.getExtras().putString("manual_summary", s);
                    } else if (preference instanceof ListPreference && TextUtils.equals(s, ((ListPreference)preference).getEntry())) {
                        preference.setSummary("%s");
                    }
                }
                // Every leaf reports its changes to onPreferenceChange and joins the list, with or
                // without a summary.
                preference.setOnPreferenceChangeListener(this);
                this.preferences.add(preference);
            }
        }
    }

    /**
     * Asks native code for every listed key in one call, all typed TYPE_UNKNOWN, and applies the
     * answers by index. Queued changes are dropped first, since freshly loaded values replace
     * them. A null array leaves the widgets as they are, and a null entry skips that preference.
     */
    public final void loadValues() {
        this.pendingValues.clear();
        final int size = this.preferences.size();
        if (size > 0) {
            final String[] keys = new String[size];
            final int[] valueTypes = new int[size];
            for (int i = 0; i < size; ++i) {
                final Preference preference = (Preference) this.preferences.get(i);
                keys[i] = preference.getKey();
                valueTypes[i] = Utilities.VariantData.TYPE_UNKNOWN;
            }
            this.currentValues = nativeGetPreferenceValues(keys, valueTypes);
            if (this.currentValues != null) {
                for (int i = 0; i < size; ++i) {
                    final Utilities.VariantData value = this.currentValues[i];
                    if (value != null) {
                        final Preference preference = (Preference) this.preferences.get(i);
                        if (preference instanceof TwoStatePreference) {
                            boolean checked;
                            // An invalid value shows as unchecked.
                            if (value.isValid()) {
                                checked = value.getBoolean();
                            } else {
                                checked = false;
                            }
                            ((TwoStatePreference)preference).setChecked(checked);
                        } else if (preference instanceof SeekBarPreference) {
                            ((SeekBarPreference)preference).setValue((float)value.getFloat());
                        } else if (preference instanceof NumberEditPreference) {
                            final NumberEditPreference numberPreference = (NumberEditPreference)preference;
                            int n = value.getInteger();
                            // A negative number shows as 0 unless the preference allows negatives:
                            // -5 is shown as "0".
                            if (!numberPreference.allowNegative && n < 0) {
                                n = 0;
                            }
                            numberPreference.setText(Integer.toString(n));
                        } else if (preference instanceof EditTextPreference) {
                            final String string = value.getString();
                            ((EditTextPreference)preference).setText(string);
                            updateSummary(preference, string);
                        } else if (preference instanceof ListPreference) {
                            final ListPreference listPreference = (ListPreference)preference;
                            final String string;
                            // mType 0 holds an integer, 2 a string; anything else falls back to the first entry
                            if (value.mType == Utilities.VariantData.TYPE_INTEGER) {
                                string = Integer.toString(value.getInteger());
                            } else if (value.mType == Utilities.VariantData.TYPE_STRING) {
                                string = value.getString();
                            } else {
                                string = (String) listPreference.getEntryValues()[0];
                            }
                            listPreference.setValue(string);
                            updateSummary(preference, string);
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends every queued key and value in one native call. Both arrays come from the same ArrayMap
     * in its index order, so keys[i] matches values[i]. The queue is cleared whether or not
     * anything was sent.
     */
    public final void saveValues() {
        if (this.pendingValues.size() > 0) {
            final Set keySet = this.pendingValues.keySet();
            final Iterator iterator = keySet.iterator();
            boolean restartRequired = false;
            while (iterator.hasNext()) {
                if (this.restartRequiredKeys.contains(iterator.next())) {
                    restartRequired = true;
                    break;
                }
            }
            final String[] keys = (String[])keySet.toArray(new String[0]);
            final Utilities.VariantData[] values = (Utilities.VariantData[])this.pendingValues.values().toArray(new Utilities.VariantData[0]);
            nativeSetPreferenceValues(keys, values, restartRequired);
        }
        this.pendingValues.clear();
    }

    /**
     * With an extra resource, the main preferences are taken out, the extra XML is inflated into
     * the emptied screen, and the main ones are added back after it, so the extra preferences come
     * first. collectPreferences runs after this merge, so the list order matches the final screen.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String restartRequired[] = getActivity().getResources().getStringArray(R.array.standard_settings_restart_required);
        String extraRestartRequired[] = getActivity().getResources().getStringArray(R.array.settings_restart_required);
        this.restartRequiredKeys = new ArrayList(Arrays.asList(restartRequired));
        this.restartRequiredKeys.addAll(Arrays.asList(extraRestartRequired));
        this.pendingValues = new ArrayMap();
        if (this.preferencesResId != 0) {
            this.addPreferencesFromResource(this.preferencesResId);
            if (this.extraPreferencesResId != 0) {
                final PreferenceGroup preferenceScreen = this.getPreferenceScreen();
                final ArrayList<Preference> list = new ArrayList<Preference>(preferenceScreen.getPreferenceCount());
                for (int i = 0; i < preferenceScreen.getPreferenceCount(); ++i) {
                    list.add(preferenceScreen.getPreference(i));
                }
                preferenceScreen.removeAll();
                this.addPreferencesFromResource(this.extraPreferencesResId);
                final PreferenceGroup preferenceScreen2 = this.getPreferenceScreen();
                for (int j = 0; j < list.size(); ++j) {
                    preferenceScreen2.addPreference(list.get(j));
                }
            }
            this.collectPreferences(null);
        }
        this.languageKey = getActivity().getResources().getString(R.string.PreferenceLanguage);
    }

    /**
     * Loading on start pairs with saving on stop, so queued changes are written before the
     * fragment stops.
     */
    @Override
    public final void onStart() {
        super.onStart();
        if (this.preferencesResId != 0) {
            this.loadValues();
        }
    }

    @Override
    public final void onStop() {
        if (this.preferencesResId != 0) {
            this.saveValues();
        }
        super.onStop();
    }

    /**
     * Inside the overlay, being shown reloads the values and being hidden saves them, but only
     * while resumed; before that, onStart does the load.
     */
    @Override // android.app.Fragment
    public final void setUserVisibleHint(final boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (this.preferencesResId != 0 && this.isResumed()) {
            if (isVisibleToUser) {
                this.loadValues();
            } else {
                this.saveValues();
            }
        }
    }

    /**
     * Always returns true, so the widget always takes the new value; only the queued native write
     * depends on the checks below.
     */
    @Override
    public final boolean onPreferenceChange(final Preference preference, final Object value) {
        updateSummary(preference, value);
        Object o = value;
        // Numeric list values become Integer: "3" is sent as TYPE_INTEGER 3, while "abc" stays a
        // string.
        if (preference instanceof ListPreference && value instanceof String) {
            final String s = (String)value;
            if (!s.isEmpty()) {
                if (Utilities.INTEGER_PATTERN.matcher(s).matches()) {
                    o = Integer.parseInt(s, 10);
                }
            }
        }
        Utilities.VariantData variantData;
        // Booleans are sent as the integers 1 and 0.
        if (o instanceof Boolean) {
            variantData = new Utilities.VariantData(Utilities.VariantData.TYPE_INTEGER);
            variantData.mInt = (((boolean)o) ? 1 : 0);
        } else if (o instanceof Integer) {
            variantData = new Utilities.VariantData(Utilities.VariantData.TYPE_INTEGER);
            variantData.mInt = (int)o;
        } else if (o instanceof Float) {
            variantData = new Utilities.VariantData(Utilities.VariantData.TYPE_FLOAT);
            variantData.mFloat = (float)o;
        } else if (o instanceof String) {
            variantData = new Utilities.VariantData(Utilities.VariantData.TYPE_STRING);
            variantData.mString = (String)o;

            final FeralGameActivity activity = (FeralGameActivity)this.getActivity();
            if (activity != null) {
                // A change to the language preference also switches the activity's locale.
                if (preference.getKey().equals(languageKey)) {
                    activity.setCurrentLocale(variantData.getString());
                } else if (preference.getKey().equals("CommandLineText") && o.equals("feralinternal")) {
                    PreferenceManager.getDefaultSharedPreferences(activity)
                            .edit().putBoolean("feralinternal", true).apply();
                } else if (preference.getKey().equals("CommandLineText") && o.equals("feralinternal harmfulinternalfeatures")) {
                    PreferenceManager.getDefaultSharedPreferences(activity)
                            .edit().putBoolean("feralinternal harmfulinternalfeatures", true).apply();
                } else {
                    PreferenceManager.getDefaultSharedPreferences(activity)
                            .edit().putBoolean("feralinternal", false).apply();
                    PreferenceManager.getDefaultSharedPreferences(activity)
                            .edit().putBoolean("feralinternal harmfulinternalfeatures", false).apply();
                }
            }

        } else {
            variantData = null;
        }
        if (variantData != null) {
            final int size = this.preferences.size();
            boolean modified = false;
            // A change is queued only if the first loaded entry with the same key reports through
            // its equals that it differs from o; with no loaded value, nothing is queued.
            if (size > 0 && preference.hasKey() && this.currentValues != null) {
                for (int i = 0; i < size; ++i) {
                    final Utilities.VariantData currentValue = this.currentValues[i];
                    if (currentValue != null && ((Preference)this.preferences.get(i)).getKey().equals(preference.getKey())) {
                        modified = !currentValue.equals(o);
                        break;
                    }
                }
            }
            if (modified) {
                this.pendingValues.put(preference.getKey(), variantData);
                return true;
            }
        }
        // An unchanged or unconvertible value drops any queued write for the key, so setting a
        // preference back to its loaded value cancels the write.
        if (this.pendingValues.containsKey(preference.getKey())) {
            this.pendingValues.remove(preference.getKey());
        }
        return true;
    }
}
