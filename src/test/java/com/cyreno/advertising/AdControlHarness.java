package com.cyreno.advertising;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.cyreno.mwx2.internal.Interstitial;
import com.cyreno.mwx2.internal.Rewardable;
import com.cyreno.mwx2.internal.mraid.MraidInterstitialActivity;
import com.cyreno.mwx2.internal.mraid.MraidInterstitialViewController;
import com.cyreno.sflnativeandroidutils.SFLLaunchActivity;
import com.cyreno.stubserver.StubAdServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

// The game's side of the ad control: its activity, the stand-in ad server and a listener that records every callback.
public abstract class AdControlHarness {
    protected StubAdServer server;
    protected ActivityController<SFLLaunchActivity> game;
    protected Activity activity;
    protected UnityAdControl adControl;
    protected final List<String> callbacks = new ArrayList<>();

    @Before
    public void startGame() throws Exception {
        StubAdServer.trustKeystore();
        server = new StubAdServer(new File("src/test/resources/adcontrol")).start();
        MWAdNetController.adParams = null;
        // MWX2 keeps one Interstitial / Rewardable per ad unit for the process (its first context and keywords): start each test afresh.
        ReflectionHelpers.<Map<?, ?>>getStaticField(Class.forName("com.cyreno.mwx2.internal.Interstitial$Singleton"), "interstitialMap").clear();
        ReflectionHelpers.<Map<?, ?>>getStaticField(Class.forName("com.cyreno.mwx2.internal.Rewardable$Singleton"), "rewardableMap").clear();
        game = Robolectric.buildActivity(SFLLaunchActivity.class).setup();
        activity = game.get();
    }

    @After
    public void stopServer() throws InterruptedException {
        server.stop();
        // let this test's requests in flight end here, not in the next test (the SDK keeps one ad per unit)
        for (long end = System.currentTimeMillis() + 500; System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    protected UnityAdControl startAdControl(String params, boolean testInfo) {
        return startAdControl(params, new RecordingListener(), testInfo, false, false);
    }

    protected UnityAdControl startAdControl(String params, RecordingListener listener, boolean testInfo, boolean euUser, boolean subjectToGDPR) {
        adControl = new UnityAdControl(activity, listener, server.httpUrl("/adparams/" + params + ".json"),
                testInfo, euUser, subjectToGDPR, "2022.3");
        await("adParamsReady");
        return adControl;
    }

    protected void await(String callback) {
        until(callback, () -> { synchronized (callbacks) { return callbacks.contains(callback); } });
    }

    /** Runs the game's main looper (100 ms of its time a step) and lets other threads work until the condition holds, for up to 60 s of wall-clock time. */
    protected void until(String what, Callable<Boolean> condition) {
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; ) {
            try {
                if (condition.call()) return;
            } catch (Exception e) {
                throw new AssertionError(what, e);
            }
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            try { Thread.sleep(10); } catch (InterruptedException e) { }
        }
        fail("no " + what + "; callbacks " + callbacks);
    }

    private static MraidInterstitialViewController controller(String unit, boolean rewarded) {
        if (rewarded)
            return Rewardable.exists(unit) ? Rewardable.getRewardable(RuntimeEnvironment.getApplication(), unit, null).getMraidViewController() : null;
        return Interstitial.exists(unit) ? Interstitial.getInterstitial(RuntimeEnvironment.getApplication(), unit, null).getMraidViewController() : null;
    }

    /** Waits until the served creative of the MWX2 unit is in its WebView, then lets it call mraid://load. */
    protected WebView loadCreative(final String unit, final boolean rewarded) {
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

    /** The game asks for a native ad, and again after an error (its source may still be starting), until done. */
    protected void requestNativeAd(String what, Callable<Boolean> done) {
        until(what, () -> {
            if (adControl.isNativeAdError()) adControl.requestNativeAd();
            return done.call();
        });
    }

    /** The creative's MRAID bridge calls the SDK through the WebViewClient that the SDK installed. */
    protected static boolean mraid(WebView view, String url) {
        return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
    }

    /** Android brings up the ad activity that the SDK started. */
    protected ActivityController<MraidInterstitialActivity> adActivity() {
        final Intent[] started = new Intent[1];
        until("an ad activity", () -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(MraidInterstitialActivity.class.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(MraidInterstitialActivity.class, started[0]).setup();
    }

    /** The first view of the type in the tree under v, or null. */
    @SuppressWarnings("unchecked")
    protected static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return (T) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    class RecordingListener implements UnityAdControlListener {
        void add(String callback) { synchronized (callbacks) { callbacks.add(callback); } }
        public void adRewarded(int rewardAmount) { add("adRewarded(" + rewardAmount + ")"); }
        public void adBannerReady() { add("adBannerReady"); }
        public void adCrashData(String tag, String message) { add("adCrashData(" + tag + ")"); }
        public void adClick(String source, String gameName, String appName) { add("adClick(" + source + ")"); }
        public void logEvent(String event, String data) { add("logEvent(" + event + ")"); }
        public void logAdData(String adData) { add("logAdData"); }
        public void adParamsReady() { add("adParamsReady"); }
        public void adDismissed() { add("adDismissed"); }
        public void adDisplayTimeout() { add("adDisplayTimeout"); }
        public void requestError() { add("requestError"); }
        public void requestSuccess() { add("requestSuccess"); }
    }
}
