// Stand-in for Facebook Audience Network's BidderTokenProvider (com.facebook.ads): the bidder token; none is available without the SDK, so it is null.
package com.facebook.ads;

import android.content.Context;

public final class BidderTokenProvider {
    private BidderTokenProvider() {
    }

    public static String getBidderToken(Context context) {
        return null;
    }
}
