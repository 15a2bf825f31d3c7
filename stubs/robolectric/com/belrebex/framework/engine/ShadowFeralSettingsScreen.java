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
            int type = valueTypes[i];
            if (type == Utilities.VariantData.TYPE_UNKNOWN) {
                // "any type": the stored value's own type (unset stays unknown)
                type = stored instanceof Boolean || stored instanceof Integer ? Utilities.VariantData.TYPE_INTEGER
                        : stored instanceof Number ? Utilities.VariantData.TYPE_FLOAT
                        : stored instanceof String ? Utilities.VariantData.TYPE_STRING
                        : stored instanceof byte[] ? Utilities.VariantData.TYPE_BINARY : type;
            }
            Utilities.VariantData value = new Utilities.VariantData(type);
            if (type == Utilities.VariantData.TYPE_INTEGER) {
                value.mInt = stored instanceof Boolean ? ((Boolean) stored ? 1 : 0) : stored == null ? 0 : ((Number) stored).intValue();
            } else if (type == Utilities.VariantData.TYPE_FLOAT) {
                value.mFloat = stored == null ? 0 : ((Number) stored).doubleValue();
            } else if (type == Utilities.VariantData.TYPE_STRING) {
                value.mString = stored == null ? "" : stored.toString();
            } else if (type == Utilities.VariantData.TYPE_BINARY) {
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
