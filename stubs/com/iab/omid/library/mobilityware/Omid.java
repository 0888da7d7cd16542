// Stand-in for the IAB Open Measurement SDK (OM SDK build com.iab.omid.library.mobilityware): Omid.
package com.iab.omid.library.mobilityware;

import android.content.Context;

public final class Omid {

    private static boolean active;

    private Omid() {}

    public static void activate(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Application Context cannot be null");
        }
        active = true;
    }

    public static boolean isActive() {
        return active;
    }
}
