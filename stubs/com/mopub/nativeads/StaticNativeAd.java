// Stand-in for the MoPub SDK's com.mopub.nativeads.StaticNativeAd: a text-and-image native ad; its getters are read by reflection as "get" + attribute.
package com.mopub.nativeads;

import android.view.View;

/** The attributes MoPubNative read from the ad server's native JSON (null when it had none). */
public abstract class StaticNativeAd extends BaseNativeAd {
    String title;
    String text;
    String callToAction;
    String iconImageUrl;
    String privacyInformationIconImageUrl;
    String privacyInformationIconClickThroughUrl;

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getCallToAction() {
        return callToAction;
    }

    public String getIconImageUrl() {
        return iconImageUrl;
    }

    public String getPrivacyInformationIconImageUrl() {
        return privacyInformationIconImageUrl;
    }

    public String getPrivacyInformationIconClickThroughUrl() {
        return privacyInformationIconClickThroughUrl;
    }

    /**
     * Notifies here; in the SDK this is empty, left to subclasses.
     */
    public void recordImpression(View view) {
        notifyAdImpressed(view);
    }

    public void handleClick(View view) {
        notifyAdClicked(view);
    }
}
