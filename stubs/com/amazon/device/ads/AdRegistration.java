// Stand-in for Amazon's APS SDK com.amazon.device.ads.AdRegistration: SDK set-up (app key, consent, MRAID policy) and version.
package com.amazon.device.ads;

import android.content.Context;
import android.text.TextUtils;

public class AdRegistration {
    public enum CMPFlavor {
        MOPUB_CMP
    }

    public enum ConsentStatus {
        EXPLICIT_YES,
        EXPLICIT_NO
    }

    private static AdRegistration instance;
    private static CMPFlavor cmpFlavor;
    private static ConsentStatus consentStatus;
    private static MRAIDPolicy mraidPolicy;

    private final String appKey;
    private final Context context;

    private AdRegistration(String appKey, Context context) {
        this.appKey = appKey;
        this.context = context;
    }

    public static AdRegistration getInstance(String appKey, Context context) {
        if (instance == null || !TextUtils.equals(instance.appKey, appKey)) {
            instance = new AdRegistration(appKey, context);
        }
        return instance;
    }

    public static String getVersion() {
        return "aps-android-8.4.3";
    }

    public static void setCMPFlavor(CMPFlavor flavor) {
        cmpFlavor = flavor;
    }

    public static void setConsentStatus(ConsentStatus status) {
        consentStatus = status;
    }

    public static void setMRAIDPolicy(MRAIDPolicy policy) {
        mraidPolicy = policy;
    }
}
