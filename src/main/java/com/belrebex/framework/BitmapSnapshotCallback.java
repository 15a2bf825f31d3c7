/*
 * Draws the offscreen web view into a new ARGB_8888 bitmap once its visual state callback
 * completes, then passes that bitmap to sendCapture under the request id it was created with.
 */
package com.belrebex.framework;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.webkit.WebView;

public final class BitmapSnapshotCallback extends WebView.VisualStateCallback {
    public final FeralOffscreenWebView view;
    public final int requestId;

    public BitmapSnapshotCallback(FeralOffscreenWebView view, int requestId) {
        this.view = view;
        this.requestId = requestId;
    }

    @Override
    public final void onComplete(long param) {
        // Adding 0.5 before the int cast rounds the size to the nearest pixel, so a width of 799.6
        // gives 800.
        Bitmap capture = Bitmap.createBitmap((int)(view.width + 0.5), (int)(view.height + 0.5), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(capture);
        view.draw(canvas);
        FeralOffscreenWebView.sendCapture(this.requestId, capture);
    }
}
