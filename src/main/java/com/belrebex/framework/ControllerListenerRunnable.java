package com.belrebex.framework;

public final class ControllerListenerRunnable implements Runnable {
    public final FeralGameControllerDetector detector;

    public ControllerListenerRunnable(FeralGameControllerDetector detector) {
        this.detector = detector;
    }

    @Override
    public final void run() {
        if (detector.trackingEnabled && detector.started) {
            detector.inputManager.registerInputDeviceListener(detector, null);
            FeralGameControllerDetector.syncDevices(detector);
        } else {
            detector.inputManager.unregisterInputDeviceListener(detector);
        }
    }
}
