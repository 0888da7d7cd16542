// Stand-in for the AppLovin SDK's AppLovinAdSize (com.applovin.sdk): the banner size (full width, 50 dp high).
package com.applovin.sdk;

public final class AppLovinAdSize {
    public static final AppLovinAdSize BANNER = new AppLovinAdSize(-1, 50);

    private final int width;
    private final int height;

    private AppLovinAdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
