// Stand-in for the AppLovin SDK's AppLovinAdView (com.applovin.adview): a banner view; loadNextAd loads through the SDK's ad service (adReceived, or failedToReceiveAd for an empty zone id, on the main looper) and renderAd shows the loaded ad.
package com.applovin.adview;

import android.content.Context;
import android.widget.RelativeLayout;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;

public class AppLovinAdView extends RelativeLayout {
    private final AppLovinAdSize adSize;
    private final String zoneId;
    private AppLovinAdLoadListener adLoadListener;
    private AppLovinAdClickListener adClickListener;
    private AppLovinAd renderedAd;

    public AppLovinAdView(AppLovinAdSize adSize, String zoneId, Context context) {
        super(context);
        this.adSize = adSize;
        this.zoneId = zoneId;
    }

    public void setAdLoadListener(AppLovinAdLoadListener adLoadListener) {
        this.adLoadListener = adLoadListener;
    }

    public void setAdClickListener(AppLovinAdClickListener adClickListener) {
        this.adClickListener = adClickListener;
    }

    public void loadNextAd() {
        AppLovinSdk.getInstance(getContext()).getAdService().loadNextAdForZoneId(zoneId, new AppLovinAdLoadListener() {
            @Override
            public void adReceived(AppLovinAd ad) {
                if (adLoadListener != null) {
                    adLoadListener.adReceived(ad);
                }
            }

            @Override
            public void failedToReceiveAd(int errorCode) {
                if (adLoadListener != null) {
                    adLoadListener.failedToReceiveAd(errorCode);
                }
            }
        });
    }

    public void renderAd(AppLovinAd ad) {
        renderedAd = ad;
    }
}
