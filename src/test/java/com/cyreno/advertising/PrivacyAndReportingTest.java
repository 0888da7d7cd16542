package com.cyreno.advertising;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.URLDecoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

// J6 privacy, J7 house ads and the demographic survey, J9 reporting, J10 test harness: the game's side through UnityAdControl.
@RunWith(RobolectricTestRunner.class)
public class PrivacyAndReportingTest extends AdControlHarness {
    /**
     * The JSON an event carries when it has no parameters.
     */
    private static final String NO_PARAMS = "{\"eventdata\":[]}";
    /**
     * Only the latest JSON per event name is kept, so each check sees the newest.
     */
    private final Map<String, String> data = new HashMap<>();

    class DataListener extends RecordingListener {
        @Override public void logEvent(String event, String json) { data.put(event, json); super.logEvent(event, json); }
        @Override public void logAdData(String json) { data.put("logAdData", json); super.logAdData(json); }
    }

    private void start(String params, boolean testInfo, boolean euUser, boolean subjectToGDPR) {
        startAdControl(params, new DataListener(), testInfo, euUser, subjectToGDPR);
        until("sources started", () -> MWAdNetController._instance.ready);
    }

    private SharedPreferences prefs() { return PreferenceManager.getDefaultSharedPreferences(activity); }

    // testInfo request of a source whose unit the server doesn't fill; returns the q= the ad request carried.
    private String request(String source, String unit) throws Exception {
        // Errors are counted first so an earlier request's error can't end the wait.
        int errors = Collections.frequency(callbacks, "requestError");
        assertTrue(adControl.requestAdFromSource(source));
        until("requestError", () -> Collections.frequency(callbacks, "requestError") > errors);
        List<String> requests = server.requests();
        // The "&" after the unit keeps "appsale1" from matching a longer unit name that starts
        // with it.
        requests.removeIf(r -> !r.contains("id=" + unit + "&"));
        String last = requests.get(requests.size() - 1);
        // Everything after "&q=" (3 characters) is taken, so q must be the request's last
        // parameter.
        return URLDecoder.decode(last.substring(last.indexOf("&q=") + 3), "UTF-8");
    }

    private Intent showAd() {
        // 6 s gets past minadtime, so displayAd can succeed.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertTrue(adControl.displayAd());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MWInternalAdActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private ViewGroup houseAdViews(Intent intent) {
        MWInternalAdActivity ad = Robolectric.buildActivity(MWInternalAdActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS); // the survey is laid out after 500 ms
        return (ViewGroup) ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0);
    }

    private void answerSurvey(Intent survey, int choice) {
        houseAdViews(survey).getChildAt(2 + choice).performClick(); // background, question, then the answers
        // The answer needs confirming in a dialog. The positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void gdprConsentReachesTheAdRequestAndRevokingItStopsTheSources() throws Exception {
        start("app_house", true, true, true);
        String q = request("appempty", "appempty1");
        // "1---" leaves CCPA unset for a GDPR user. The consentdate pattern requires it not to
        // start with 0.
        assertTrue(q, q.contains("gdpr:1") && q.contains("consent:1") && q.contains("us_privacy:1---") && q.matches(".*consentdate:[1-9].*"));

        adControl.allowDemographicAds();
        // Allowed first and then revoked: revoking must win over the earlier allow.
        adControl.revokeConsent();

        assertFalse(adControl.requestAdFromSource("appempty"));
        // Without consent only the house ad source stays.
        assertEquals("{\"arraydata\":[\"InternalAd\"]}", adControl.getSourceNames());
        // Revoking resets the stored consent time to 0.
        assertEquals(0L, activity.getSharedPreferences("MWAds", 0).getLong("MWAC2ConsentTime", -1));
        assertEquals("no survey without consent", 0, showAd().getIntExtra("demoad", -1));
    }

    @Test
    public void gdprUserWithoutConsentKeepsCcpaUnsetAndGetsNoSurvey() {
        start("app_house", false, false, true);
        // Without consent, neither call may change anything: CCPA stays unset and no survey is
        // offered.
        adControl.optOutCCPA();
        adControl.allowDemographicAds();

        assertEquals("1---", prefs().getString("IABUSPrivacy_String", null));
        assertEquals(0, showAd().getIntExtra("demoad", -1));
    }

    @Test
    public void ccpaOptOutReachesTheNextRequestAndDisablesNoSaleSources() throws Exception {
        start("app_privacy", true, false, false);
        // Before any opt-out the string is "1YNN".
        assertTrue(request("appsale", "appsale1").contains("us_privacy:1YNN"));

        adControl.optOutCCPA();
        assertEquals("1YYN", prefs().getString("IABUSPrivacy_String", null));
        // The no-sale source is dropped from the source list as soon as the user opts out.
        assertEquals("{\"arraydata\":[\"appsale\",\"InternalAd\"]}", adControl.getSourceNames());
        assertFalse(adControl.requestAdFromSource("appnosale"));
        assertTrue(request("appsale", "appsale1").contains("us_privacy:1YYN"));

        adControl.optInCCPA();
        assertEquals("1YNN", prefs().getString("IABUSPrivacy_String", null));
        assertTrue(request("appsale", "appsale1").contains("us_privacy:1YNN"));
        assertFalse("opting in doesn't bring no-sale sources back", adControl.requestAdFromSource("appnosale"));
    }

    @Test
    public void storedOptOutLeavesNoSaleSourcesOutAtStartUp() throws Exception {
        // Stored before start-up, as a user who opted out in an earlier run would have it.
        prefs().edit().putString("IABUSPrivacy_String", "1YYN").commit();
        start("app_privacy", true, false, false);

        assertEquals("{\"arraydata\":[\"appsale\",\"InternalAd\"]}", adControl.getSourceNames());
        assertTrue(request("appsale", "appsale1").contains("us_privacy:1YYN"));
    }

    @Test
    public void houseAdShowsWhenNoNetworkFillsAndReportsClickAndDismiss() throws Exception {
        start("app_house", false, false, false);
        Intent houseAd = showAd();
        assertEquals("AdHouse.png", houseAd.getStringExtra("creative"));
        assertEquals("market://details?id=com.cyreno.solitaire", houseAd.getStringExtra("clickurl"));
        // The IntAd event reports slot 1.
        assertTrue(data.get("IntAd"), data.get("IntAd").contains("{\"key\":\"Slot\",\"value\":\"1\"}"));

        ViewGroup views = houseAdViews(houseAd);
        views.getChildAt(0).performClick(); // the ad
        views.getChildAt(1).performClick(); // X

        assertTrue(callbacks.toString(), callbacks.contains("adCrashData(MWX2)"));
        assertTrue(callbacks.contains("adClick(Internal)"));
        assertTrue(callbacks.contains("adDismissed"));
        assertTrue(data.get("logAdData"), data.get("logAdData").contains("{\"key\":\"network\",\"value\":\"Internal\"}"));
        assertTrue(data.get("logAdData").contains("{\"key\":\"clicked\",\"value\":\"Y\"}"));
    }

    @Test
    public void demographicSurveyAnswersBecomeGenderAndAgeRange() {
        start("app_house", false, false, false);
        adControl.allowDemographicAds();

        Intent gender = showAd();
        // The first survey asks for gender (demoad 1), the next for age range (demoad 2).
        assertEquals(1, gender.getIntExtra("demoad", -1));
        answerSurvey(gender, 0);
        // Answer 0 of the gender survey gives "M".
        assertEquals("M", adControl.getGender());
        assertTrue(data.get("logAdData").contains("{\"key\":\"advertiser\",\"value\":\"Gender\"}"));

        Intent age = showAd();
        assertEquals(2, age.getIntExtra("demoad", -1));
        answerSurvey(age, 0);
        // Answer 0 of the age survey gives "18-34".
        assertEquals("18-34", adControl.getAgeRange());
    }

    @Test
    public void houseAdOfAnInstalledAppIsHiddenWithAnEventWithoutParameters() {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.cyreno.solitaire";
        // The installed package is the one the house ad's clickurl points to.
        shadowOf(activity.getPackageManager()).installPackage(installed);
        start("app_house", false, false, false);
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);

        assertFalse(adControl.displayAd());
        // Hiding is reported through IntAdHidden with no parameters.
        assertEquals(NO_PARAMS, data.get("IntAdHidden"));
    }

    @Test
    public void noHouseAdWhenInternalAdsIsOff() {
        start("app_privacy", false, false, false);
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);

        assertFalse(adControl.displayAd());
        // No activity at all is started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void houseAdWithoutNetworkReportsAnEventWithoutParameters() {
        start("app_house", false, false, false);
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network goes away after start-up, so it is missing only when the ad is shown.
        shadowOf(cm).setActiveNetworkInfo(null);

        // The house ad is still shown. showAd asserts its activity started, and the missing
        // network is only reported.
        showAd();
        assertEquals(NO_PARAMS, data.get("IntAdNoNet"));
    }

    @Test
    public void testHarnessRequestsDisplaysAndDescribesEachSource() {
        start("app_harness", true, false, false);
        // Sources are listed in order, with InternalAd last.
        assertEquals("{\"arraydata\":[\"appfill\",\"appnofill\",\"InternalAd\"]}", adControl.getSourceNames());

        assertTrue(adControl.requestAdFromSource("appnofill"));
        await("requestError");
        assertTrue(adControl.requestAdFromSource("appfill"));
        loadCreative("appfill1", false);
        await("requestSuccess");

        assertTrue(adControl.getCachedAdInfo(), adControl.getCachedAdInfo().contains("source=appfill"));
        String info = adControl.getAdSourceInfo("appfill");
        assertTrue(info, info.contains("Network: MWX2") && info.contains("SDK Version: 7.0.2.3"));
        assertTrue(adControl.displayAdFromSource("appfill"));
        // Destroying the activity alone, with no close from the creative, must bring adDismissed.
        adActivity().pause().stop().destroy();
        await("adDismissed");
        assertTrue(adControl.getLastAdNets(), adControl.getLastAdNets().startsWith("D:MWX2 stub-appfill1"));
        // A source whose adapter class can't be loaded is recorded as an error. Requests to it
        // then fail.
        assertTrue(adControl.getAdcontrolError().contains("class not found, com.cyreno.advertising.MWNoSuchAdapter"));
        assertFalse(adControl.requestAdFromSource("nosuch"));
    }
}
