package com.cyreno.mwx2;

import static java.util.Arrays.asList;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.cyreno.mwx2.internal.Banner;
import com.cyreno.mwx2.internal.MWX2OMManager;
import com.cyreno.mwx2.internal.Native;
import com.cyreno.mwx2.internal.NetworkType;
import com.cyreno.mwx2.internal.RequestData;
import com.cyreno.mwx2.internal.mraid.MraidBannerViewController;
import com.cyreno.mwx2.internal.mraid.MraidInterstitialActivity;
import com.cyreno.stubserver.StubAdServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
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
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** MWX2 ad SDK (jobs J24-J30) against the stand-in ad server; the test plays the renderer (Robolectric runs no JavaScript). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MWX2Test.ShadowAdWebView.class)
public class MWX2Test {

    private static final String AD_PATH = "/ads/adserver/m/ad";
    private static final String SALE = "https://shop.example/sale";
    /**
     * Package prefix for the internal classes whose static maps are reached by name below.
     */
    private static final String INTERNAL = "com.cyreno.mwx2.internal.";

    private StubAdServer server;
    private HttpServer own; // answers that the stand-in has no file for
    private Activity activity;
    private final List<String> events = new ArrayList<>();
    private final Recorder recorder = new Recorder();

    @Before
    public void setUp() throws Exception {
        server = new StubAdServer(new File("src/test/resources/mwx2ads")).start();
        StubAdServer.trustKeystore();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Static state outlives each test in the same JVM. The ad views, logs, session flag,
        // browser flag, stored ids and the per-unit interstitial and rewardable maps are all
        // reset, so no test sees what an earlier one left behind.
        ShadowAdWebView.adViews.clear();
        ShadowLog.clear();
        MWXSettings.startSessionSent = false;
        ReflectionHelpers.setStaticField(MWXBrowser.class, "alreadyPresent", false);
        ReflectionHelpers.<Map<?, ?>>getStaticField(RequestData.class, "MWXIDs").clear();
        ReflectionHelpers.<Map<?, ?>>getStaticField(Class.forName(INTERNAL + "Interstitial$Singleton"), "interstitialMap").clear();
        ReflectionHelpers.<Map<?, ?>>getStaticField(Class.forName(INTERNAL + "Rewardable$Singleton"), "rewardableMap").clear();
        MWX2OMManager.setEnableOMFromOptions(true); // the ad controller sets it from the user's consent
    }

    @After
    public void tearDown() {
        server.stop();
        // own exists only when a test called serve. stop(0) closes it without waiting.
        if (own != null) own.stop(0);
    }

    @Test
    public void startSessionStoresTheDeviceIdAndSendsItBackAsMwxid() throws Exception { // J24
        MWXSettings.startSession(activity, server.httpsHost());
        // startSession posts asynchronously, so the device id is only awaited after this request
        // is seen.
        awaitHit("POST /ads/adserver/startsession?v=6&nv=7.0.2.3");
        String adUrl = server.httpsUrl(AD_PATH);
        // The id is stored under the ad URL, and it is looked up by the URL the ad requests go to.
        await(() -> StubAdServer.DEVICE_ID.equals(RequestData.getMWXID(adUrl)));

        loadBanner("nofill", adUrl);
        awaitHit("POST " + AD_PATH + "?v=6&nv=7.0.2.3");
        // Request 0 is startsession, and request 1 is the banner's ad request.
        assertTrue(server.requests().get(1).contains("&mwxid=" + StubAdServer.DEVICE_ID));
    }

    @Test
    public void bannerViewShowsTheCreativeTracksOpensClicksInTheBrowserAndRefreshes() throws Exception { // J25
        MWXBannerView view = new MWXBannerView(activity);
        activity.setContentView(view);
        view.setAdUnitIdentifier("banner");
        view.setHostname(server.httpUrl(AD_PATH));
        // A 30 s refresh, played out further down by moving the main looper's clock on by 30 s.
        view.setAutoRefreshInterval(30);
        view.setListener(recorder);
        view.loadAd();

        WebView ad = awaitCreative();
        String page = shadowOf(ad).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("window.mraid") && page.contains("MWX2 test banner"));
        // The HTML is in the view, but onBannerLoaded waits for the creative's load command.
        render(ad, "mraid://load");
        assertEquals(asList("onBannerLoaded"), events);
        assertTrue(shows(view, ad));
        awaitHit("GET /ads/adserver/track/imp?id=banner");

        render(ad, "mraid://open?url=" + Uri.encode(SALE));
        assertEquals(asList("onBannerLoaded", "onBannerClicked"), events);
        awaitHit("GET /ads/adserver/track/click?id=banner");
        // browsed() launches the browser that the click asked for, reads its URL and closes it.
        assertEquals(SALE, browsed());

        // Moving the clock 30 s fires the refresh. The second ad request brings the count to 2.
        ShadowLooper.idleMainLooper(30, SECONDS);
        await(() -> server.count(AD_PATH + "?") == 2);
    }

    @Test
    public void interstitialLoadsShowsClicksAndCloses() throws Exception { // J26
        MWXInterstitial interstitial = MWXInterstitial.getInterstitial(activity, "interstitial");
        interstitial.setHostname(server.httpsUrl(AD_PATH));
        interstitial.setListener(recorder);
        interstitial.loadAd();
        WebView ad = awaitCreative();
        // Not ready while only the HTML is loaded. Ready needs the creative's load command.
        assertFalse(interstitial.isAdReady());
        render(ad, "mraid://load");
        assertTrue(interstitial.isAdReady());

        interstitial.showAd();
        ActivityController<MraidInterstitialActivity> shown = launched(MraidInterstitialActivity.class);
        assertTrue(shows(shown.get().getWindow().getDecorView(), ad));
        awaitHit("GET /ads/adserver/track/imp?id=interstitial");

        render(ad, "mraid://open?url=" + Uri.encode(SALE));
        awaitHit("GET /ads/adserver/track/click?id=interstitial");
        assertEquals(SALE, browsed());

        render(ad, "mraid://close");
        assertTrue(shown.get().isFinishing());
        // The activity is taken through destroy before the dismiss tracking and callback are
        // checked.
        shown.pause().stop().destroy();
        awaitHit("GET /ads/adserver/track/dismiss?id=interstitial");
        assertEquals(asList("onInterstitialLoaded", "onInterstitialShow", "onInterstitialShown",
                "onInterstitialClicked", "onInterstitialDismissed"), events);
        // After dismissal the interstitial is no longer ready, so it shows only once.
        assertFalse(interstitial.isAdReady());
    }

    @Test
    public void rewardedVideoRewardsFromTheBridgeAndTheRewardedCurrencyHeader() throws Exception { // J27
        MWXRewardable rewardable = MWXRewardable.getRewardable(activity, "reward");
        rewardable.setHostname(server.httpUrl(AD_PATH));
        rewardable.setListener(recorder);
        rewardable.loadAd();
        WebView ad = awaitCreative();
        render(ad, "mwx://precachecomplete"); // X-Precacherequired: the video is cached
        assertTrue(rewardable.isAdReady());

        rewardable.showAd();
        ActivityController<MraidInterstitialActivity> shown = launched(MraidInterstitialActivity.class);
        render(ad, "mraid://MNReward?type=gems&amount=5");
        render(ad, "mwx://omcomplete"); // the video played to its end
        render(ad, "mraid://close");
        shown.pause().stop().destroy();
        // The bridge's reward (gems 5) is paid at once. The header's reward (coins 10) comes only
        // after onRewardableDismissed.
        assertEquals(asList("onRewardableLoaded", "onRewardableShow", "onRewardableShown", "onRewardableRewardUser gems 5.0",
                "setRewardedCurrencyData coins 10", "onRewardableDismissed", "onRewardableRewardUser coins 10.0"), events);
    }

    @Test
    public void nativeAdLoadsItsAssetsAndOpensItsClickAndPrivacyPages() throws Exception { // J28
        Native ad = new Native(activity, "native", recorder);
        // Unlike the other formats, native gets the base path and not AD_PATH.
        ad.setHostname(server.httpsHost() + "/ads/adserver");
        ad.loadAd();
        awaitEvent("nativeAdLoaded");
        assertEquals("Solitaire Deluxe", ad.getTitleText());
        assertEquals("Relax with a classic card game.", ad.getMainText());
        assertEquals("Install", ad.getCallToActionText());
        // The icon bytes are decoded to check that a real image came down. The test icon is 16 px
        // wide.
        Bitmap icon = BitmapFactory.decodeByteArray(ad.getIconImage(), 0, ad.getIconImage().length);
        assertEquals(16, icon.getWidth());

        ad.impression();
        assertTrue(server.awaitRequest("GET /ads/adserver/track/nimp?id=native", 60000));
        ad.click();
        assertEquals("https://shop.example/solitaire", browsed());
        assertTrue(server.awaitRequest("GET /ads/adserver/track/nclick?id=native", 60000));
        ad.privacyClick();
        assertEquals("https://shop.example/privacy", browsed());
    }

    @Test
    public void browserGoesBackForwardRefreshesClosesAndLeavesForDeepLinks() throws Exception { // J29
        MWXBrowser.open(activity, "https://shop.example/a");
        ActivityController<MWXBrowser> controller = launched(MWXBrowser.class);
        MWXBrowser browser = controller.get();
        WebView page = find(browser.getWindow().getDecorView(), WebView.class);
        // The button bar has id 1. Its children are back, forward, refresh and close, in that
        // order.
        ViewGroup buttons = browser.findViewById(1);
        View back = buttons.getChildAt(0), forward = buttons.getChildAt(1);
        WebViewClient client = shadowOf(page).getWebViewClient();
        assertEquals("https://shop.example/a", shadowOf(page).getLastLoadedUrl());

        shadowOf(page).pushEntryToHistory("https://shop.example/a"); // the renderer shows the page,
        assertFalse(client.shouldOverrideUrlLoading(page, "https://shop.example/b")); // whose links stay in the browser
        shadowOf(page).pushEntryToHistory("https://shop.example/b");
        // The button states update only on onPageFinished, which the test calls as the renderer
        // would.
        client.onPageFinished(page, "https://shop.example/b");
        assertTrue(back.isEnabled() && !forward.isEnabled());
        back.performClick();
        assertEquals("https://shop.example/a", page.getUrl());
        client.onPageFinished(page, "https://shop.example/a");
        // Back at the first history entry, only forward is enabled.
        assertTrue(forward.isEnabled() && !back.isEnabled());
        forward.performClick();
        assertEquals("https://shop.example/b", page.getUrl());
        buttons.getChildAt(2).performClick();
        assertEquals(1, shadowOf(page).getReloadInvocations());

        String store = "market://details?id=com.example.game";
        assertFalse(client.shouldOverrideUrlLoading(page, store)); // no app for it yet
        ResolveInfo storeApp = new ResolveInfo();
        storeApp.activityInfo = new ActivityInfo();
        storeApp.activityInfo.packageName = "com.android.vending";
        storeApp.activityInfo.name = "Store";
        // Once an app resolves the store intent, the browser hands the URL to it and finishes.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(store)), storeApp);
        assertTrue(client.shouldOverrideUrlLoading(page, store));
        assertEquals(store, shadowOf(browser).getNextStartedActivity().getDataString());
        assertTrue(browser.isFinishing());
        controller.pause().stop().destroy();

        // A second open must launch the browser again after the first one was destroyed.
        MWXBrowser.open(activity, SALE);
        MWXBrowser again = launched(MWXBrowser.class).get();
        ((ViewGroup) again.findViewById(1)).getChildAt(3).performClick();
        assertTrue(again.isFinishing());
    }

    @Test
    public void openMeasurementSessionFollowsTheAdWhenTheServerEnablesIt() throws Exception { // J30
        MWXInterstitial interstitial = MWXInterstitial.getInterstitial(activity, "om");
        interstitial.setHostname(server.httpsUrl(AD_PATH));
        interstitial.setListener(recorder);
        interstitial.loadAd();
        WebView ad = awaitCreative();
        render(ad, "mraid://load");
        interstitial.showAd();
        ActivityController<MraidInterstitialActivity> shown = launched(MraidInterstitialActivity.class);
        render(ad, "mraid://close");
        shown.pause().stop().destroy();
        // The close button is added as a friendly obstruction before the ad view is registered and
        // the session starts.
        assertEquals(asList("createAdSession: HTML_DISPLAY", "addFriendlyObstruction: CLOSE_AD", "registerAdView: WebView",
                "start: with a registered ad view, 1 friendly obstruction(s)", "loaded", "impressionOccurred", "finish"), omid());
    }

    @Test
    public void noFillAndServerErrorsReportFailure() throws Exception {
        loadBanner("nofill", server.httpUrl(AD_PATH)); // no creative for the unit: 204
        awaitEvent("onBannerFailed");

        MWXInterstitial interstitial = MWXInterstitial.getInterstitial(activity, "interstitial-down");
        interstitial.setHostname(server.httpUrl("/ads/adserver/down")); // 404
        interstitial.setListener(recorder);
        interstitial.loadAd();
        awaitEvent("onInterstitialFailed");
        assertFalse(interstitial.isAdReady());

        MWXRewardable rewardable = MWXRewardable.getRewardable(activity, "nofill");
        rewardable.setHostname(server.httpUrl(AD_PATH));
        rewardable.setListener(recorder);
        rewardable.loadAd();
        awaitEvent("onRewardableFailed");

        Native nativeAd = new Native(activity, "nofill", recorder);
        nativeAd.setHostname(server.httpUrl("/ads/adserver"));
        nativeAd.loadAd();
        awaitEvent("nativeAdError");
        // Each format reports exactly one failure, in load order.
        assertEquals(asList("onBannerFailed", "onInterstitialFailed", "onRewardableFailed", "nativeAdError"), events);
    }

    @Test
    public void adTimeoutHeaderFailsAnAdThatNeverLoadsAndCallsTheFailUrl() throws Exception {
        loadBanner("timeout", server.httpUrl(AD_PATH)); // X-AdTimeout: 2 (seconds)
        awaitCreative();
        // After 1 s of the 2 s timeout nothing has fired. The next second crosses it.
        ShadowLooper.idleMainLooper(1, SECONDS);
        assertTrue(events.isEmpty());
        ShadowLooper.idleMainLooper(1, SECONDS);
        assertEquals(asList("onBannerFailed"), events);
        awaitHit("GET /ads/adserver/track/fail?id=timeout");
    }

    @Test
    public void bannerExpandsResizesAndCloses() throws Exception {
        MWXBanner banner = loadBanner("banner", server.httpUrl(AD_PATH));
        WebView ad = awaitCreative();
        render(ad, "mraid://load");

        // An expand with a url moves the view out of the banner and into the activity's window.
        render(ad, "mraid://expand?url=about%3Ablank");
        assertFalse(shows(banner, ad));
        assertTrue(shows(activity.getWindow().getDecorView(), ad));
        render(ad, "mraid://resize"); // not while expanded: the creative gets an error event
        assertTrue(shadowOf(ad).getLastLoadedUrl().contains("mraid._fireEvent(\"error\", \"\", \"resize\")"));
        render(ad, "mraid://close");
        assertTrue(shows(banner, ad));

        // Back in the 960x150 banner, filling it from 0,0.
        assertEquals(asList(0, 0, 960, 150), frame(ad));

        render(ad, "mraid://resizeProperties?width=300&height=250&offsetX=10&offsetY=20");
        render(ad, "mraid://resize");
        float density = activity.getResources().getDisplayMetrics().density;
        // Resize properties are in dp and scaled by the density. For example, at density 2.0 an
        // offsetX of 10 becomes 20 px and a width of 300 becomes 600 px.
        assertEquals(asList(Math.round(10 * density), Math.round(20 * density), Math.round(300 * density), Math.round(250 * density)), frame(ad));
        render(ad, "mraid://close");
        assertTrue(shows(banner, ad));
        assertEquals(asList(0, 0, 960, 150), frame(ad));
        // A close reports onBannerCollapsed after an expand and after a resize alike.
        assertEquals(asList("onBannerLoaded", "onBannerExpanded", "onBannerCollapsed", "onBannerCollapsed"), events);
    }

    @Test
    public void bannerExpandsWithoutAUrlKeepsOpenWhenItsCloseButtonIsDraggedAndRestoresTheWindow() throws Exception {
        MWXBanner banner = loadBanner("banner", server.httpUrl(AD_PATH));
        WebView ad = awaitCreative();
        render(ad, "mraid://load");
        render(ad, "mraid://expand"); // a one-part expand has no url
        assertTrue(shows(activity.getWindow().getDecorView(), ad) && !shows(banner, ad));

        View close = find((View) ad.getParent(), ImageButton.class);
        // A drag from (5,5) to (40,60) that ends with UP over the button must not count as a tap
        // on close.
        close.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        close.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 40, 60, 0));
        close.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 40, 60, 0));
        ShadowLooper.idleMainLooper();
        assertFalse("the dragged close button closed the ad", shows(banner, ad));

        render(ad, "mraid://close");
        assertTrue(shows(banner, ad));
        // After close, no fullscreen flag is left on the activity's window.
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertEquals(asList("onBannerLoaded", "onBannerExpanded", "onBannerCollapsed"), events);
    }

    @Test
    public void bannerControllerOnAViewGroupExpandsAndOneDestroyedWhileLoadingNeverFails() throws Exception {
        Banner banner = (Banner) MWXBanner.getBanner(activity, "banner", 0);
        activity.setContentView(banner, new ViewGroup.LayoutParams(960, 150));
        banner.setListener(recorder);
        String failUrl = server.httpUrl("/ads/adserver/track/fail?id=destroyed");
        // One Banner fills all three constructor roles.
        MraidBannerViewController controller = new MraidBannerViewController(banner, banner, banner);
        // The destroyed controller's 2000 is outlasted by the 3 s of idling below, and still no
        // failure is reported.
        controller.loadHtml("<html></html>", server.httpUrl(""), failUrl, 2000);
        WebView ad = awaitCreative();
        render(ad, "mraid://load");
        render(ad, "mraid://expand");
        assertTrue(shows(activity.getWindow().getDecorView(), ad) && !shows(banner, ad));

        MraidBannerViewController destroyed = new MraidBannerViewController(banner, banner, banner);
        destroyed.loadHtml("<html></html>", server.httpUrl(""), failUrl, 2000);
        destroyed.destroy();
        ShadowLooper.idleMainLooper(3, SECONDS);
        assertEquals(asList("onBannerLoaded", "onBannerExpanded"), events);
    }

    @Test
    public void precachedAdThatFailsToLoadReportsFailure() throws Exception {
        MWXRewardable rewardable = MWXRewardable.getRewardable(activity, "reward");
        rewardable.setHostname(server.httpUrl(AD_PATH));
        rewardable.setListener(recorder);
        rewardable.loadAd();
        render(awaitCreative(), "mwx://failload"); // the video could not be cached
        assertEquals(asList("onRewardableFailed"), events);
        assertFalse(rewardable.isAdReady());
    }

    @Test
    public void refreshIntervalSetAfterCreationRefreshesTheBanner() throws Exception { // J25
        MWXBanner banner = MWXBanner.getBanner(activity, "banner", 0);
        activity.setContentView(banner);
        banner.setHostname(server.httpUrl(AD_PATH));
        banner.setAutoRefreshInterval(30);
        banner.loadAd();
        awaitCreative();
        ShadowLooper.idleMainLooper(30, SECONDS);
        await(() -> server.count(AD_PATH + "?") == 2);
    }

    @Test
    public void adAnswerKeepsCharactersThatStraddleItsReads() throws Exception {
        String euros = new String(new char[5000]).replace('\0', '\u20ac'); // 15000 bytes of 3-byte characters
        // A body this long spans several reads. The check fails if a character cut at a read
        // boundary comes out garbled.
        loadBanner("euros", serve(ex -> send(ex, "<p>" + euros + "</p>")));
        assertTrue(shadowOf(awaitCreative()).getLastLoadDataWithBaseURL().data.contains(euros));
    }

    @Test
    public void connectionDroppedWhileReadingTheAnswerFailsTheAd() throws Exception {
        loadBanner("dropped", serve(ex -> {
            // A length of 0 makes the body chunked, so the client cannot tell it is short until
            // the connection breaks.
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write("<p>the first half".getBytes(StandardCharsets.UTF_8));
            ex.getResponseBody().flush();
            // The handler's exception drops the connection in the middle of the body.
            throw new IOException("connection dropped");
        }));
        awaitEvent("onBannerFailed");
        // The failure must come before any of the partial page reaches an ad view.
        assertTrue("the broken answer was put in an ad view", ShadowAdWebView.adViews.isEmpty());
    }

    @Test
    public void nativeAdWhoseIconCannotBeHadFails() throws Exception { // J28
        String json = "{\"title\":\"t\",\"text\":\"x\",\"ctatext\":\"c\",\"clk\":\"" + SALE + "\",\"clktracker\":\"\",\"imptracker\":[],"
                + "\"privacyclkurl\":\"" + SALE + "\",\"iconimage\":\"" + server.httpUrl("/adparams/none.png") + "\"}"; // 404
        Native ad = new Native(activity, "noicon", recorder);
        ad.setHostname(serve(ex -> send(ex, json)));
        ad.loadAd();
        // Waits for any event at all, so that a wrong event is caught by the equality below.
        await(() -> !events.isEmpty());
        assertEquals(asList("nativeAdError"), events);
    }

    @Test
    public void networkTypeFollowsTheActiveNetwork() { // J24
        // The singleton is cleared so that getInstance builds a new one after the permission is
        // granted.
        ReflectionHelpers.setStaticField(RequestData.class, "REQUEST_DATA", null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE); // as installed
        RequestData data = RequestData.getInstance(activity);
        ConnectivityManager cm = (ConnectivityManager) data.getContext().getSystemService(Activity.CONNECTIVITY_SERVICE);
        // No active network gives UNKNOWN.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(NetworkType.UNKNOWN, data.getNetworkType());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(NetworkType.ETHERNET, data.getNetworkType());
    }

    @Test
    public void videoOmSessionThatCannotStartLeavesNoVolumeObserver() throws Exception { // J30
        MWXInterstitial interstitial = MWXInterstitial.getInterstitial(activity, "omvideo");
        interstitial.setHostname(serve(ex -> {
            // These headers turn on OM and the video player, and name a vendor script that cannot
            // be fetched here.
            ex.getResponseHeaders().set("X-MWX-Enable-Om-Viewability", "1");
            ex.getResponseHeaders().set("X-Vastvideoplayer", "1");
            ex.getResponseHeaders().set("X-MWX-Om-Vendor-Values", "{\"vendorKey\":\"v\",\"params\":\"p\","
                    + "\"vendorURL\":\"https://verify.example/omid-validation-verification.js\"}");
            send(ex, "<p>video</p>");
        }));
        interstitial.loadAd();
        WebView ad = awaitCreative();
        render(ad, "mraid://load"); // no OM script here: the video session can't start
        interstitial.showAd();
        ActivityController<MraidInterstitialActivity> shown = launched(MraidInterstitialActivity.class);
        render(ad, "mraid://close");
        shown.pause().stop().destroy();
        // Nothing is left watching the system settings after destroy, even though the session
        // never started.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getContentObservers(Settings.System.CONTENT_URI).isEmpty());
    }

    // --- how a caller joins the classes, and the renderer's part ---

    private MWXBanner loadBanner(String unit, String hostname) {
        MWXBanner banner = MWXBanner.getBanner(activity, unit, 0);
        // The fixed 960x150 size is where the frame values in the expand tests come from.
        activity.setContentView(banner, new ViewGroup.LayoutParams(960, 150));
        banner.setHostname(hostname);
        banner.setListener(recorder);
        banner.loadAd();
        return banner;
    }

    /** Starts the test's own ad server, every request answered by the handler; returns its ad URL. */
    private String serve(HttpHandler handler) throws IOException {
        // Port 0 picks a free port. A backlog of 0 uses the system default.
        own = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        own.createContext("/", handler);
        own.start();
        // The handler at "/" answers every path, so appending AD_PATH keeps the SDK's request the
        // same as against the main server.
        return "http://127.0.0.1:" + own.getAddress().getPort() + AD_PATH;
    }

    private static void send(HttpExchange ex, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // Giving the exact length sends a fixed-length body, not a chunked one.
        ex.sendResponseHeaders(200, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    /** The ad's WebView once the creative was put into it. */
    private static WebView awaitCreative() throws InterruptedException {
        // The newest view is taken, because a test can create more than one ad view.
        await(() -> !ShadowAdWebView.adViews.isEmpty() && shadowOf(newestAdView()).getLastLoadDataWithBaseURL() != null);
        return newestAdView();
    }

    private static WebView newestAdView() {
        return ShadowAdWebView.adViews.get(ShadowAdWebView.adViews.size() - 1);
    }

    /** The ad's view in its container: left, top, width, height in pixels. */
    private static List<Integer> frame(WebView ad) {
        // The margins and size are on the layout params of the ad's container, its parent.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) ((View) ad.getParent()).getLayoutParams();
        return asList(lp.leftMargin, lp.topMargin, lp.width, lp.height);
    }

    /** What the creative's MRAID bridge does: navigate to mraid://COMMAND (or mwx://EVENT). */
    private static void render(WebView ad, String url) {
        shadowOf(ad).getWebViewClient().shouldOverrideUrlLoading(ad, url);
        // The looper runs after the command so that main-thread work it posted is done before the
        // test checks.
        ShadowLooper.idleMainLooper();
    }

    /** Starts the activity that the code asked for. */
    private static <T extends Activity> ActivityController<T> launched(Class<T> type) {
        // Under Robolectric, startActivity only records the intent. The test builds the activity
        // from it.
        ShadowLooper.idleMainLooper();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** The page the in-app browser opened; the user then closes the browser. */
    private static String browsed() {
        ActivityController<MWXBrowser> browser = launched(MWXBrowser.class);
        String url = find(browser.get().getWindow().getDecorView(), WebView.class).getUrl();
        browser.pause().stop().destroy();
        return url;
    }

    private void awaitEvent(String event) throws InterruptedException {
        await(() -> events.contains(event));
    }

    private void awaitHit(String request) throws InterruptedException {
        assertTrue(request + " not in " + server.requests(), server.awaitRequest(request, 60000));
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 60 s, running the main looper on each pass because callbacks are posted there.
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end && !condition.getAsBoolean(); ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    private static List<String> omid() {
        List<String> steps = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("OMID")) steps.add(item.msg);
        return steps;
    }

    private static boolean shows(View container, View view) {
        // Counts any ancestor, not only the direct parent.
        for (ViewParent p = view.getParent(); p != null; p = p.getParent()) if (p == container) return true;
        return false;
    }

    private static <T extends View> T find(View root, Class<T> type) {
        // Depth-first, returning the first match in child order.
        if (type.isInstance(root)) return type.cast(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** Records the ad WebViews (MraidView's) as they get their WebViewClient, before they are on screen. */
    @Implements(WebView.class)
    public static class ShadowAdWebView extends ShadowWebView {
        static final List<WebView> adViews = new ArrayList<>();
        @RealObject private WebView real;

        @Implementation
        @Override
        protected void setWebViewClient(WebViewClient client) {
            super.setWebViewClient(client);
            // Only the SDK's own WebView class is recorded, so the browser's page view is left
            // out.
            if (real instanceof com.cyreno.mwx2.internal.WebView) adViews.add(real);
        }
    }

    private class Recorder implements MWXBannerListener, MWXInterstitialListener, MWXRewardableListener, Native.NativeAdListener {
        public void onBannerLoaded(MWXBanner banner) { events.add("onBannerLoaded"); }
        public void onBannerFailed(MWXBanner banner) { events.add("onBannerFailed"); }
        public void onBannerCollapsed(MWXBanner banner) { events.add("onBannerCollapsed"); }
        public void onBannerExpanded(MWXBanner banner) { events.add("onBannerExpanded"); }
        public void onBannerClicked(MWXBanner banner) { events.add("onBannerClicked"); }
        public void onInterstitialLoaded(MWXInterstitial ad) { events.add("onInterstitialLoaded"); }
        public void onInterstitialFailed(MWXInterstitial ad) { events.add("onInterstitialFailed"); }
        public void onInterstitialDismissed(MWXInterstitial ad) { events.add("onInterstitialDismissed"); }
        public void onInterstitialClicked(MWXInterstitial ad) { events.add("onInterstitialClicked"); }
        public void onInterstitialShow(MWXInterstitial ad) { events.add("onInterstitialShow"); }
        public void onInterstitialShown(MWXInterstitial ad) { events.add("onInterstitialShown"); }
        public void interstitialHasFANPayload(String token, String payload) { events.add("interstitialHasFANPayload"); }
        public void onRewardableLoaded(MWXRewardable ad) { events.add("onRewardableLoaded"); }
        public void onRewardableFailed(MWXRewardable ad) { events.add("onRewardableFailed"); }
        public void onRewardableDismissed(MWXRewardable ad) { events.add("onRewardableDismissed"); }
        public void onRewardableShown(MWXRewardable ad) { events.add("onRewardableShown"); }
        public void onRewardableRewardUser(MWXRewardable ad, MWXReward r) { events.add("onRewardableRewardUser " + r.getType() + " " + r.getAmount()); }
        public void onRewardableClicked(MWXRewardable ad) { events.add("onRewardableClicked"); }
        public void setRewardedCurrencyData(String name, String value) { events.add("setRewardedCurrencyData " + name + " " + value); }
        public void onRewardableShow(MWXRewardable ad) { events.add("onRewardableShow"); }
        public void onRewardableDismiss(MWXRewardable ad) { } // fired on close, or on the activity's destroy when the ad did not close itself
        public void nativeAdLoaded() { events.add("nativeAdLoaded"); }
        public void nativeAdError() { events.add("nativeAdError"); }
    }
}
