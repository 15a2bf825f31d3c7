/*
 * Engine stand-in for the settings screen's natives: preference values kept in Engine.preferences;
 * an unset key answers its type's zero value.
 */
package com.belrebex.framework.engine;

import com.belrebex.framework.Utilities;
import com.belrebex.framework.fragments.FeralSettingsScreen;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(FeralSettingsScreen.class)
public class ShadowFeralSettingsScreen {
    @Implementation
    protected static void nativeSetPreferenceValues(String[] keys, Utilities.VariantData[] values, boolean restartRequired) {
        Object[] plain = new Object[values.length];
        for (int i = 0; i < keys.length; i++) {
            plain[i] = plain(values[i]);
            Engine.preferences.put(keys[i], plain[i]);
        }
        Engine.record("nativeSetPreferenceValues", keys, plain, restartRequired);
    }

    @Implementation
    protected static Utilities.VariantData[] nativeGetPreferenceValues(String[] keys, int[] valueTypes) {
        Engine.record("nativeGetPreferenceValues", keys, valueTypes);
        Utilities.VariantData[] values = new Utilities.VariantData[keys.length];
        for (int i = 0; i < keys.length; i++) {
            Object stored = Engine.preferences.get(keys[i]);
            Utilities.VariantData value = new Utilities.VariantData(valueTypes[i]);
            if (valueTypes[i] == Utilities.VariantData.TYPE_INTEGER) {
                value.mInt = stored instanceof Boolean ? ((Boolean) stored ? 1 : 0) : stored == null ? 0 : ((Number) stored).intValue();
            } else if (valueTypes[i] == Utilities.VariantData.TYPE_FLOAT) {
                value.mFloat = stored == null ? 0 : ((Number) stored).doubleValue();
            } else if (valueTypes[i] == Utilities.VariantData.TYPE_STRING) {
                value.mString = stored == null ? "" : stored.toString();
            } else if (valueTypes[i] == Utilities.VariantData.TYPE_BINARY) {
                value.mBinary = stored == null ? new byte[0] : (byte[]) stored;
            }
            values[i] = value;
        }
        return values;
    }

    private static Object plain(Utilities.VariantData value) {
        switch (value.mType) {
            case Utilities.VariantData.TYPE_INTEGER:
                return value.mInt;
            case Utilities.VariantData.TYPE_FLOAT:
                return value.mFloat;
            case Utilities.VariantData.TYPE_STRING:
                return value.mString;
            default:
                return value.mBinary;
        }
    }
}
