// Stand-in for the AppLovin SDK's AppLovinAdVideoPlaybackListener (com.applovin.sdk): video playback start and end.
package com.applovin.sdk;

public interface AppLovinAdVideoPlaybackListener {
    void videoPlaybackBegan(AppLovinAd ad);

    void videoPlaybackEnded(AppLovinAd ad, double percentViewed, boolean fullyWatched);
}
