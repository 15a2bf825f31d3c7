/*
 * Engine stand-in: NativeActivity.onCreate loads the game library. Under Robolectric this does only
 * what Activity.onCreate does, and remembers the game activity for the engine's answers. It also
 * installs the device keystore stand-in (AndroidKeyStoreProvider), which a device has from boot, and
 * grants the install-time permissions of the manifest, as a device does on install.
 */
package com.belrebex.framework.engine;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import com.belrebex.framework.FeralGameActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {
    @Implementation
    protected void onCreate(Bundle savedInstanceState) {
        if (realActivity instanceof FeralGameActivity) {
            Engine.activity = (FeralGameActivity) realActivity;
        }
        AndroidKeyStoreProvider.install();
        shadowOf(realActivity.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.BLUETOOTH);
        // This calls Activity.onCreate directly, so the window's surface and input queue are never
        // taken either; on a device, NativeActivity.onCreate takes both after loading the library.
        reflector(ActivityReflector.class, realActivity).onCreate(savedInstanceState);
    }

    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct
        void onCreate(Bundle savedInstanceState);
    }
}
