// Stand-in for the ironSource SDK's IronSourceUtils (com.ironsource.mediationsdk.utils): the SDK version.
package com.ironsource.mediationsdk.utils;

public final class IronSourceUtils {
    private IronSourceUtils() {
    }

    public static String getSDKVersion() {
        return "7.1.5";
    }
}
