// Stand-in for Facebook Audience Network's BidderTokenProvider (com.facebook.ads): the bidder token, made on the device.
package com.facebook.ads;

import android.content.Context;
import android.util.Base64;

public final class BidderTokenProvider {
    private BidderTokenProvider() {
    }

    /** As the SDK does (it starts itself for this when needed): the app's package and the time, URL-safe Base64, so no ':' or ','. */
    public static String getBidderToken(Context context) {
        return Base64.encodeToString((context.getPackageName() + ":" + System.currentTimeMillis()).getBytes(),
                Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING);
    }
}
