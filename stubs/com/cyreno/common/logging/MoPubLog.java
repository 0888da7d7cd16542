// Stand-in for the MWX SDK's (MoPub-derived) com.cyreno.common.logging.MoPubLog: debug and verbose messages to android.util.Log.
package com.cyreno.common.logging;

import android.util.Log;

public final class MoPubLog {
    private static final String TAG = "MoPub";

    private MoPubLog() {
    }

    public static void d(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void v(String message) {
        Log.v(TAG, String.valueOf(message));
    }
}
