// Stand-in for the MoPub SDK's com.mopub.common.MoPub: initialization, location and viewability settings, consent manager, version.
package com.mopub.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mopub.common.privacy.PersonalInfoManager;

public class MoPub {
    /** Read by reflection (MWMoPubAdapter, MWMoPubNativeAdapter, MWBidderAdapter). */
    public static final String SDK_VERSION = "5.13.1";

    public enum LocationAwareness {
        DISABLED
    }

    private static final PersonalInfoManager personalInfoManager = new PersonalInfoManager();
    private static LocationAwareness locationAwareness;

    public static void initializeSdk(Context context, SdkConfiguration sdkConfiguration, final SdkInitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onInitializationFinished();
                }
            }
        });
    }

    public static void setLocationAwareness(LocationAwareness awareness) {
        locationAwareness = awareness;
    }

    public static PersonalInfoManager getPersonalInformationManager() {
        return personalInfoManager;
    }

    /** The stand-in measures no viewability, so there is nothing to turn off. */
    public static void disableViewability(ExternalViewabilitySessionManager.ViewabilityVendor vendor) {
    }

    /** The revenue of the last loaded ad as the ad server reported it; no ad server answers here, so null (unknown). */
    public static Double getAdRevenue() {
        return null;
    }
}
