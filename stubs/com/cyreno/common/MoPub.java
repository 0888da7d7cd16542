// Stand-in for the MWX SDK's (MoPub-derived) com.cyreno.common.MoPub: initialization, location setting, consent manager and version.
package com.cyreno.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.cyreno.common.privacy.PersonalInfoManager;

public class MoPub {
    /** Read by reflection (MWMWXAdapter, MWMWXNativeAdapter). */
    public static final String MBW_SDK_VERSION = "6.0.0.32";

    public enum LocationAwareness {
        DISABLED
    }

    private static final PersonalInfoManager personalInfoManager = new PersonalInfoManager();
    private static LocationAwareness locationAwareness;

    public static void initializeSdk(Context context, SdkConfiguration sdkConfiguration, final SdkInitializationListener listener) {
        // Ignores context and configuration and only posts the callback; MoPub initializes first.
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
}
