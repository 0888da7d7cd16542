// Stand-in for the MoPub SDK's com.mopub.nativeads.BaseNativeAd: a native ad that reports impressions and clicks to its NativeAd.
package com.mopub.nativeads;

import android.view.View;

public abstract class BaseNativeAd {
    private NativeAd nativeAd;

    void setNativeAd(NativeAd nativeAd) {
        this.nativeAd = nativeAd;
    }

    final void notifyAdImpressed(View view) {
        if (nativeAd != null) {
            nativeAd.impressed(view);
        }
    }

    final void notifyAdClicked(View view) {
        if (nativeAd != null) {
            nativeAd.clicked(view);
        }
    }
}
