package com.cyreno.advertising;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.cyreno.mwx2.internal.Interstitial;
import com.cyreno.mwx2.internal.Rewardable;
import com.cyreno.mwx2.internal.mraid.MraidInterstitialActivity;
import com.cyreno.mwx2.internal.mraid.MraidInterstitialViewController;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

// Plays the parts Robolectric leaves out for an MWX2 full-screen ad: the creative's renderer (mraid:// calls) and the user.
final class AppAdDriver {
    private AppAdDriver() { }

    // The SDK keeps one Interstitial / Rewardable per ad unit for the process (its first context and keywords): start each test afresh.
    static void reset() throws Exception {
        for (Class<?> c : new Class<?>[] {Interstitial.class, Rewardable.class})
            for (Class<?> inner : c.getDeclaredClasses())
                if (inner.getSimpleName().equals("Singleton"))
                    for (java.lang.reflect.Field f : inner.getDeclaredFields()) {
                        f.setAccessible(true);
                        ((java.util.Map<?, ?>) f.get(null)).clear();
                    }
    }

    static void until(String what, Callable<Boolean> condition) {
        try {
            for (int i = 0; i < 1500; i++) {
                if (condition.call()) return;
                ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("timed out waiting for " + what);
    }

    private static MraidInterstitialViewController controller(String unit, boolean rewarded) {
        if (rewarded)
            return Rewardable.exists(unit) ? Rewardable.getRewardable(RuntimeEnvironment.getApplication(), unit, null).getMraidViewController() : null;
        return Interstitial.exists(unit) ? Interstitial.getInterstitial(RuntimeEnvironment.getApplication(), unit, null).getMraidViewController() : null;
    }

    // Waits until the served creative of the unit is in its WebView, then lets it call mraid://load.
    static WebView loadCreative(final String unit, final boolean rewarded) {
        final WebView[] view = new WebView[1];
        until("creative of " + unit, () -> {
            MraidInterstitialViewController c = controller(unit, rewarded);
            view[0] = c == null ? null : c.getWebView();
            return view[0] != null && shadowOf(view[0]).getLastLoadDataWithBaseURL() != null;
        });
        mraid(view[0], "mraid://load");
        ShadowLooper.idleMainLooper();
        return view[0];
    }

    static void mraid(WebView view, String url) {
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
    }

    // The ad activity the SDK started, created and shown.
    static ActivityController<MraidInterstitialActivity> adActivity() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null || !MraidInterstitialActivity.class.getName().equals(intent.getComponent().getClassName()))
            fail("no MraidInterstitialActivity started: " + intent);
        return Robolectric.buildActivity(MraidInterstitialActivity.class, intent).setup();
    }
}
