// Stand-in for the MWX SDK's (MoPub-derived) com.cyreno.nativeads.MoPubStaticNativeAdRenderer: the renderer for static native ads.
package com.cyreno.nativeads;

public class MoPubStaticNativeAdRenderer {
    private final ViewBinder viewBinder;

    public MoPubStaticNativeAdRenderer(ViewBinder viewBinder) {
        this.viewBinder = viewBinder;
    }
}
