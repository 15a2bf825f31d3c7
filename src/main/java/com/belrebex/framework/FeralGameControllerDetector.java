/*
 * Keeps controllers, the ids already reported to native code, and reports each change through
 * nativeControllerChanged. System callbacks, onInputDeviceChanged and syncDevices all go through
 * onInputDeviceAdded and onInputDeviceRemoved. Those report an id only when it enters or leaves
 * the set, so repeated notifications reach the engine once. setTrackingEnabled and the activity's
 * listening flag decide, through ControllerRefreshRunnable, whether the listener is registered.
 */
package com.belrebex.framework;

import android.app.Activity;
import android.content.Context;
import android.hardware.input.InputManager;
import android.view.InputDevice;

import androidx.annotation.Keep;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Tells the engine which game controllers (gamepads and joysticks) are connected. The input
 * device listener is registered only while the engine wants tracking and the activity is resumed;
 * controllers that came or went meanwhile are reported when it is registered again.
 */
public class FeralGameControllerDetector implements InputManager.InputDeviceListener {
    public final Activity activity;
    public final InputManager inputManager;
    /** Set by the activity in onResume and cleared in onPause. */
    public boolean listening;
    /** Set by the engine through setTrackingEnabled. */
    public boolean trackingEnabled;
    /** Ids of the controllers the engine was told are connected. */
    public final HashSet<Integer> controllers = new HashSet<>();

    public FeralGameControllerDetector(Activity activity) {
        this.activity = activity;
        // The input service is looked up once and shared by the listener calls and
        // ControllerRefreshRunnable.
        inputManager = (InputManager) activity.getSystemService(Context.INPUT_SERVICE);
    }

    @Keep
    public void setTrackingEnabled(boolean enabled) {
        trackingEnabled = enabled;
        // runOnUiThread runs the refresh at once when already on the UI thread, and posts it
        // otherwise.
        activity.runOnUiThread(new ControllerRefreshRunnable(this));
    }

    public static boolean isController(InputDevice device) {
        if (device == null) {
            return false;
        }
        int sources = device.getSources();
        // Each source constant also carries a class bit, so the whole mask must match; a keyboard,
        // which shares only the button class bit with a gamepad, is not a controller.
        return (sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                || (sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
    }

    /**
     * Reports the controllers that are gone since the last report, then the new ones.
     */
    public static void syncDevices(FeralGameControllerDetector detector) {
        HashSet<Integer> present = new HashSet<>();
        for (int id : detector.inputManager.getInputDeviceIds()) {
            if (isController(detector.inputManager.getInputDevice(id))) {
                present.add(id);
            }
        }
        // A copy is iterated because onInputDeviceRemoved removes from controllers, which would
        // break iteration of the live set. Example: controllers {3, 5} and present {5, 7} report 3
        // removed, skip 5 as already known, and report 7 added.
        for (Integer id : new ArrayList<>(detector.controllers)) {
            if (!present.contains(id)) {
                detector.onInputDeviceRemoved(id);
            }
        }
        for (Integer id : present) {
            detector.onInputDeviceAdded(id);
        }
    }

    @Override
    public void onInputDeviceAdded(int deviceId) {
        InputDevice device = inputManager.getInputDevice(deviceId);
        if (isController(device) && controllers.add(deviceId)) {
            nativeControllerChanged(deviceId, device.getName(), true);
        }
    }

    @Override
    public void onInputDeviceRemoved(int deviceId) {
        if (controllers.remove(deviceId)) {
            nativeControllerChanged(deviceId, null, false);
        }
    }

    @Override
    public void onInputDeviceChanged(int deviceId) {
        // A device can gain or lose its controller sources, for example when its mode is switched.
        if (isController(inputManager.getInputDevice(deviceId))) {
            onInputDeviceAdded(deviceId);
        } else {
            onInputDeviceRemoved(deviceId);
        }
    }

    /**
     * The name is null on disconnect, as onInputDeviceRemoved passes it.
     */
    private static native void nativeControllerChanged(final int deviceId, final String name, final boolean connected);
}
