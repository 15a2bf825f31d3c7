/* Engine stand-in for FeralOffscreenWebView's native: records each capture with its request id. */
package com.belrebex.framework.engine;

import android.graphics.Bitmap;

import com.belrebex.framework.FeralOffscreenWebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(FeralOffscreenWebView.class)
public class ShadowFeralOffscreenWebView extends ShadowWebViewPage {
    @Implementation
    protected static void sendCapture(int requestId, Bitmap capture) {
        Engine.record("sendCapture", requestId, capture);
    }
}
