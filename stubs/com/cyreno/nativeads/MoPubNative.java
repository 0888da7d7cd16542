// Stand-in for the MWX SDK's (MoPub-derived) com.cyreno.nativeads.MoPubNative: requests native ads for an ad unit from an MWX host.
package com.cyreno.nativeads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class MoPubNative {
    public interface MoPubNativeNetworkListener {
        void onNativeLoad(NativeAd nativeAd);

        void onNativeFail(NativeErrorCode errorCode);
    }

    /** The static native ad the stand-in hands out (its getters are declared on its superclass, StaticNativeAd). */
    private static final class MoPubStaticNativeAd extends StaticNativeAd {
    }

    private final String adUnitId;
    private final MoPubNativeNetworkListener listener;
    private MoPubStaticNativeAdRenderer renderer;

    public MoPubNative(Context context, String adUnitId, MoPubNativeNetworkListener listener) {
        this.adUnitId = adUnitId;
        this.listener = listener;
    }

    public void registerAdRenderer(MoPubStaticNativeAdRenderer renderer) {
        this.renderer = renderer;
    }

    /** onNativeLoad with a NativeAd wrapping a StaticNativeAd (posted); an empty ad unit id fails with NETWORK_NO_FILL. */
    public void makeMBWRequest(RequestParameters requestParameters, String serverHostname, String mwxId) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (TextUtils.isEmpty(adUnitId)) {
                    listener.onNativeFail(NativeErrorCode.NETWORK_NO_FILL);
                    return;
                }
                listener.onNativeLoad(new NativeAd(new MoPubStaticNativeAd(), renderer));
            }
        });
    }
}
