package com.belrebex.framework;

import android.annotation.TargetApi;

public final class OffscreenCaptureRunnable implements Runnable {
    public final FeralGameActivity activity;
    public final int requestId;
    
    public OffscreenCaptureRunnable(int requestId, FeralGameActivity activity) {
        this.activity = activity;
        this.requestId = requestId;
    }
    
    @Override
    @TargetApi(23)
    public final void run() {
        FeralOffscreenWebView v = activity.offscreenWebView;
        if (v != null) {
            // requestId goes to BitmapSnapshotCallback. A destroyed web view means no capture.
            v.postVisualStateCallback(0, new BitmapSnapshotCallback(v, requestId));
        }
    }
}
