package com.cyreno.advertising;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

// The rules the ad jobs rest on (MWAdNetController, MWAdNetTier, MWAdNetAdapter), through UnityAdControl as the game calls it.
// Sources are MWX2 units of the stand-in server (adparams/rules-*.json): rulesFillN has a creative and fills,
// rulesNoFillN has none and gets 204 (no fill). Which units the server was asked for, in order, shows which rule applied.
@RunWith(RobolectricTestRunner.class)
public class ControllerRulesTest extends AdControlHarness {

    // ---- tier order and fallback ----

    @Test
    public void failedSourceFallsToTheTierBackfillThenToTheNextTier() throws Exception {
        startAdControl("rules-fallback", false);
        loadCreative("rulesFill1", false);
        assertEquals(list("rulesNoFill1", "rulesNoFill2", "rulesFill1"), adRequests());
        passTime(6); // minadtime counts from boot before the first ad
        assertTrue(adControl.displayAd());
    }

    @Test
    public void sourceIsTakenOutAfterItsAttemptsFailAndTheTiersStartOverFromTheFirst() throws Exception {
        startAdControl("rules-attempts", false); // "once" has attempts 1, "twice" the default 2
        until("three requests", () -> adRequests().size() >= 3);
        passTime(1);
        assertEquals(list("rulesNoFill1", "rulesNoFill2", "rulesNoFill2"), adRequests());
    }

    @Test
    public void weightedPickGivesTheLastSourceItsShare() throws Exception {
        startAdControl("rules-weights", false); // tier "main": "first" weight 1, "last" weight 1
        loadCreative(firstAdRequest(), false);
        MWAdNetController._instance.tiers.get(0).rand = new Random() {
            @Override public int nextInt(int bound) { return bound - 1; } // the draw falls in the last source's share
        };
        passTime(6);
        showAndDismiss();
        until("next request", () -> adRequests().size() > 1);
        assertEquals("rulesFill2", adRequests().get(1));
    }

    // ---- caps and minimum ad time: after one ad from the first tier, where the next request goes ----

    @Test
    public void sourceSessionCapTakesTheSourceOut() throws Exception {
        assertNextAdComesFromTheSecondTier("rules-sourcesessioncap");
    }

    @Test
    public void tierSessionCapClosesTheTier() throws Exception {
        assertNextAdComesFromTheSecondTier("rules-tiersessioncap");
    }

    @Test
    public void tierMinAdTimeSkipsTheTierUntilItPasses() throws Exception {
        assertNextAdComesFromTheSecondTier("rules-tierminadtime");
    }

    @Test
    public void sourceDailyCapReachedTodaySkipsTheSource() throws Exception {
        saveDailyDisplays("cappedADailyDisplays", 0);
        startAdControl("rules-sourcedailycap", false);
        assertEquals("rulesFill2", firstAdRequest());
    }

    @Test
    public void tierDailyCapReachedTodaySkipsTheTier() throws Exception {
        saveDailyDisplays("firstTDailyDisplays", 0);
        startAdControl("rules-tierdailycap", false);
        assertEquals("rulesFill2", firstAdRequest());
    }

    @Test
    public void dailyDisplaysOfAnEarlierDayDoNotCap() throws Exception {
        saveDailyDisplays("cappedADailyDisplays", -1);
        startAdControl("rules-sourcedailycap", false);
        assertEquals("rulesFill1", firstAdRequest());
    }

    @Test
    public void noAdBeforeMinAdTimeHasPassedSinceTheLastOne() throws Exception {
        startAdControl("rules-minadtime", false); // Options minadtime 10
        loadCreative("rulesFill1", false);
        passTime(10);
        showAndDismiss();
        passTime(9);
        assertFalse(adControl.isTimeForAd());
        assertFalse(adControl.displayAd());
        passTime(1);
        assertTrue(adControl.isTimeForAd());
    }

    // ---- Disable entries: rules-disable.json lists appv.7.1, acv.2.9.0, "Pixel 7", "Acme" and "9.9" for MWX2 ----

    @Test
    public void disableEntriesForOtherVersionsAndDevicesLeaveTheNetIn() throws Exception {
        setAppVersion("7.0");
        startAdControl("rules-disable", false);
        assertEquals("rulesFill1", firstAdRequest());
    }

    @Test
    public void disableByAppVersion() throws Exception {
        setAppVersion("7.1");
        assertNoAdRequestedWith("rules-disable");
    }

    @Test
    public void disableByAdControlVersion() throws Exception {
        assertNoAdRequestedWith("rules-disable-acv"); // acv.3.0.0
    }

    @Test
    public void disableByModel() throws Exception {
        ShadowBuild.setModel("PIXEL 7");
        assertNoAdRequestedWith("rules-disable");
    }

    @Test
    public void disableByManufacturer() throws Exception {
        ShadowBuild.setManufacturer("acme");
        assertNoAdRequestedWith("rules-disable");
    }

    @Test
    public void disableByOsRelease() throws Exception {
        ShadowBuild.setVersionRelease("9.9");
        assertNoAdRequestedWith("rules-disable");
    }

    // ---- geo and device filters on tiers and sources (rules-geo.json, rules-device.json: only one source passes) ----

    @Test
    public void geoFiltersFollowTheLocaleCountry() throws Exception {
        startAdControl("rules-geo", false); // en_US: tiers "fr" (ingeo FR) and "notus" (exgeo US) are out,
        assertEquals("rulesFill2", firstAdRequest()); // and in "all" the DE-only source and the backfill excluding US
    }

    @Test
    public void geoFiltersFollowTheSimCountryFirst() throws Exception {
        shadowOf(activity.getSystemService(TelephonyManager.class)).setSimCountryIso("fr");
        startAdControl("rules-geo", false);
        assertEquals("rulesFill1", firstAdRequest());
    }

    @Test
    public void deviceFiltersFollowTheModel() throws Exception {
        ShadowBuild.setModel("Pixel 7");
        startAdControl("rules-device", false);
        assertEquals("rulesFill1", firstAdRequest());
    }

    // ---- helpers ----

    private void assertNextAdComesFromTheSecondTier(String params) throws Exception {
        startAdControl(params, false);
        loadCreative("rulesFill1", false);
        passTime(6);
        showAndDismiss();
        until("next request", () -> adRequests().size() > 1);
        assertEquals(list("rulesFill1", "rulesFill2"), adRequests());
    }

    private void assertNoAdRequestedWith(String params) throws Exception {
        startAdControl(params, false);
        until("sources activated", () -> MWAdNetController._instance.ready);
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertEquals(list(), adRequests());
    }

    /** One display saved under the ad control's own key (source name + "ADailyDisplays", tier name + "TDailyDisplays"), today or dayOffset days away. */
    private void saveDailyDisplays(String key, int dayOffset) {
        int day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR) + dayOffset;
        activity.getSharedPreferences("MWAds2", 0).edit().putInt("LastAdDay", day).putInt(key, 1).commit();
    }

    private void setAppVersion(String versionName) {
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionName = versionName;
    }

    private String firstAdRequest() throws Exception {
        until("ad request", () -> !adRequests().isEmpty());
        return adRequests().get(0);
    }

    private static List<String> list(String... s) { return java.util.Arrays.asList(s); }

    /** Ad units asked of the server, in order. */
    private List<String> adRequests() {
        List<String> units = new ArrayList<>();
        for (String r : server.requests()) {
            if (!r.contains("/m/ad?")) continue;
            String id = r.substring(r.indexOf("&id=") + 4);
            units.add(id.substring(0, id.indexOf('&')));
        }
        return units;
    }

    /** displayAd() shows the interstitial's activity; the user closes it. */
    private void showAndDismiss() {
        assertTrue(adControl.displayAd());
        adActivity().pause().stop().destroy();
        await("adDismissed");
    }

    private void passTime(int seconds) {
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }
}
