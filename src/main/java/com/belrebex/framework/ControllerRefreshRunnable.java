/*
 * Applies the detector's two flags on the UI thread. With a null handler, callbacks arrive on that
 * thread's looper, and syncDevices then reports changes missed while unregistered.
 */
package com.belrebex.framework;

public final class ControllerRefreshRunnable implements Runnable {
    public final FeralGameControllerDetector detector;

    public ControllerRefreshRunnable(FeralGameControllerDetector detector) {
        this.detector = detector;
    }

    @Override
    public final void run() {
        if (detector.trackingEnabled && detector.listening) {
            detector.inputManager.registerInputDeviceListener(detector, null);
            FeralGameControllerDetector.syncDevices(detector);
        } else {
            detector.inputManager.unregisterInputDeviceListener(detector);
        }
    }
}
