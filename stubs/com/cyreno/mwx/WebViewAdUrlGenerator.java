// Stand-in for the MWX SDK's (MoPub-derived) com.cyreno.mwx.WebViewAdUrlGenerator: builds the ad request URL for an ad server host.
package com.cyreno.mwx;

import android.content.Context;
import android.location.Location;
import android.net.Uri;

public class WebViewAdUrlGenerator {
    /** The MoPub SDK version the MWX SDK is built on; CyrenoAdViewController rewrites it to the MWX version. */
    private static final String SDK_VERSION = "5.0.0";
    private static final String AD_HANDLER = "/m/ad";

    private final boolean isStorePictureSupported;
    private String adUnitId;
    private String keywords;
    private Location location;

    public WebViewAdUrlGenerator(Context context, boolean isStorePictureSupported) {
        this.isStorePictureSupported = isStorePictureSupported;
    }

    public WebViewAdUrlGenerator withAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
        return this;
    }

    public WebViewAdUrlGenerator withKeywords(String keywords) {
        this.keywords = keywords;
        return this;
    }

    public WebViewAdUrlGenerator withLocation(Location location) {
        this.location = location;
        return this;
    }

    /** https://{host}/m/ad?v=6&id=..&nv=..[&q=..][&ll=..&lla=..]&mr=1&android_perms_ext_storage=0|1 */
    public String generateUrlString(String serverHostname) {
        String lower = serverHostname.toLowerCase();
        StringBuilder url = new StringBuilder();
        if (!lower.startsWith("http://") && !lower.startsWith("https://")) {
            url.append("https://");
        }
        url.append(serverHostname).append(AD_HANDLER);
        url.append("?v=6");
        url.append("&id=").append(Uri.encode(adUnitId == null ? "" : adUnitId));
        url.append("&nv=").append(SDK_VERSION);
        if (keywords != null && keywords.length() > 0) {
            url.append("&q=").append(Uri.encode(keywords));
        }
        if (location != null) {
            url.append("&ll=").append(location.getLatitude()).append(',').append(location.getLongitude());
            url.append("&lla=").append((int) location.getAccuracy());
        }
        // Only these parameters are sent. MoPub's generator also adds device and app details such
        // as screen size and orientation.
        url.append("&mr=1");
        url.append("&android_perms_ext_storage=").append(isStorePictureSupported ? "1" : "0");
        return url.toString();
    }
}
