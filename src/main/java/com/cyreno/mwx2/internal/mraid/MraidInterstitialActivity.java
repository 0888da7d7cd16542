/*
 * Shows an interstitial controller that was stored in MraidData. onCreate reads the key from the
 * "interstitial" Intent extra and passes this Activity to the matching controller, or finishes at
 * once if there is none. Later configuration, back and focus events go to the same controller.
 * onDestroy forwards one last time and then clears the reference.
 */
package com.cyreno.mwx2.internal.mraid;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.provider.Settings;

public class MraidInterstitialActivity extends Activity {

    private MraidInterstitialViewController interstitial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null means no saved state is restored; the controller comes from MraidData
        // instead.
        super.onCreate(null);

        // A missing extra gives key 0; if nothing is stored under it, get returns null and the
        // else branch finishes the activity.
        interstitial = (MraidInterstitialViewController) MraidData.getInstance().get(getIntent().getIntExtra("interstitial", 0));

        if (interstitial != null) {
            interstitial.onCreate(this);

        } else {
            finish();
        }
    }

    /**
     * Returns true when the system auto-rotate setting is anything but 1; a missing setting
     * defaults to 0 and so counts as locked.
     */
    static boolean getOrientationLocked(Context context) {
        return Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) != 1;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (interstitial != null) {
            interstitial.onDestroy(this);
        }

        interstitial = null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Errors from the controller are printed and swallowed so that a configuration change
        // cannot crash the activity.
        try {
        	super.onConfigurationChanged(newConfig);

            if (interstitial != null) {
                interstitial.onConfigurationChanged(this, newConfig);
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // super is never called, so the back key does only what the controller does and does not
        // finish the activity by itself.
        try {
            if (interstitial != null) {
                interstitial.onBackPressed(this);
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        try {
            if (interstitial != null) {
                interstitial.onWindowFocusChanged();
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }
}
