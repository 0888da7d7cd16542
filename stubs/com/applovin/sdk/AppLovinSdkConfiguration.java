// Stand-in for the AppLovin SDK's AppLovinSdkConfiguration (com.applovin.sdk): the configuration passed to onSdkInitialized.
package com.applovin.sdk;

public final class AppLovinSdkConfiguration {
    AppLovinSdkConfiguration() {
    }
}
