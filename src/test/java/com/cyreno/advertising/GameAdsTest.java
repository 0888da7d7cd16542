package com.cyreno.advertising;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.cyreno.mwx2.MWXBanner;
import com.cyreno.mwx2.MWXBrowser;
import com.cyreno.mwx2.internal.mraid.MraidInterstitialActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

// The game's ads through UnityAdControl with MWX2 sources (Options mwx2 = 1) against the stand-in ad server.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameAdsTest.Renderer.class)
public class GameAdsTest extends AdControlHarness {

    /** Plays the renderer: keeps every WebView that got a page, so a test can send it the creative's mraid:// calls. */
    @Implements(WebView.class)
    public static class Renderer extends ShadowWebView {
        /**
         * Static so test code can reach it without a shadow instance. It outlives a test, so
         * freshSdkState empties it, and every access locks the list.
         */
        static final List<WebView> pages = new ArrayList<>();

        @Implementation
        @Override
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            // Keeps ShadowWebView's own record, which page() reads back through
            // getLastLoadDataWithBaseURL.
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
            // realView is the WebView this shadow belongs to.
            synchronized (pages) { pages.add((WebView) realView); }
        }
    }

    private ActivityController<MraidInterstitialActivity> adActivity;
    private final List<WebView> shown = new ArrayList<>();

    @Before
    public void freshSdkState() throws Exception {
        // Only the static list needs clearing: JUnit makes a new instance for each test, so shown
        // starts empty.
        synchronized (Renderer.pages) { Renderer.pages.clear(); }
    }

    // ---- J2 interstitial ----

    @Test
    public void interstitialIsShownInTheMraidActivityAndDismissed() throws Exception {
        startAds("game");
        loadCreative("game interstitial");
        idle(6000); // Robolectric's uptime starts near 0: move it past minadtime

        assertTrue(adControl.isTimeForAd());
        assertTrue(adControl.displayAd());
        showAdActivity();
        assertTrue(adControl.isAdDisplaying());
        assertEquals("MWX2", adControl.getLastDisplayAdNetworkName());
        assertTrue(server.awaitRequest("/track/imp?id=game-inter", 60000));

        closeAd("game interstitial");
        await("adDismissed");
        assertFalse(adControl.isAdDisplaying());
        assertTrue(server.awaitRequest("/track/dismiss?id=game-inter", 60000));
    }

    @Test
    public void minAdTimeCountsFromTheLastDismiss() throws Exception {
        startAds("game");
        loadCreative("game interstitial");
        idle(6000);
        assertTrue(adControl.displayAd());
        showAdActivity();
        closeAd("game interstitial");
        await("adDismissed");

        // Right after the dismiss less than minadtime 6 s has passed, although more than 6 s have
        // passed since start-up.
        assertFalse(adControl.isTimeForAd());
        assertFalse(adControl.displayAd());
        // 6.5 s plus the 100 ms idle in closeAd is past minadtime 6 but below the game's 10.
        idle(6500);
        assertTrue(adControl.isTimeForAd()); // minadtime 6 has passed
        assertFalse(adControl.displayAdTime(10)); // the game's own, longer gap has not
    }

    @Test
    public void displayTimeoutIsReportedWhenTheAdNeverComesUp() throws Exception {
        startAds("game"); // Options displaytimeout 4
        loadCreative("game interstitial");
        idle(6000);
        assertTrue(adControl.displayAd());
        // the ad activity is never started: the game stays in front
        idle(4500);
        await("adDisplayTimeout");
        // A timeout must not also be reported as a dismiss.
        assertFalse(callbacks.contains("adDismissed"));
    }

    // ---- J8 sound ----

    @Test
    public void soundOffMutesMusicWhileTheAdShows() throws Exception {
        AudioManager audio = (AudioManager) activity.getSystemService(android.content.Context.AUDIO_SERVICE);
        // Flags 0: no volume UI. The 7 is what the dismiss must bring back.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        startAds("game");
        adControl.setSound(false);
        idle(6000);
        assertFalse(adControl.displayAd()); // no ad yet: the music comes back at once
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        loadCreative("game interstitial");
        idle(6000);

        assertTrue(adControl.displayAd());
        // With sound off, the music is at 0 for as long as the ad is up.
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        showAdActivity();
        closeAd("game interstitial");
        await("adDismissed");
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    // ---- J3 rewarded ----

    @Test
    public void rewardedAdRewardsAndDismisses() throws Exception {
        startAds("game");
        assertFalse(adControl.isRewardedAdAvailable());
        assertFalse(adControl.displayRewardedAd()); // nothing loaded yet
        // This only starts the request. The ad is available only after the creative's page has
        // loaded.
        adControl.activateRewardedAd();
        loadCreative("game reward video");
        assertTrue(adControl.isRewardedAdAvailable());

        assertTrue(adControl.displayRewardedAd());
        showAdActivity();
        closeAd("game reward video");
        await("adRewarded(0)");
        await("adDismissed");
        assertEquals("MWX2", adControl.getLastRewardedAdNetworkName());
        assertEquals("gameReward", adControl.getLastRewardedAdSourceName());
        assertFalse(adControl.getLastRewardedAdClicked());

        // the dismiss starts the next request at once; that ad loads and is offered again
        until("the next rewarded request", () -> server.count("id=game-reward&") == 2);
        // The new request's page is a fresh WebView not in shown, so page(text, false) picks it
        // up.
        assertFalse(adControl.isRewardedAdAvailable());
        loadCreative("game reward video");
        assertTrue(adControl.isRewardedAdAvailable());
    }

    @Test
    public void rewardedTierIsChosenByName() throws Exception {
        startAds("game");
        // Tier names come back as a JSON object with an arraydata array.
        assertEquals("{\"arraydata\":[\"reward\",\"bonus\"]}", adControl.getRewardedTierNames());
        adControl.activateRewardedAd("bonus");
        loadCreative("game bonus video");
        assertTrue(adControl.isRewardedAdAvailable("bonus"));
        // Activating "bonus" must send no request for the reward tier's unit.
        assertEquals(0, server.count("id=game-reward&"));

        assertTrue(adControl.displayRewardedAdWithTierName("bonus"));
        showAdActivity();
        closeAd("game bonus video");
        await("adRewarded(0)");
        assertEquals("gameBonus", adControl.getLastRewardedAdSourceName());
    }

    // ---- J4 banner ----

    @Test
    public void bannerIsPlacedOnTheActivityRefreshedAndCleared() throws Exception {
        startAds("game");
        adControl.setBannerRefreshTime(5);
        adControl.showBanner(5);
        loadCreative("game banner");
        await("adBannerReady");

        MWXBanner banner = find(activity.getWindow().getDecorView(), MWXBanner.class);
        assertNotNull(banner);
        // The banner sits in a container inside the RelativeLayout that does the placing.
        // showBanner(5) gives bottom centre.
        RelativeLayout holder = (RelativeLayout) banner.getParent().getParent();
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, holder.getGravity());
        assertTrue(server.awaitRequest("/track/imp?id=game-banner", 60000));

        idle(4500); // refresh time 5 s
        until("a second banner request", () -> server.count("id=game-banner&") == 2);

        adControl.clearBanner();
        // The checks follow one idle of the main looper, so the removal must be done by then.
        idle(100);
        assertNull(find(activity.getWindow().getDecorView(), MWXBanner.class));
        // The holder itself must be taken off as well, not just the banner.
        assertNull(holder.getParent());
    }

    @Test
    public void exactBannerIsShownAtTheGivenPoint() throws Exception {
        startAds("game");
        adControl.setBannerExactPosition(true);
        // The point is given in dp.
        adControl.showBanner(10, 20);
        loadCreative("game banner");
        await("adBannerReady");

        MWXBanner banner = find(activity.getWindow().getDecorView(), MWXBanner.class);
        assertNull(banner); // not in the activity's own window but in a popup above it
        View popup = null;
        // The window manager's shadow lists every root view added through it, the popup among
        // them.
        for (View root : ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews())
            if (find(root, MWXBanner.class) != null) popup = root;
        assertNotNull(popup);
        float density = activity.getResources().getDisplayMetrics().density;
        WindowManager.LayoutParams at = (WindowManager.LayoutParams) popup.getLayoutParams();
        // dp times density, rounded. At density 2 the point (10, 20) lands at x 20, y 40.
        assertEquals(Math.round(10 * density), at.x);
        assertEquals(Math.round(20 * density), at.y);
    }

    // ---- J5 native ----

    @Test
    public void nativeAdIsLoadedShownAndClicked() throws Exception {
        startAds("game");
        requestNativeAd("native ad ready", () -> adControl.isNativeAdReady());
        assertFalse(adControl.isNativeAdError());
        assertEquals("Solitaire Deluxe", adControl.getNativeAdAttribute("Title"));
        assertEquals("Deal a new hand", adControl.getNativeAdAttribute("Text"));
        assertEquals("Install", adControl.getNativeAdAttribute("CallToAction"));
        // Both images must come back as PNG bytes.
        assertPng(adControl.getNativeAdIconImage());
        assertPng(adControl.getNativeAdPrivacyImage());

        // Telling the SDK the ad is on screen is what fires the impression tracker.
        adControl.readyToDisplayNativeAd();
        assertTrue(server.awaitRequest("/track/game-native-imp", 60000));
        adControl.clickOnNativeAd();
        idle(100);
        // browserUrl takes the next started activity off the queue, so each click is checked
        // before the next one.
        assertEquals("https://www.publisher.example/solitaire", browserUrl());
        assertTrue(server.awaitRequest("/track/game-native-click", 60000));
        adControl.clickOnNativePrivacy();
        idle(100);
        assertEquals("https://www.vendor.example/privacy", browserUrl());

        adControl.nativeDisplayAdFinished();
        // Once finished, the ad is no longer ready until a new request.
        assertFalse(adControl.isNativeAdReady());
    }

    @Test
    public void nativeNoFillIsAnError() throws Exception {
        startAds("game-nofill");
        // Waiting for the request first makes sure the error comes from that request.
        requestNativeAd("the native request", () -> server.count("id=game-nofill&") == 1);
        until("native error", () -> adControl.isNativeAdError());
        assertFalse(adControl.isNativeAdReady());
    }

    // ---- helpers ----

    /** adParamsReady can come before the sources are started (a game retries on error); the test waits for them. */
    private void startAds(String params) throws InterruptedException {
        startAdControl(params, false);
        until("sources started", () -> MWAdNetController._instance.ready);
    }

    private void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** Waits for the WebView holding the creative, then fires the page's load the way the MRAID bridge does. */
    private void loadCreative(String text) throws Exception {
        // The creative is found by text in its HTML. Several pages can hold the same text, so
        // page() picks one.
        WebView page = page(text, false);
        assertTrue(mraid(page, "mraid://load"));
        // Marks the page so closeAd finds it, and so a later load of the same creative skips it.
        shown.add(page);
        idle(100);
    }

    /** The newest WebView holding the text that has (or has not yet) been through loadCreative. */
    private WebView page(String text, boolean loaded) throws Exception {
        // A one-element array carries the result out of the lambda.
        final WebView[] page = new WebView[1];
        until("page with " + text, () -> {
            synchronized (Renderer.pages) {
                // Newest first, so a reloaded creative resolves to its latest WebView.
                for (int p = Renderer.pages.size() - 1; p >= 0; p--) {
                    WebView w = Renderer.pages.get(p);
                    if (shown.contains(w) == loaded && shadowOf(w).getLastLoadDataWithBaseURL().data.contains(text)) { page[0] = w; return true; }
                }
            }
            return false;
        });
        return page[0];
    }

    /** Android's part: the started MraidInterstitialActivity comes up over the game. */
    private void showAdActivity() {
        // The idle lets the activity start asked for by displayAd be recorded before adActivity()
        // picks it up.
        idle(100);
        adActivity = adActivity();
        // The game goes to the background, as on a device when the ad activity covers it.
        game.pause();
    }

    /** The creative calls mraid.close(); the activity finishes and the game comes back. */
    private void closeAd(String text) throws Exception {
        assertTrue(mraid(page(text, true), "mraid://close"));
        // mraid.close() must finish the activity itself. The test then drives the rest of the
        // lifecycle.
        assertTrue(adActivity.get().isFinishing());
        adActivity.pause().stop().destroy();
        game.resume();
        idle(100);
    }

    /** The MWXBrowser that was started comes up and the player closes it again; returns the page it was asked to open. */
    private String browserUrl() {
        // getNextStartedActivity removes the intent from the queue, so each call sees a later
        // start.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no browser started", started);
        assertEquals(MWXBrowser.class.getName(), started.getComponent().getClassName());
        Robolectric.buildActivity(MWXBrowser.class, started).setup().pause().stop().destroy();
        return started.getStringExtra("MNECTAR_DESTINATION_URL_KEY");
    }

    private static void assertPng(byte[] image) {
        assertNotNull(image);
        // A PNG file starts with an 8-byte signature whose bytes 1 to 3 are "PNG".
        assertTrue(image.length > 8 && image[1] == 'P' && image[2] == 'N' && image[3] == 'G');
    }
}
