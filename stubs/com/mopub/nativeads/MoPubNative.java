// Stand-in for the MoPub SDK's com.mopub.nativeads.MoPubNative: requests native ads for an ad unit from the ad server (GETs its native JSON).
package com.mopub.nativeads;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MoPubNative {
    public interface MoPubNativeNetworkListener {
        void onNativeLoad(NativeAd nativeAd);

        void onNativeFail(NativeErrorCode errorCode);
    }

    /** The static native ad the stand-in hands out (its getters are declared on its superclass, StaticNativeAd). */
    private static final class MoPubStaticNativeAd extends StaticNativeAd {
    }

    /** The ad server: MoPub's own unless the system property mopub.adserver (scheme://host[:port]) points elsewhere. */
    private static final String AD_SERVER_PROPERTY = "mopub.adserver";
    private static final int TIMEOUT_MS = 10000;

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

    /**
     * GETs {ad server}/m/ad?id={ad unit} on a background thread; a 200 JSON answer (title, text, ctatext, iconimage,
     * privacyicon, privacyclkurl) = onNativeLoad with a NativeAd wrapping a StaticNativeAd that carries those; an empty
     * ad unit id, 204, another status or no answer = onNativeFail(NETWORK_NO_FILL). Posted.
     */
    public void makeRequest(RequestParameters requestParameters) {
        if (TextUtils.isEmpty(adUnitId)) {
            post(null);
            return;
        }
        final String url = System.getProperty(AD_SERVER_PROPERTY, "https://ads.mopub.com") + "/m/ad?id=" + Uri.encode(adUnitId);
        new Thread(new Runnable() {
            @Override
            public void run() {
                post(fetch(url));
            }
        }, "MoPub native request").start();
    }

    /** The loaded ad, or null when none came. */
    private static StaticNativeAd fetch(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            JSONObject json = new JSONObject(body.toString("UTF-8"));
            StaticNativeAd ad = new MoPubStaticNativeAd();
            ad.title = json.optString("title", null);
            ad.text = json.optString("text", null);
            ad.callToAction = json.optString("ctatext", null);
            ad.iconImageUrl = json.optString("iconimage", null);
            ad.privacyInformationIconImageUrl = json.optString("privacyicon", null);
            ad.privacyInformationIconClickThroughUrl = json.optString("privacyclkurl", null);
            return ad;
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void post(final StaticNativeAd ad) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (ad == null) {
                    listener.onNativeFail(NativeErrorCode.NETWORK_NO_FILL);
                    return;
                }
                listener.onNativeLoad(new NativeAd(ad, renderer));
            }
        });
    }
}
