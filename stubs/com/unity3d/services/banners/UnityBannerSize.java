// Stand-in for Unity Ads' UnityBannerSize (com.unity3d.services.banners): the banner size that fits the screen width (728x90, 468x60 or 320x50 dp).
package com.unity3d.services.banners;

import android.content.Context;

public final class UnityBannerSize {
    private final int width;
    private final int height;

    private UnityBannerSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static UnityBannerSize getDynamicSize(Context context) {
        int screenWidthDp = context.getResources().getConfiguration().screenWidthDp;
        if (screenWidthDp >= 728) {
            return new UnityBannerSize(728, 90);
        }
        if (screenWidthDp >= 468) {
            return new UnityBannerSize(468, 60);
        }
        return new UnityBannerSize(320, 50);
    }
}
