/*
 * WebView that holds JavaScript back until a page is loaded through loadDataWithBaseUrl, then runs
 * later scripts directly. inject either runs a script through a javascript: URL or stores it in
 * cmds. loadDataWithBaseUrl writes the stored scripts into one script tag ahead of the HTML,
 * adding the OM SDK script to the HTML when one is available.
 */
package com.cyreno.mwx2.internal;

import android.content.Context;
import android.util.AttributeSet;

import com.iab.omid.library.mobilityware.ScriptInjector;

import java.util.LinkedList;
import java.util.Queue;

public class WebView extends android.webkit.WebView {
    private boolean loaded=false;
    /**
     * Scripts held by inject until loadDataWithBaseUrl writes them into the page.
     */
    private Queue<String> cmds = new LinkedList<>();

    public WebView(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public WebView(final Context context){
        this(context, null);
    }

    public WebView(final Context context, final AttributeSet attrs) {
        this(context, attrs, android.R.attr.webViewStyle);
    }
    public void inject(String js) {
        if (loaded) {
            loadUrl("javascript:" + js);
        } else {
            cmds.add(js);
        }
    }
    public void loadDataWithBaseUrl(String baseUrl,
                                    String data,
                                    String mimeType,
                                    String encoding,
                                    String historyUrl) {
        StringBuilder builder = new StringBuilder();

        // Collect the queued commands
        for (String cmd : cmds) {
            builder.append(cmd).append("\n");
        }

        // Inject OM SDK
        try {
            String omsdkJs = MWX2OMManager.omidJS;
            if (omsdkJs != null && !omsdkJs.isEmpty()) {
                data = ScriptInjector.injectScriptContentIntoHtml(omsdkJs, data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // super class completes the loading
        super.loadDataWithBaseURL(baseUrl,
                "<style>body{margin: 0px;}</style><script>" + builder.toString() + "</script>" + data,
                mimeType,
                encoding,
                historyUrl);

        // Set only after the load has been handed to the superclass, so inject calls made before
        // this point are queued.
        loaded = true;
    }
}
