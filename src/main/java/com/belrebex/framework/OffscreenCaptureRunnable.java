/*
 * Runs on the UI thread for triggerOffscreenCapture. It asks the offscreen web view for a
 * visual-state callback, handled by BitmapSnapshotCallback with the request id, and does nothing
 * when no view exists.
 */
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
        FeralOffscreenWebView webView = activity.offscreenWebView;
        if (webView != null) {
            webView.postVisualStateCallback(0, new BitmapSnapshotCallback(webView, requestId));
        }
    }
}
