/*
 * Runs a WebView page as one overlay tab and links it to native code. Scripts on the page call the
 * object registered as "feral" to read, write and register native properties through the static
 * native methods, and writing the property "HideOverlay" closes the overlay instead. The overlay
 * drives the tab through handleCommand: 100 returns the current URL, 101 asks for a page and 102
 * passes a message to the page's entToWeb function. The wanted URL stays in pendingUrl and is
 * loaded when the view is built, when the tab is visible at request time, or when it becomes
 * visible again.
 */
package com.belrebex.framework.fragments;

import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Keep;

import org.json.JSONObject;

import com.belrebex.framework.FeralGameActivity;
import com.belrebex.tropico3demo.R;

public class FeralOverlay_FeralNet extends FeralOverlay.OverlayTab implements View.OnClickListener
{
    public interface FeralNetHost {

    }

    public WebView webView;

    /**
     * The last non-empty URL asked for; it outlives view rebuilds.
     */
    public String pendingUrl;
    public FeralNetHost host;

    private static native boolean nativeSetPropertyValue(String category, String key, String value);

    private static native String nativeGetPropertyValue(String category, String key);

    private static native boolean nativeRegisterProperty(String category, String key, String value);

    private static native boolean nativeResetPropertyList();

    public static boolean setProperty(String category, String key, String value) {
        return nativeSetPropertyValue(category, key, value);
    }

    public static String getProperty(String category, String key) {
        return nativeGetPropertyValue(category, key);
    }

    public static boolean registerNativeProperty(String category, String key, String value) {
        return nativeRegisterProperty(category, key, value);
    }

    public static boolean resetNativePropertyList() {
        return nativeResetPropertyList();
    }

    /**
     * Serves both as the WebViewClient and as the script object "feral". Its script methods run on
     * a WebView thread rather than the UI thread, and each replies "success" or null.
     */
    public class WebViewInterface extends WebViewClient
    {

        @Override //WebViewClient
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {}

        @JavascriptInterface
        @Keep
        public String setPropertyValue(String property, String key, String value) {
            // animateOpen posts its work to the UI thread, so it may be called from the script
            // thread; this needs overlay to be set.
            if (property.equals("HideOverlay")) {
                overlay.animateOpen(false);
                return "success";
            } else if (FeralOverlay_FeralNet.setProperty(property, key, value)) {
                return "success";
            }
            return null;
        }

        @JavascriptInterface
        @Keep
        public String getPropertyValue(String property, String key) {
            return FeralOverlay_FeralNet.getProperty(property, key);
        }

        @JavascriptInterface
        @Keep
        public String log(String message) {
            // The message is accepted and discarded.
            return "success";
        }

        @JavascriptInterface
        @Keep
        public String registerProperty(String category, String key, String value) {
            if (FeralOverlay_FeralNet.registerNativeProperty(category, key, value)) {
                return "success";
            }
            return null;
        }

        @JavascriptInterface
        @Keep
        public String resetPropertyList() {
            if (FeralOverlay_FeralNet.resetNativePropertyList()) {
                return "success";
            }
            return null;
        }
    }

    @Override
    public final Object handleCommand(int command, Object data) {
        String url = null;
        switch (command) {
            // Returns the WebView's URL, or null before a view exists.
            case 100:
                if (this.webView != null) {
                    url = this.webView.getUrl();
                }
                return url;
            // data must be a String or null; null and empty strings are ignored by loadUrl.
            case 101:
                loadUrl((String) data);
                return null;
            case 102:
                final String message = (String)data;
                // A tab switched away from is detached and has no activity; its page loads again
                // when the tab comes back.
                if (this.webView != null && this.isAdded()) {
                    this.getActivity().runOnUiThread(new Runnable() {
                        @Override // java.lang.Runnable
                        public final void run() {
                            String escaped;
                            if (message == null) {
                                escaped = "";
                            } else {
                                // First as a JSON string (quotes, backslashes, line breaks), then
                                // for the JavaScript string that carries the JSON. Backslashes are
                                // escaped first, so the backslashes added for quotes are not
                                // doubled again. For example, a"b becomes a\\\"b.
                                final String json = JSONObject.quote(message);
                                escaped = json.substring(1, json.length() - 1).replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"");
                            }
                            // Calls entToWeb only if the page defines it, passing one string that
                            // holds {"message": "..."}; a null message arrives as an empty
                            // message.
                            FeralOverlay_FeralNet.this.webView.evaluateJavascript(String.format("if (typeof entToWeb === 'function') entToWeb(\"{ \\\"message\\\": \\\"%s\\\" }\");", escaped), null);
                        }
                    });
                }
                return null;
            default:
                return null;
        }
    }

    /**
     * Remembers the URL even while the tab is hidden. When the tab is visible, the load is posted
     * to the UI thread. The posted task reads pendingUrl when it runs, so the newest request wins,
     * and it skips the load when the WebView already shows that URL, ignoring case.
     */
    public final void loadUrl(String url) {
        if (url != null && !url.isEmpty()) {
            this.pendingUrl = url;
            if (isVisible()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override // java.lang.Runnable
                    public final void run() {
                        if (FeralOverlay_FeralNet.this.webView.getUrl() == null || !FeralOverlay_FeralNet.this.webView.getUrl().equalsIgnoreCase(FeralOverlay_FeralNet.this.pendingUrl)) {
                            FeralOverlay_FeralNet.this.webView.loadUrl(FeralOverlay_FeralNet.this.pendingUrl);
                        }
                    }
                });
            }
        }
    }

    @Override // android.app.Fragment
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_feral_overlay_feralnet, container, false);
        view.findViewById(R.id.btnFeralNetLogOut).setOnClickListener(this);
        this.webView = (WebView) view.findViewById(R.id.webView);
        // Transparent, so the overlay's dimmed background shows through behind the page.
        this.webView.setBackgroundColor(Color.TRANSPARENT);
        this.webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        WebSettings settings = this.webView.getSettings();
        // Pages may read files but no network resources, nothing is cached, and zoom and databases
        // are off.
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setJavaScriptEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setBlockNetworkLoads(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDatabaseEnabled(false);
        settings.setSupportZoom(false);
        WebViewInterface webViewInterface = new WebViewInterface();
        this.webView.setWebViewClient(webViewInterface);
        // The same object handles page events and is exposed to scripts as "feral".
        this.webView.addJavascriptInterface(webViewInterface, "feral");
        // Remote debugging of web contents is turned on only for debuggable builds.
        if ((getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        // Each view the tab inflates is a new WebView: it gets the page the tab last asked for.
        if (this.pendingUrl != null) {
            this.webView.loadUrl(this.pendingUrl);
        }
        return view;
    }

    /**
     * Called by FeralOverlay when its dialog is shown or hidden, and acts only while the tab is
     * resumed. Showing resumes the WebView and loads pendingUrl if it has changed. Hiding pauses
     * it, and pauseTimers pauses timers for every WebView in the process.
     */
    @Override // android.app.Fragment
    public final void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isResumed()) {
            if (isVisibleToUser) {
                this.webView.onResume();
                this.webView.resumeTimers();
                loadUrl(this.pendingUrl);
            } else {
                this.webView.pauseTimers();
                this.webView.onPause();
            }
        }
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View v) {
        // The logout button is handed on to the host activity.
        if (v.getId() == R.id.btnFeralNetLogOut) {
            ((FeralGameActivity) this.host).feralNetLogout();
        }
    }
}
