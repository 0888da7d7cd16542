// Stand-in for Unity Ads' BannerErrorInfo (com.unity3d.services.banners): why a banner failed to load.
package com.unity3d.services.banners;

public final class BannerErrorInfo {
    private final String errorMessage;

    BannerErrorInfo(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
