package com.cyreno.advertising;

import static org.junit.Assert.*;

import android.preference.PreferenceManager;
import android.view.View;

import com.applovin.adview.AppLovinAdView;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.google.android.gms.ads.AdView;
import com.inmobi.ads.InMobiBanner;
import com.ironsource.mediationsdk.IronSource;
import com.unity3d.ads.UnityAds;
import com.unity3d.services.banners.BannerView;
import com.vungle.warren.Vungle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

// J12-J14, J16-J19: the game's ads through each of the other networks' adapters (params others-NET.json: an
// interstitial, a rewarded and, where the network has one, a banner tier), and each adapter's load failure moving
// a rewarded tier on to its MWX2 backfill (others-NET-fail.json).
@RunWith(RobolectricTestRunner.class)
public class OtherNetworksTest extends AdControlHarness {

    // The adapters keep their SDK's start-up state in statics, which outlive a test here (one process per run
    // on a device, one JVM for all tests here): each test starts, and leaves, SDKs not yet started by a controller.
    @Before
    @After
    public void resetAdapterStatics() throws Exception {
        setStatic(MWUnityAdapter.class, "started", false);
        setStatic(MWUnityAdapter.class, "fetched", false);
        setStatic(MWUnityAdapter.class, "displaying", false);
        ((HashMap<?, ?>) getStatic(MWUnityAdapter.class, "zones")).clear();
        setStatic(MWChartboostAdapter.class, "started", false);
        setStatic(MWChartboostAdapter.class, "initialized", false);
        setStatic(MWIronSourceAdapter.class, "IronSourceInProgress", false);
        setStatic(MWIronSourceAdapter.class, "initialized", false);
        setStatic(MWAppLovinAdapter.class, "initStarted", false);
        setStatic(MWAppLovinAdapter.class, "initialized", false);
        // The opt-out sets this static. Resetting it keeps the appLovin test's check from passing
        // on an earlier test's value.
        setStatic(AppLovinPrivacySettings.class, "doNotSell", false);
        setStatic(MWVungleAdapter.class, "started", false);
        setStatic(Vungle.class, "initialized", false);
        // Null account id is the adapter's not-started state.
        MWInMobiAdapter.accountID = null;
    }

    @Test
    public void adMob() {
        startAdControl("others-admob", false);
        showsEachKind("admob", "AdMob", AdView.class);
    }

    @Test
    public void appLovin() throws Exception {
        optedOutOfSale();
        startAdControl("others-applovin", false);
        showsEachKind("applovin", "AppLovin", AppLovinAdView.class);
        // The opt-out stored before start-up must reach AppLovin's own setting.
        assertTrue("do not sell", (Boolean) getStatic(AppLovinPrivacySettings.class, "doNotSell"));
    }

    @Test
    public void chartboost() {
        startAdControl("others-chartboost", false);
        // Null bannerType: no banner is checked for this network.
        showsEachKind("chartboost", "Chartboost", null);
    }

    @Test
    public void inMobiRewardedSlotIsAnInterstitial() {
        startAdControl("others-inmobi", false);
        showsEachKind("inmobi", "InMobi", InMobiBanner.class);
    }

    @Test
    public void ironSource() throws Exception {
        optedOutOfSale();
        startAdControl("others-ironsource", false);
        showsEachKind("ironsource", "IronSource", null);
        // IronSource keeps its metadata as strings, so the value is "true", not a Boolean.
        assertEquals("true", ((Map<?, ?>) getStatic(IronSource.class, "metaData")).get("do_not_sell"));
    }

    // The adapter initializes Unity Ads without per-placement loading and never loads a placement: the SDK loads
    // the placements configured for the game on Unity's dashboard and reports onUnityAdsReady for each. The test
    // plays that part once the adapter has started its request (and so initialized the SDK): UnityAds.load in the
    // stand-in makes the placement ready and reports onUnityAdsReady to the SDK's listener.
    @Test
    public void unityAds() {
        startAdControl("others-unity", false);
        // This callback is the sign that the adapter has started its request, so the SDK is
        // initialized before the loads below.
        await("adCrashData(Unity)");
        UnityAds.load("unity-inter");
        UnityAds.load("unity-reward");
        showsEachKind("unity", "Unity", BannerView.class);
    }

    @Test
    public void vungle() {
        startAdControl("others-vungle", false);
        showsEachKind("vungle", "Vungle", null);
    }

    // The first source started names no app id, so the SDK's start fails; the game asks again for a rewarded ad
    // (the source names its app id) until the SDK, started again, has loaded one.
    @Test
    public void vungleStartsAgainAfterAFailedStart() {
        startAdControl("others-vungle-noapp", false);
        until("rewarded loaded", () -> {
            // Called on every poll, so each round asks for the rewarded ad again.
            adControl.activateRewardedAd("reward");
            return adControl.isRewardedAdAvailable("reward");
        });
    }

    // Each failing source names an empty ad unit / zone / location (InMobi: placement 0; Unity: a placement with no
    // ad, so no onUnityAdsReady within the adapter's 30 s wait). The bound of the wait is below the 62 s dead man
    // timer, so only the adapter's own error path moves the tier on in time.
    @Test
    public void adMobLoadFailureMovesTierOn() { movesOnToBackfill("others-admob-fail"); }

    @Test
    public void appLovinLoadFailureMovesTierOn() { movesOnToBackfill("others-applovin-fail"); }

    @Test
    public void chartboostLoadFailureMovesTierOn() { movesOnToBackfill("others-chartboost-fail"); }

    @Test
    public void inMobiLoadFailureMovesTierOn() { movesOnToBackfill("others-inmobi-fail"); }

    @Test
    public void ironSourceLoadFailureMovesTierOn() { movesOnToBackfill("others-ironsource-fail"); }

    @Test
    public void unityNoReadyPlacementMovesTierOn() { movesOnToBackfill("others-unity-fail"); }

    @Test
    public void vungleLoadFailureMovesTierOn() { movesOnToBackfill("others-vungle-fail"); }

    private void showsEachKind(String prefix, String netName, Class<? extends View> bannerType) {
        until("interstitial loaded", () -> adControl.getCachedAdInfo().contains("source=" + prefix + "-inter"));
        until("time for ad", adControl::isTimeForAd);
        assertTrue(adControl.displayAd());
        await("adDismissed");
        assertEquals(netName, adControl.getLastDisplayAdNetworkName());

        // Cleared so the rewarded ad's adDismissed wait can't be met by the interstitial's.
        synchronized (callbacks) { callbacks.clear(); }
        until("rewarded loaded", adControl::isRewardedAdAvailable);
        assertTrue(adControl.displayRewardedAd());
        await("adRewarded(0)");
        await("adDismissed");
        assertEquals(prefix + "-reward", adControl.getLastRewardedAdSourceName());

        if (bannerType != null) {
            adControl.showBanner(5);
            await("adBannerReady");
            assertTrue(bannerType.getSimpleName() + " placed", find(activity.getWindow().getDecorView(), bannerType) != null);
        }
    }

    // The user opted out of sale (third position Y); the last position, LSPA coverage, is another matter.
    private void optedOutOfSale() {
        // commit() writes at once, so the controller started next reads the opt-out.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("IABUSPrivacy_String", "1YYY").commit();
    }

    private void movesOnToBackfill(String params) {
        startAdControl(params, false);
        // The backfill unit is asked for only once the failing source has given up.
        until("MWX2 backfill requested", () -> server.count("id=others-backfill") > 0);
    }

    private static Object getStatic(Class<?> c, String name) throws Exception {
        // getDeclaredField finds only fields declared on c itself, not inherited ones. get(null)
        // reads a static.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
