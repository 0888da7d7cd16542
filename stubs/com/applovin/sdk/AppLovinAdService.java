// Stand-in for the AppLovin SDK's AppLovinAdService (com.applovin.sdk): loadNextAdForZoneId reports adReceived with a new ad, or failedToReceiveAd for an empty zone id, on the main looper.
package com.applovin.sdk;

import android.os.Handler;
import android.os.Looper;

public final class AppLovinAdService {
    private static final int INVALID_ZONE = -7;

    private long nextAdIdNumber = 1;

    AppLovinAdService() {
    }

    public void loadNextAdForZoneId(String zoneId, final AppLovinAdLoadListener listener) {
        final AppLovinAd ad = zoneId != null && zoneId.length() > 0 ? new AppLovinAd(nextAdIdNumber()) : null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (ad != null) {
                    listener.adReceived(ad);
                } else {
                    listener.failedToReceiveAd(INVALID_ZONE);
                }
            }
        });
    }

    private synchronized long nextAdIdNumber() {
        return nextAdIdNumber++;
    }
}
