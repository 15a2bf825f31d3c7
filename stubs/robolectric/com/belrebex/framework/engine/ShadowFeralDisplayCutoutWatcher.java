/* Engine stand-in for FeralDisplayCutoutWatcher's native: records the cutouts it is sent. */
package com.belrebex.framework.engine;

import com.belrebex.framework.FeralDisplayCutoutWatcher;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(FeralDisplayCutoutWatcher.class)
public class ShadowFeralDisplayCutoutWatcher {
    @Implementation
    protected static void nativeSetCutouts(int size, float[] leftCoords, float[] topCoords, float[] rightCoords, float[] bottomCoords) {
        Engine.record("nativeSetCutouts", size, leftCoords, topCoords, rightCoords, bottomCoords);
    }
}
