// Stand-in for the MWX SDK's (MoPub-derived) com.cyreno.mwx.AdViewController: requests an ad for a MoPubView from the URL generateAdUrl() builds.
package com.cyreno.mwx;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.cyreno.mraid.MraidNativeCommandHandler;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AdViewController {
    private static final String DEFAULT_HOST = "ads.mopub.com";
    private static final int TIMEOUT_MS = 10000;

    private final Context mContext;
    private final MoPubView mMoPubView;
    private String mAdUnitId;
    private String mKeywords;
    private String mUrl;

    public AdViewController(Context context, MoPubView view) {
        mContext = context;
        mMoPubView = view;
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    public String getKeywords() {
        return mKeywords;
    }

    /** The stand-in has no location service: null, as the SDK answers with LocationAwareness.DISABLED. */
    public Location getLocation() {
        return null;
    }

    void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    void setKeywords(String keywords) {
        mKeywords = keywords;
    }

    /** The ad request URL; subclasses (CyrenoAdViewController) build their own. */
    String generateAdUrl() {
        return new WebViewAdUrlGenerator(mContext, MraidNativeCommandHandler.isStorePictureSupported(mContext))
                .withAdUnitId(mAdUnitId)
                .withKeywords(mKeywords)
                .withLocation(getLocation())
                .generateUrlString(DEFAULT_HOST);
    }

    /**
     * GETs generateAdUrl() on a background thread; 200 with a body = loaded, 204 or an empty body = MBW_NO_CONTENT,
     * X-Adtype: clear or anything else = NETWORK_NO_FILL. The result reaches the view on the main looper.
     */
    void loadAd() {
        if (TextUtils.isEmpty(mAdUnitId)) {
            post(MoPubErrorCode.NETWORK_NO_FILL);
            return;
        }
        mUrl = generateAdUrl();
        final String url = mUrl;
        new Thread(new Runnable() {
            @Override
            public void run() {
                post(fetch(url));
            }
        }, "MWX ad request").start();
    }

    /** null when an ad was returned, else the error (MoPubRewardedVideos loads the same way). */
    static MoPubErrorCode fetch(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_NO_CONTENT) {
                return MoPubErrorCode.MBW_NO_CONTENT;
            }
            if (status != HttpURLConnection.HTTP_OK || "clear".equalsIgnoreCase(connection.getHeaderField("X-Adtype"))) {
                return MoPubErrorCode.NETWORK_NO_FILL;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                body.write(buffer, 0, n);
            }
            in.close();
            // Any non-empty body counts as a loaded ad, and nothing is parsed or rendered. MoPub
            // builds the ad from the response.
            return body.size() > 0 ? null : MoPubErrorCode.MBW_NO_CONTENT;
        } catch (Exception e) {
            return MoPubErrorCode.NETWORK_NO_FILL;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void post(final MoPubErrorCode error) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    mMoPubView.adLoaded();
                } else {
                    mMoPubView.adFailed(error);
                }
            }
        });
    }
}
