// Stand-in for the AppLovin SDK's AppLovinAd (com.applovin.sdk): a loaded ad and its id number.
package com.applovin.sdk;

public final class AppLovinAd {
    private final long adIdNumber;

    AppLovinAd(long adIdNumber) {
        this.adIdNumber = adIdNumber;
    }

    public long getAdIdNumber() {
        return adIdNumber;
    }
}
