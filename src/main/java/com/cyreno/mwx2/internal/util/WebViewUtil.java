package com.cyreno.mwx2.internal.util;

import android.webkit.WebView;

public final class WebViewUtil {

    private WebViewUtil() {}

    /**
     * Pauses the web view; when its activity is finishing the page is also stopped and unloaded, so that
     * audio or video in it stops playing.
     */
    public static void onPause(WebView webView, boolean isFinishing) {
        if (webView == null) {
            return;
        }

        if (isFinishing) {
            webView.stopLoading();
            webView.loadUrl("about:blank");
        }

        webView.onPause();
    }

    public static void onResume(WebView webView) {
        if (webView != null) {
            webView.onResume();
        }
    }
}
