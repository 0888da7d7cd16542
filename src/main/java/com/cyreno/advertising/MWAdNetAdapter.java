/*
 * Represents one configured ad source. It reads the source's JSON settings, decides whether the
 * source may serve on this device, user, country and SDK, and wraps the overridable request,
 * display and reward hooks with timers, counters and state flags. init runs processParams, then
 * the netid check, then verifyAdapter, and calls adapterInit only if the unusable flag is still
 * clear. preRequest and preDisplay are the final entry points: they reset per-ad state, arm the
 * dead-man timer on the controller's Handler and call request() or display(). Results reported
 * through requestSuccess, requestError, adDismissed and adRewarded that arrive off the main thread
 * are re-posted to the UI thread before they touch shared flags such as requestInProgress,
 * enabled, attempts and rewardSent.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses override the no-op hooks below; the final methods hold the shared bookkeeping and
 * should stay the only place where enabled, requestInProgress and the counters change.
 */
public class MWAdNetAdapter {

    /**
     * Returned by getSupportedLevel; a configured "level" above it makes the adapter unusable.
     */
    private static final int MAXLEVEL = 24;
    /**
     * Returned by getMinLevel; a nonzero configured "minlevel" below it makes the adapter
     * unusable.
     */
    private static final int MINLEVEL = 20;

    /**
     * preRequest and preDisplay refuse to run while this is false; disableAdapter and running out
     * of attempts clear it.
     */
    public boolean enabled;
    /**
     * Inclusive slot window read from "requestslot"; if either bound is 0, isAdSlotOutOfRange
     * applies no restriction.
     */
    protected int requestSlotMin;
    protected int requestSlotMax;
    protected String sourceName;
    protected String netName;
    protected int requiredLevel;
    protected static boolean amazonConfigured;
    protected boolean wifi;
    protected boolean tablet;
    protected boolean phone;
    protected boolean testMode;
    protected Activity activity;
    protected String adID;
    protected boolean rewarded;
    /**
     * Set by requestError; preRequest checks it after request() returns so that a true result is
     * not trusted once an error has been recorded.
     */
    protected boolean errorReceived;
    protected String zoneID;
    protected MWAdNetController controller;
    /**
     * Failed requests still allowed, from "attempts" (default 2, capped at 100); requestError
     * decrements it outside test mode and the adapter is disabled when it drops below 1.
     */
    protected int attempts;
    protected boolean bidder;
    /**
     * Price captured in preDisplay before display() runs and passed to revenue tracking when the
     * display succeeds.
     */
    protected double lastAdPrice;
    /**
     * Set by preRequest and cleared by the first requestSuccess or requestError, so a late or
     * duplicate callback finds it false and is ignored.
     */
    protected boolean requestInProgress;
    /**
     * Set by any configuration or eligibility check that rules the source out; init stops before
     * adapterInit when it is set.
     */
    public boolean unusable;
    /**
     * Record that an inclusion list was applied, so that a matching exclusion list is rejected as
     * a config error instead of being combined with it.
     */
    protected boolean inGeo;
    protected boolean inDevice;
    /**
     * Displays allowed per adapter instance before adDismissed disables it; 0 means no cap.
     */
    protected int sessionCap;
    /**
     * Daily display count loaded from SharedPreferences in verifyAdapter; the running daily total
     * is this plus displays.
     */
    protected int savedDailyDisplays;
    protected int dailyCap;
    protected JSONObject adapterParams;
    /**
     * Scalar "pricefloor", which a matching "pricefloors" country entry may replace; getAdPrice,
     * getBannerPrice and getNativePrice return it whenever it is positive.
     */
    protected double priceFloor;
    protected ArrayList<MWAdNetTier> tiers;
    protected MWAdNetTier activeTier;
    protected String netID;
    /**
     * Stamped in preRequest; requestSuccess and requestError subtract it to fill responseTime.
     */
    protected long requestStartTime;
    protected long responseTime;
    protected int requests;
    protected int fills;
    protected int displays;
    /**
     * True only while request() runs inside preRequest; requestError arriving in that window is
     * re-posted after 500 ms instead of being processed.
     */
    protected boolean inPrerequest;
    protected int minLevel;
    protected long displayTime;
    protected long dismissTime;
    /**
     * Configured in seconds and multiplied by 1000 in processParams before use as a postDelayed
     * delay.
     */
    protected int rewardTimeoutMillis;
    protected boolean clicked;
    protected boolean dismissed;
    protected boolean rewardSent;
    /**
     * When true, setDeadMan waits twice the controller's dead-man time.
     */
    protected boolean backup;
    protected boolean nativeAds;
    protected boolean banners;
    protected String keywords;
    protected boolean noSale;
    /**
     * Text logged by requestError; init sets it to "No Ad" only when initialisation finishes
     * without the adapter becoming unusable.
     */
    protected String requestErrorMsg;

    protected final String TAG = "MWAdNetAdapter";

    /**
     * Subclass hook that init calls only after processParams, the netid check and verifyAdapter
     * have left the adapter usable; the base version does nothing.
     */
    public void adapterInit(JSONObject params) {

    }

    public boolean startNet() {
        // Parameter - None
        // Returns - Boolean.
        return false;
    }

    /**
     * A result of 0 or less makes startExpirationTimer post nothing, so in the base class a loaded
     * ad does not expire.
     */
    public int getAdExpirationTime() {
        // Parameter - None
        // Returns - Integer. The number of minutes before the adapter should expire the interstitial
        return 0;
    }

    public void revokeConsent() {
        // Params - None
        // Returns - None. Inform the adapter that the user has revoked consent.
        // This takes place after advertising has already begun.
    }

    public void addInfoToEvent(HashMap<String, Object> params) {
        // Params - Hash map of parameters. Call params.put(name, value) to add extra
        //          parameters. This is used to help tune ad controller.
        // Returns - None

    }

    public boolean onBackPressed() {
        // Params - None
        // Returns - Boolean. When back button is pressed. It is called first. This is used for
        //           full screen interstitials. If the adapter wants to intercept the back button,
        //           it sends true to the calling context to indicate a back press can be ignored.
        //           False means the controller's back button processing will progress.
        return false;
    }
    public void onPause() {
        // Params - None
        // Returns - None
        // Used by activity context to indicate activity is being paused
    }
    public void onResume() {
        // Params - None
        // Returns - None
        // Used by activity context to indicate activity is being resumed
    }
    public void onStart() {
        // Params - None
        // Returns - None
        // Used by activity context to indicate activity is being started
    }

    public void onStop() {
        // Params - None
        // Returns - None
        // Used by the activity context when activity is being stopped
    }

    /**
     * DeadManTask consults this before treating a timeout as a failed request.
     */
    public boolean preemptDeadman() {
        // Params - None
        // Returns - Boolean. True means the adapter thinks it can finish before the deadman timer
        //           is received. False means normal deadman processing should proceed.
        //           This is used by interstitials that have a longer period of display loading.
        return false;
    }

    /**
     * Compared for exact equality with "disablesdk" entries during processParams, which runs
     * before adapterInit, so an override must work before the subclass's own initialisation.
     */
    public String getSDKVersion() {
        // Params - None
        // Returns - String. The SDK version number
        return "unknown";
    }

    public void clearBanner() {
        // Params - None
        // Returns - None
        // Banner ad has been hidden. Perform necessary actions to free memory used.
    }

    public boolean getNative(ACNativeAdRequest r) {
        // Params - ACNativeAdRequest. Instance of the ad request for a native ad. This is used
        //          by the adapter to inform the ad controller whether the ad was successfully
        //          fetched or not.
        // Returns - Boolean. True means the native ad request should proceed. False means
        //           the adapter is not willing in this case for whatever reason.
        return false;
    }

    public void nativeDisplayFinished(ACNativeAdRequest r) {
        // Params - ACNativeAdRequest. Instance of the ad request for a native ad.
        // Returns - None
        // Layout construction in context has finished. The ACNativeAdRequest should be dismissed.
    }

    public boolean getBanner(Activity activity) {
        // Parameter - Activity context
        // Returns - Boolean. True means the adapter has started a request for a banner.
        //           False means the adapter knows without a request it can't deliver a banner ad.
        return false;
    }

    public int getMinLevel() {
        // Params - None
        // Returns - Integer. The minimum level the adapter can provide.
        return MINLEVEL;
    }

    public boolean isAdReady() {
        // Params - None
        // Returns - Boolean. True means that the adapter's interstitial network
        //           has loaded the interstitial and is ready for display.
        return false;
    }

    /**
     * Called by preRequest after the dead-man timer is armed; returning false makes preRequest
     * clear requestInProgress and the timer, while returning true leaves the outcome to a later
     * requestSuccess or requestError.
     */
    public boolean request() {
        // Request for interstitial ad has been made. Perform a call that will load
        // the interstitial.
        return false;
    }

    /**
     * Called by preDisplay after getAdPrice has been sampled; a true result triggers revenue
     * tracking, the display count and the daily-cap save.
     */
    public boolean display() {
        // Params - None
        // Returns - Boolean, True if the interstitial was shown. False if the
        //           display did not occur.
        return false;
    }

    public View getBannerView() {
        // Params - None
        // Returns - View. The root view to place into the banner holder view.
        return null;
    }

    /**
     * Upper bound for the configured "level"; subclasses that support less return a lower value.
     */
    public int getSupportedLevel() {
        return MAXLEVEL;
    }

    public boolean supportsBidder() {
        return false;
    }

    public boolean supportsBanners() {
        return false;
    }

    public boolean supportsNative() {
        return false;
    }

    public boolean doesNotifyOfReward() {
        // Params - None.
        // Returns - Boolean. True means the SDK signals when the reward was earned, and a
        //           timeout is started on dismissal to wait for that signal.
        //           False means the reward is granted as soon as the ad is dismissed.
        return false;
    }

    /**
     * Must run before any other method, since everything below dereferences controller and
     * activity. Failures found inside processParams only set unusable, so the netid check and
     * verifyAdapter still run afterwards; the unusable check after verifyAdapter is what keeps
     * adapterInit from being called.
     */
    protected final void init(MWAdNetController controller, Activity activity, JSONObject params, boolean testMode) {
        this.controller = controller;
        this.activity = activity;
        this.testMode = testMode;
        unusable = false;
        adapterParams = params;
        processParams(params);
        // A missing netid ends init here, before verifyAdapter, unless the subclass turns the
        // check off through shouldCheckNetID.
        if (netID == null && shouldCheckNetID()) {
            unusable = true;
            controller.logConfigError("netid is missing source=" + sourceName);
            return;
        }
        verifyAdapter(); // don't continue if unusable

        if (unusable)
            return;
        adapterInit(params);
        if (netID != null)
            log("   netid=" + netID);
        if (netName == null) {
            unusable = true;
            controller.logConfigError("Adapter missing net name");
            return;
        }
        // The disable check uses netName, so it can only run after adapterInit, where a subclass
        // is expected to set that name.
        if (controller.isNetDisabled(netName)) {
            unusable = true;
            log("Disabled by Disable param");
            return;
        }
        requestErrorMsg = "No Ad";
    }

    public boolean isInGeo() {
        return inGeo;
    }

    /**
     * Marks the adapter unusable when both controller flags are set; a subclass calls it when it
     * needs the guard.
     */
    protected void checkUnity() {
        if (controller.unity && controller.alwaysFinishActivitiesOptionEnabled) {
            // Not supported with Unity when don't keep activities is on.
            log("disabled, Unity and don't keep activities");
            unusable = true;
        }
    }

    /**
     * Subclasses return false when the network needs no netid, which lets init continue with a
     * null netID.
     */
    public boolean shouldCheckNetID() {
        return true;
    }

    /**
     * Output happens only while the controller's static logging flag is on, and every message goes
     * out at error level under the same tag.
     */
    protected final void log(String str) {
        if (MWAdNetController.logging) {
            if (netName != null)
                Log.e(TAG, netName + ":" + sourceName + ": " + str);
            else
                Log.e(TAG, sourceName + ": " + str);
        }
    }

    /**
     * Rejects the adapter for the wrong form factor, using the controller's static tablet flag, or
     * when the daily cap is already met. For example, with dailycap 3 and a stored count of 3 the
     * adapter is unusable. On a new day the stored count is reset to 0 before the comparison. Test
     * mode skips the daily check entirely.
     */
    protected final void verifyAdapter() {
        if (sourceName == null) {
            unusable = true;
            controller.logConfigError("Adapter missing source name");
            return;
        }

        if (tablet == false && MWAdNetController.tablet) {
            unusable = true;
            log("disabled on tablet");
            return;
        }
        if (phone == false && MWAdNetController.tablet == false) {
            unusable = true;
            log("disabled on phone");
            return;
        }

        // If reading the preferences throws, savedDailyDisplays keeps its current value, which is
        // 0 on a fresh instance, so the cap then passes.
        if (dailyCap > 0 && !testMode) {
            try {
                SharedPreferences settings = activity.getSharedPreferences("MWAds2",Context.MODE_PRIVATE);
                boolean newDay = controller.getNewDay();
                if (newDay) {
                    savedDailyDisplays = 0;
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putInt(sourceName + "ADailyDisplays", savedDailyDisplays);
                    editor.commit();
                } else {
                    savedDailyDisplays = settings.getInt(sourceName + "ADailyDisplays", 0);
                }
            }
            catch (Throwable t) {
                // no saved value available
            }

            if (savedDailyDisplays >= dailyCap) {
                unusable = true;
                log("daily cap met");
                return;
            }
        }
    }

    /**
     * Writes savedDailyDisplays plus this session's displays rather than incrementing the stored
     * value, so repeated calls overwrite with the current total. Example: 2 saved earlier and 3
     * shown now stores 5.
     */
    private void updateDailyDisplays() {
        try {
            SharedPreferences settings = activity.getSharedPreferences("MWAds2",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            int dailyDisplays = savedDailyDisplays + displays;
            editor.putInt(sourceName + "ADailyDisplays", dailyDisplays);
            editor.commit();
        }
        catch (Throwable t) {
            // no saved value available
        }

    }

    /**
     * A missing or non-integer key returns def without logging; a negative value is logged as a
     * config error and also returns def, while 0 is accepted. Example: "attempts": -1 yields 2
     * plus a logged error.
     */
    protected int getPositiveIntParam(JSONObject params, String key, int def) {
        try {
            int val = params.getInt(key);
            if (val < 0) {
                controller.logConfigError("negative value for " + key + " Source:" + sourceName);
                return def;
            }
            return val;
        }
        catch (Throwable t) {
            return def;
        }
    }

    /**
     * Excludes the adapter when the current country matches any entry, ignoring case. An unknown
     * country leaves it untouched, and if an inclusion list was already applied the exclusion list
     * is only reported, not applied; processParams runs ingeo first so that flag is already known
     * here.
     */
    protected final void processExGeo(JSONArray adGEOArray) {
        String country = null;
        try {
            country = controller.getAdParams().getCountry();
        } catch (Throwable t) {
        }

        if (country == null)   // country unknown, nothing to check
            return;

        if (inGeo) {
            controller.logConfigError("cannot have exgeo with ingeo Source: " + sourceName);
            return;
        }

        for (int i = 0; i < adGEOArray.length(); i++) {
            try {
                String exCountry = adGEOArray.getString(i);
                if (exCountry.equalsIgnoreCase(country)) {
                    unusable = true;
                    log("exgeo: unusable in current country: " + country);
                    return;
                }
            } catch (Throwable t) {
            }
        }
    }

    /**
     * Marks the adapter unusable first and clears the flag only on a case-insensitive match, so an
     * empty list or a list with no match leaves it excluded. An unknown country skips the whole
     * check.
     */
    protected final void processInGeo(JSONArray adGEOArray) {
        String country = null;
        try {
            country = controller.getAdParams().getCountry();
        } catch (Throwable t) {
        }

        if (country == null)   // country unknown, nothing to check
            return;

        inGeo = true;
        unusable = true;
        if (adGEOArray.length() == 0) {
            controller.logConfigError("ingeo contains no countries Source:" + sourceName);
            return;
        }
        for (int i = 0; i < adGEOArray.length(); i++) {
            try {
                String inCountry = adGEOArray.getString(i);
                if (inCountry.equalsIgnoreCase(country)) {
                    // if one matches it's good, leave
                    unusable = false;
                    return;
                }
            } catch (Throwable t) {
            }
        }
        log("ingeo: not useable in current country: " + country);
    }

    /**
     * Compares Build.MODEL, ignoring case, against each excluded model; an unreadable entry is
     * skipped.
     */
    protected final void processExDevice(JSONArray adDeviceArray) {
        String model = Build.MODEL;
        if (model == null)
            return;

        if (inDevice) {
            controller.logConfigError("cannot have exdevice with indevice Source: " + sourceName);
            return;
        }

        for (int i = 0; i < adDeviceArray.length(); i++) {
            try {
                String exModel = adDeviceArray.getString(i);
                if (exModel.equalsIgnoreCase(model)) {
                    unusable = true;
                    log("exdevice: unusable: " + model);
                    return;
                }
            } catch (Throwable t) {
            }
        }
    }

    /**
     * An empty list is logged and returns before inDevice or unusable are set. Otherwise the
     * adapter is unusable unless Build.MODEL matches an entry, ignoring case.
     */
    protected final void processInDevice(JSONArray adDeviceArray) {
        String model = Build.MODEL;
        if (model == null)
            return;

        if (adDeviceArray.length() == 0) {
            controller.logConfigError("indevice contains no devices Source:" + sourceName);
            return;
        }

        inDevice = true;
        unusable = true;
        for (int i = 0; i < adDeviceArray.length(); i++) {
            try {
                String inModel = adDeviceArray.getString(i);
                if(inModel.equalsIgnoreCase(model)) {
                    unusable = false;
                    return;
                }
            } catch (Throwable t) {
            }
        }
        log("indevice: not useable: " + model);
    }

    /**
     * An empty list means no gender restriction, while an unknown user gender disables the
     * adapter. Non-matching entries other than M or F are logged as invalid, but only those
     * reached before a match are checked. Example: ["M","X"] for user "F" logs X and ends
     * unusable.
     */
    protected final void processGender(JSONArray adGenderPreference) {

        if (adGenderPreference.length() == 0)
            return;

        String gender = controller.mwGender;

        if (gender == null) {
            unusable = true;
            log("disabled, user gender unknown");
            return;
        }

        for (int i = 0; i < adGenderPreference.length(); i++) {
            try {
                String genderPref = adGenderPreference.getString(i);
                if (genderPref.equalsIgnoreCase(gender)) {
                    return;
                }
                else if (!genderPref.equalsIgnoreCase("M") && !genderPref.equalsIgnoreCase("F"))
                    controller.logConfigError(sourceName + ": invalid gender value");
            } catch (Throwable t) {
            }
        }
        unusable = true;
        log("disabled, gender does not match");
    }

    /**
     * Same pattern as processGender: an empty list means no restriction, an unknown user age range
     * disables, and entries outside the four accepted ranges are logged as invalid when reached
     * before a match.
     */
    protected final void processAgeRange(JSONArray adAgePreference) {

        if (adAgePreference.length() == 0)
            return;
        String age = controller.mwAgeRange;

        if (age == null) {
            unusable = true;
            log("disabled, user age range unknown");
            return;
        }

        for (int i = 0; i < adAgePreference.length(); i++) {
            try {
                String agePref = adAgePreference.getString(i);
                if (agePref.equalsIgnoreCase(age)) {
                    return;
                }
                else if (!agePref.equalsIgnoreCase("18-34") && !agePref.equalsIgnoreCase("35-44") && !agePref.equalsIgnoreCase("45-55") && !agePref.equalsIgnoreCase("56+"))
                    controller.logConfigError(sourceName + ": invalid agerange value");
            } catch (Throwable t) {
            }
        }
        unusable = true;
        log("disabled, age range does not match");
    }

    /**
     * Matches the default locale's language code, such as "en", ignoring case; an empty list means
     * no restriction.
     */
    protected final void processLanguage(JSONArray adLanguage) {

        Locale loc = Locale.getDefault();

        if (adLanguage.length() == 0)
            return;

        String language = null;
        try {
            language = Locale.getDefault().getLanguage();
        }
        catch (Throwable t) {}

        if (language == null) {
            unusable = true;
            log("disabled, language unknown");
            return;
        }

        for (int i = 0; i < adLanguage.length(); i++) {
            try {
                String requiredLanguage = adLanguage.getString(i);
                if (requiredLanguage.equalsIgnoreCase(language)) {
                    return;
                }
            }
            catch (Throwable t){}
        }
        unusable = true;
        log("disabled, language does not match");
    }

    /**
     * Disables the adapter when any entry equals getSDKVersion() exactly, with case counting.
     */
    protected final void processDisableSDK(JSONArray disableSDK) {
        for (int i = 0; i < disableSDK.length(); i++) {
            try {
                String version = disableSDK.getString(i);
                String v = getSDKVersion();
                if (version.equals(v)) {
                    unusable = true;
                    log("disable sdk for version " + version);
                    return;
                }
            } catch (Throwable t) {
            }
        }
    }

    /**
     * Keeps at most one copy of each tier, judged by equals.
     */
    protected void addTier(MWAdNetTier tier) {
        if (tiers == null)
            tiers = new ArrayList<>();
        if (!tiers.contains(tier))
            tiers.add(tier);
    }

    protected void removeTier(MWAdNetTier tier) {
        if (tiers != null)
            tiers.remove(tier);
    }

    /**
     * Cancels any pending ExpireAdTask. It runs before each request and display, on disable and on
     * expiry, so an old timer cannot expire a newer ad.
     */
    protected void clearAdExpiredTimer() {
        if (controller == null)
            return;
        try {
            if (controller.getHandler() != null) {
                controller.getHandler().removeCallbacks(ExpireAdTask);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    protected final void clearDeadMan() {
        log("clearDeadman");
        if (controller == null)
            return;
        try {
            if (controller.getHandler() != null) {
                controller.getHandler().removeCallbacks(DeadManTask);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
    /**
     * Delay is controller.deadmanTime in milliseconds, doubled for a backup source. Example: 8000
     * gives 16000 ms for backup. Nothing is armed if the controller has no Handler.
     */
    protected final void setDeadMan() {
        log("setDeadMan");
        if (controller == null)
            return;

        if (controller.getHandler() != null) {
            if (backup)
                controller.getHandler().postDelayed(DeadManTask, controller.deadmanTime * 2);
            else
                controller.getHandler().postDelayed(DeadManTask, controller.deadmanTime);
        }
    }

    /**
     * Replaces any pending dead-man timer with one that fires half of deadmanTime from now,
     * regardless of how much time was left. Example: deadmanTime 8000 fires 4000 ms after this
     * call.
     */
    protected final void extendDeadMan() {
        log("extendDeadMan");
        clearDeadMan();
        if (controller == null)
            return;
        if (controller.getHandler() != null) {
            controller.getHandler().postDelayed(DeadManTask, controller.deadmanTime / 2);
        }
    }

    /**
     * Returns null if the package lookup fails; parseKeywords then drops the av token.
     */
    private String getAppVersion() {
        try {
            String packageName = activity.getPackageName();
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(packageName, 0);
            return packageInfo.versionName;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Splits the raw keyword string on commas and replaces placeholder tokens (matched by prefix)
     * with live values, such as the screen height, width, package name, OS release, SDK version,
     * app version or controller version. Unknown tokens pass through unchanged, while idfa and av
     * are dropped when no value is available. Example: "h:%d,w:%d,foo" on a 1080x1920 screen gives
     * "h:1920,w:1080,foo". Output of 3 characters or fewer becomes null.
     */
    private String parseKeywords(String origKeywords) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();

        StringBuffer buffer = new StringBuffer();
        // StringTokenizer skips empty tokens, so consecutive commas add nothing.
        StringTokenizer stringTokenizer = new StringTokenizer(origKeywords, ",");
        while (stringTokenizer.hasMoreTokens()) {
            String nextToken = stringTokenizer.nextToken();
            if (nextToken.startsWith("h:%d")) {
                if (buffer.length() > 0)
                    buffer.append(",");
                buffer.append("h:" + metrics.heightPixels);
            }
            else if (nextToken.startsWith("w:%d")) {
                if (buffer.length() > 0)
                    buffer.append(",");
                buffer.append("w:" + metrics.widthPixels);
            }
            else if (nextToken.startsWith("bundle:%s")) {
                if (buffer.length() > 0)
                    buffer.append(",");
                buffer.append("bundle:" + activity.getPackageName());
            }
            else if (nextToken.startsWith("idfa:%s")) {
                if (controller.deviceAdvertisingID != null) {
                    if (buffer.length() > 0)
                        buffer.append(",");
                    buffer.append("idfa:" + controller.deviceAdvertisingID);
                }
            }
            else if (nextToken.startsWith("osv:%s")) {
                if (buffer.length() > 0)
                    buffer.append(",");
                buffer.append("osv:" + Build.VERSION.RELEASE);
            }
            else if (nextToken.startsWith("sdk:%s")) {
                if (buffer.length() > 0)
                    buffer.append(",");
                buffer.append("sdk:" + getSDKVersion());
            }
            else if (nextToken.startsWith("av:%s")) {
                String av = getAppVersion();
                if (av != null) {
                    if (buffer.length() > 0)
                        buffer.append(",");
                    buffer.append("av:" + av);
                }
            }
            else if (nextToken.startsWith("ac2:%s")) {
                if (buffer.length() > 0)
                    buffer.append(",");
                buffer.append("ac2:" + controller.version);
            }
            else {  // don't know what it is just send it on
                if (buffer.length() > 0)
                    buffer.append(",");
                buffer.append(nextToken);
            }
        }
        /* unlikely, but just in case we made it empty */
        if (buffer.length() > 3)
            return buffer.toString();
        else
            return null;
    }

    /**
     * Only logs config errors and does not change usability. A netid shorter than 2 characters is
     * reported and the space checks are skipped; otherwise a leading or trailing space is
     * reported.
     */
    private void checkNetID() {
        if (netID != null) {
            if (netID.length() < 2) {
                controller.logConfigError("netid is less than 2 characters source: " + sourceName);
                return;
            }

            if (netID.charAt(0) == ' ')
                controller.logConfigError("netid has a leading space source: " + sourceName);

            if (netID.charAt(netID.length() - 1) == ' ')
                controller.logConfigError("netid has a trailing space source: " + sourceName);
        }
    }

    /**
     * Same checks as checkNetID, except the length test only catches an empty zoneid.
     */
    private void checkZoneID() {
        if (zoneID != null) {
            if (zoneID.length() < 1) {
                controller.logConfigError("zoneid is less than 1 characters source: " + sourceName);
                return;
            }

            if (zoneID.charAt(0) == ' ')
                controller.logConfigError("zoneid has a leading space source: " + sourceName);

            if (zoneID.charAt(zoneID.length() - 1) == ' ')
                controller.logConfigError("zoneid has a trailing space source: " + sourceName);
        }
    }

    /**
     * Parses the settings in a fixed order, and each early return skips everything after it,
     * leaving those fields at their defaults, for example keywords null and rewardTimeoutMillis 0.
     * Most rejections set unusable and return. Malformed optional values are logged and fall back
     * to defaults.
     */
    protected final void processParams(JSONObject params) {

        try {
            // getString throws when "name" is absent, which is reported and ends parsing.
            sourceName = params.getString("name");
        }
        catch (Throwable t) {
            controller.logConfigError("Problem with Source name attribute");
            unusable = true;
            return;
        }
        if (sourceName == null || sourceName.length() == 0) {
            controller.logConfigError("Source missing name attribute");
            unusable = true;
            return;
        }

        try {
            netID = params.getString("netid");
        }
        catch (Throwable t) {
            netID = null;
        }
        checkNetID();

        try {
            zoneID = params.getString("zoneid");
        }
        catch (Throwable t) {
            zoneID = null;
        }
        checkZoneID();

        // Expects a two-element array of non-negative ints with min no greater than max; anything
        // else resets both to 0 with a logged error. Example: [3,1] becomes 0,0, which means no
        // slot restriction.
        if (params.has("requestslot")) {
            try {
                JSONArray rslots = params.getJSONArray("requestslot");
                requestSlotMin = rslots.getInt(0);
                requestSlotMax = rslots.getInt(1);
                if (requestSlotMin > requestSlotMax)
                    throw new Throwable();
                if (requestSlotMin < 0 || requestSlotMax < 0)
                    throw new Throwable();

            }
            catch (Throwable t) {
                requestSlotMin = requestSlotMax = 0;
                controller.logConfigError("requestslot values are invalid Source:" + sourceName);
            }
        }
        else
            requestSlotMin = requestSlotMax = 0;

        // Default level 1; the base supported level is 24.
        requiredLevel = getPositiveIntParam(params, "level", 1);

        if (requiredLevel > getSupportedLevel()) {
            unusable = true;
            log("adapter not usable: required level too high");
            return;
        }
        // A minlevel of 0 skips the check. Example: minlevel 10 against the base getMinLevel of 20
        // makes the adapter unusable.
        minLevel = getPositiveIntParam(params, "minlevel", 0);
        if (minLevel > 0) {
            if (minLevel < getMinLevel()) {
                unusable = true;
                log("adapter not usable: min level too low");
                return;
            }
        }

        attempts = getPositiveIntParam(params, "attempts", 2);

        if (attempts > 100) {
            attempts = 100;
            controller.logConfigError("attempts cannot be > 100 Source:" + sourceName);
        }
        sessionCap = getPositiveIntParam(params, "sessioncap", 0);
        dailyCap = getPositiveIntParam(params, "dailycap", 0);
        // Only the exact value 1 turns these on, so "tablet": 2 disables tablets; tablet and phone
        // default to 1.
        wifi = getPositiveIntParam(params, "wifi", 0) == 1;
        tablet = getPositiveIntParam(params, "tablet", 1) == 1;
        phone = getPositiveIntParam(params, "phone", 1) == 1;

        if (phone == false && tablet == false) {
            controller.logConfigError("phone and tablet both zero Source:" + sourceName);
            unusable = true;
            return;
        }

        // limit 1 excludes the source when ad tracking is limited, limit 2 requires it to be
        // limited, and 0 accepts either.
        if (controller.limitAdTracking) {
            if (getPositiveIntParam(params, "limit", 0) == 1) {
                unusable = true;
                log("adapter not usable: ad tracking limited");
                return;
            }
        }
        else {
            if (getPositiveIntParam(params, "limit", 0) == 2) {
                unusable = true;
                log("adapter not usable: limited to LAT only");
                return;
            }
        }

        // Default 0 excludes Android Go devices, 1 requires one and 2 accepts both; any other
        // value is logged and the source stays usable.
        int androidGo = getPositiveIntParam(params, "androidgo", 0);

        switch (androidGo) {
            case 0:  // not usable on android go
                if (MWAdNetController.AndroidGo) {
                    unusable = true;
                    log("adapter not usable on Android Go");
                    return;
                }
                break;
            case 1: // must be android go
                if (!MWAdNetController.AndroidGo) {
                    unusable = true;
                    log("adapter only usable on Android Go");
                    return;
                }
                break;

            case 2: // usable on both
                break;

            default:
                controller.logConfigError("androidgo invalid value:" + androidGo + " Source:" + sourceName);
                break;
        }

        // The inclusion lists are processed before their exclusion lists because the exclusion
        // processors read inGeo and inDevice. Each list is optional, and a missing or non-array
        // key is skipped.
        JSONArray genArray = null;
        try {
            genArray = params.getJSONArray("ingeo");
        }
        catch (Throwable t) {
        }
        if (genArray != null)
            processInGeo(genArray);

        genArray = null;
        try {
            genArray = params.getJSONArray("exgeo");
        }
        catch (Throwable t) {
        }
        if(genArray != null)
            processExGeo(genArray);

        genArray = null;
        try {
            genArray = params.getJSONArray("indevice");
        }
        catch (Throwable t) {
        }
        if (genArray != null)
            processInDevice(genArray);

        genArray = null;
        try {
            genArray = params.getJSONArray("exdevice");
        }
        catch (Throwable t) {
        }
        if (genArray != null)
            processExDevice(genArray);

        genArray = null;
        try {
            genArray = params.getJSONArray("gender");
        }
        catch (Throwable t) {
        }
        if (genArray != null)
            processGender(genArray);

        genArray = null;
        try {
            genArray = params.getJSONArray("agerange");
        }
        catch (Throwable t) {
        }
        if (genArray != null)
            processAgeRange(genArray);

        genArray = null;
        try {
            genArray = params.getJSONArray("language");
        }
        catch (Throwable t) {
        }
        if (genArray != null)
            processLanguage(genArray);

        genArray = null;
        try {
            genArray = params.getJSONArray("disablesdk");
        }
        catch (Throwable t) {}
        if (genArray != null)
            processDisableSDK(genArray);

        // An unparsable string is logged and leaves the floor at 0; a missing key is silent
        // because priceFloorStr is still empty.
        priceFloor = 0.0;
        String priceFloorStr = "";
        try {
            priceFloorStr = params.getString("pricefloor");
            if (priceFloorStr != null && priceFloorStr.length() > 0) {
                priceFloor = Double.parseDouble(priceFloorStr);
            }
        } catch (Throwable t) {
            if (priceFloorStr.length() > 0) {
                String error = "The value (" + priceFloorStr + ") of pricefloor of source" +
                        " (" + sourceName + ") is not a correct format";
                controller.logConfigError(error);
            }
        }

        // Per-country floors replace the scalar floor when the current country matches; exceptions
        // from the lookup, such as a failing country query, are swallowed here.
        try {
            JSONArray floors = params.getJSONArray("pricefloors");
            if(floors != null)
                getAdPriceForAdapterByCountry(floors);
        } catch (Throwable t) {
        }

        // Configured in seconds with default 3; 0 also becomes 3. Example: 5 becomes 5000 ms.
        rewardTimeoutMillis = getPositiveIntParam(params, "rewardtimeout", 3);
        if (rewardTimeoutMillis < 1)
            rewardTimeoutMillis = 3;
        rewardTimeoutMillis *= 1000;

        String amkwStr = null;
        try {
            amkwStr = params.getString("keywords");
            // Raw strings of 3 characters or fewer are not parsed and leave keywords unset.
            if (amkwStr != null && amkwStr.length() > 3) {
                keywords = parseKeywords(amkwStr);
            }
        }
        catch (Throwable t) {
            keywords = null;
        }

        if (getPositiveIntParam(params, "nosale", 0) == 1)
            noSale = true;
        else
            noSale = false;

        // Only for nosale sources: a controller privacy string of exactly four characters with 'Y'
        // at index 2, such as "1NYN", disables the adapter. A null string or any other length
        // leaves it usable.
        if (noSale) {
            String ccpaPrivacyString = controller.getCCPAPrivacyString();
            if (ccpaPrivacyString != null) {
                if (ccpaPrivacyString.length() == 4 && ccpaPrivacyString.charAt(2) == 'Y') {
                    unusable = true;
                    log("disabled for CCPA");
                }
            }
        }
    }

    /**
     * Compares the main looper thread's id with the current thread's id; if the lookup throws, the
     * result defaults to true.
     */
    public boolean isFromMainThread() {
        boolean ret = true;
        try {
            long threadId = Looper.getMainLooper().getThread().getId();
            long currentThreadId = Thread.currentThread().getId();
            if(threadId != currentThreadId)
            {
                ret = false;
            }
        }
        catch (Throwable t) {}

        return ret;
    }

    /**
     * Refuses, without side effects beyond clearing the expiry timer, when the adapter is
     * disabled, a request is pending, wifi is required but absent, or the next slot is outside
     * requestslot. Otherwise it resets per-request state, arms the dead-man timer and calls
     * request(). A true result is downgraded to false if an error was recorded or the adapter was
     * disabled during the call.
     */
    public final boolean preRequest(MWAdNetTier tier) {
        log("preRequest");

        clearAdExpiredTimer();

        if (enabled == false) {
            log("adapter not enabled, cannot request");
            return false;
        }

        if (requestInProgress) {
            log("* * * WARNING, request already in progress * * *");
            return false;
        }

        if (wifi && !controller.isWifiAvail()) {
            log("request not done, no wifi");
            return false;
        }

        MWAdNetController.AdTypes type = rewarded ? MWAdNetController.AdTypes.REWARDED : MWAdNetController.AdTypes.INTERSTITIAL;
        if (isAdSlotOutOfRange(type))
            return false;

        adID = null;
        errorReceived = false;
        requestInProgress = true;
        inPrerequest = true;
        activeTier = tier;
        boolean ret;
        try {
            setDeadMan();

            // The crash marker is set only on API levels above 27 or on Samsung devices.
            if (Build.VERSION.SDK_INT > 27 || Build.MANUFACTURER.equalsIgnoreCase("samsung"))
                controller.mwActivity.setCrashString("req", netName);

            requestStartTime = System.currentTimeMillis();
            ret = request();
            // Counted whether request() accepted or declined.
            requests++;
            if (ret) {
                if (errorReceived || enabled == false) {
                    ret = false;
                }
            }
            else {
                requestInProgress = false;
                clearDeadMan();
            }
        } catch (Throwable t) {
            controller.logCriticalError("* exception in request for " + netName, t);
            requestInProgress = false;
            clearDeadMan();
            disableAdapter();
            ret = false;
        }
        // Cleared last, so a requestError deferred while request() ran is processed on its 500 ms
        // retry.
        inPrerequest = false;
        return ret;
    }

    /**
     * Returns true only when both bounds are nonzero and the controller's next slot for this ad
     * type falls outside them. Example: range 2..4 with next slot 5 skips the request.
     */
    boolean isAdSlotOutOfRange(MWAdNetController.AdTypes type) {

        if (requestSlotMin == 0 || requestSlotMax == 0) {
            return false;   // no min or max
        }
        int nextSlot = controller.getNextSlot(type);
        if (nextSlot < requestSlotMin || nextSlot > requestSlotMax) {
            log("next slot of " + nextSlot + " is out of range between " + requestSlotMin + " and " + requestSlotMax);
            return true;
        }
        return false;
    }

    /**
     * Resets rewardSent even for a disabled adapter, then resets the click and dismiss flags so
     * adDismissed can fire once per display. The price is sampled via getAdPrice before display()
     * changes readiness. On success the revenue, last-net record ("DR" for rewarded, "D"
     * otherwise), display count and persisted daily count are updated. An exception disables the
     * adapter.
     */
    public final boolean preDisplay(MWAdNetTier tier) {
		log("preDisplay");

        clearAdExpiredTimer();
		rewardSent = false;  // gotta clear this

		if (!enabled) {
			log("adapter not enabled, cannot display");
			return false;
		}

        clicked = false;
        dismissed = false;

		activeTier = tier;
		boolean ret;

		try {
            controller.mwActivity.setCrashString("disp", netName);

			lastAdPrice = getAdPrice();
			ret = display();
		} catch (Throwable t) {
			controller.logCriticalError("", t);
			disableAdapter();
			return false;
		}
		if (ret) {
            MWAdNetController.AdTypes type = rewarded ? MWAdNetController.AdTypes.REWARDED : MWAdNetController.AdTypes.INTERSTITIAL;
            controller.handleRevenueTracking(type, lastAdPrice);
			displayTime = System.currentTimeMillis();
			if (controller != null) {
				if (rewarded) {
					if (adID != null)
						controller.storeLastAdNet(getSupportInfo() + " " + adID, "DR");
					else
						controller.storeLastAdNet(getSupportInfo(), "DR");
				}
				else {
					if (adID != null)
						controller.storeLastAdNet(getSupportInfo() + " " + adID, "D");
					else
						controller.storeLastAdNet(getSupportInfo(), "D");
				}
			}
            displays++;
            if (dailyCap > 0)
                updateDailyDisplays();
		}
		return ret;
	}

    /**
     * Ensures adExpired runs on the main thread, directly or through runOnUiThread.
     */
    public void expireAd() {
        try {
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                adExpired();
            } else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adExpired();
                    }
                });
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Converts minutes to milliseconds using long arithmetic and replaces any pending expiry.
     * Example: 55 minutes gives 3,300,000 ms.
     */
    protected void startExpirationTimer() {
        int expiresInMinutes = getAdExpirationTime();
        if (expiresInMinutes > 0) {
            long delayMilliseconds = expiresInMinutes * 60 * 1000L;
            clearAdExpiredTimer();
            if (controller == null)
                return;
            if (controller.getHandler() != null) {
                controller.getHandler().postDelayed(ExpireAdTask, delayMilliseconds);
            }
        }
    }

    /**
     * Clears the expiry timer and enabled before handing the adapter to the controller's
     * takeSourceOutOfService.
     */
    public final void disableAdapter() {
        log("disableAdapter");
        clearAdExpiredTimer();
        enabled = false;
        if(controller != null)
            controller.takeSourceOutOfService(this);
    }

    /**
     * Sets rewardSent first so that a later adRewarded call returns early instead of granting the
     * reward after the error.
     */
    private void rewardError() {
        log("rewardError");
        rewardSent = true;
        controller.adRewardedError(this);
    }

    /**
     * Skipped when the reward already arrived; otherwise RewardTimeoutTask fires
     * rewardTimeoutMillis later unless adRewarded cancels it.
     */
    private void setupRewardTimer() {

        if (rewardSent)
            return; // already has received reward, don't turn on timer

        log("setupRewardTimer");
        if (controller == null)
            return;
        if (controller.getHandler() != null) {
            controller.getHandler().postDelayed(RewardTimeoutTask, rewardTimeoutMillis);
        }
    }

    /**
     * Exceptions, such as a missing controller or Handler, are swallowed because there may be
     * nothing to cancel.
     */
    private void clearRewardTimer() {
        try {
            controller.getHandler().removeCallbacks(RewardTimeoutTask);
        }
        catch (Throwable t) {}
    }

    /**
     * Runs once per display, guarded by dismissed, which preDisplay resets. Rewarded ads are
     * rewarded at once or after the network signal, depending on doesNotifyOfReward. Outside test
     * mode the caps are checked after the controller is told. Example: sessioncap 2 disables after
     * the second dismissal; with 4 saved and 1 shown, a dailycap of 5 disables.
     */
    public void adDismissed() {

        if (dismissed)
            return;
        log("adDismissed");

        dismissed = true;
        dismissTime = System.currentTimeMillis();
        boolean resumeActivity = false;
        controller.adDismissed(this, resumeActivity);

        if (rewarded) {
            if (!doesNotifyOfReward())
                adRewarded();
            else {
                // wait for the network to report the reward
                setupRewardTimer();
            }
        }
        if (testMode)
            return;
        if (sessionCap > 0) {
            if (displays >= sessionCap) {
                log("session cap reached");
                disableAdapter();
            }
        }

        if (dailyCap > 0) {
            if (displays + savedDailyDisplays >= dailyCap) {
                log("daily cap reached");
                disableAdapter();
            }
        }
    }

    /**
     * The controller is notified before the clicked flag is set.
     */
    protected final void reportClick()
    {
        log("reportClick");
        controller.reportClick(this);
        clicked = true;
    }

    /**
     * Posted by startExpirationTimer; it removes itself and routes to adExpired on the main
     * thread.
     */
    private Runnable ExpireAdTask = new Runnable() {
        @Override
        public void run() {
            try {
                controller.getHandler().removeCallbacks(ExpireAdTask);
                expireAd();
            }
            catch (Throwable t) {}
        }
    };

    /**
     * Fires when neither requestSuccess nor requestError cleared it in time. Unless the subclass
     * preempts it, it runs the normal error path, forces the adapter out of service regardless of
     * remaining attempts, zeroes the responseTime that requestError just computed, and logs a
     * DeadNet event with the net name.
     */
    private Runnable DeadManTask = new Runnable() {
        @Override
        public void run() {
            try {
                controller.getHandler().removeCallbacks(DeadManTask);
            }
            catch (Throwable t) {}

            if (!preemptDeadman()) {
                requestError();
                responseTime = 0;
                disableAdapter();
                log("Dead man timer expired source: " + sourceName);
                HashMap<String , Object> params = new HashMap();
                params.put("Net", netName);
                controller.logEvent("DeadNet", params);
            }
        }
    };

    /**
     * Sends a reward error only if adRewarded has not run since the dismissal that armed it.
     */
    private Runnable RewardTimeoutTask = new Runnable() {
        @Override
        public void run() {
            try {
                clearRewardTimer();

                if (rewardSent)  // if reward already received, don't send error
                    return;

                rewardError();
            }
            catch (Throwable t) {
                t.printStackTrace();
            }
        }
    };

    /**
     * Cancels the reward timeout and then ignores repeats and non-rewarded ads. rewardSent is set
     * before any thread hop, so a second call arriving before the posted task runs returns early.
     * Off the main thread the controller is notified via adRewardedTask.
     */
    protected final void adRewarded() {

        clearRewardTimer();

        if (rewardSent)
            return;
        if (!rewarded)
            return;
        rewardSent = true;
        if (!isFromMainThread()) {
            log("adRewarded not on main thread");
            try {
               activity.runOnUiThread(adRewardedTask);
            } catch (Throwable t) {
                t.printStackTrace();
            }
            return;
        }
        controller.adRewarded(this);
    }

    /**
     * Delivers the reward to the controller on the UI thread for calls that started elsewhere;
     * adRewarded has already set rewardSent.
     */
    private Runnable adRewardedTask = new Runnable() {
        @Override
        public void run() {
            log("adRewardedTask");

            try {
                controller.getHandler().removeCallbacks(adRewardedTask);
            } catch (Throwable t) {
                t.printStackTrace();
            }

            controller.adRewarded(MWAdNetAdapter.this);
        }
    };

    /**
     * Off the main thread it re-posts itself through requestSuccessTask, which calls it again and
     * so recomputes responseTime including the hop. On the main thread it ignores callbacks with
     * no pending request, for example after the dead-man timer has fired. It records the last net
     * ("RR" or "R") and, only if still enabled, counts the fill, starts the expiry timer and
     * notifies the controller.
     */
    public void requestSuccess() {
        responseTime = System.currentTimeMillis() - requestStartTime;

        if (!isFromMainThread()) {
            log("requestSuccess not on main thread");
            try {
                activity.runOnUiThread(requestSuccessTask);
            } catch (Throwable t) {
                t.printStackTrace();
            }
            return;
        }
        log("requestSuccess");
        clearDeadMan();

        if (!requestInProgress) {
            log("requestSuccess: request not in progress");
            return;
        }

        requestInProgress = false;

        if (controller != null) {
            if (rewarded) {
                if (adID != null)
                    controller.storeLastAdNet(netName + " " + adID, "RR");
                else
                    controller.storeLastAdNet(netName, "RR");
            }
            else {
                if (adID != null)
                    controller.storeLastAdNet(netName + " " + adID, "R");
                else
                    controller.storeLastAdNet(netName, "R");
            }
        }

        if (enabled == false) {
            log("adapter not enabled, requestSuccess not done");
            return;
        }
        fills++;

        if (controller != null) {
            startExpirationTimer();

            controller.requestSuccess(this);
        }
    }

    /**
     * UI-thread re-entry point for requestSuccess.
     */
    private Runnable requestSuccessTask = new Runnable() {
        @Override
        public void run() {
            log("requestSuccessTask");

            try {
                controller.getHandler().removeCallbacks(requestSuccessTask);
            } catch (Throwable t) {
                t.printStackTrace();
            }

            requestSuccess();
        }
    };

    /**
     * Used both to move requestError onto the UI thread and to retry it 500 ms later while
     * preRequest is still inside request().
     */
    private Runnable requestErrorTask = new Runnable() {
        @Override
        public void run() {
            log("requestErrorTask");

            try {
                controller.getHandler().removeCallbacks(requestErrorTask);
            } catch (Throwable t) {
                t.printStackTrace();
            }

            requestError();
        }
    };

    /**
     * Defers itself while off the main thread or inside preRequest. It then records the error,
     * cancels the dead-man timer, and ignores the call if no request is pending or the adapter is
     * disabled. Outside test mode the last attempt clears enabled before the controller is told,
     * and disableAdapter runs afterwards. Example: attempts 2 gives 1 after the first error and 0
     * after the second, which disables.
     */
    public final void requestError() {

        responseTime = System.currentTimeMillis() - requestStartTime;

        if (!isFromMainThread()) {
            log("requestError not on main thread");
            try {
                 activity.runOnUiThread(requestErrorTask);
            } catch (Throwable t) {
                t.printStackTrace();
            }
            return;
        }
        if (inPrerequest) {
            log("inPrerequest is true");
            try {
                controller.getHandler().postDelayed(requestErrorTask, 500);
            } catch (Throwable t) {
                t.printStackTrace();
            }
            return;
        }

        errorReceived = true;
        if (requestErrorMsg != null)
            log("requestError: " + requestErrorMsg);
        else
            log("requestError");
        clearDeadMan();

        if (!requestInProgress) {
            log("requestError: request not in progress");
            return;
        }

        requestInProgress = false;

        if (enabled == false) {
            log("adapter not enabled, requestError not done");
            return;
        }

        if (!testMode) {
            attempts--;
            if (attempts < 1) {
                enabled = false;
            }
        }

        if (controller != null) {
            controller.requestError(this);
        }
        if (!testMode) {
            if (attempts < 1) {
                disableAdapter();
            }
        }
    }

    /**
     * A disabled adapter only clears its timer; otherwise the active tier, if any, is told before
     * the controller.
     */
    public void adExpired() {
        log("adExpired");
        clearAdExpiredTimer();
        if (!enabled) {
            return;
        }
        else {
            if (activeTier != null) {
                activeTier.adExpired(this);
            }
        }
        controller.adExpired(this);
    }

    /**
     * Priority order: 0 when no ad is loaded, then a positive floor, then the active tier's
     * threshold, then 0. Example: floor 0 and tier threshold 1.5 gives 1.5.
     */
    public double getAdPrice() {
        if (!isAdReady())
            return 0.00;

        if (priceFloor > 0)
            return priceFloor;

        if (activeTier != null)
            return activeTier.getThresholdPrice();
        return 0.00;
    }

    public String getAdResponseInfo() {
        return null;
    }

    /**
     * Unlike getAdPrice, this does not check readiness and ignores tiers.
     */
    public double getBannerPrice() {
        if (priceFloor > 0)
            return priceFloor;
        return 0.00;
    }

    public double getNativePrice() {
        if (priceFloor > 0)
            return priceFloor;
        return 0.00;
    }

    /**
     * Included in the record preDisplay stores; subclasses may return richer text.
     */
    public String getSupportInfo() {
        return netName;
    }

    /**
     * Scans every entry and parses each value before comparing countries, so the last matching
     * entry wins and a malformed value is reported even for another country. Example:
     * [{"country":"US","value":"0.5"}] with current country "us" sets the floor to 0.5. Missing
     * keys are logged generically; bad numbers are logged with the value.
     */
    private void getAdPriceForAdapterByCountry(JSONArray floors){
        String currentCountry = controller.getAdParams().getCountry();
        String value = "";

        for (int i = 0; i < floors.length(); i++) {
            try {
                JSONObject reqObj = floors.getJSONObject(i);
                String country = reqObj.getString("country");
                value = reqObj.getString("value");
                double adprice = Double.parseDouble(value);
                if(country.equalsIgnoreCase(currentCountry)) {
                    priceFloor = adprice;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                controller.logConfigError("country and value can not be empty.");
            }
            catch (RuntimeException r){
                String error = "The value ("+value+") of pricefloors of source (" + sourceName + ") is not a correct format";
                controller.logConfigError(error);
            }
        }
    }
}
