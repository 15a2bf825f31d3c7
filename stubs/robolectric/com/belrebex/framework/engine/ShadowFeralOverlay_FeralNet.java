/* Engine stand-in for the FeralNet page's property natives: properties kept in Engine.properties. */
package com.belrebex.framework.engine;

import com.belrebex.framework.fragments.FeralOverlay_FeralNet;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(FeralOverlay_FeralNet.class)
public class ShadowFeralOverlay_FeralNet {
    @Implementation
    protected static boolean nativeSetPropertyValue(String category, String key, String value) {
        Engine.record("nativeSetPropertyValue", category, key, value);
        return Engine.properties.replace(category + "/" + key, value) != null;
    }

    @Implementation
    protected static String nativeGetPropertyValue(String category, String key) {
        Engine.record("nativeGetPropertyValue", category, key);
        return Engine.properties.get(category + "/" + key);
    }

    @Implementation
    protected static boolean nativeRegisterProperty(String category, String key, String value) {
        Engine.record("nativeRegisterProperty", category, key, value);
        return Engine.properties.putIfAbsent(category + "/" + key, value) == null;
    }

    @Implementation
    protected static boolean nativeResetPropertyList() {
        Engine.record("nativeResetPropertyList");
        Engine.properties.clear();
        return true;
    }
}
