/* Engine stand-in for HideablePreferenceCategory's native: answers from Engine.preferences (shown when unset). */
package com.belrebex.framework.engine;

import com.belrebex.framework.layoutComponents.HideablePreferenceCategory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(HideablePreferenceCategory.class)
public class ShadowHideablePreferenceCategory {
    @Implementation
    protected static boolean nativeGetPreferenceBool(String preferenceName) {
        Engine.record("nativeGetPreferenceBool", preferenceName);
        Object value = Engine.preferences.get(preferenceName);
        // true hides the category (FeralSettingsScreen removes it)
        return Boolean.TRUE.equals(value);
    }
}
