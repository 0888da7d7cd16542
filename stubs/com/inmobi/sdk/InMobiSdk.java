// Stand-in for the InMobi SDK's InMobiSdk (com.inmobi.sdk): version, initialization with the account id, GDPR consent and mute.
package com.inmobi.sdk;

import android.content.Context;

import org.json.JSONObject;

public final class InMobiSdk {
    private static String accountId;
    private static JSONObject gdprConsent;
    private static boolean applicationMuted;

    private InMobiSdk() {
    }

    public static String getVersion() {
        return "9.1.1";
    }

    public static void init(Context context, String accountId, JSONObject consentObject) {
        InMobiSdk.accountId = accountId;
        gdprConsent = consentObject;
    }

    public static void updateGDPRConsent(JSONObject consentObject) {
        gdprConsent = consentObject;
    }

    public static void setApplicationMuted(boolean muted) {
        applicationMuted = muted;
    }
}
