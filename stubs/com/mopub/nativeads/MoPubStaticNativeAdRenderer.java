// Stand-in for the MoPub SDK's com.mopub.nativeads.MoPubStaticNativeAdRenderer: the renderer for static native ads.
package com.mopub.nativeads;

public class MoPubStaticNativeAdRenderer {
    private final ViewBinder viewBinder;

    public MoPubStaticNativeAdRenderer(ViewBinder viewBinder) {
        this.viewBinder = viewBinder;
    }
}
