// Stand-in for the AppLovin SDK's AppLovinAdClickListener (com.applovin.sdk): ad clicks.
package com.applovin.sdk;

public interface AppLovinAdClickListener {
    void adClicked(AppLovinAd ad);
}
