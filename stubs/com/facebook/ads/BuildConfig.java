// Stand-in for Facebook Audience Network's BuildConfig (com.facebook.ads): the SDK version name, read by reflection.
package com.facebook.ads;

public final class BuildConfig {
    public static final String VERSION_NAME = "6.7.0";

    private BuildConfig() {
    }
}
