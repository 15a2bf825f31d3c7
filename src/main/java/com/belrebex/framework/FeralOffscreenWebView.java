/*
 * Built once with its settings fixed in the constructor; width and height are plain fields that
 * the resize and capture code read, and captures go back to native code through sendCapture.
 */
package com.belrebex.framework;

import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A web view that is never shown. The engine loads pages into it, posts messages to them and asks
 * for captures of what they draw, at the size set by resizeOffscreenWebView.
 */
public class FeralOffscreenWebView extends WebView {
    /** Capture size in pixels; BitmapSnapshotCallback makes its bitmap this size. */
    public int width;
    /**
     * Both default to 0 until the engine sets a size.
     */
    public int height;

    public FeralOffscreenWebView(Context context) {
        super(context);
        // Pages need script to receive the messages the engine posts, and the client keeps the
        // pages they open in this view.
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient());
    }

    /**
     * Hands a capture to the engine with the id that triggerOffscreenCapture was given.
     */
    public static native void sendCapture(final int requestId, final Bitmap capture);
}
