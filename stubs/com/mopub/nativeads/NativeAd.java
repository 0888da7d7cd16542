// Stand-in for the MoPub SDK's com.mopub.nativeads.NativeAd: a loaded native ad, its renderer and its event listener.
package com.mopub.nativeads;

import android.view.View;

/**
 * Unlike the SDK's NativeAd, this stub has no prepare, clear or destroy methods, so events reach
 * the listener only through impressed and clicked.
 */
public class NativeAd {
    public interface MoPubNativeEventListener {
        void onImpression(View view);

        void onClick(View view);
    }

    private final BaseNativeAd baseNativeAd;
    private final MoPubStaticNativeAdRenderer renderer;
    private MoPubNativeEventListener listener;
    private boolean impressionRecorded;

    NativeAd(BaseNativeAd baseNativeAd, MoPubStaticNativeAdRenderer renderer) {
        this.baseNativeAd = baseNativeAd;
        this.renderer = renderer;
        baseNativeAd.setNativeAd(this);
    }

    public BaseNativeAd getBaseNativeAd() {
        return baseNativeAd;
    }

    public MoPubStaticNativeAdRenderer getMoPubAdRenderer() {
        return renderer;
    }

    public void setMoPubNativeEventListener(MoPubNativeEventListener listener) {
        this.listener = listener;
    }

    /** The first impression only. */
    void impressed(View view) {
        if (impressionRecorded) {
            return;
        }
        impressionRecorded = true;
        if (listener != null) {
            listener.onImpression(view);
        }
    }

    void clicked(View view) {
        if (listener != null) {
            listener.onClick(view);
        }
    }
}
