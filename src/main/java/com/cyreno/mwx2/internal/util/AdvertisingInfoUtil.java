package com.cyreno.mwx2.internal.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyreno.mwx2.internal.AdvertiserInfo;
import com.cyreno.mwx2.internal.DeviceInfoType;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.UUID;

public final class AdvertisingInfoUtil {

    private static final String PREFS_NAME = "MWX2AdvertisingInfo";
    private static final String PREF_DEVICE_ID = "deviceId";

    private static String fallbackId;

    private AdvertisingInfoUtil() {}

    /**
     * Reads the Google advertising id (blocking; call it off the main thread). Without one, a random id that is
     * kept in the app's preferences is used instead.
     */
    public static AdvertiserInfo getAdvertiserInfo(Context context) {
        try {
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
            if (info != null && info.getId() != null && !info.getId().isEmpty()) {
                return new AdvertiserInfo(DeviceInfoType.IFA, info.getId(), info.isLimitAdTrackingEnabled());
            }
        } catch (Throwable t) {
            // Google Play services not available: fall back to the stored id
        }

        return new AdvertiserInfo(DeviceInfoType.MOPUB, getFallbackId(context), false);
    }

    private static synchronized String getFallbackId(Context context) {
        if (fallbackId != null) {
            return fallbackId;
        }

        SharedPreferences prefs = null;
        try {
            if (context != null) {
                prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                fallbackId = prefs.getString(PREF_DEVICE_ID, null);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        if (fallbackId == null) {
            fallbackId = UUID.randomUUID().toString();
            if (prefs != null) {
                prefs.edit().putString(PREF_DEVICE_ID, fallbackId).apply();
            }
        }

        return fallbackId;
    }
}
