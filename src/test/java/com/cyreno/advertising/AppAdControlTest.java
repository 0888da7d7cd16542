package com.cyreno.advertising;

import static org.junit.Assert.*;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

// J11: a plain app (its own MWActivity + MWAdEvents) using AdControl2.
@RunWith(RobolectricTestRunner.class)
public class AppAdControlTest extends AdControlHarness {

    public static class AppActivity extends Activity implements MWActivity, MWAdEvents {
        final List<String> events = new ArrayList<>();
        final List<Map<String, Object>> adData = new ArrayList<>();
        FrameLayout layout;

        @Override protected void onCreate(Bundle b) {
            super.onCreate(b);
            layout = new FrameLayout(this);
            setContentView(layout);
        }
        public void adDismissed() { events.add("adDismissed"); }
        public void adWasDisplayed() { events.add("adWasDisplayed"); }
        public void adRewarded(int id) { events.add("adRewarded(" + id + ")"); }
        public boolean isSoundOn() { return true; }
        public void setNoStartStop() { }
        public ArrayList<String> getInternalAdInfo(int id) { return null; }
        public int getMaxInternalAds() { return 0; }
        public int getInternalAdLayoutId() { return 0; }
        public int getInternalAdLayout() { return 0; }
        public int getInternalAdButton() { return 0; }
        public void internalAdSkipAction(View button) { }
        public Activity getActivity() { return this; }
        public void setCrashString(String key, String value) { }
        public void logAdData(Map<String, Object> eventParams) { adData.add(eventParams); }
        public void logAdEvent(String event, HashMap params) { events.add("logAdEvent(" + event + ")"); }
        public void adClick(String source, String net, String placement) { events.add("adClick(" + source + "," + net + "," + placement + ")"); }
    }

    private AppActivity app;
    private AdControl2 adControl2;

    @Before
    public void startApp() throws Exception {
        app = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    private void start(String params) {
        adControl2 = new AdControl2(app, server.httpUrl("/adparams/" + params + ".json"), null, false, false);
        until("sources started", () -> adControl2.getController().ready);
    }

    @Test
    public void appShowsAnInterstitialAndIsToldOfDisplayClickDismissAndRevenue() throws Exception {
        start("app_ads");
        android.webkit.WebView creative = loadCreative("appinter1", false);
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);

        assertTrue(adControl2.displayAd("level_end"));
        assertTrue(app.events.contains("adWasDisplayed"));
        assertFalse("MWX2 leaves the back key to the app", adControl2.onBackPressed());
        org.robolectric.android.controller.ActivityController<?> ad = adActivity();
        mraid(creative, "mraid://open?url=https%3A%2F%2Fwww.publisher.example%2Foffer");
        ad.pause().stop().destroy();

        assertTrue(app.events.toString(), app.events.contains("adClick(appinter,MWX2,level_end)"));
        assertTrue(app.events.contains("adDismissed"));
        Map<String, Object> data = app.adData.get(app.adData.size() - 1);
        assertEquals("Ad", data.get("td_session_event"));
        assertEquals("level_end", data.get("placement"));
        assertEquals("Y", data.get("clicked"));
        assertEquals(1, adControl2.getTotalAdsDisplayed());
        assertEquals(0.0025, adControl2.getTotalAdsRevenue(), 1e-9);
    }

    @Test
    public void appRewardedAdRewardsAfterDismiss() throws Exception {
        start("app_ads");
        adControl2.activateRewardedAd();
        loadCreative("apprew1", true);

        assertTrue(adControl2.displayRewardedAd("bonus"));
        adActivity().pause().stop().destroy();
        ShadowLooper.idleMainLooper();

        assertEquals("[adDismissed, adRewarded(0)]", app.events.subList(app.events.indexOf("adDismissed"), app.events.size()).toString());
        assertEquals(1, adControl2.getTotalAdsDisplayed(MWAdNetController.AdTypes.REWARDED));
    }

    @Test
    public void appBannerIsAViewThatRequestsAnAd() throws Exception {
        start("app_ads");
        View banner = adControl2.getBanner(app);
        assertNotNull(banner);
        app.layout.addView(banner);
        assertTrue(server.awaitRequest("id=appban1", 60000));
    }

    @Test
    public void appNativeAdRendersIntoTheAppsLayout() {
        start("app_native");
        ACNativeAdRequest request = new ACNativeAdRequest.Builder(android.R.layout.activity_list_item)
                .titleId(android.R.id.text1).iconImageId(android.R.id.icon).build();

        assertTrue(adControl2.getNative(app, request));
        until("native ad", () -> request.ready);
        View view = request.getViewForDisplay(app.layout);
        assertEquals("Solitaire Deluxe", ((TextView) view.findViewById(android.R.id.text1)).getText().toString());
        until("the ad's icon", () -> ((ImageView) view.findViewById(android.R.id.icon)).getDrawable() != null);
        assertEquals("MWX", request.adNetwork);
    }
}
