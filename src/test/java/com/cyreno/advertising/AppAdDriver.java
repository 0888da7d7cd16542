package com.cyreno.advertising;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.cyreno.mwx2.internal.mraid.MraidInterstitialActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

// Plays the parts Robolectric leaves out for an MWX2 full-screen ad: the creative's renderer (mraid:// calls) and the user.
final class AppAdDriver {
    private AppAdDriver() { }

    static boolean mraid(WebView view, String url) {
        return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
    }

    // The ad activity the SDK started, created and shown.
    static ActivityController<MraidInterstitialActivity> adActivity() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null || !MraidInterstitialActivity.class.getName().equals(intent.getComponent().getClassName()))
            fail("no MraidInterstitialActivity started: " + intent);
        return Robolectric.buildActivity(MraidInterstitialActivity.class, intent).setup();
    }
}
