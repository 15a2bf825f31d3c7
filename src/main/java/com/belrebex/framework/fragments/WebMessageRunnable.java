/*
 * Carries one string to the FeralOverlay_FeralNet web view as a WebMessage. As a Runnable, it can
 * be queued onto the thread that owns the WebView.
 */
package com.belrebex.framework.fragments;

import android.annotation.TargetApi;
import android.net.Uri;
import android.webkit.WebMessage;

//=====================================================================================================================
//
public final class WebMessageRunnable implements Runnable {
    //
    //-----------------------------------------------------------------------------------------------------------------
    //
    public final FeralOverlay_FeralNet net;
    public final String message;

    //-----------------------------------------------------------------------------------------------------------------
    //
    public WebMessageRunnable(FeralOverlay_FeralNet net, String message) {
        this.net = net;
        this.message = message;
    }

    //-----------------------------------------------------------------------------------------------------------------
    //
    @Override
    @TargetApi(23)
    public void run() {
        // WebMessage and postWebMessage exist only from API 23; @TargetApi silences lint but does
        // not check the running version.
        net.webView.postWebMessage(new WebMessage(message), Uri.EMPTY);
    }
}
