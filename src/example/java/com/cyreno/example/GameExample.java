package com.cyreno.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.WindowInsets;
import android.webkit.WebView;

import com.cyreno.advertising.UnityAdControl;
import com.cyreno.advertising.UnityAdControlListener;
import com.cyreno.mwx2.internal.mraid.MraidInterstitialActivity;
import com.cyreno.sflnativeandroidutils.SFLLaunchActivity;
import com.cyreno.stubserver.StubAdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

// The game's part: Android (Robolectric) launches the game's activity with a launch URL, then the game's scripts
// start the ad control on the stand-in ad server, show a banner, an interstitial and a rewarded ad. The example
// prints what the library sends to the game: UnitySendMessage (logged by the Unity stand-in under "Unity") and
// every UnityAdControlListener callback. Robolectric runs no JavaScript, so the example also plays the ad
// renderer's part: the creative's MRAID bridge reports "load", and the player closes the ad ("close").
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameExample.Renderer.class)
public class GameExample {

    /** Keeps every WebView that was handed a creative. */
    @Implements(WebView.class)
    public static class Renderer extends ShadowWebView {
        static final List<WebView> pages = new ArrayList<>();

        @Implementation
        @Override
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
            synchronized (pages) { pages.add((WebView) realView); }
        }
    }

    private final List<String> callbacks = new ArrayList<>();

    private void callback(String name) {
        System.out.println("UnityAdControlListener." + name);
        synchronized (callbacks) { callbacks.add(name); }
    }

    private static void printUnityMessages() {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) System.out.println("UnitySendMessage " + item.msg);
        ShadowLog.clear();
    }

    private static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        try { Thread.sleep(10); } catch (InterruptedException e) { }
    }

    /** Steps the main looper and lets the other threads work until the condition holds, for up to 60 s of wall-clock time. */
    private static void until(String what, BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; idle(100))
            if (condition.getAsBoolean()) return;
        throw new AssertionError("no " + what);
    }

    private void await(String name) {
        until(name, () -> { synchronized (callbacks) { return callbacks.contains(name); } });
    }

    /** The creative's MRAID bridge tells the SDK what happened in the newest page that shows the text. */
    private static void render(String text, String mraidCall) {
        final WebView[] page = new WebView[1];
        until("page with " + text, () -> {
            synchronized (Renderer.pages) {
                for (int p = Renderer.pages.size() - 1; p >= 0 && page[0] == null; p--)
                    if (shadowOf(Renderer.pages.get(p)).getLastLoadDataWithBaseURL().data.contains(text)) page[0] = Renderer.pages.get(p);
            }
            return page[0] != null;
        });
        shadowOf(page[0]).getWebViewClient().shouldOverrideUrlLoading(page[0], mraidCall);
        idle(100);
    }

    /** Android brings up the ad's activity over the game; the player closes the ad. */
    private void showAndClose(ActivityController<SFLLaunchActivity> game, String text) {
        final Intent[] started = new Intent[1];
        until("the ad activity", () -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        ActivityController<MraidInterstitialActivity> ad = Robolectric.buildActivity(MraidInterstitialActivity.class, started[0]).setup();
        game.pause();
        render(text, "mraid://close");
        ad.pause().stop().destroy();
        game.resume();
        idle(100);
    }

    @Test
    public void run() throws Exception {
        StubAdServer.trustKeystore();
        StubAdServer server = new StubAdServer(new File("src/example/resources/ads")).start();
        try {
            Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("cyreno://launch?from=example"));
            ActivityController<SFLLaunchActivity> game = Robolectric.buildActivity(SFLLaunchActivity.class, launch).setup();
            Activity activity = game.get();
            System.out.println("GetLaunchURL() = " + SFLLaunchActivity.GetLaunchURL());
            activity.findViewById(android.R.id.content).dispatchApplyWindowInsets(new WindowInsets.Builder().build());
            game.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("cyreno://offer?id=7")));
            printUnityMessages();

            UnityAdControl ads = new UnityAdControl(activity, new UnityAdControlListener() {
                public void adRewarded(int rewardAmount) { callback("adRewarded(" + rewardAmount + ")"); }
                public void adBannerReady() { callback("adBannerReady()"); }
                public void adCrashData(String tag, String message) { callback("adCrashData(" + tag + ", " + message + ")"); }
                public void adClick(String source, String gameName, String appName) { callback("adClick(" + source + ")"); }
                public void logEvent(String event, String data) { callback("logEvent(" + event + ", " + data + ")"); }
                public void logAdData(String adData) { callback("logAdData(" + adData + ")"); }
                public void adParamsReady() { callback("adParamsReady()"); }
                public void adDismissed() { callback("adDismissed()"); }
                public void adDisplayTimeout() { callback("adDisplayTimeout()"); }
                public void requestError() { callback("requestError()"); }
                public void requestSuccess() { callback("requestSuccess()"); }
            }, server.httpUrl("/adparams/example.json"), false, false, false, "2022.3");
            await("adParamsReady()");
            System.out.println("getAdparamInt(dailybonus) = " + ads.getAdparamInt("dailybonus", 0));
            // adParamsReady can come before the ad control has read the params: the game shows its banner once it has asked for an ad
            until("an ad request", () -> server.count("/ads/adserver/m/ad?") > 0);

            ads.showBanner(5);
            render("example banner", "mraid://load");
            await("adBannerReady()");

            render("example interstitial", "mraid://load");
            idle(6000); // past minadtime
            System.out.println("displayAd() = " + ads.displayAd());
            showAndClose(game, "example interstitial");
            await("adDismissed()");

            ads.activateRewardedAd();
            render("example reward video", "mraid://load");
            System.out.println("isRewardedAdAvailable() = " + ads.isRewardedAdAvailable());
            System.out.println("displayRewardedAd() = " + ads.displayRewardedAd());
            showAndClose(game, "example reward video");
            await("adRewarded(0)");
            printUnityMessages();
        } finally {
            server.stop();
        }
    }
}
