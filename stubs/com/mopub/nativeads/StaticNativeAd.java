// Stand-in for the MoPub SDK's com.mopub.nativeads.StaticNativeAd: a text-and-image native ad; its getters are read by reflection as "get" + attribute.
package com.mopub.nativeads;

import android.view.View;

/** The stand-in's ads come from no ad server, so they carry no creative: every attribute is null. */
public abstract class StaticNativeAd extends BaseNativeAd {
    public String getTitle() {
        return null;
    }

    public String getText() {
        return null;
    }

    public String getCallToAction() {
        return null;
    }

    public String getIconImageUrl() {
        return null;
    }

    public String getPrivacyInformationIconImageUrl() {
        return null;
    }

    public String getPrivacyInformationIconClickThroughUrl() {
        return null;
    }

    public void recordImpression(View view) {
        notifyAdImpressed(view);
    }

    public void handleClick(View view) {
        notifyAdClicked(view);
    }
}
