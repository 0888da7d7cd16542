// Stand-in for the AppLovin SDK's AppLovinPrivacySettings (com.applovin.sdk): the user's GDPR consent and CCPA do-not-sell flags.
package com.applovin.sdk;

import android.content.Context;

public final class AppLovinPrivacySettings {
    private static boolean hasUserConsent;
    private static boolean doNotSell;

    private AppLovinPrivacySettings() {
    }

    public static void setHasUserConsent(boolean isUserConsentSet, Context context) {
        hasUserConsent = isUserConsentSet;
    }

    public static void setDoNotSell(boolean isDoNotSell, Context context) {
        doNotSell = isDoNotSell;
    }
}
