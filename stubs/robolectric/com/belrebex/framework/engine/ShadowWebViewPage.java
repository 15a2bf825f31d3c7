/*
 * Device stand-in for the WebView renderer, which Robolectric does not have: a page has drawn by the
 * next turn of the main loop, so a visual state callback is answered then, and the messages posted
 * to a page are kept, in order, for the tests to read. Everything else is Robolectric's ShadowWebView.
 */
package com.belrebex.framework.engine;

import android.net.Uri;
import android.webkit.WebMessage;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

@Implements(WebView.class)
public class ShadowWebViewPage extends ShadowWebView {
    public final List<String> messages = new ArrayList<>();

    @Implementation
    protected void postVisualStateCallback(long requestId, WebView.VisualStateCallback callback) {
        Engine.answer(() -> callback.onComplete(requestId));
    }

    @Implementation
    protected void postWebMessage(WebMessage message, Uri targetOrigin) {
        // Only the data is kept and targetOrigin is ignored; a real WebView would deliver the
        // message to the page's main frame.
        messages.add(message.getData());
    }
}
