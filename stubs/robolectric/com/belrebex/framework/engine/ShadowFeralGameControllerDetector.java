/* Engine stand-in for FeralGameControllerDetector's native: records each controller connected or gone. */
package com.belrebex.framework.engine;

import com.belrebex.framework.FeralGameControllerDetector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(FeralGameControllerDetector.class)
public class ShadowFeralGameControllerDetector {
    @Implementation
    protected static void nativeControllerChanged(int deviceId, String name, boolean connected) {
        Engine.record("nativeControllerChanged", deviceId, name, connected);
    }
}
