/*
 * Runs ad selection and display for one host activity. It loads a JSON parameter set through
 * AdParams2, builds an adapter for each entry in its Sources section, and sorts Tiers entries into
 * ordinary priority tiers plus single banner, native and bidder tiers and named rewarded tiers.
 * Construction starts background lookups of the advertising ID and the limit-ad-tracking flag and
 * schedules ParamTask. paramsChanged then waits for the tracking flag, processParams builds the
 * source and tier state, and ActivateTask starts adapters on the UI thread. An interstitial
 * request tries the tiers (each with a price override), then the bidder tier, the backup source,
 * and finally a house ad, and adDismissed restarts requests for whichever path showed. Several
 * SharedPreferences stores keep consent, the privacy string, recent networks, revenue totals and a
 * cached backup config that lets an ad show before parameters arrive.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.PagerSnapHelper;

import com.facebook.ads.AdSettings;
import com.facebook.ads.BidderTokenProvider;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GoogleApiAvailability;
import com.cyreno.mwx2.MWXSettings;
import com.cyreno.mwx2.internal.MWX2OMManager;
import com.cyreno.mwx2.internal.RequestData;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each constructor overwrites _instance, and the static internal-ad callbacks reach the live
 * controller through it. The class registers for lifecycle and configuration events of the whole
 * application, but most handlers act only when the event concerns the activity captured at
 * construction.
 */
public class MWAdNetController implements ParamListener, Application.ActivityLifecycleCallbacks, ComponentCallbacks {
    /**
     * Name of the private app file holding the first backup source's adapterParams JSON.
     * saveRapidAdInfo writes it and initRapidAds reads it on a later launch, so that source can
     * request an ad before parameters load; initRapidAds takes the adapter class from its class
     * key.
     */
    private static final String RapidAdInfoFile = "MWRapidAdInfo";
    /**
     * Most recently constructed controller. internalDismissed and internalAdClicked forward to it,
     * so a second controller silently takes over those callbacks.
     */
    protected static MWAdNetController _instance;
    /**
     * Shared by all controllers. The main constructor reuses an idle instance by restarting it,
     * and reinitialize replaces it while copying the old listeners and listener timeout.
     */
    public static AdParams2 adParams;
    /**
     * Gates log(). It is forced on when a test listener is supplied, and since it is static it
     * stays on for later controllers.
     */
    public static boolean logging;
    protected static boolean tablet;
    public static boolean AndroidGo;
    public static final String ccpaKey = "us_privacy";
    /**
     * Key under which saveCCPA writes the four-character privacy string, to both the default
     * shared preferences and the activity's own preferences. loadCCPA reads only the default
     * store.
     */
    public static final String ccpaLocalKey = "IABUSPrivacy_String";
    /**
     * Stored whenever subjectToGDPR is set, whatever opt-in or opt-out call is made.
     */
    public static final String ccpaNotSet = "1---";
    public static final String ccpaOptIn = "1YNN";
    /**
     * getFBToken tests the third character of the stored string for 'Y'. This constant and
     * ccpaOptIn differ only in that character, so of the two only this value turns on the
     * restricted data-processing option.
     */
    public static final String ccpaOptOut = "1YYN";
    protected static boolean AmazonInitialised = false;
    protected static String CyrenoID = "";


    /**
     * Package names that isAdBlocking passes to isInstalled. A match sets the adblock field of
     * internal-ad events and the AdBlock event parameter to Y/true.
     */
    private static final String[] AD_BLOCK_APPS = {
            "de.ub0r.android.adBlock", "org.adblockplus.android", "com.bigtincan.android.adfree",
            "org.adaway", "org.czzsunset.adblock", "com.pasvante.adblocker", "com.perlapps.MyInternetSecurity",
            "net.xdevelop.adblocker_t", "net.xdevelop.adblocker", "com.jrummy.apps.ad.blocker",
            "com.atejapps.advanishlite", "com.atejapps.advanish", "com.atejapps.norootadremover",
            "com.atejapps.litenorootadremover", "pl.adblocker.free", "de.resolution.blockit", "com.adblock.android",
            "org.blokada"};
    // Reward related
    protected LinkedHashMap<String, MWAdNetTier> rewardedAdTiers;
    /**
     * Names of rewarded tiers passed to activateReward(String), with no duplicates.
     * activateSources replays activation for each name once sources have started, so a named
     * activation made before parameters loaded still takes effect. The tiers themselves sit in
     * rewardedAdTiers, an insertion-ordered map keyed by tier name.
     */
    protected List<String> rewardedTiersThatHaveCalledActivate;
    /**
     * Set at the end of activateSources, or by ActivateTask in verify mode. requestBackup rotates
     * backupSource through the backups list only once this is true.
     */
    public boolean ready;
    /**
     * Milliseconds to wait for the backup ad on the very first display; zero disables the rapid-ad
     * path. It is persisted under rapidaddelay, so initRapidAds can read it before parameters
     * arrive.
     */
    public int rapidAdDelay;
    /**
     * Successful interstitial displays, internal ads included. Zero marks the first display, which
     * enables the rapid-ad and early-parameter branches of continueAdDisplay and the Seconds field
     * in addEventParams.
     */
    public int adsShown;
    /**
     * Filled asynchronously by requestDeviceAdvertisingID. While it is still null, adDisplayEvent
     * leaves out idfa and limittracking, and the internal-ad intent carries null.
     */
    public String deviceAdvertisingID;
    /**
     * Newline-joined log of every logCriticalError message; reinitialize clears it.
     */
    public StringBuffer criticalError;
    /**
     * Newline-joined log of logConfigError messages produced while parameters are processed;
     * reinitialize clears it.
     */
    public StringBuffer configError;
    /**
     * Set by getInternalInfo from columns 1, 2 and 3 of the host's internal-ad row. The new-style
     * path also overwrites currentInternalURL with the click URL it chose.
     */
    public String currentInternalURL;
    public String currentInternalKochavaURL;
    public String backupInternalURL;
    /**
     * True when a test listener was given, or always under the verify constructor. It suppresses
     * rapid ads, backup requests, tier processing and new-day tracking, and routes request results
     * to testListener.
     */
    protected boolean testMode;
    protected String mwAgeRange;
    protected String mwGender;
    protected boolean analytics;
    protected boolean vungleBidding;
    /**
     * Milliseconds. It comes from the deadman option (default 62) times 1000, or is 62000 once a
     * cached rapid-ad source starts.
     */
    protected int deadmanTime;
    /**
     * Bidder token fetched on a worker thread by MWMWXAdapterAsync; it stays null until that
     * thread finishes.
     */
    protected String FBToken;
    protected boolean limitAdTracking;
    /**
     * Volatile because TrackingEnabledTask writes it on a worker thread while DelayParamsTask
     * polls it. It becomes true when the lookup finishes or fails.
     */
    protected volatile boolean limitAdTrackingSet;
    /**
     * Current backup adapter. It may come from the rapid-ad cache, from the first Backup entry, or
     * from requestBackup rotating through backups. takeSourceOutOfService sets it to null when it
     * is the adapter being removed.
     */
    protected MWAdNetAdapter backupSource; // may be null
    protected String version;
    protected String carrierName;
    /**
     * Used as a set of network names (the values are empty strings), filled from the Disable
     * entries that match this device or build; isNetDisabled looks names up here.
     */
    protected HashMap<String, String> disabledNets;
    protected MWAdNetTier bannerTier;
    protected MWAdNetTier nativeTier;
    /**
     * Ordinary interstitial tiers in parameter order. Each tier's index field is its position
     * here, which tierFinished uses to move to the next tier.
     */
    protected ArrayList<MWAdNetTier> tiers;
    protected boolean gotParams;
    /**
     * Adapters disabled by takeSourceOutOfService. They stay in sources but have enabled set to
     * false.
     */
    protected ArrayList<MWAdNetAdapter> sourcesOutOfService;
    protected AudioManager audio;
    protected boolean sounds;
    /**
     * Set from the nosupportalert option. When true, the missing-library probes still log but show
     * no dialog.
     */
    protected boolean noSupportAlert;
    /**
     * Set in the constructor when the wrapper is a UnityAdControl. silence() then skips the
     * music-pause path, and reinitialize clears the banner through UnityAdControl.
     */
    protected boolean unity;
    /**
     * Milliseconds, from displaytimeout seconds times 1000; zero when the option is absent.
     */
    protected int unityDisplayTimeout;
    protected boolean MoPubMOAT;
    protected boolean MoPubAVID;
    protected String unityVersion;
    protected MWActivity mwActivity;
    protected Activity activity;
    protected Handler handler;
    /**
     * Results of testForSupportV4 and testForSupportV7Recycler. They default to true until
     * processSources runs the probes.
     */
    protected boolean supportV4;
    protected boolean supportV7;
    protected boolean supportV7Recycler;
    protected boolean consentObtained;//GDPR
    protected boolean subjectToGDPR;//GDPR
    /**
     * Epoch milliseconds of the first recorded consent, persisted as MWAC2ConsentTime.
     * revokeConsent sets it to zero.
     */
    protected long consentDate;//GDPR
    /**
     * Developer setting read once at construction. When on, processOptions raises adDelayTime to
     * at least 250 ms.
     */
    protected boolean alwaysFinishActivitiesOptionEnabled;
    /**
     * Rewarded tier from the most recent lookup. addRewardedTier makes the first added tier the
     * default, and every name-based lookup overwrites it, possibly with null.
     */
    protected MWAdNetTier rewardedTier;
    /**
     * Single bidder tier. Its price competes with the backup price in overrideOnPrice, and it is
     * tried on its own after the ordinary tiers.
     */
    protected MWAdNetBidderTier bidderTier;
    protected boolean unityBidding;
    protected AdTestListener2 testListener;
    protected String placement;
    /**
     * Milliseconds. When positive, continueAdDisplay posts the whole display to DisplayTask
     * instead of showing at once.
     */
    protected int adDelayTime;//used by displayAd
    /**
     * Usable backup adapters in Backup order. requestBackup picks backupSource as
     * backups[backupIdx], and requestError advances the index when there is more than one.
     */
    protected ArrayList<MWAdNetAdapter> backups;
    /**
     * Once setBannerRefreshTime has been called, processOptions stops overwriting
     * bannerRefreshTime from parameters, including after reinitialize.
     */
    private boolean hasBannerRefreshTimeBeenSet;
    /**
     * Non-null after the first getFBToken call, so the token thread starts at most once per
     * controller.
     */
    private MWMWXAdapterAsync mwxAsync;
    protected Random rand;
    protected boolean adWasDisplayed;
    /**
     * Uptime milliseconds of the last rewarded dismissal or reward callback. isTimeForAd checks it
     * only when minAdTimeReward is positive.
     */
    protected long lastAdTimeReward;
    private boolean adWasDismissed;
    /**
     * Set whenever a display is attempted and cleared in adDismissed. A dismissal arriving while
     * it is false is logged as a critical error and otherwise ignored.
     */
    private boolean displayAdCalled;
    /**
     * Set once finishParamsChanged has run. continueAdDisplay checks it to detect a first display
     * that comes before parameters.
     */
    private boolean adNetInit;
    /**
     * From the mwx2 option. When true, processSources swaps the MWMWXAdapter and
     * MWMWXNativeAdapter class names for their MWX2 counterparts before loading them.
     */
    private boolean MWX2;
    /**
     * From the ac2events option. sendAC2Event does nothing unless it is true.
     */
    private boolean ac2Events;
    /**
     * Set by each store* call and cleared by saveLastAdNets, so preferences are written only after
     * a change.
     */
    private boolean needSave;
    /**
     * Reset at the start of every internal display and set by internalAdClick; it becomes the
     * clicked field of the internal-ad event.
     */
    private boolean internalClick;
    /**
     * Position of the next internal ad. The old-style, new-style and demo paths share it, and each
     * wraps it to zero when it passes the end.
     */
    private int internalAdNbr;
    /**
     * Drawable resource id parsed from column 0 of the host's internal-ad row and set on the
     * internal ad button.
     */
    private int currentInternalImageID;
    /**
     * Wall-clock time of the last internal display, reported as display_Time.
     */
    private long internalDisplayTime;
    /**
     * Wall-clock start of this session, reset by reinitialize. RapidAd events and addEventParams
     * report seconds since this time.
     */
    private long startTime;
    /**
     * Wall-clock time of the latest onStop; shouldReinitialize measures the time away from it.
     */
    private long stopTime;
    /**
     * Milliseconds from the reinitialize option (minutes, at least 5 when set); zero disables
     * reinitialization.
     */
    private long reinitializePeriod;
    /**
     * Network name of the last interstitial display, or Internal, Internal Demo or ERROR when the
     * tier gave no source.
     */
    private String lastDisplayNet;
    /**
     * Network name of the last display; clearCrashData keeps it under the crash key prev after the
     * ad key is cleared.
     */
    private String prevDispAdInfo;
    String appName;
    String appURL;
    /**
     * True only when mwinternalads.json was opened and every entry parsed; otherwise
     * displayInternal uses the host's resource-based table.
     */
    private boolean newStyleInternalAd;
    /**
     * Parallel lists built from mwinternalads.json, one entry per ad in file order.
     * displayNewStyleInternalAd reads all of them at index internalAdNbr.
     */
    private ArrayList<String> internalCreative;
    private ArrayList<String> internalCreativeLandscape;
    private ArrayList<String> internalCreativeTablet;
    private ArrayList<String> internalCreativeTabletLandscape;
    private ArrayList<String> newInternalClickURL;
    private ArrayList<String> newInternalAltClickURL;
    private ArrayList<String> newInternalKochavaURL;
    private ArrayList<String> newInternalImpressionURL;

    /**
     * Per-type impression slot numbers starting at 1. incNextSlot publishes the current value as
     * impression depth and then increments it. They are static, and the main constructor and
     * reinitialize reset them to 1.
     */
    private static int slotInterstitial;
    private static int slotRewarded;
    private static int slotBanner;
    private static int slotNative;

    /**
     * Main constructor. The tracking lookup starts first because paramsChanged waits for it. The
     * crash flag decides whether the cached rapid-ad source is tried: 0 means the previous launch
     * reached paramsChanged, which resets the flag, while 1 means it stopped earlier and the cache
     * is skipped. ParamTask is posted so paramsChanged runs even without a listener callback.
     */
    public MWAdNetController(MWActivity mwa, String paramsName, AdTestListener2 testListener, boolean consentObtained, boolean subjectToGDPR) {
        _instance = this;
        startTime = System.currentTimeMillis();
        alertOnErrors = false;
        this.testListener = testListener;
        this.consentObtained = consentObtained;
        this.subjectToGDPR = subjectToGDPR;
        sourcesProcessed = false;
        supportV4 = true;
        supportV7 = true;
        supportV7Recycler = true;

        // A supplied test listener switches the controller into test mode, and test mode in turn
        // forces logging on.
        if (testListener != null)
            testMode = true;

        if (testMode)
            logging = true;

        verifyMode = false;
        allowDemoAds = false;
        this.paramsName = paramsName;
        mwActivity = mwa;
        // Captured once. Every lifecycle handler compares the incoming activity against this exact
        // object.
        activity = mwActivity.getActivity();
        checkLimitAdTracking();
        activityActive = true;
        currentActivity = activity;
        // An invalid activity is reported as a critical error, but construction goes on.
        if (activity == null || !(activity instanceof Activity)) {
            logCriticalError("getActivity returned an invalid Activity object", null);
        }
        // With consent, initConsentDate keeps the earliest recorded consent time rather than
        // stamping a new one.
        if(this.consentObtained){//GDPR
            initConsentDate();
        }
        // Placeholder of 15 s until processOptions replaces it (default 20 s, minimum 6 s).
        minAdTime = 15000;
        internalAds = true;
        // Static and decided from screen metrics; it selects the tablet creatives for new-style
        // internal ads.
        tablet = isTablet();
        handler = new Handler();

        slotInterstitial = 1;
        slotRewarded = 1;
        slotBanner = 1;
        slotNative = 1;

        MWAdNetAdapter.amazonConfigured = false;

        alwaysFinishActivitiesOptionEnabled = isAlwaysFinishActivitiesOptionEnabled();

        // The flag is set to 1 before the rapid-ad attempt. If that attempt or anything before
        // paramsChanged crashes, the next launch sees 1 and skips the cache.
        int crashFlag = getCrashFlag();
        if (crashFlag == 0) {
            setCrashFlag(1);
            initRapidAds();
        }

        AdParams2.userAgent = AdControl2.VERSION;
        unity = mwa instanceof UnityAdControl; // the params may be read before UnityAdControl calls setUnity

        // Reuse rules for the shared params object. Create one when none exists. If one exists and
        // is still alive, create a fresh one instead of sharing it. Otherwise give the idle one a
        // Handler bound to this thread, add this listener and restart it. Any exception falls back
        // to a fresh object.
        if (adParams == null) {
            log("Create new AdParams object");
            adParams = new AdParams2(activity, paramsName);
            adParams.addListener(this);
        } else {
            log("AdParams object already created");
            try {
                if (adParams.isAlive()) {
                    log("AdParams is alive must create new object");
                    adParams = new AdParams2(activity, paramsName);
                    adParams.addListener(this);
                } else {
                    adParams.handler = new Handler();
                    adParams.addListener(this);
                    adParams.start();
                }
            } catch (Throwable e) {
                log("Exception create new AdParams object");
                adParams = new AdParams2(activity, paramsName);
                adParams.addListener(this);
            }
        }
        // A ready params object gets ParamTask after 100 ms; otherwise a 5 s fallback runs
        // paramsChanged with whatever parameters exist. paramsChanged ignores repeat calls, so
        // this task and the listener callback may both fire.
        if (adParams.ready)
            handler.postDelayed(ParamTask, 100);
        else
            handler.postDelayed(ParamTask, 5000);

        requestDeviceAdvertisingID();
        getCarrierName(activity);

        // Created before loadLastAdNets. It replaces the first two lists but appends to the banner
        // and native lists, so those must already exist.
        adDisplayRequestArray = new ArrayList<String>();
        adDisplayArray = new ArrayList<String>();
        lastBannerAdNet = new ArrayList<String>();
        lastNativeAdNet = new ArrayList<String>();

        MWXContextualParamsUtil.setStartTime(System.currentTimeMillis());
        MWXContextualParamsUtil.setIsUnity(unity);

        loadLastAdNets();
        loadDemoData();
        setupFlurry();
        setupLifecycleCallbacks();
        initNewStyleInternalAds();
        // Initialize the CCPA creator
        createCCPAPrivacyString(false);
        checkDiskInfo();
    }

    /**
     * Verify constructor: always test and verify mode, with the tablet flag supplied by the caller
     * and an optional shared params object. It skips consent, the tracking lookup, rapid ads,
     * stored history, slot resets and lifecycle registration. In verify mode ActivateTask marks
     * the controller ready without starting sources.
     */
    public MWAdNetController(MWActivity mwa, String paramsName, Boolean tablet, AdParams2 adp) {
        _instance = this;
        startTime = System.currentTimeMillis();
        alertOnErrors = false;
        testMode = true;
        verifyMode = true;
        supportV4 = true;
        supportV7 = true;
        supportV7Recycler = true;
        this.tablet = tablet;
        mwActivity = mwa;
        activity = mwActivity.getActivity();
        activityActive = true;
        handler = new Handler();
        MWAdNetAdapter.amazonConfigured = false;
        if (adp == null)
            adParams = new AdParams2(activity, paramsName);
        else
            adParams = adp;
        adParams.addListener(this);
        if (adParams.ready)
            handler.postDelayed(ParamTask, 100);
        else
            handler.postDelayed(ParamTask, 5000);
        MWXContextualParamsUtil.setStartTime(System.currentTimeMillis());
        MWXContextualParamsUtil.setIsUnity(unity);
    }

    // Disk Info
    private long totalDiskSpaceMB;
    private long availableDiskSpaceMB;

    /**
     * Adds block size times block count for the system root and, when external storage is mounted,
     * for external storage too, then keeps whole megabytes. Example: 4096-byte blocks times
     * 2,621,440 blocks is 10,737,418,240 bytes, which gives 10240 MB. Any failure leaves the
     * earlier values, zero at first.
     */
    private void checkDiskInfo() {
        try {
            StatFs stat = new StatFs(Environment.getRootDirectory().getAbsolutePath());
            long blockSize = stat.getBlockSize();
            long totalBlocks = stat.getBlockCount();
            long totalSize = blockSize * totalBlocks;
            long availableBlocks = stat.getAvailableBlocks();
            long availableSize = blockSize * availableBlocks;
            String state = Environment.getExternalStorageState();
            if (state.equals(Environment.MEDIA_MOUNTED)) {
                stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
                blockSize = stat.getBlockSize();
                totalBlocks = stat.getBlockCount();
                totalSize += blockSize * totalBlocks;
                availableBlocks = stat.getAvailableBlocks();
                availableSize += blockSize * availableBlocks;
            }
            this.totalDiskSpaceMB = convertToMB(totalSize);
            this.availableDiskSpaceMB = convertToMB(availableSize);
        } catch (Throwable t) { /* Never Mind */ }
    }

    /**
     * Integer division by 1,048,576, so partial megabytes are dropped. Example: 5,000,000 bytes
     * gives 4, and anything below one megabyte gives 0.
     */
    private long convertToMB(long bytes) {
        final long divisor = 1024 * 1024;
        if (bytes >= divisor) {
            return bytes / divisor;
        } else {
            return 0;
        }
    }

    /**
     * Megabytes measured once at construction and never refreshed afterwards.
     */
    long getTotalDiskSpace() {
        return totalDiskSpaceMB;
    }

    long getAvailableDiskSpace() {
        return availableDiskSpaceMB;
    }

    /* GDPR & CCPA
    *
    * */
    protected void revokeConsent() {
        // Clears consent in memory and persists a zero consent time, which makes a later
        // initConsentDate stamp a fresh date. Each source's revokeConsent is called, and every
        // source whose call did not throw is then taken out of service. Sources that throw stay in
        // service.
        log("revokeConsent");
        try {
            SharedPreferences settings = activity.getSharedPreferences("MWAds", Context.MODE_PRIVATE);
            if (settings == null)
                return;
            allowDemoAds = false;
            consentObtained = false;
            consentDate = 0;
            SharedPreferences.Editor editor = settings.edit();
            editor.putLong("MWAC2ConsentTime", consentDate);
            editor.commit();
            if( sources != null ) {
                // let each adapter know consentObtained == false
                ArrayList<MWAdNetAdapter> sourcesToTakeoutOfService = new ArrayList<MWAdNetAdapter>();
                for (int idx = 0; idx < sources.size(); idx++) {
                    try {
                        MWAdNetAdapter a = sources.get(idx);
                        a.revokeConsent();
                        sourcesToTakeoutOfService.add(a);
                    } catch (Throwable t) {
                    }
                }
                // take out of service
                for(MWAdNetAdapter a : sourcesToTakeoutOfService){
                    takeSourceOutOfService(a);
                }
            }
        } catch (Throwable t) {
            logCriticalError("exception with revokeConsent", t);
        }
    }

    /**
     * Keeps the first consent time: it writes the current time only when the stored value is zero,
     * so later launches with consent keep the original date.
     */
    private void initConsentDate() {
        try {
            SharedPreferences settings = activity.getSharedPreferences("MWAds", Context.MODE_PRIVATE);
            if (settings == null)
                return;
            consentDate = settings.getLong("MWAC2ConsentTime", 0);
            if (consentDate == 0) {
                consentDate = System.currentTimeMillis();
                SharedPreferences.Editor editor = settings.edit();
                editor.putLong("MWAC2ConsentTime", consentDate);
                editor.commit();
            }
        } catch (Throwable t) {
            logCriticalError("exception with consentDate", t);
        }
    }

    /**
     * Prefers the SIM operator name and falls back to the network operator name when that is null
     * or empty. It stays null if the telephony service is missing or throws.
     */
    private void getCarrierName(Context context) {
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            carrierName = manager.getSimOperatorName();
            if (carrierName == null || carrierName.length() == 0)
                carrierName = manager.getNetworkOperatorName();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Probes the library by touching a class from it; a Throwable such as NoClassDefFoundError
     * means the library is absent. The dialog is suppressed when noSupportAlert is set or
     * BuildType is 1.
     */
    private void testForSupportV4() {
        try {
            LocalBroadcastManager bm = LocalBroadcastManager.getInstance(activity);
            supportV4 = true;
        } catch (Throwable t) {
            logCriticalError("*** android support v4 is missing", t);
            supportV4 = false;
            if (!noSupportAlert && AdControl2.BuildType != 1)
                errorAlert("The Android support V4 library is missing");
        }
    }

    /**
     * Constructing PagerSnapHelper serves as the probe for a recent enough recyclerview, since
     * that class must load; the failure message names the required version.
     */
    private void testForSupportV7Recycler() {
        try {
            PagerSnapHelper snapHelper = new PagerSnapHelper();
            supportV7Recycler = true;
        } catch (Throwable t) {
            logCriticalError("*** android support recyclerview is missing or too low of a version", t);
            supportV7Recycler = false;
            if (!noSupportAlert && AdControl2.BuildType != 1)
                errorAlert("The Android support recyclerview library is missing or not version 25.1.0 or later");
        }
    }

    /**
     * Two independent probes, and each only raises a dialog. Neither result is stored, so
     * activateSources continues either way.
     */
    private void testForPlayServices() {
        try {
            AdvertisingIdClient.Info aii = new AdvertisingIdClient.Info("", false);
        } catch (Throwable t) {
            if (!noSupportAlert && AdControl2.BuildType != 1)
                errorAlert("Play services is not included in this app");
        }
        try {
            GoogleApiAvailability g = GoogleApiAvailability.getInstance();
            int val = g.isGooglePlayServicesAvailable(activity);
        } catch (Throwable t) {
            if (!noSupportAlert && AdControl2.BuildType != 1)
                errorAlert("com.google.android.gms:play-services-base is not included in this app");
        }
    }

    /**
     * Demographic internal ads are allowed unless the user is subject to GDPR and consent is
     * missing.
     */
    protected void allowDemographicAds() {
        if (subjectToGDPR) {
            if (!consentObtained) {
                allowDemoAds = false;
                return;
            }
        }
        allowDemoAds = true;
    }

    /**
     * Parses assets/mwinternalads.json. creative is required for each entry, since the fallbacks
     * read it with getString, which throws. The landscape, tablet and tablet-landscape variants
     * fall back to it, and missing optional URLs become empty strings. Any exception, including a
     * missing asset, leaves newStyleInternalAd false.
     */
    private void initNewStyleInternalAds() {
        newStyleInternalAd = false;
        try {
            InputStream inputStream = activity.getAssets().open("mwinternalads.json");
            if (inputStream == null)
                return;
            String jsonStr = AdParams2.getJSONString(inputStream);
            JSONObject obj = new JSONObject(jsonStr);
            inputStream.close();
            JSONArray arr = obj.getJSONArray("ads");
            if (arr == null) {
                log("cannot find ads element in mwinternalads.json");
                return;
            }
            internalCreative = new ArrayList<String>();
            internalCreativeLandscape = new ArrayList<String>();
            internalCreativeTablet = new ArrayList<String>();
            internalCreativeTabletLandscape = new ArrayList<String>();
            newInternalClickURL = new ArrayList<String>();
            newInternalAltClickURL = new ArrayList<String>();
            newInternalKochavaURL = new ArrayList<String>();
            newInternalImpressionURL = new ArrayList<String>();
            for (int idx = 0; idx < arr.length(); idx++) {
                obj = arr.getJSONObject(idx);
                if (obj.has("creative"))
                    internalCreative.add(obj.getString("creative"));
                if (obj.has("lcreative"))
                    internalCreativeLandscape.add(obj.getString("lcreative"));
                else
                    internalCreativeLandscape.add(obj.getString("creative"));
                if (obj.has("creativeTablet"))
                    internalCreativeTablet.add(obj.getString("creativeTablet"));
                else
                    internalCreativeTablet.add(obj.getString("creative"));
                if (obj.has("lcreativeTablet"))
                    internalCreativeTabletLandscape.add(obj.getString("lcreativeTablet"));
                else
                    internalCreativeTabletLandscape.add(obj.getString("creative"));
                if (obj.has("clickurl"))
                    newInternalClickURL.add(obj.getString("clickurl"));
                // Empty strings keep the optional lists aligned by index with the creative list.
                try {
                    newInternalAltClickURL.add(obj.getString("altclickurl"));
                } catch (JSONException e) {
                    newInternalAltClickURL.add("");
                }
                try {
                    newInternalKochavaURL.add(obj.getString("kochavaurl"));
                } catch (JSONException e) {
                    newInternalKochavaURL.add("");
                }
                try {
                    newInternalImpressionURL.add(obj.getString("impurl"));
                } catch (JSONException e) {
                    newInternalImpressionURL.add("");
                }
            }
            newStyleInternalAd = true;
        } catch (Throwable t) {
            newStyleInternalAd = false;
        }
    }

    /**
     * The lookup runs on its own high-priority thread because getAdvertisingIdInfo blocks and may
     * not be called on the main thread. If the thread cannot start, the flag is marked known so
     * paramsChanged does not wait forever.
     */
    private void checkLimitAdTracking() {
        try {
            log("checkLimitAdTracking");
            Thread t = new Thread(TrackingEnabledTask);
            t.setPriority(Thread.MAX_PRIORITY);
            t.start();
        } catch (Throwable t) {
            limitAdTrackingSet = true;
            t.printStackTrace();
        }
    }

    /**
     * limitAdTracking is written before the volatile limitAdTrackingSet, so a thread that sees the
     * flag also sees the value. On failure the flag is still set and limitAdTracking keeps its
     * earlier value, false at first.
     */
    private Runnable TrackingEnabledTask = new Runnable() {
        public void run() {
            try {
                log("TrackingEnabledTask");
                AdvertisingIdClient.Info aii = AdvertisingIdClient.getAdvertisingIdInfo(activity);
                limitAdTracking = aii.isLimitAdTrackingEnabled();
                
                limitAdTrackingSet = true;
                log("limitAdTracking determined");
            } catch (Throwable t) {
                limitAdTrackingSet = true;
                t.printStackTrace();
            }
        }
    };

    // ------------------ Rapid Ads --------------------------
    private void initRapidAds() {
        // Rebuilds the backup adapter saved by saveRapidAdInfo on an earlier run. It becomes
        // backupSource and the only entry of sources and sourcesByName. If startNet succeeds it is
        // enabled and requestBackup starts its request, so an ad can be cached before parameters
        // load. A missing file quietly means no rapid ad; other failures clear backupSource and
        // rapidAdDelay.
        try {
            if (testMode)
                return;
            InputStream is = activity.openFileInput(RapidAdInfoFile);
            String jsonStr = AdParams2.getJSONString(is);
            is.close();
            JSONObject json = new JSONObject(jsonStr);
            log("initRapidAds: " + json.toString());
            String className = json.getString("class");
            MWAdNetAdapter a = (MWAdNetAdapter) Class.forName("com.cyreno.advertising." + className).newInstance();
            a.init(this, activity, json, false);
            if (!a.unusable) {
                try {
                    SharedPreferences settings = activity.getSharedPreferences("MWAds", Context.MODE_PRIVATE);
                    rapidAdDelay = settings.getInt("rapidaddelay", 0);
                } catch (Throwable t2) {
                }
                log("rapidAdDelay=" + rapidAdDelay);
                backupSource = a;
                backupSource.backup = true;
                sources = new ArrayList<MWAdNetAdapter>();
                sourcesByName = new HashMap<String, MWAdNetAdapter>();
                // Keyed by sourceName so processSources can recognise the same name among the
                // configured sources and skip creating it again.
                sourcesByName.put(a.sourceName, a);
                if (a.startNet()) {
                    sources.add(a);
                    a.enabled = true;
                    deadmanTime = 62 * 1000;
                    rapidAdInit = true;
                    requestBackup();
                }
            }
        } catch (FileNotFoundException fnfe) {
        } catch (Throwable t) {
            t.printStackTrace();
            backupSource = null;
            rapidAdDelay = 0;
        }
    }

    /**
     * Replaces the file with the adapter's adapterParams JSON. initRapidAds later reads its class
     * key and hands the whole object back to init.
     */
    private void saveRapidAdInfo(MWAdNetAdapter source) {
        deleteRapidAdInfo();
        try {
            FileOutputStream fos = activity.openFileOutput(RapidAdInfoFile, Context.MODE_PRIVATE);
            fos.write(source.adapterParams.toString().getBytes());
            fos.close();
            log("saved rapid ad info");
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Returns quietly when there is no file; deleteFile then just returns false and a log line is
     * written.
     */
    private void deleteRapidAdInfo() {
        try {
            if (!activity.deleteFile(RapidAdInfoFile)) {
                log("unable to delete rapid ad info");
            } else {
                log("deleted rapid ad info");
            }
        } catch (Throwable t1) {
            t1.printStackTrace();
        }
    }

    //------------------------------------------------------
    public void setAlertOnErrors(boolean flag) {
        // When true, logError and logCriticalError also show a dialog.
        alertOnErrors = flag;
    }

    /**
     * Separate worker thread because the lookup blocks. Any failure leaves deviceAdvertisingID
     * null.
     */
    private void requestDeviceAdvertisingID() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    AdvertisingIdClient.Info aii = AdvertisingIdClient.getAdvertisingIdInfo(activity);
                    deviceAdvertisingID = aii.getId();
                    log("deviceAdvertisingID=" + deviceAdvertisingID);
                } catch (Throwable t) {
                }
            }
        }).start();
    }


    // -------- ComponentCallbacks interfaces -----------------------------
    private void setupLifecycleCallbacks() {
        // Registering on the Application delivers pause, resume, start and stop of the tracked
        // activity to this controller without the host forwarding them. onActivityDestroyed
        // unregisters both callbacks.
        try {
            Application application = activity.getApplication();
            // Register the callbacks
            application.registerActivityLifecycleCallbacks(this);
            application.registerComponentCallbacks(this);
        } catch (Throwable t) {
            logCriticalError("setupLifecycleCallbacks", t);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only affects the old-style internal ad layout, and only while an internal ad is showing.
        switchOrientation(newConfig.orientation);
    }

    @Override
    public void onLowMemory() {
    }
    // -------- End ComponentCallbacks interfaces ------------------------


    // ------- ActivityLifecycleCallbacks interfaces ----------------------

    @Override
    public void onActivityCreated(Activity activity, Bundle b) {
    }

    @Override
    public void onActivityDestroyed(Activity a) {
        // Only the tracked activity counts. Unregistering first stops further callbacks to a
        // controller whose activity is gone, then unsaved history is written.
        if (a == activity) {
            try {
                Application application = activity.getApplication();
                application.unregisterActivityLifecycleCallbacks(this);
                application.unregisterComponentCallbacks(this);
            } catch (Throwable t) {
            }
            adcDestroy(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity a) {
        // Marks the activity inactive, which isAdDisplaying treats as an ad being on screen after
        // a display.
        if (a == activity) {
            activityActive = false;
            adcPause();
        }
    }

    @Override
    public void onActivityResumed(Activity a) {
        if (a == activity) {
            activityActive = true;
            adcResume();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle b) {
    }

    /**
     * Updated for every activity started in the app, not only the tracked one.
     */
    public Activity currentActivity;
    @Override
    public void onActivityStarted(Activity activity) {
        currentActivity = activity;
        if (activity == this.activity) {
            activityActive = true;
            onStart();
        }
    }

    @Override
    public void onActivityStopped(Activity a) {
        // Forwards only the tracked activity's stop; onStop records stopTime even when it exits
        // early.
        if (a == activity) {
            activityActive = false;
            onStop();
        }
    }

    // ------- End ActivityLifecycleCallbacks interfaces --------------------

    Handler getHandler() {
        return handler;
    }

    /**
     * Neutral cancel button only; any exception while building or showing is swallowed.
     */
    private void showAlert(String e) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity).setMessage(e).setTitle("AdControl").setCancelable(
                    true).setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
            AlertDialog dlg = builder.create();
            dlg.show();
        } catch (Throwable t2) {
        }
    }

    /**
     * Dialogs must be created on the main thread, so calls from worker threads are posted through
     * runOnUiThread.
     */
    protected void errorAlert(final String e) {
        try {
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                showAlert(e);
            } else {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        showAlert(e);
                    }
                });
            }
        } catch (Throwable t2) {
        }
    }

    /**
     * Accumulates messages for retrieval through configError while also logging each one.
     */
    protected void logConfigError(String str) {
        if (configError == null)
            configError = new StringBuffer(str);
        else
            configError.append("\n" + str);
        Log.e("CONFIGURATION ERROR", str);
    }

    protected void logError(String str) {
        Log.e("MWAdNetController", str);
        if (alertOnErrors)
            errorAlert(str);
        sendAC2Event(str);
    }

    /**
     * The message is logged three times at error level and appended to criticalError. It is shown
     * in a dialog in test mode or when alertOnErrors is set, and forwarded with the throwable's
     * message through sendAC2Event, which drops it unless ac2events is on.
     */
    protected void logCriticalError(String str, Throwable t) {
        Log.e("MWAdNetController", "*CRITICAL ERROR:" + str);
        Log.e("MWAdNetController", "*CRITICAL ERROR:" + str);
        Log.e("MWAdNetController", "*CRITICAL ERROR:" + str);
        if (criticalError == null)
            criticalError = new StringBuffer(str);
        else
            criticalError.append("\n" + str);
        if (testMode || alertOnErrors) {
            if (t != null)
                t.printStackTrace();
            errorAlert(str);
        } else {
            if (t != null)
                t.printStackTrace();
        }
        if (t != null)
            sendAC2Event("*CRITICAL ERROR:" + str + " - " + t.getMessage());
        else
            sendAC2Event("*CRITICAL ERROR:" + str);
    }

    protected void log(String str) {
        if (logging)
            Log.e("MWAdNetController", str);
    }

    /**
     * Pure membership test on network name; the stored values are empty strings.
     */
    protected boolean isNetDisabled(String netName) {
        if (disabledNets == null)
            return false;
        String s = disabledNets.get(netName);
        if (s != null)
            return true;
        return false;
    }

    //==================================================================================================
    // Screen metrics

    public int getRawScreenHeight() {
        // On API 17+ this is the longer side of the real display size, which includes system bars,
        // so the result does not depend on orientation. Example: a 1080 by 2340 real size gives
        // 2340. Older versions call getRawHeight by reflection. Zero on failure.
        try {
            Display currentDisplay = activity.getWindowManager().getDefaultDisplay();
            if (Build.VERSION.SDK_INT >= 17) {
                Point size = new Point();
                currentDisplay.getRealSize(size);
                int x = size.x;
                int y = size.y;
                return (x > y) ? x : y;
            } else {
                Method m = Display.class.getMethod("getRawHeight");
                return (Integer) m.invoke(currentDisplay);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return 0;
    }

    public int getRawScreenWidth() {
        // Mirror of getRawScreenHeight that returns the shorter side; for 1080 by 2340 it gives
        // 1080.
        try {
            Display currentDisplay = activity.getWindowManager().getDefaultDisplay();
            if (Build.VERSION.SDK_INT >= 17) {
                Point size = new Point();
                currentDisplay.getRealSize(size);
                int x = size.x;
                int y = size.y;
                return (x < y) ? x : y;
            } else {
                Method m = Display.class.getMethod("getRawWidth");
                return (Integer) m.invoke(currentDisplay);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return 0;
    }

    public int calculateHeight() {
        // Starts from heightPixels, which shrinks when system bars take space, and swaps in the
        // raw value when it is positive. On API 17+ the result is therefore the longer display
        // side.
        try {
            DisplayMetrics dm = new DisplayMetrics();
            Display d = activity.getWindowManager().getDefaultDisplay();
            d.getMetrics(dm);
            int h = dm.heightPixels;
            if (Build.VERSION.SDK_INT >= 11) {
                int raw = getRawScreenHeight();
                if (raw > 0)
                    h = raw; // use raw, the metrics is decreased if there is a tab bar, menu bar or status bar
            }
            return h;
        } catch (Throwable t) {
        }
        return 0;
    }

    public int calculateWidth() {
        // Same as calculateHeight but for width, giving the shorter side on API 17+.
        try {
            DisplayMetrics dm = new DisplayMetrics();
            Display d = activity.getWindowManager().getDefaultDisplay();
            d.getMetrics(dm);
            int w = dm.widthPixels;
            if (Build.VERSION.SDK_INT >= 11) {
                int raw = getRawScreenWidth();
                if (raw > 0)
                    w = raw; // use raw, the metrics is decreased if there is a tab bar, menu bar or status bar
            }
            return w;
        } catch (Throwable t) {
        }
        return 0;
    }

    public double calculateScreenDiagonal() {
        // Pixel diagonal divided by densityDpi gives inches. Example: 1200 by 1920 at 240 dpi
        // gives sqrt(1,440,000 + 3,686,400), about 2264.2 px, which is about 9.43 in. Failure
        // returns -1.0, which isTablet treats as not a tablet.
        try {
            DisplayMetrics dm = new DisplayMetrics();
            Display d = activity.getWindowManager().getDefaultDisplay();
            d.getMetrics(dm);
            int dens = dm.densityDpi;
            int w = calculateWidth();
            int h = calculateHeight();
            double ph = (double) (w * w) + (double) (h * h);
            double unroot = Math.sqrt(ph);
            unroot = unroot / (double) dens;
            return unroot;
        } catch (Throwable t) {
        }
        return -1.0d;
    }

    public boolean isTablet() {
        // A tablet needs a diagonal of at least 7 inches, a short side of at least 768 times
        // density pixels and a long side of at least 1024 times density pixels. Example: 1200 by
        // 1920 at density 1.5 checks 1200 against 1152 and 1920 against 1536, so it is a tablet.
        try {
            double inches = calculateScreenDiagonal();
            if (inches < 7.0d)
                return false;
            int w = calculateWidth();
            int h = calculateHeight();
            if (w > h) {
                int temp = w;
                w = h;
                h = temp;
            }

            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

            // check for minimum width and height
            if (w < (768 * metrics.density))
                return false;
            if (h < (1024 * metrics.density))
                return false;

            return true;
        } catch (Throwable t2) {
        }
        return false;
    }

    //======= source methods -------------------------------------------------------------
    private boolean shouldStartSource(MWAdNetAdapter a) {
        // A source starts if it has an active tier, belongs to any tier, is the backup or
        // amazonBidderAdapter, is listed in backups, or test mode is on. Null and unusable
        // adapters never start.
        boolean startSource = false;
        if (a == null)
            return false;
        if (a.unusable)
            return false;
        if (a.activeTier != null)
            startSource = true;
        else if (a.tiers != null && a.tiers.size() > 0)
            startSource = true;
        else if (a == backupSource)
            startSource = true;
        else if (a == amazonBidderAdapter)
            startSource = true;
        else if (backups != null && backups.contains(a))
            startSource = true;
        else if (this.testMode)
            startSource = true;
        return startSource;
    }

    public void activateSources() {
        // Runs on the UI thread through ActivateTask. With no sources it only marks the controller
        // ready, so later displays fall through to internal ads.
        log("activateSources");
        if (sources == null) {
            ready = true;
            return;
        }
        // Runs before any adapter starts, so missing Play services is reported (when alerts are
        // allowed) before the adapters that depend on it fail.
        testForPlayServices();
        ArrayList<MWAdNetAdapter> sourcesToTakeoutOfService = null;
        for (int idx = 0; idx < sources.size(); idx++) {
            MWAdNetAdapter a = null;
            try {
                a = sources.get(idx);
            } catch (Throwable t) {
            }
            if (shouldStartSource(a)) {
                boolean started;
                try {
                    // Skips sources already enabled, such as the rapid-ad backup started in
                    // initRapidAds, so startNet is not called twice.
                    if (a.enabled)
                        continue;
                    log("Starting " + a.sourceName);
                    started = a.startNet();
                } catch (Throwable t) {
                    t.printStackTrace();
                    logCriticalError("startNet exception", t);
                    started = false;
                }
                if (started)
                    a.enabled = true;
                else {
                    // delay taking out of service until we're not in for loop
                    if (sourcesToTakeoutOfService == null) {
                        sourcesToTakeoutOfService = new ArrayList<MWAdNetAdapter>();
                    }
                    if (a != null) {
                        sourcesToTakeoutOfService.add(a);
                    }
                }
            }
        }

        // Failed sources are collected during the loop and disabled afterwards.
        if (sourcesToTakeoutOfService != null) {
            // take out of service
            for(MWAdNetAdapter a : sourcesToTakeoutOfService){
                takeSourceOutOfService(a);
            }
        }

        if (!testMode) {
            // Lets a later activateReward() post StartRewardTierTask itself instead of waiting for
            // this method.
            _startRequestProcess = true;
            if( bidderTier != null)
                bidderTier.startRequests();
            boolean ok = startTierProcessing();
            requestBackup();

            // The rewarded tier starts 5 s after an ordinary tier started successfully, or after
            // 100 ms when none started. StartRewardTierTask still requires _canActivateReward.
            if (rewardedTier != null) {
                if (ok) {
                    handler.postDelayed(StartRewardTierTask, 5000);
                } else {
                    handler.postDelayed(StartRewardTierTask, 100);
                }
            }
            if (rewardedTiersThatHaveCalledActivate != null) {
                // Iterates a copy because activateReward(String) may append a different tier name
                // found by prefix match while the loop runs.
                ArrayList<String> _clone = new ArrayList<String>(rewardedTiersThatHaveCalledActivate);
                for (String tName : _clone) {
                    activateReward(tName);
                }
            }
        }
        ready = true;

        // The AdLimit analytics event is sent only when the user limits ad tracking; country 99
        // stands for an unknown country.
        if (analytics) {
            try {
                if (limitAdTracking) {
                    HashMap<String, String> params = new HashMap<String, String>();
                    if (adParams.getCountry() != null)
                        params.put("Country", adParams.getCountry());
                    else
                        params.put("Country", "99");
                    params.put("OS", Build.VERSION.RELEASE);
                    params.put("Device", Build.MODEL);
                    logEvent("AdLimit", params);
                }
            } catch (Throwable t2) {
            }
        }
        log("activateSources finished");
    }

    //==================================================================================================

    private boolean _canActivateReward = false;
    /**
     * Set once activateSources has begun request processing. Until then activateReward() only sets
     * _canActivateReward, the flag that StartRewardTierTask requires and that the activatereward
     * option can also set, and activateSources schedules the tier itself.
     */
    private boolean _startRequestProcess = false;

    /**
     * Index into backups used by requestBackup; requestError increments it and requestBackup wraps
     * it to 0.
     */
    protected int backupIdx;

    /**
     * True when the cached backup started at launch. displayBackup then reports the first display
     * from it as a RapidAd event with Method 2.
     */
    private boolean rapidAdInit;
    /**
     * Set while the first display waits on the backup. requestSuccess uses it to show the ad at
     * once, and displayBackup reports Method 1 while it is set.
     */
    private boolean rapidAdInProgress;
    /**
     * Allows one delayed retry of startTierProcessing per session; reinitialize clears it.
     */
    private boolean retriedTiers;
    /**
     * Usable adapters in Sources order. Every lifecycle call fans out over this list, and
     * takeSourceOutOfService disables adapters without removing them from it.
     */
    private ArrayList<MWAdNetAdapter> sources;
    /**
     * Every created adapter keyed by sourceName, unusable ones included. Backup names and the
     * per-source getters resolve through it.
     */
    private HashMap<String, MWAdNetAdapter> sourcesByName;
    private boolean sourcesProcessed;
    /**
     * At most one. A second usable instance is logged as a config error but stays in sources.
     */
    private MWAmazonBidderAdapter amazonBidderAdapter;

    private Runnable ParamTask = new Runnable() {
        // Removing callbacks cancels any other pending copy of this task, so posts from the
        // constructor and from reinitialize collapse into one run.
        public void run() {
            try {
                handler.removeCallbacks(ParamTask);
            } catch (Throwable t) {
            }
            paramsChanged();
        }
    };

    private Runnable RequestBackupTask = new Runnable() {
        // Removing pending copies means several scheduled retries collapse into one requestBackup
        // call.
        public void run() {
            try {
                handler.removeCallbacks(RequestBackupTask);
            } catch (Throwable t1) {
            }
            requestBackup();
        }
    };

    private Runnable ActivateTask = new Runnable() {
        // In verify mode the controller is only marked ready and no source is started.
        public void run() {
            if (verifyMode) {
                ready = true;
                return;
            }
            activateSources();
        }
    };

    private Runnable StartTierTask = new Runnable() {
        // Used for the single startup retry and for restarts after a tier ad is dismissed; pending
        // copies are cancelled first.
        public void run() {
            try {
                handler.removeCallbacks(StartTierTask);
            } catch (Throwable t) {
            }
            startTierProcessing();
        }
    };

    private Runnable StartRewardTierTask = new Runnable() {
        // Looks up the default (first) rewarded tier again, because reinitialize or a named lookup
        // may have replaced rewardedTier. Requests start only when activation is allowed, and
        // activated is set so the named display and availability paths skip activating it again.
        public void run() {
            rewardedTier = retrieveRewardedTier(null);
            try{
                handler.removeCallbacks(StartRewardTierTask);
            } catch( Throwable t ) { }
            if (rewardedTier != null && _canActivateReward) {
                if( rewardedTier.startRequests())
                    rewardedTier.activated = true;
            }
        }
    };

    private Runnable StartBidderTierTask = new Runnable() {
        // Posted after a bidder ad is dismissed, to restart bidder requests minAdTime minus 5 s
        // later.
        public void run() {
            try {
                handler.removeCallbacks(StartBidderTierTask);
            } catch (Throwable t) {
            }
            if (bidderTier != null)
                bidderTier.startRequests();
        }
    };

    private void finishParamsChanged() {
        // May run on the main thread or on the DelayParamsTask worker. Day tracking and parameter
        // processing happen on that thread, but source activation is always posted to the UI
        // thread.
        log("finishParamsChanged");
        initNewDay();
        processParams();
        activity.runOnUiThread(ActivateTask);
        adNetInit = true;
    }

    @Override
    public void paramsChanged() {
        if (gotParams)
            return;
        setCrashFlag(0);
        gotParams = true;
        if (!limitAdTrackingSet) {
            try {
                Thread t = new Thread(DelayParamsTask);
                t.start();
                return;
            } catch (Exception e) { /*never mind*/e.printStackTrace(); }
        }
        finishParamsChanged();
    }

    private Runnable DelayParamsTask = new Runnable() {
        // Polls every 50 ms until the tracking lookup finishes, then runs finishParamsChanged on
        // this worker thread. An interrupt ends the wait early and processing goes on.
        public void run() {
            try {
                log("DelayParamsTask");
                while (!limitAdTrackingSet) {
                    Thread.sleep(50);
                }
            } catch (Throwable t4) {
                t4.printStackTrace();
            }
            finishParamsChanged();
        }
    };

    protected void adcDestroy(Activity act) {
        // Writes unsaved last-network history; saveLastAdNets itself checks needSave as well.
        log("onDestroy");
        if (needSave)
            saveLastAdNets();
    }

    protected void adcPause() {
        // adStopStart is set when this controller launches its own internal-ad activity, so the
        // pause this causes is ignored and sources keep running. Otherwise each source is paused,
        // sources that throw are disabled, and every tier is paused.
        if (adStopStart) {
            log("onPause early exit");
            return;
        }
        log("onPause");
        if (sources == null)
            return;
        ArrayList<MWAdNetAdapter> sourcesToTakeoutOfService = null;
        for (int idx = 0; idx < sources.size(); idx++) {
            MWAdNetAdapter a = null;
            try {
                a = sources.get(idx);
                a.onPause();
            } catch (Throwable t) {
                logCriticalError("onPause exception", t);
                if (sourcesToTakeoutOfService == null)
                    sourcesToTakeoutOfService = new ArrayList<MWAdNetAdapter>();
                if (a != null)
                    sourcesToTakeoutOfService.add(a);
            }
        }

        if (sourcesToTakeoutOfService != null) {
            // take out of service
            for(MWAdNetAdapter a : sourcesToTakeoutOfService){
                takeSourceOutOfService(a);
            }
        }

        if (sourcesToTakeoutOfService != null) {
            // take out of service
            for(MWAdNetAdapter a : sourcesToTakeoutOfService){
                takeSourceOutOfService(a);
            }
        }

        try {
            if (tiers != null) {
                for (int idx = 0; idx < tiers.size(); idx++) {
                    tiers.get(idx).onPause();
                }
            }
            if (bannerTier != null) {
                bannerTier.onPause();
            }
            if (nativeTier != null) {
                nativeTier.onPause();
            }
            if( bidderTier != null ) {
                bidderTier.onPause();
            }
        } catch (Throwable t2) {
            logCriticalError("onPause exception", t2);
        }
    }

    protected void adcResume() {
        // An early-exit resume consumes the adStopStart marker and clears onStartSeen, so the next
        // pause or stop is handled normally.
        if (adStopStart) {
            log("onResume early exit");
            adStopStart = false;
            onStartSeen = false;
            return;
        }
        log("onResume");
        if (sources == null)
            return;
        ArrayList<MWAdNetAdapter> sourcesToTakeoutOfService = null;
        for (int idx = 0; idx < sources.size(); idx++) {
            MWAdNetAdapter a = null;
            try {
                a = sources.get(idx);
                a.onResume();
            } catch (Throwable t) {
                logCriticalError("onResume exception", t);
                if (sourcesToTakeoutOfService == null)
                    sourcesToTakeoutOfService = new ArrayList<MWAdNetAdapter>();
                if (a != null)
                    sourcesToTakeoutOfService.add(a);
            }
        }

        if (sourcesToTakeoutOfService != null) {
            // take out of service
            for(MWAdNetAdapter a : sourcesToTakeoutOfService){
                takeSourceOutOfService(a);
            }
        }

        if (sourcesToTakeoutOfService != null) {
            // take out of service
            for(MWAdNetAdapter a : sourcesToTakeoutOfService){
                takeSourceOutOfService(a);
            }
        }
        try {
            if (tiers != null) {
                for (int idx = 0; idx < tiers.size(); idx++) {
                    tiers.get(idx).onResume();
                }
            }
            if (bannerTier != null) {
                bannerTier.onResume();
            }
            if (nativeTier != null) {
                nativeTier.onResume();
            }
            if( bidderTier != null ) {
                bidderTier.onResume();
            }
        } catch (Throwable t2) {
            logCriticalError("onResume exception", t2);
        }
    }

    private boolean shouldReinitialize() {
        // True only when reinitialization is configured and the app stayed stopped longer than
        // that period. Example: reinitialize=10 gives 600,000 ms, so returning 11 minutes after
        // onStop reinitializes.
        if (stopTime == 0)
            return false;
        if (reinitializePeriod == 0)
            return false;
        long diff = System.currentTimeMillis() - stopTime;
        return (diff > reinitializePeriod);
    }

    private void reinitialize() {
        // Drops all pending handler work and the per-session source and tier state, then repeats
        // startup: the rapid-ad cache, a fresh AdParams2 inheriting the old listeners and timeout,
        // and ParamTask. The four impression depths go back to 0 and the slot counters to 1.
        try {
            handler.removeCallbacksAndMessages(null);
        } catch (Throwable t) {
        }

        startTime = System.currentTimeMillis();
        criticalError = configError = null;
        sources = null;
        sourcesByName = null;
        tiers = null;
        sourcesOutOfService = null;
        disabledNets = null;
        backupSource = null;
        rewardedTier = null;
        rewardedAdTiers = null;
        sourcesProcessed = false;
        amazonBidderAdapter = null;
        // Cleared so the MWX session-start signal is sent again for the new session.
        MWXSettings.startSessionSent = false;
        try {
            // The banner is cleared through the Unity wrapper when running under Unity, otherwise
            // through clearBanner, before bannerTier is dropped.
            if (bannerTier != null) {
                if (unity)
                    UnityAdControl.instance.clearBanner();
                else
                    clearBanner();
            }
        } catch (Throwable t) {
        }
        bannerTier = null;
        nativeTier = null;
        bidderTier = null;
        gotParams = false;
        ready = false;
        rapidAdDelay = 0;
        displayInternalCalled = 0;
        adsShown = 0;
        realAds = 0;
        retriedTiers = false;
        slotInterstitial = 1;
        slotRewarded = 1;
        slotBanner = 1;
        slotNative = 1;
        // re-init
        MWAdNetAdapter.amazonConfigured = false;
        initRapidAds();
        // The old object's listeners, this controller among them, are carried over so the new
        // params still reach paramsChanged.
        AdParams2 oldParams = adParams;
        adParams = new AdParams2(activity, paramsName);
        if (oldParams != null) {
            adParams.setListeners(oldParams.getListeners());
            if( oldParams.listenerTimeoutValue > 0 ) {
                adParams.setListenerTimeout(oldParams.listenerTimeoutValue);
            }
        }
        else
            adParams.addListener(this);
        if (adParams.ready)
            handler.postDelayed(ParamTask, 100);
        else
            handler.postDelayed(ParamTask, 5000);

        MWXContextualParamsUtil.setImpDepth(MWXContextualParamsUtil.AdType.MWX_BANNER, 0);
        MWXContextualParamsUtil.setImpDepth(MWXContextualParamsUtil.AdType.MWX_INTERSTITIAL, 0);
        MWXContextualParamsUtil.setImpDepth(MWXContextualParamsUtil.AdType.MWX_REWARDED, 0);
        MWXContextualParamsUtil.setImpDepth(MWXContextualParamsUtil.AdType.MWX_NATIVE, 0);
    }

    private void onStart() {
        // During the controller's own internal-ad launch the start is ignored but remembered in
        // onStartSeen, which tells onStop the stop/start pair has completed.
        if (adStopStart) {
            log("onStart early exit");
            onStartSeen = true;
            return;
        }
        log("onStart");
        if (sources == null)
            return;
        // When the app was away long enough, sources are not sent onStart; reinitialize replaces
        // them. checkLimitAdTracking refreshes the tracking flag in the background.
        if (shouldReinitialize()) {
            log("need to reinitialize");
            checkLimitAdTracking();
            reinitialize();
            return;
        }
        ArrayList<MWAdNetAdapter> sourcesToTakeoutOfService = null;
        for (int idx = 0; idx < sources.size(); idx++) {
            MWAdNetAdapter a = null;
            try {
                a = sources.get(idx);
                a.onStart();
            } catch (Throwable t) {
                logCriticalError("onStart exception", t);
                if (sourcesToTakeoutOfService == null)
                    sourcesToTakeoutOfService = new ArrayList<MWAdNetAdapter>();
                if (a != null)
                    sourcesToTakeoutOfService.add(a);
            }
        }

        if (sourcesToTakeoutOfService != null) {
            // take out of service
            for(MWAdNetAdapter a : sourcesToTakeoutOfService){
                takeSourceOutOfService(a);
            }
        }

        if (sourcesToTakeoutOfService != null) {
            // take out of service
            for(MWAdNetAdapter a : sourcesToTakeoutOfService){
                takeSourceOutOfService(a);
            }
        }

        try {
            if (tiers != null) {
                for (int idx = 0; idx < tiers.size(); idx++) {
                    tiers.get(idx).onStart();
                }
            }
            if (bannerTier != null) {
                bannerTier.onStart();
            }
            if (nativeTier != null) {
                nativeTier.onStart();
            }
            if( bidderTier != null ) {
                bidderTier.onStart();
            }
        } catch (Throwable t2) {
            logCriticalError("onStart exception", t2);
        }
    }

    private void onStop() {
        // Recorded before any early exit, so the reinitialize period always counts from the latest
        // stop.
        stopTime = System.currentTimeMillis();
        // While adStopStart is set, the stop is skipped unless the matching onStart was already
        // seen; in that case both markers are cleared and the stop is handled normally.
        if (adStopStart) {
            if (onStartSeen) {
                adStopStart = false;
                onStartSeen = false;
            } else {
                log("onStop early exit");
                return;
            }
        }
        log("onStop");
        // Saved on every stop because the process may be killed afterwards; it does nothing unless
        // something changed.
        saveLastAdNets();
        if (sources == null)
            return;
        ArrayList<MWAdNetAdapter> sourcesToTakeoutOfService = null;
        for (int idx = 0; idx < sources.size(); idx++) {
            MWAdNetAdapter a = null;
            try {
                a = sources.get(idx);
                a.onStop();
            } catch (Throwable t) {
                logCriticalError("onStop exception", t);
                if (sourcesToTakeoutOfService == null)
                    sourcesToTakeoutOfService = new ArrayList<MWAdNetAdapter>();
                if (a != null)
                    sourcesToTakeoutOfService.add(a);
            }
        }

        if (sourcesToTakeoutOfService != null) {
            // take out of service
            for(MWAdNetAdapter a : sourcesToTakeoutOfService){
                takeSourceOutOfService(a);
            }
        }
        try {
            if (tiers != null) {
                for (int idx = 0; idx < tiers.size(); idx++) {
                    tiers.get(idx).onStop();
                }
            }
            if (bannerTier != null) {
                bannerTier.onStop();
            }
            if (nativeTier != null) {
                nativeTier.onStop();
            }
            if( bidderTier != null ) {
                bidderTier.onStop();
            }
        } catch (Throwable t2) {
            logCriticalError("onStop exception", t2);
        }
    }

    protected boolean onBackPressed() {
        // Returns true as soon as one source consumes back, so later sources are not asked.
        // Sources that throw are disabled only when no source consumed the event.
        if (sources == null)
            return false;
        ArrayList<MWAdNetAdapter> sourcesToTakeoutOfService = null;
        for (int idx = 0; idx < sources.size(); idx++) {
            MWAdNetAdapter a = null;
            try {
                a = sources.get(idx);
                if (a.onBackPressed())
                    return true;
            } catch (Throwable t) {
                logCriticalError("onBackPressed exception", t);
                if (sourcesToTakeoutOfService == null)
                    sourcesToTakeoutOfService = new ArrayList<MWAdNetAdapter>();
                if (a != null)
                    sourcesToTakeoutOfService.add(a);
            }
        }

        if (sourcesToTakeoutOfService != null) {
            // take out of service
            for(MWAdNetAdapter a : sourcesToTakeoutOfService){
                takeSourceOutOfService(a);
            }
        }
        return false;
    }

    protected void logEvent(String eventName) {
        // Goes to the analytics agent found by setupFlurry when analytics is on, and to the host
        // whenever it implements MWAdEvents. A failing reflective call nulls the method so it is
        // not tried again.
        if (analytics) {
            try {
                if (FlurryLog != null)
                    FlurryLog.invoke(null, eventName);
            } catch (Throwable t) {
                FlurryLog = null;
            }
        }
        try {
            if (mwActivity instanceof MWAdEvents)
                ((MWAdEvents) mwActivity).logAdEvent(eventName, new HashMap());
        } catch (Throwable t) {
        }
    }

    protected void logEvent(String eventName, HashMap m) {
        // Parameterised form; it fails independently of the plain form, nulling only
        // FlurryLogParam.
        if (analytics) {
            try {
                if (FlurryLogParam != null)
                    FlurryLogParam.invoke(null, eventName, m);
            } catch (Throwable t) {
                FlurryLogParam = null;
            }
        }
        try {
            if (mwActivity instanceof MWAdEvents)
                ((MWAdEvents) mwActivity).logAdEvent(eventName, m);
        } catch (Throwable t) {
        }
    }

    protected void saveLastAdNets() {
        // Writes at most 8 request entries, 4 display entries and 3 each of banner and native
        // entries, newest first, under keys with the index appended (for example LastAdNet0).
        // Older higher-index keys are not removed.
        try {
            if (!needSave)
                return;
            SharedPreferences settings = activity.getSharedPreferences("MWAds", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            int max = adDisplayRequestArray.size() > 8 ? 8 : adDisplayRequestArray.size();
            for (int i = 0; i < max; i++)
                editor.putString("LastAdNet" + i, adDisplayRequestArray.get(i));
            max = adDisplayArray.size() > 4 ? 4 : adDisplayArray.size();
            for (int i = 0; i < max; i++)
                editor.putString("LastDNet" + i, adDisplayArray.get(i));
            if (lastBannerAdNet != null && lastBannerAdNet.size() > 0) {
                max = lastBannerAdNet.size() > 3 ? 3 : lastBannerAdNet.size();
                for (int i = 0; i < max; i++)
                    editor.putString("LastBannerNet" + i, lastBannerAdNet.get(i));
            }
            if (lastNativeAdNet != null && lastNativeAdNet.size() > 0) {
                max = lastNativeAdNet.size() > 3 ? 3 : lastNativeAdNet.size();
                for (int i = 0; i < max; i++)
                    editor.putString("LastNativeNet" + i, lastNativeAdNet.get(i));
            }
            needSave = false;
            editor.commit();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private void loadLastAdNets() {
        // Reads up to 8 request keys, 4 display keys and 8 each of banner and native keys,
        // skipping missing indexes.
        try {
            adDisplayRequestArray = new ArrayList<String>();
            adDisplayArray = new ArrayList<String>();
            SharedPreferences settings = activity.getSharedPreferences("MWAds", Context.MODE_PRIVATE);
            if (settings == null)
                return;
            for (int i = 0; i < 8; i++) {
                String result = settings.getString("LastAdNet" + i, null);
                if (result != null)
                    adDisplayRequestArray.add(result);
            }
            for (int i = 0; i < 4; i++) {
                String result = settings.getString("LastDNet" + i, null);
                if (result != null)
                    adDisplayArray.add(result);
            }
            for (int i = 0; i < 8; i++) {
                String result = settings.getString("LastBannerNet" + i, null);
                if (result != null)
                    lastBannerAdNet.add(result);
            }
            for (int i = 0; i < 8; i++) {
                String result = settings.getString("LastNativeNet" + i, null);
                if (result != null)
                    lastNativeAdNet.add(result);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private String formatDate(long msecs) {
        // GMT with a numeric zone offset, for the display_Time and dismiss_Time event fields.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf.format(new Date(msecs));
    }

    private void loadDemoData() {
        // Values already in memory win, and stored ones fill only null fields. adDismissed calls
        // this again after a demo ad so values stored while it was showing are picked up.
        try {
            SharedPreferences settings = activity.getSharedPreferences("MWAds", Context.MODE_PRIVATE);
            // only bring it over if not set
            if (mwGender == null)
                this.mwGender = settings.getString("MWGender", null);
            if (mwAgeRange == null)
                this.mwAgeRange = settings.getString("MWAgeRange", null);
            genderAskCount = settings.getInt("MWGenderAskCount", 0);
            ageAskCount = settings.getInt("MWAgeAskCount", 0);
        } catch (Throwable t) {
        }
    }

    protected String getCachedAdInfo() {
        // One "source=...; " segment per source holding a ready ad, with ad id, response info and
        // a positive price when present. Exceptions, such as sources being null, return an
        // explanatory message instead.
        StringBuilder ret = new StringBuilder();
        try {
            for (int idx = 0; idx < sources.size(); idx++) {
                MWAdNetAdapter a = sources.get(idx);
                if (!a.isAdReady())
                    continue;
                ret.append("source=" + a.sourceName);
                if (a.adID != null)
                    ret.append(" ad id=" + a.adID);
                String info = a.getAdResponseInfo();
                if (info != null)
                    ret.append(" response info=" + info);
                double d = a.getAdPrice();
                if (d > 0)
                    ret.append(" price=" + d);
                ret.append("; ");
            }
            return ret.toString();
        } catch (Throwable t) {
            return "Exception getting cache info:" + t.getLocalizedMessage();
        }
    }

    protected void sendAC2Event(String errorInfo) {
        // Sends only when ac2events is on and the host implements MWAdEvents; the text travels as
        // ac2info along with the library version.
        try {
            if (!ac2Events)
                return;
            if (!(mwActivity instanceof MWAdEvents))
                return;
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("td_session_event", "AC2Event");
            params.put("ac2info", errorInfo);
            params.put("ac2ver", AdControl2.VERSION);
            ((MWAdEvents) mwActivity).logAdData(params);
        } catch (Throwable t2) {
            t2.printStackTrace();
        }
    }

    protected void adDisplayEvent(MWAdNetAdapter a) {
        // Builds one analytics record per dismissed ad. The kind comes from the adapter flags,
        // checked in banner, native, rewarded order. A null adapter means an internal ad and adds
        // netavail, adblock and demo fields in place of network fields. Stored totals of displays
        // and revenue are attached to every record.
        try {
            if (!(mwActivity instanceof MWAdEvents))
                return;
            HashMap<String, Object> params = new HashMap<String, Object>();
            if (a != null && a.banners) {
                params.put("td_session_event", "Banner");
            } else if (a != null && a.nativeAds) {
                params.put("td_session_event", "NativeAd");
            } else if (a != null && a.rewarded) {
                params.put("td_session_event", "Rewarded");
            } else {
                params.put("td_session_event", "Ad");
            }
            if (deviceAdvertisingID != null) {
                params.put("idfa", deviceAdvertisingID);
                if (limitAdTracking)
                    params.put("limittracking", "1");
                else
                    params.put("limittracking", "0");
            }
            if (isWifiAvail())
                params.put("wifi", "Y");
            else
                params.put("wifi", "N");
            // Gives MWXSettings a context from the Unity activity when none was set, before the
            // MWX ID is read.
            if (MWXSettings.context == null && UnityAdControl.activity != null)
                MWXSettings.context = UnityAdControl.activity;
            params.put("mwx_global_id", RequestData.getProdMWXID());
            params.put("displayed", "Y");
            if (adParams.getCountry() == null)
                params.put("country", "99");
            else
                params.put("country", adParams.getCountry());
            if (carrierName != null && carrierName.length() > 0)
                params.put("carrier", carrierName);
            // Banner and native events carry no slot; full-screen ads report adsShown.
            if (a != null && !a.banners && !a.nativeAds) { // slot
                params.put("slot", String.valueOf(adsShown));
            }
            if (a != null) {
                params.put("network", a.netName);
                params.put("source", a.sourceName);
                params.put("response_time", a.responseTime);
                if (a.clicked)
                    params.put("clicked", "Y");
                else
                    params.put("clicked", "N");
                params.put("dismiss_Time", formatDate(a.dismissTime));
                params.put("display_Time", formatDate(a.displayTime));
                if (a.adID != null)
                    params.put("adid", a.adID);
                // Backup ads are labelled BACKUP, tier ads get the tier name and select value (U
                // when unset), and anything else Unknown.
                if (backupSource == a)
                    params.put("tier", "BACKUP");
                else if (a.activeTier != null) {
                    params.put("tier", a.activeTier.name);
                    if (a.activeTier.select == null)
                        params.put("tierselect", "U");
                    else
                        params.put("tierselect", a.activeTier.select);
                } else
                    params.put("tier", "Unknown");
                a.addInfoToEvent(params);
            } else { // internal ad
                if (internalClick)
                    params.put("clicked", "Y");
                else
                    params.put("clicked", "N");
                params.put("slot", String.valueOf(adsShown));
                params.put("network", "Internal");
                params.put("source", "Internal");
                params.put("tier", "Internal");
                params.put("display_Time", formatDate(internalDisplayTime));
                // dismissTime of this event is actually when internal ad was dismissed
                // we use last Time there was an ad shown
                params.put("dismiss_Time", formatDate(lastAdTime));
                if (demoAd == 1)
                    params.put("advertiser", "Gender");
                else if (demoAd == 2)
                    params.put("advertiser", "Age");
                if (isNetAvail())
                    params.put("netavail", "Y");
                else
                    params.put("netavail", "N");
                if (isAdBlocking())
                    params.put("adblock", "Y");
                else
                    params.put("adblock", "N");
            }
            if (placement != null)
                params.put("placement", placement);
            if (a != null && a.priceFloor > 0)
                params.put("pricefloor", String.valueOf(a.priceFloor));
            params.put("totadrev", String.valueOf(getTotalAdsRevenue(null)));
            params.put("totaddisp", String.valueOf(getTotalAdsDisplayed(null)));
            ((MWAdEvents) mwActivity).logAdData(params);
        } catch (Throwable t2) {
            t2.printStackTrace();
        }
    }

    private void clearCrashData() {
        // Clears the current-ad crash key after dismissal, keeping the last network under prev.
        mwActivity.setCrashString("ad", "");
        if (prevDispAdInfo != null)
            mwActivity.setCrashString("prev", prevDispAdInfo);
    }

    public void storeLastBannerAdNet(String netName) {
        // Newest first, with a GMT timestamp. Once the list holds more than three entries the
        // oldest is dropped before adding.
        needSave = true;
        try {
            if (lastBannerAdNet.size() > 3)
                lastBannerAdNet.remove(lastBannerAdNet.size() - 1);
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy HH:mm");
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            Date d = new Date();
            lastBannerAdNet.add(0, netName + " " + sdf.format(d));
        } catch (Throwable tt) {
        }
    }

    public void storeLastNativeAdNet(String netName) {
        needSave = true;
        try {
            if (lastNativeAdNet.size() > 3)
                lastNativeAdNet.remove(lastNativeAdNet.size() - 1);
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy HH:mm");
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            Date d = new Date();
            lastNativeAdNet.add(0, netName + " " + sdf.format(d));
        } catch (Throwable tt) {
        }
    }

    public void storeLastAdNet(String netName, String kind) {
        // Entries look like "D:name" followed by the GMT time, newest first. A kind starting with
        // R goes to the request list, and any kind starting with D, Dismiss included, goes to the
        // display list. These lists are not trimmed here; saveLastAdNets caps what is written.
        needSave = true;
        try {
            if (adDisplayRequestArray == null || adDisplayRequestArray.size() <= 0)
                adDisplayRequestArray = new ArrayList<String>();
            if (adDisplayArray == null || adDisplayArray.size() <= 0)
                adDisplayArray = new ArrayList<String>();
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy HH:mm", Locale.getDefault());
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            Date d = new Date();
            // kind == "Request" || "Display" || "Dismiss"
            if (kind.startsWith("R"))
                adDisplayRequestArray.add(0, "" + kind + ":" + netName + " " + sdf.format(d));
            else if (kind.startsWith("D"))
                adDisplayArray.add(0, "" + kind + ":" + netName + " " + sdf.format(d));
            //mark current info for crash
            if (kind.startsWith("D")) {
                this.mwActivity.setCrashString("ad", netName);
                prevDispAdInfo = netName;
            }
        } catch (Throwable t2) {
        }

        // The AdImp event uses only the first whitespace-separated token of the network name.
        if (analytics && kind.startsWith("D") && netName != null) {
            try {
                HashMap<String, String> params = new HashMap<String, String>();
                StringTokenizer st = new StringTokenizer(netName);
                String name = st.nextToken();
                params.put("Net", name);
                if (placement != null)
                    params.put("Placement", placement);
                logEvent("AdImp", params);
            } catch (Throwable t3) {
            }
        }
    }

    public String getLastAdNets() {
        // Order is displays, then requests, then banner entries prefixed "B:" and native entries
        // prefixed "N:", all comma separated. When every list is empty the result is "No ad".
        if ((adDisplayRequestArray == null || adDisplayRequestArray.size() == 0) &&
                (adDisplayArray == null || adDisplayArray.size() == 0) &&
                (lastBannerAdNet == null || lastBannerAdNet.size() == 0) &&
                (lastNativeAdNet == null || lastNativeAdNet.size() == 0)) {
            return "No ad";
        }
        StringBuilder sb = new StringBuilder();
        int max = adDisplayArray.size() > 4 ? 4 : adDisplayArray.size(); // shouldn't be more then 4
        for (int i = 0; i < max; i++) {
            if (i > 0)
                sb.append(", ");
            sb.append(adDisplayArray.get(i));
        }

        if (sb.length() > 0)
            sb.append(", ");

        max = adDisplayRequestArray.size() > 8 ? 8 : adDisplayRequestArray.size(); // shouldn't be more then 8
        for (int i = 0; i < max; i++) {
            if (i > 0)
                sb.append(", ");
            sb.append(adDisplayRequestArray.get(i));
        }

        if (lastBannerAdNet != null && lastBannerAdNet.size() > 0) {
            max = lastBannerAdNet.size() > 3 ? 3 : lastBannerAdNet.size();
            for (int i = 0; i < max; i++) {
                sb.append(", B:");
                sb.append(lastBannerAdNet.get(i));
            }
        }

        if (lastNativeAdNet != null && lastNativeAdNet.size() > 0) {
            max = lastNativeAdNet.size() > 3 ? 3 : lastNativeAdNet.size();
            for (int i = 0; i < max; i++) {
                sb.append(", N:");
                sb.append(lastNativeAdNet.get(i));
            }
        }
        return sb.toString();
    }

    private void setCrashFlag(int val) {
        // Written with commit so the value is on disk before a possible crash.
        try {
            SharedPreferences settings = activity.getSharedPreferences("MWAds", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("CrashFlag", val);
            editor.commit();
        } catch (Throwable t) {
        }
    }

    private int getCrashFlag() {
        // Zero when the preference is missing, which is treated as a clean previous launch.
        try {
            SharedPreferences settings = activity.getSharedPreferences("MWAds", Context.MODE_PRIVATE);
            if (settings == null)
                return 0;
            return settings.getInt("CrashFlag", 0);
        } catch (Throwable t) {
        }
        return 0;
    }

    /**
     * Resolved by reflection so the analytics agent is optional; all three stay null when its
     * class is absent.
     */
    private Class Flurry;
    private Method FlurryLog;
    private Method FlurryLogParam;

    private void setupFlurry() {
        try {
            Flurry = Class.forName("com.flurry.android.FlurryAgent");
            FlurryLog = Flurry.getDeclaredMethod("logEvent", new Class[]{String.class});
            FlurryLogParam = Flurry.getDeclaredMethod("logEvent", new Class[]{String.class, Map.class});
        } catch (Throwable t) {
            Flurry = null;
            FlurryLog = null;
            FlurryLogParam = null;
        }
    }

    private int getPositiveIntParam(JSONObject json, String name, int defalt) {
        // Negative values are logged as config errors but still returned. Missing or non-numeric
        // keys give the default.
        try {
            int num = json.getInt(name);
            if (num < 0)
                logConfigError("negative value for " + name);
            return num;
        } catch (Throwable t) {
        }
        return defalt;
    }

    private void initNewDay() {
        // Stores today's day-of-year in MWAds2, so only the first parameter load of a day sees
        // newDay true. Test mode always reports a new day.
        if (testMode) {
            newDay = true;
            return;
        }
        try {
            Calendar cal = Calendar.getInstance();
            int day = cal.get(Calendar.DAY_OF_YEAR);
            SharedPreferences settings = activity.getSharedPreferences("MWAds2", Context.MODE_PRIVATE);
            int prevDay = settings.getInt("LastAdDay", 0);
            if (prevDay == day) {
                newDay = false;
                return;
            }
            newDay = true;
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("LastAdDay", day);
            editor.commit();
        } catch (Throwable t) {
        }
    }
    //-------------------------------------------------------------------------------------

    private void processSources(JSONArray arr) {
        // Instantiates one adapter per Sources entry from its class name in this package. The
        // rapid-ad backup already in sourcesByName is kept and its duplicate entry skipped; other
        // duplicate names are config errors. Unusable adapters go only into sourcesByName. Entries
        // without a class or with an unknown class are skipped.
        log("processSources");
        unityBidding = false;
        vungleBidding = false;
        testForSupportV4();
        testForSupportV7Recycler();
        try {
            if (sources == null)
                sources = new ArrayList<MWAdNetAdapter>();
            if (sourcesByName == null)
                sourcesByName = new HashMap<String, MWAdNetAdapter>();
            for (int idx = 0; idx < arr.length(); idx++) {
                JSONObject json = arr.optJSONObject(idx);
                MWAdNetAdapter a;
                String className;
                try {
                    className = json.getString("class");
                } catch (Throwable t2) {
                    logConfigError("Source with no class");
                    continue;
                }
                try {
                    // The MWX2 class swap happens before loading, so one parameter set works with
                    // either adapter family.
                    if (MWX2) {
                        if (className.equals("MWMWXAdapter"))
                            className = "MWMWX2Adapter";
                        if (className.equals("MWMWXNativeAdapter"))
                            className = "MWMWX2NativeAdapter";
                    }
                    a = (MWAdNetAdapter) Class.forName("com.cyreno.advertising." + className).newInstance();
                } catch (Throwable t) {
                    // A missing Audience Network class gets a dedicated dialog, unless alerts are
                    // suppressed.
                    if (className.equals("MWFANAdapter")) {
                        if (t instanceof NoClassDefFoundError || t instanceof ClassNotFoundException) {
                            if (!noSupportAlert && AdControl2.BuildType != 1)
                                errorAlert("Missing AudienceNetwork dependency");
                        }
                    }
                    logConfigError("class not found, com.cyreno.advertising." + className);
                    continue;
                }
                String name = json.getString("name");
                if (name != null && sourcesByName.get(name) != null) {
                    if (backupSource != null && backupSource.sourceName != null) {
                        if (backupSource.sourceName.equals(name))
                            continue;
                    }
                    logConfigError("Duplicate source name: " + name);
                    continue;
                }
                a.init(this, activity, json, testMode);
                // if adapter disabled via params don't add to sources, just keep in sourcesByName
                if (!a.unusable)
                    sources.add(a);
                if (!a.unusable && a instanceof MWAmazonBidderAdapter) {
                    if (amazonBidderAdapter == null) {
                        amazonBidderAdapter = (MWAmazonBidderAdapter) a;
                    } else {
                        logConfigError("Only allowed to have one MWAmazonBidderAdapter configured at a time.");
                    }
                }
                sourcesByName.put(a.sourceName, a);
            }
        } catch (Throwable t3) {
            t3.printStackTrace();
            logConfigError("Exception processSources");
        }
        sourcesProcessed = true;
    }

    //====================================
    private boolean isAlwaysFinishActivitiesOptionEnabled() {
        // 1 means the developer option is on; errors and missing values count as off.
        int result = 0;
        try {
            if (Build.VERSION.SDK_INT >= 17) {
                result = Settings.System.getInt(activity.getApplicationContext().getContentResolver(),
                        Settings.System.ALWAYS_FINISH_ACTIVITIES, 0);
            } else {
                result = Settings.System.getInt(activity.getApplicationContext().getContentResolver(),
                        Settings.System.ALWAYS_FINISH_ACTIVITIES, 0);
            }
        } catch (Throwable t) {
        }

        if (result == 1) {
            return true;
        }
        return false;
    }

    //====================================
    private HashMap<String, String> soundOffDSPs;

    private void processDSPSoundOff(JSONArray arr) {
        // Stores lower-cased names as a set. silenceForDSP matches network names lower-cased and
        // bidder names as given.
        if (arr.length() == 0)
            return;
        soundOffDSPs = new HashMap<String, String>();
        for (int idx = 0; idx < arr.length(); idx++) {
            try {
                String dspName = arr.getString(idx);
                soundOffDSPs.put(dspName.toLowerCase(), "");
                log("DSP " + dspName + " will be silenced");
            } catch (Throwable t) {
            }
        }
    }

    private void processOptions(JSONObject json) {
        // Second-based options become milliseconds with floors. minadtime is raised to 6 s, so 4
        // becomes 6000. reinitialize, when set, is at least 5 minutes, so 2 becomes 300,000 ms.
        // bannerrefreshtime falls back to 25 s below 5. Any exception stops the remaining options
        // and is logged as a config error.
        log("processOptions");
        try {
            minAdTime = getPositiveIntParam(json, "minadtime", 20);
            minAdTime *= 1000;
            if (minAdTime < 6000) {
                log("minadtime cannot be < 6");
                minAdTime = 6000;
            }
            minAdTimeReward = getPositiveIntParam(json, "minadtimereward", 0);
            minAdTimeReward *= 1000;
            deadmanTime = getPositiveIntParam(json, "deadman", 62);
            deadmanTime *= 1000;
            int val = getPositiveIntParam(json, "analytics", 1);
            if (val == 1)
                analytics = true;
            internalAds = true;
            val = getPositiveIntParam(json, "internalads", 1);
            if (val == 0)
                internalAds = false;

            // to effectively use 'alwaysFinishActivities' option, minimum adDelayTime is 250ms
            adDelayTime = getPositiveIntParam(json, "addelaytime", 0);
            if (adDelayTime < 250 && alwaysFinishActivitiesOptionEnabled) {
                adDelayTime = 250;
                log("adDelayTime override");
            }
            log("addelaytime=" + adDelayTime);

            reinitializePeriod = getPositiveIntParam(json, "reinitialize", 0);
            if (reinitializePeriod > 0) {
                if (reinitializePeriod < 5)
                    reinitializePeriod = 5;
                reinitializePeriod = reinitializePeriod * 60 * 1000;
                log("reinitializePeriod=" + reinitializePeriod);
            }
            unityDisplayTimeout = getPositiveIntParam(json, "displaytimeout", 0);
            if (unityDisplayTimeout > 0) {
                unityDisplayTimeout = unityDisplayTimeout * 1000;
                log("unityDisplayTimeout=" + unityDisplayTimeout);
            }
            val = getPositiveIntParam(json, "trackmopub", 0);
            if (val == 1)
                MWAdTrackMoPub.TrackMoPub = true;
            else
                MWAdTrackMoPub.TrackMoPub = false;
            this.MoPubMOAT = true;
            val = getPositiveIntParam(json, "mopubmoat", 1);
            if (val == 0)
                this.MoPubMOAT = false;
            this.MoPubAVID = true;
            val = getPositiveIntParam(json, "mopubavid", 1);
            if (val == 0)
                this.MoPubAVID = false;
            val = getPositiveIntParam(json, "nosupportalert", 0);
            if (val == 1)
                noSupportAlert = true;
            else
                noSupportAlert = false;
            // alloweddemoasks is read from the whole parameter set, not from the Options object
            // passed in.
            allowedDemoAsks = adParams.getInt("alloweddemoasks", 0);
            if (hasBannerRefreshTimeBeenSet == false) {
                bannerRefreshTime = getPositiveIntParam(json, "bannerrefreshtime", 25);
                if (bannerRefreshTime < 5)
                    bannerRefreshTime = 25;
                bannerRefreshTime = bannerRefreshTime * 1000;
            }
            // Reset first so a parameter set without dspsoundoff silences nothing.
            soundOffDSPs = null;
            JSONArray arr = null;
            try {
                arr = json.getJSONArray("dspsoundoff");
            } catch (Throwable t) {
            }
            if (arr != null)
                processDSPSoundOff(arr);
            // Persisted only when it changes, so initRapidAds on the next launch sees the delay
            // before parameters load.
            int origDelay = rapidAdDelay;
            int newDelay = getPositiveIntParam(json, "rapidaddelay", 0);
            if (origDelay != newDelay) {
                try {
                    SharedPreferences settings = activity.getSharedPreferences("MWAds", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putInt("rapidaddelay", newDelay);
                    editor.commit();
                } catch (Throwable t3) {
                }
                rapidAdDelay = newDelay;
            }
            log("rapidaddelay=" + rapidAdDelay);
            try {
                appName = json.getString("appname");
            } catch (Throwable e) {
                appName = null;
            }
            if (appName == null) {
                logConfigError("Missing appname");
                appName = "";
            }
            try {
                appURL = json.getString("appurl");
            } catch (Throwable e) {
                appURL = null;
            }
            if (appURL != null) {
                // An appurl on the iOS store host is flagged as a warning only; the value is kept.
                if (appURL.indexOf("itunes.apple.com") != -1) {
                    logConfigError("Warning: These AdParams may not be for Android");
                }
            }
            if (appURL == null)
                appURL = "";
            // This only ever turns reward activation on; a later parameter set cannot turn it off.
            val = getPositiveIntParam(json, "activatereward", 0);
            if (val == 1)
                _canActivateReward = true;
            // check for mwx2
            val = getPositiveIntParam(json, "mwx2", 0);
            if (val == 1)
                MWX2 = true;
            else
                MWX2 = false;
            // check for mwx2 om
            val = getPositiveIntParam(json, "MWX2OM", 1); // The default value is 1 (on) instead of 0 (off)
            boolean omConsent = false;
            if (val == 1)
                omConsent = true;
            MWX2OMManager.setEnableOMFromOptions(omConsent);
            val = getPositiveIntParam(json, "ac2events", 0);
            if (val == 1)
                ac2Events = true;
            else
                ac2Events = false;
        } catch (Throwable t) {
            t.printStackTrace();
            logConfigError("Exception processOptions");
        }
    }

    private void processTiers(JSONArray arr) {
        // Sorts each usable tier by kind. One banner, one native and one bidder tier are allowed,
        // and extras are logged and dropped. Any number of rewarded tiers are kept, and the rest
        // are appended to tiers. A tier whose constructor throws is skipped, with its message
        // logged as a config error.
        log("processTiers");
        try {
            tiers = new ArrayList<MWAdNetTier>();
            int priority = -1; // Error check, make sure Tiers are defined in priority order
            for (int idx = 0; idx < arr.length(); idx++) {
                JSONObject json = arr.optJSONObject(idx);
                MWAdNetTier t;
                try {
                    t = new MWAdNetTier(this, json);
                    if (!t.unusable) {
                        if (t.banners) {
                            if (bannerTier != null)
                                logConfigError("Only one banner Tier allowed");
                            else
                                bannerTier = t;
                        } else if (t.rewarded) {
                            addRewardedTier(t);
                        } else if (t.nativeAds) {
                            if (nativeTier != null)
                                logConfigError("Only one native Tier allowed");
                            else
                                nativeTier = t;
                        } else if (t.bidder) {
                            if (bidderTier != null)
                                logConfigError("Only one bidder Tier allowed");
                            else {
                                // The bidder tier is wrapped in MWAdNetBidderTier after
                                // cleanupAdapters; if the wrapper is unusable no bidder tier is
                                // kept.
                                MWAdNetBidderTier.cleanupAdapters(t);
                                MWAdNetBidderTier mwAdNetBidderTier = new MWAdNetBidderTier(t);
                                if (!mwAdNetBidderTier.unusable) {
                                    bidderTier = mwAdNetBidderTier;
                                }
                            }
                        } else {
                            // Example: priorities 1, 3, 2 log an error for the third tier but
                            // still add it, and the running priority stays 3.
                            if (t.priority < priority)
                                logConfigError("Tiers are not in priority order");
                            else
                                priority = t.priority;
                            tiers.add(t);
                            t.index = tiers.size() - 1;
                        }
                    }
                } catch (Throwable t3) {
                    logConfigError(t3.getMessage());
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
            logConfigError("Exception processTiers");
        }
    }

    private void processBackup(JSONArray arr) {
        // Resolves Backup names through sourcesByName and keeps usable ones that no tier owns;
        // requestslot limits are cleared. The first kept entry is cached for rapid ads only when
        // rapidAdDelay is positive, otherwise the cache is deleted. backupSource keeps an earlier
        // choice unless that choice was rejected here, and otherwise becomes the first kept entry.
        log("processBackup");
        backups = new ArrayList<MWAdNetAdapter>();
        backupIdx = 0;
        MWAdNetAdapter firstBackup = null;
        try {
            for (int idx = 0; idx < arr.length(); idx++) {
                String n = arr.getString(idx);
                MWAdNetAdapter a = sourcesByName.get(n);
                if (a == null) {
                    logConfigError("Backup source not found: " + n);
                    continue;
                }
                if (a.tiers != null && a.tiers.size() > 0) {
                    logConfigError("Backup source already owned by a Tier");
                    backupSource = null;
                    continue;
                }
                if (a.unusable) {
                    if (backupSource == a)
                        backupSource = null;
                    continue;
                }
                if (a.requestSlotMin != 0 && a.requestSlotMax != 0) {
                    a.requestSlotMin = 0;
                    a.requestSlotMax = 0;
                    logConfigError(a.sourceName + " backup source cannot use requestslot");
                }
                backups.add(a);
                if (firstBackup == null)
                    firstBackup = a;
            }
        } catch (Throwable t) {
            logConfigError("Exception processBackup");
        }
        if (firstBackup != null && !firstBackup.unusable && rapidAdDelay > 0) {
            saveRapidAdInfo(firstBackup);
        } else {
            deleteRapidAdInfo();
            rapidAdDelay = 0;
        }
        if (backupSource == null)
            backupSource = firstBackup;
        if (backupSource != null)
            backupSource.backup = true;
    }

    private String getAppVersion() {
        // versionName of this package, or "0" when it cannot be read.
        try {
            Context context = activity.getApplicationContext();
            String packageName = context.getPackageName();
            PackageManager pMgr = context.getPackageManager();
            PackageInfo pInfo = pMgr.getPackageInfo(packageName, 0);
            return pInfo.versionName;
        } catch (Throwable t3) {
            return "0";
        }
    }

    private void processDisable(JSONArray arr) {
        // An entry applies when its version is appv. plus the app version, acv. plus the library
        // version, or equals the device model, manufacturer or OS release, ignoring case. Example:
        // "appv.2.1" applies when versionName is 2.1. In verify mode disabledNets is created but
        // stays empty.
        String ver = getAppVersion();
        Boolean v;
        for (int idx = 0; idx < arr.length(); idx++) {
            try {
                JSONObject jo = arr.getJSONObject(idx);
                String r = jo.getString("version");
                v = false;
                if (r.startsWith("appv.")) {
                    if (ver.equals(r.substring(5)))
                        v = true;
                }
                else if (r.startsWith("acv.")) {
                    if (AdControl2.VERSION.equals(r.substring(4)))
                        v = true;
                }
                if (!(v || r.equalsIgnoreCase(Build.MODEL) || r.equalsIgnoreCase(Build.MANUFACTURER) || r.equalsIgnoreCase(Build.VERSION.RELEASE)))
                    continue;
                JSONArray nets = jo.getJSONArray("nets");
                if (disabledNets == null)
                    disabledNets = new HashMap<String, String>();
                if (verifyMode)
                    continue;
                for (int i = 0; i < nets.length(); i++) {
                    String netName = nets.getString(i);
                    disabledNets.put(netName, "");
                }
            } catch (Throwable t2) {
                t2.printStackTrace();
                logConfigError("Exception processDisable");
            }
        }
    }

    protected void processParams() {
        // Options come first because processSources reads MWX2 and processBackup reads
        // rapidAdDelay. Backup resolves names through sourcesByName, so Sources must precede it.
        // Without Sources the method returns early and no tiers are built.
        log("processParams");
        JSONObject json = adParams.getSectionObject("Options");
        if (json != null) {
            processOptions(json);
        }
        JSONArray arr = adParams.getSectionArray("Disable");
        if (arr != null) {
            processDisable(arr);
        }
        arr = adParams.getSectionArray("Sources");
        if (arr == null) {
            logConfigError("No Sources found");
            return;
        }
        processSources(arr);
        arr = adParams.getSectionArray("Tiers");
        if (arr == null) {
            logConfigError("No Tiers found");
        } else {
            processTiers(arr);
        }
        arr = adParams.getSectionArray("Backup");
        if (arr == null) {
            log("No Backup source found");
        } else {
            processBackup(arr);
            if (backupSource != null)
                log("Backup source=" + backupSource.sourceName);
        }
        try {
            // A disabled backup network also loses its rapid-ad cache, so the next launch does not
            // start it early.
            if (backupSource != null && isNetDisabled(backupSource.netName)) {
                log("Disable rapid ad network");
                takeSourceOutOfService(backupSource);
                deleteRapidAdInfo();
                rapidAdDelay = 0;
            }
        } catch (Throwable t4) {
            t4.printStackTrace();
        }
    }

    private boolean privateDisplayAd(boolean displayInternalAsLast) {
        // Order: offline means internal only. Otherwise it tries the tiers (each with the price
        // override), the bidder tier, the backup, then the internal ad if allowed. realAds counts
        // only network ads. lastAdTime is stamped before trying, so even a failed attempt restarts
        // the minimum interval.
        log("privateDisplayAd");
        lastAdTime = SystemClock.uptimeMillis();
        if (!isNetAvail()) {
            log("no network for displayAd");
            if (displayInternal()) {
                adsShown++;
                return true;
            }
            return false;
        }
        // Sound is handled before any network display; restoreVolume undoes it on failure or
        // dismissal.
        silence();
        if (displayTiers()) {
            adsShown++;
            realAds++;
            return true;
        }
        if (tryBidderTier()) {
            adsShown++;
            realAds++;
            return true;
        }
        if (displayBackup()) {
            adsShown++;
            realAds++;
            return true;
        }
        if (displayInternalAsLast) {
            if (displayInternal()) {
                adsShown++;
                return true;
            }
        }
        return false;
    }

    public boolean isTimeForAd() {
        // Uptime based, so device sleep does not count. Example: with minAdTime 20000 and the last
        // ad 15 s ago, the result is false.
        long tm = SystemClock.uptimeMillis();
        if (tm - lastAdTime < minAdTime)
            return false;
        if (minAdTimeReward > 0) {
            if (tm - lastAdTimeReward < minAdTimeReward)
                return false;
        }
        return true;
    }

    public boolean isTimeForAd(int adTimeInSeconds) {
        // Caller-supplied interval in seconds; minAdTimeReward is ignored here.
        long tm = SystemClock.uptimeMillis();
        if (tm - lastAdTime < adTimeInSeconds * 1000)
            return false;
        return true;
    }

    private boolean rapidAd() {
        // Only called for the first display. A ready backup ad shows at once. If its request is in
        // flight, display is retried rapidAdDelay ms later and success is reported now. Otherwise
        // it returns false.
        if (rapidAdDelay == 0)
            return false;
        if (backupSource == null)
            return false;
        if (!backupSource.enabled || backupSource.unusable)
            return false;
        if (!isNetAvail())
            return false;
        if (backupSource.isAdReady()) {
            rapidAdInProgress = true;
            if (displayBackup()) {
                adWasDisplayed = true;
                mwActivity.adWasDisplayed();
                return true;
            }
        }
        if (backupSource.requestInProgress) {
            rapidAdInProgress = true;
            handler.postDelayed(DisplayTask, rapidAdDelay);
            return true;
        }
        return false;
    }

    public boolean continueAdDisplay() {
        // true means an ad was shown or a deferred attempt was scheduled. A deferred attempt that
        // fails reports itself through adDismissed(null, true).
        lastAdTime = SystemClock.uptimeMillis();
        if (audio == null) {
            try {
                audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            } catch (Throwable t) {
            }
        }
        displayAdCalled = true;
        log("adsShown=" + adsShown + " adParams.ready=" + adParams.ready + " adNetInit=" + adNetInit);
        // First display before parameters are processed: try the rapid ad, or process cached
        // parameters now and retry in 1 s.
        if (adsShown == 0 && !adParams.ready && !adNetInit) {
            log("first ad nets not ready");
            if (rapidAd())
                return true;
            if( adParams.cacheReady ) {
                paramsChanged();
                handler.postDelayed(DisplayTask, 1000);
                return true;
            }
        }
        if( adDelayTime <= 0 ) {
            // Without a delay, a first display that finds nothing gets one more rapid-ad chance
            // before the internal fallback. Volume is restored only when nothing shows at all.
            if( privateDisplayAd(false) == false ) {
                if( adsShown == 0 ) {
                    if( rapidAd())
                        return true;
                }
                if (displayInternal()) {
                    adWasDisplayed = true;
                    mwActivity.adWasDisplayed();
                    adsShown++;
                    return true;
                }
                restoreVolume();
                adWasDisplayed = false;
                return false;
            }
            adWasDisplayed = true;
            mwActivity.adWasDisplayed();
        }
        else {
            handler.postDelayed(DisplayTask, adDelayTime);
        }
        return true;
    }

    private Runnable DisplayTask = new Runnable() {
        // Deferred display that also allows the internal fallback. On failure, adDismissed(null,
        // true) gives the host a dismissal even though nothing showed, and skips the analytics
        // event.
        public void run() {
            try {
                handler.removeCallbacks(DisplayTask);
            } catch (Throwable t1) {
            }
            if (privateDisplayAd(true)) {
                adWasDisplayed = true;
                mwActivity.adWasDisplayed();
            } else {
                adWasDisplayed = false;
                adDismissed(null,true);
            }
        }
    };

    public boolean displayAd(Boolean checkTiming) {
        // Clears the display and dismissal flags of the previous ad. Timing is checked only when
        // asked.
        log("displayAd");

        adWasDisplayed = false;
        adWasDismissed = false;
        rapidAdInProgress = false;
        if (checkTiming && !isTimeForAd()) {
            log("displayad: not time for ad");
            return false;
        }
        return continueAdDisplay();
    }

    public boolean displayAdTime(int adTimeInSeconds) {
        // Same as displayAd but with a caller-given interval that ignores minAdTimeReward.
        log("displayAd");

        adWasDisplayed = false;
        adWasDismissed = false;
        rapidAdInProgress = false;
        if (!isTimeForAd(adTimeInSeconds)) {
            log("displayAdTime: not time for ad");
            return false;
        }
        return continueAdDisplay();
    }

    protected String getLastDisplayAdNetworkName() {
        if (lastDisplayNet == null)
            return "(None)";
        return lastDisplayNet;
    }

    //==================== rewarded methods here =====================================================================
    protected boolean displayRewardedAd() {
        // Uses the first rewarded tier, activating rewards on first use. No network means no
        // attempt.
        adWasDisplayed = false;
        adWasDismissed = false;
        if (! _canActivateReward) {
            activateReward();
        }
        rewardedTier = retrieveRewardedTier(null);
        if (rewardedTier == null)
            return false;
        if (!isNetAvail()) {
            log("no network unable to display rewarded");
            return false;
        }
        displayAdCalled = true;
        adWasDisplayed = rewardedTier.displayRewardedAd();
        return adWasDisplayed;
    }

    protected boolean displayRewardedAd(String name) {
        // Looks the tier up by name prefix and activates it on first use. A missing tier returns
        // false without attempting.
        adWasDisplayed = false;
        adWasDismissed = false;
        rewardedTier = retrieveRewardedTier(name);
        if (rewardedTier == null) {
            log("cannot display rewarded, no tier");
            return false;
        }
        if (!rewardedTier.activated) {
            activateReward(rewardedTier.name);
        }
        if (!isNetAvail())
            return false;
        displayAdCalled = true;
        adWasDisplayed = rewardedTier.displayRewardedAd();
        return adWasDisplayed;
    }

    protected String getLastRewardedAdNetworkName() {
        // Reads from whichever rewarded tier was looked up last.
        if (rewardedTier == null)
            return "(None)";
        if (rewardedTier.lastSourceDisplayed == null)
            return "(None)";
        return rewardedTier.lastSourceDisplayed.netName;
    }

    protected String getLastRewardedAdSourceName() {
        if (rewardedTier == null)
            return "(None)";
        if (rewardedTier.lastSourceDisplayed == null)
            return "(None)";
        return rewardedTier.lastSourceDisplayed.sourceName;
    }

    protected boolean getLastRewardedAdClicked() {
        if (rewardedTier == null)
            return false;
        if (rewardedTier.lastSourceDisplayed == null)
            return false;
        return rewardedTier.lastSourceDisplayed.clicked;
    }

    protected boolean isRewardedAdAvailable() {
        // Unlike the named form, this does not look the tier up again, so it checks whichever
        // rewarded tier was retrieved last.
        if (rewardedTier == null)
            return false;
        if (!isNetAvail())
            return false;
        if (! _canActivateReward) {
            activateReward();
        }
        return rewardedTier.isRewardedAdAvailable();
    }

    protected boolean isRewardedAdAvailable(String name) {
        rewardedTier = retrieveRewardedTier(name);
        if (rewardedTier == null)
            return false;
        if (!rewardedTier.activated) {
            activateReward(rewardedTier.name);
        }
        if (!isNetAvail())
            return false;
        return rewardedTier.isRewardedAdAvailable();
    }

    protected void activateReward() {
        // One-shot. It permits rewarded requests and, if request processing has already begun,
        // starts the first rewarded tier 100 ms later; otherwise activateSources schedules it.
        if (_canActivateReward)
            return; // already activated
        _canActivateReward = true;
        rewardedTier = retrieveRewardedTier(null);
        if (rewardedTier != null && _startRequestProcess) {

            handler.postDelayed(StartRewardTierTask, 100);
        }
    }

    protected void activateReward(String name) {
        // Starts the named tier's requests right away and records its name so activateSources can
        // replay the activation.
        if (rewardedTiersThatHaveCalledActivate == null) {
            rewardedTiersThatHaveCalledActivate = new ArrayList<String>();
        }
        this.rewardedTier = retrieveRewardedTier(name);
        if (this.rewardedTier != null) {
            this.rewardedTier.startRewardTierRequest();
            if (!rewardedTiersThatHaveCalledActivate.contains(this.rewardedTier.name))
                rewardedTiersThatHaveCalledActivate.add(this.rewardedTier.name);
        }
    }

    protected synchronized void addRewardedTier(MWAdNetTier tier) {
        // The first tier added becomes the default. A repeated name replaces the map value but
        // keeps its original position.
        if (rewardedAdTiers == null) {
            rewardedAdTiers = new LinkedHashMap<String, MWAdNetTier>();
        }
        if (rewardedTier == null) {
            rewardedTier = tier;
        }
        rewardedAdTiers.put(tier.name, tier);
    }

    protected synchronized MWAdNetTier retrieveRewardedTier(String name) {
        // A null or empty name gives the first inserted tier, even an unusable one. Otherwise it
        // returns the first usable tier whose name starts with the text. Example: tiers RewardA
        // and RewardB with name "Reward" give RewardA.
        if (rewardedAdTiers == null || rewardedAdTiers.size() == 0)
            return null;
        try {
            if (name == null || name.isEmpty()) {
                String key = rewardedAdTiers.entrySet().iterator().next().getKey();
                return rewardedAdTiers.get(key);
            }
            for (Map.Entry<String, MWAdNetTier> tier : rewardedAdTiers.entrySet()) {
                if (tier.getValue().name.startsWith(name) && !tier.getValue().unusable) {
                    return tier.getValue();
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return null;
    }

    //===============================================================================================================

    public synchronized List<String> getRewardedTierNames() {
        // Returns a copy, so callers cannot change the map's keys.
        List<String> names = new ArrayList<String>();
        if (rewardedAdTiers != null) {
            names.addAll(rewardedAdTiers.keySet());
        }
        return names;
    }

    protected boolean isAdDisplaying() {
        // After a display and before its dismissal, this is true while an internal ad shows or
        // while the tracked activity is inactive.
        if (!adWasDisplayed)
            return false;
        if (adWasDismissed)
            return false;
        if (internalAdShowing)
            return true;
        if (!activityActive)
            return true;
        return false;
    }

    protected boolean isNetAvail() {
        // Errors count as connected so display is still attempted; no active network counts as
        // offline.
        try {
            ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            if (ni != null && ni.isConnected())
                return true;
            return false;
        } catch (Throwable t) {
        }
        return true;
    }

    protected boolean isWifiAvail() {
        // Reports Wi-Fi unless the active network is mobile; no active network or an error also
        // reports Wi-Fi.
        try {
            ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            if (ni == null)
                return true;
            if (ni.getType() == ConnectivityManager.TYPE_MOBILE)
                return false;
            return true;
        } catch (Throwable t) {
        }
        return true;
    }

    private void sendOrderedAudioBroadcast(Intent i, boolean ordered) {
        // The pause command is sent unordered and the play command ordered.
        if (ordered)
            activity.sendOrderedBroadcast(i, null);
        else
            activity.sendBroadcast(i);
    }

    private void restoreVolume() {
        // Undoes silence(). Music stopped by the pause broadcast gets a play command; otherwise
        // audio focus is released. The saved volume is restored only when silence was forced or
        // app sound is off, the same cases in which silence() zeroed it. forceSilence is cleared
        // every time.
        if (audio == null)
            return;
        if (musicPaused) {
            try {
                if (localMusic && !audio.isMusicActive()) {
                    Intent i = new Intent("com.android.music.musicservicecommand");
                    i.putExtra("command", "play");
                    sendOrderedAudioBroadcast(i, true);
                } else {
                    if (audioListener != null)
                        audio.abandonAudioFocus((AudioManager.OnAudioFocusChangeListener) audioListener);
                }
                musicPaused = false;
            } catch (Throwable t) {
            }
        }
        if (volumeSilenced) {
            if (forceSilence || mwActivity.isSoundOn() == false) {
                try {
                    audio.setStreamVolume(AudioManager.STREAM_MUSIC, prevVolume, 0);
                } catch (Throwable t) {
                }
                volumeSilenced = false;
            }
        }
        forceSilence = false;
    }

    protected void updateSounds() {
        // Refreshes the cached sound flag from the host.
        sounds = mwActivity.isSoundOn();
    }

    private void silence() {
        // Saves the music volume, then returns early when app sound is on and silence is not
        // forced. Outside Unity with music playing, it broadcasts pause and blocks for 500 ms.
        // Music that stopped is marked for a later play command; otherwise transient ducking focus
        // is requested. If focus is refused nothing more changes. With Unity or no music, the
        // stream volume goes to zero.
        if (audio == null)
            return;

        try {
            prevVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        } catch (Throwable t) {
        }

        if (!forceSilence) {
            sounds = mwActivity.isSoundOn();
            if (sounds) {
                musicPaused = false;
                volumeSilenced = false;
                return;
            }
        }

        try {
            if (!unity && audio.isMusicActive()) {
                localMusic = false;
                musicPaused = false;
                Intent i = new Intent("com.android.music.musicservicecommand");
                i.putExtra("command", "pause");
                sendOrderedAudioBroadcast(i, false);
                Thread.sleep(500);
                if (!audio.isMusicActive()) {
                    // music stopped
                    localMusic = true;
                    musicPaused = true;
                    return;
                }
                audioListener = new AudioManager.OnAudioFocusChangeListener() {
                    @Override
                    public void onAudioFocusChange(int focusChange) {
                    }
                };
                if (audio.requestAudioFocus((AudioManager.OnAudioFocusChangeListener) audioListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    musicPaused = true;
                    return;
                }
            } else {
                try {
                    audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                } catch (Throwable t) {
                }
                volumeSilenced = true;
            }
        } catch (Throwable t) {
        }
    }

    /**
     * True when the pause broadcast really stopped music, so restoreVolume sends play instead of
     * abandoning focus.
     */
    private boolean localMusic;
    private boolean musicPaused;
    private boolean volumeSilenced;
    private boolean forceSilence;
    /**
     * Music volume saved by silence() and restored by restoreVolume.
     */
    private int prevVolume;
    /**
     * Focus listener kept so restoreVolume can abandon the same focus request.
     */
    private Object audioListener;

    protected void silenceForDSP(String netName, String bidder) {
        // Forces silence only while app sound is on, since silence() already mutes when sound is
        // off. The network name is compared lower-cased; the bidder name is compared as given.
        if (soundOffDSPs == null || soundOffDSPs.size() == 0)
            return;
        if (netName == null)
            return;
        if (soundOffDSPs.get(netName.toLowerCase()) != null && mwActivity.isSoundOn()) {
            this.log("silence ad network " + netName);
            forceSilence = true;
            silence();
            return;
        }
        if (bidder == null)
            return;
        if (soundOffDSPs.get(bidder) != null) {
            if (mwActivity.isSoundOn()) {
                this.log("silence DSP " + bidder);
                forceSilence = true;
                silence();
            }
            return;
        }
    }

    protected void reportClick(MWAdNetAdapter a) {
        // Internal ads report Internal as both source and network. Network ads also bump the click
        // count used for the contextual parameters of their ad type.
        try {
            if (mwActivity instanceof MWAdEvents) {
                if (a == null)
                    ((MWAdEvents) mwActivity).adClick("Internal", "Internal", placement);
                else
                    ((MWAdEvents) mwActivity).adClick(a.sourceName, a.netName, placement);
            }
            if (a != null) {
                if (a.rewarded)
                    MWXContextualParamsUtil.incClick(MWXContextualParamsUtil.AdType.MWX_REWARDED);
                else if (a.banners)
                    MWXContextualParamsUtil.incClick(MWXContextualParamsUtil.AdType.MWX_BANNER);
                else if (a.nativeAds)
                    MWXContextualParamsUtil.incClick(MWXContextualParamsUtil.AdType.MWX_NATIVE);
                else
                    MWXContextualParamsUtil.incClick(MWXContextualParamsUtil.AdType.MWX_INTERSTITIAL);
            }
        } catch (Throwable t) {
        }
    }

    protected void adExpired(MWAdNetAdapter a) {
        // Only an expired backup ad is handled here: a fresh backup request is made 1 s later.
        if (testMode)
            return;
        if (a == backupSource) {
            handler.postDelayed(RequestBackupTask, 1000);
            return;
        }
    }

    protected void adDismissed(MWAdNetAdapter a, boolean internalAd) {
        // Stamps the interval clock, or the reward clock for rewarded ads, and records the
        // last-click flag. Only if a display was pending does it restore audio, notify the host on
        // the main thread, log the event and restart the path that showed. Restarts wait minAdTime
        // minus 5 s; with minAdTime 20 s, requests resume 15 s after dismissal.
        if (a == null)
            lastAdTime = SystemClock.uptimeMillis();
        else if (a.rewarded)
            lastAdTimeReward = SystemClock.uptimeMillis();
        else
            lastAdTime = SystemClock.uptimeMillis();

        if (a != null) {
            if (a.clicked) {
                if( a.rewarded)
                    MWXContextualParamsUtil.setLastClick(MWXContextualParamsUtil.AdType.MWX_REWARDED,1);
                else
                    MWXContextualParamsUtil.setLastClick(MWXContextualParamsUtil.AdType.MWX_INTERSTITIAL,1);
            } else {
                if( a.rewarded)
                    MWXContextualParamsUtil.setLastClick(MWXContextualParamsUtil.AdType.MWX_REWARDED,0);
                else
                    MWXContextualParamsUtil.setLastClick(MWXContextualParamsUtil.AdType.MWX_INTERSTITIAL,0);
            }
        }
        if (!displayAdCalled) {
            if( a == null)
                logCriticalError("adDismissed without previous display call", null);
            else
                logCriticalError("adDismissed without previous display call source=" + a.sourceName, null);
            return;
        }
        displayAdCalled = false;
        restoreVolume();
        adWasDismissed = true;

        try {
            if (Looper.getMainLooper().getThread() == Thread.currentThread())
                mwActivity.adDismissed();
            else {
                log("switching to main thread for adDismissed");
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        mwActivity.adDismissed();
                    }
                });
            }
        } catch (Throwable t) {
        }

        clearCrashData();
        // true only for the failed deferred-display path; a real internal dismissal passes false
        // and gets an event.
        if (internalAd)
            return;

        if (demoAd > 0)
            loadDemoData();
        adDisplayEvent(a);
        demoAd = 0;

        if (testMode)
            return;

        if (a == null)
            return;

        // restart request flow again if necessary
        if (a == backupSource) {
            // Backup, rewarded, bidder and ordinary tier ads each restart their own request flow.
            // Rewarded tiers restart at once.
            handler.postDelayed(RequestBackupTask, minAdTime - 5000);
        } else if (a.rewarded && a.activeTier != null) {
            a.activeTier.startRewardTierRequest();
        } else if (a.bidder && (a.activeTier == bidderTier)) {
            handler.postDelayed(StartBidderTierTask, minAdTime - 5000);
        } else {
            try {
                if (a.tiers != null && a.tiers.size() > 1) { // one because activeTier takes care of one
                    for (MWAdNetTier t : a.tiers) {
                        t.clearAdapterState(a);
                    }
                }
            } catch (Throwable err) {
            }
            handler.postDelayed(StartTierTask, minAdTime - 5000);
        }
    }

    protected void adRewarded(MWAdNetAdapter a) {
        // Code 0 reports a granted reward to the host.
        lastAdTimeReward = SystemClock.uptimeMillis();
        mwActivity.adRewarded(0);
    }

    protected void adRewardedError(MWAdNetAdapter a) {
        // Code 1 reports a reward error to the host; the reward clock is still stamped.
        lastAdTimeReward = SystemClock.uptimeMillis();
        mwActivity.adRewarded(1);
    }

    protected void requestError(MWAdNetAdapter a) {
        // A failing backup moves to the next backup after 2 s when several exist, or retries the
        // same one after 15 s. Tier sources are handed to their active tier.
        if (testMode) {
            if (testListener != null)
                testListener.requestFailed(a.sourceName, a.requestErrorMsg);
            return;
        }
        if (a == backupSource) {
            log("backup request error");
            rapidAdInProgress = false;
            if (backups != null && backups.size() > 1) {
                backupIdx++;
                handler.postDelayed(RequestBackupTask, 2000);
            } else
                handler.postDelayed(RequestBackupTask, 15000);
            return;
        }
        if (a.activeTier != null)
            a.activeTier.requestError(a);
        else
            log("activeTier is null adapter: " + a.sourceName);
    }

    protected void requestSuccess(MWAdNetAdapter a) {
        // While the first display waits on the backup, success shows it 10 ms later, replacing the
        // rapidAdDelay timer. If an internal ad already showed during the wait, a RapidAdMiss
        // event reports the seconds since start.
        if (testMode) {
            if (testListener != null)
                testListener.requestSuccessfull(a.sourceName);
            return;
        }
        if (a == backupSource) {
            log("backup request success");
            if (adsShown == 0 && rapidAdInProgress && rapidAdDelay > 0) {
                log("RapidAd display now");
                try {
                    handler.removeCallbacks(DisplayTask);
                } catch (Throwable t) {
                }
                handler.postDelayed(DisplayTask, 10);
                return;
            }
            if (displayInternalCalled > 0 && rapidAdInProgress) {
                HashMap<String, String> params = new HashMap<String, String>();
                long l = System.currentTimeMillis() - startTime;
                log("RapidAd milliseconds=" + l);
                params.put("Seconds", String.valueOf((l / 1000)));
                if (adParams.getCountry() != null)
                    params.put("Country", adParams.getCountry());
                else
                    params.put("Country", "99");
                log("RapidAdMiss Event: " + params.toString());
                logEvent("RapidAdMiss", params);
            }
            rapidAdInProgress = false;
            return;
        }
        if (a.activeTier != null)
            a.activeTier.requestSuccess(a);
        else
            log("activeTier is null adapter: " + a.sourceName);
    }

    public ArrayList<String> getSourceNames() {
        // Outside test mode only InternalAd is listed. In test mode the list holds enabled,
        // usable, full-screen sources, plus InternalAd unless the only configured tier is
        // rewarded.
        if (sources == null || !testMode) {
            ArrayList<String> ret = new ArrayList<String>();
            ret.add("InternalAd");
            return ret;
        }
        ArrayList<String> ret = new ArrayList<String>();
        for (MWAdNetAdapter a : sources) {
            if (a.unusable)
                continue;
            if (!a.enabled)
                continue;
            if (a.banners || a.nativeAds)
                continue;
            ret.add(a.sourceName);
        }
        if (rewardedTier == null || tiers.size() != 0) {
            ret.add("InternalAd");
        }
        return ret;
    }

    public boolean requestAdFromSource(String name) {
        // Test-mode request of one source by name; InternalAd reports success at once when
        // internal ads are enabled.
        if (!testMode)
            return false;
        log("test request: " + name);
        if (name.equals("InternalAd")) {
            if (!internalAds)
                return false;
            if (testListener != null)
                testListener.requestSuccessfull("InternalAd");
            return true;
        }
        MWAdNetAdapter a = sourcesByName.get(name);
        if (a == null) {
            log("cannot find source");
            return false;
        }
        return a.preRequest(null);
    }

    public boolean displayAdFromSource(String name) {
        // Test-mode display of one source by name, with placement set to Test and sound handling
        // as in normal display.
        if (!testMode)
            return false;
        log("test display: " + name);
        adWasDismissed = false;
        adWasDisplayed = false;
        placement = "Test";
        displayAdCalled = true;
        if (name.equals("InternalAd")) {
            boolean ok = displayInternal();
            if (ok) {
                adsShown++;
                adWasDisplayed = true;
            }
            return ok;
        }
        MWAdNetAdapter a = sourcesByName.get(name);
        if (a == null) {
            log("cannot find source");
            return false;
        }
        silence();
        boolean ret = a.preDisplay(null);
        if (ret) {
            lastDisplayNet = a.netName;
            adsShown++;
            realAds++;
            adWasDisplayed = true;
            return true;
        }
        restoreVolume();
        return false;
    }

    //===============================================================================================================

    private boolean displayBackup() {
        // Sends a RapidAd event when this is the pending rapid display (Method 1) or the first
        // display after the cached backup started (Method 2); && binds before ||. Seconds is whole
        // elapsed seconds, so 3,700 ms reports 3.
        if (backupSource != null && backupSource.preDisplay(null)) {
            lastDisplayNet = backupSource == null ? "ERROR" : backupSource.netName;
            if (rapidAdInProgress || rapidAdInit && adsShown == 0) {
                HashMap<String, String> params = new HashMap<String, String>();
                long l = System.currentTimeMillis() - startTime;
                log("RapidAd milliseconds=" + l);
                params.put("Seconds", String.valueOf((l / 1000)));
                if (adParams.getCountry() != null)
                    params.put("Country", adParams.getCountry());
                else
                    params.put("Country", "99");
                if (rapidAdInProgress)
                    params.put("Method", "1");
                else
                    params.put("Method", "2");
                log("RapidAd Event: " + params.toString());
                logEvent("RapidAd", params);
            }
            rapidAdInProgress = false;
            incNextSlot(AdTypes.INTERSTITIAL);
            return true;
        }
        return false;
    }

    protected double getBidPrice() {
        // Zero when there is no bidder tier.
        if (bidderTier == null)
            return 0.0;
        return bidderTier.getAdPrice();
    }

    // if the bidder price or the backup price beats the tier price, display that one instead
    private boolean overrideOnPrice(MWAdNetTier t) {
        // Only the higher of the bidder and backup prices competes, and only when both it and the
        // tier price are non-zero; ties go to the backup. Example: tier 2.0, bidder 3.5, backup
        // 1.0 tries the bidder; if that fails it returns false and the tier is tried next.
        double backupPrice = 0;
        double bidderPrice = 0;
        if (backupSource != null)
            backupPrice = backupSource.getAdPrice();
        if (bidderTier != null)
            bidderPrice = bidderTier.getAdPrice();
        if (backupPrice == 0 && bidderPrice == 0)
            return false;
        double highest = 0;
        if (bidderPrice > backupPrice) {
            highest = bidderPrice;
            backupPrice = 0;
        } else {
            bidderPrice = 0;
            highest = backupPrice;
        }
        double tierPrice = t.getAdPrice();
        log("overrideOnPrice tierPrice=" + tierPrice + " highPrice=" + highest);
        if (highest != 0 && tierPrice != 0) {
            if (highest > tierPrice) {
                if (bidderPrice > 0) {
                    log("overrideOnPrice try bidder");
                    boolean ok = bidderTier.display();
                    if (ok) lastDisplayNet = bidderTier.lastSourceDisplayed == null ? "ERROR" : bidderTier.lastSourceDisplayed.netName;
                    return ok;
                } else if (backupPrice > 0) {
                    log("overrideOnPrice try backup");
                    return displayBackup();
                }
            }
        }
        return false;
    }

    private boolean displayTiers() {
        // The override runs before every tier, so a better bid can beat each tier in turn. Any
        // exception returns false, and display falls through to the bidder and backup.
        try {
            if (tiers != null) {
                MWAdNetTier t;
                for (int idx = 0; idx < tiers.size(); idx++) {
                    t = tiers.get(idx);
                    if (overrideOnPrice(t))
                        return true;
                    if (t.display()) {
                        lastDisplayNet = t.lastSourceDisplayed == null ? "ERROR" : t.lastSourceDisplayed.netName;
                        return true;
                    }
                }
            }
        } catch (Throwable t) {
        }
        return false;
    }

    private boolean tryBidderTier() {
        // Plain bidder display after every tier declined, with no price comparison.
        if (bidderTier != null) {
            if (bidderTier.display()) {
                lastDisplayNet = bidderTier.lastSourceDisplayed == null ? "ERROR" : bidderTier.lastSourceDisplayed.netName;
                return true;
            }
        }
        return false;
    }

    protected void handleRevenueTracking(AdTypes type, double price) {
        // Adds price/1000 to the running total, so a price of 2.5 adds 0.0025, and counts one
        // impression per type. Doubles are stored as raw long bits because SharedPreferences has
        // no double type. FIRST_REVENUE_DATE is written once.
        try {
            SharedPreferences settings = activity.getSharedPreferences("MWAds", Context.MODE_PRIVATE);
            SharedPreferences.Editor spEditor = settings.edit();
            // impression count and sum of revenue per ad type
            String key = "ADS_DISPLAYED_" + type.name();
            String rev = "ADS_REVENUE_" + type.name();
            String msg = type.name() + ", " + System.currentTimeMillis() + ", " + (price / 1000);
            log(msg);

            int totalDisplayed = settings.getInt(key, 0);
            double totalRevenue = Double.longBitsToDouble(settings.getLong(rev, 0));

            spEditor.putInt(key, totalDisplayed + 1);
            spEditor.putLong(rev, Double.doubleToRawLongBits(totalRevenue + (price / 1000)));

            long firstRevenueDate = settings.getLong("FIRST_REVENUE_DATE", 0);
            if (firstRevenueDate == 0) {
                spEditor.putLong("FIRST_REVENUE_DATE", System.currentTimeMillis());
            }
            spEditor.apply();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public int getTotalAdsDisplayed(AdTypes type) {
        // A null type sums the counts of all four ad types; errors return 0.
        try {
            SharedPreferences settings = activity.getSharedPreferences("MWAds", Context.MODE_PRIVATE);
            int total = 0;
            if( type != null ) {
                String key = "ADS_DISPLAYED_" + type.name();
                return settings.getInt(key, 0);
            }
            for( AdTypes b : AdTypes.values()) {
                String key = "ADS_DISPLAYED_" + b.name();
                total = total + settings.getInt(key, 0);
            }
            return total;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return 0;
    }

    public double getTotalAdsRevenue(AdTypes type) {
        // A null type sums all four revenue totals, each decoded from its stored long bits.
        try {
            SharedPreferences settings = activity.getSharedPreferences("MWAds", Context.MODE_PRIVATE);
            double total = 0;
            if( type != null ) {
                String key = "ADS_REVENUE_" + type.name();
                return Double.longBitsToDouble(settings.getLong(key, 0));
            }
            for( AdTypes b : AdTypes.values()) {
                String key = "ADS_REVENUE_" + b.name();
                total = total + Double.longBitsToDouble(settings.getLong(key, 0));
            }
            return total;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return 0;
    }

    private void switchOrientation(int newOrient) {
        // Only the old-style internal layout is changed: horizontal in landscape, vertical
        // otherwise.
        try {
            if (!internalAdShowing)
                return;
            LinearLayout linearLayout = (LinearLayout) activity.findViewById(mwActivity.getInternalAdLayoutId());
            if (linearLayout == null)
                return;
            if (newOrient == Configuration.ORIENTATION_LANDSCAPE)
                linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            else
                linearLayout.setOrientation(LinearLayout.VERTICAL);
        } catch (Throwable t4) {
        }
    }

    private boolean isInstalled(String id) {
        // Linear scan of every installed package; errors count as not installed.
        try {
            PackageManager pMgr = activity.getPackageManager();
            List<PackageInfo> pInfo = pMgr.getInstalledPackages(0);
            for (int idx = 0; idx < pInfo.size(); idx++) {
                PackageInfo pf = pInfo.get(idx);
                if (pf.packageName != null && pf.packageName.equals(id))
                    return true;
            }
        } catch (Throwable t) {
        }
        return false;
    }

    private boolean adBlockCalled;
    private boolean adBlock;

    private boolean isAdBlocking() {
        // Computed once and cached. A hosts file line mentioning either ad host marks blocking.
        // Otherwise the listed packages are checked, except on the one manufacturer exempted by
        // name, where the result is false without caching adBlock.
        if (adBlockCalled)
            return adBlock;
        adBlockCalled = true;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream("/etc/hosts")))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.contains("admob") || line.contains("mopub")) {
                    adBlock = true;
                    return adBlock;
                }
            }
        } catch (Throwable t) {
        }
        try {
            if (Build.MANUFACTURER.equalsIgnoreCase("lenovo"))
                return false;
            for (String adb : AD_BLOCK_APPS) {
                if (isInstalled(adb)) {
                    adBlock = true;
                    return adBlock;
                }
            }
        } catch (Throwable t) {
        }
        adBlock = false;
        return adBlock;
    }

    private void addEventParams(HashMap<String, String> params) {
        // Slot is the number this ad will get. RealAds is reported once real ads have started;
        // before that, Seconds since start.
        params.put("Slot", String.valueOf(adsShown + 1));
        if (adParams.getCountry() != null)
            params.put("Country", adParams.getCountry());
        else
            params.put("Country", "99");
        // when adsShown > 0 we switched to real ads
        if (adsShown > 0)
            params.put("RealAds", String.valueOf(realAds));
        else
            params.put("Seconds", String.valueOf((System.currentTimeMillis() - startTime) / 1000));
        params.put("AdBlock", String.valueOf(isAdBlocking()));
        params.put("Android", Build.VERSION.RELEASE);
        params.put("AdParams", adParams.status);
    }

    //===============================================================================================================
    protected boolean getInternalInfo() {
        // Cycles through the host's table. A row needs at least four strings: an image resource id
        // as text, then the click, tracking and backup URLs. Example: row 0 gives image id
        // "2130837504"? No; any unparsable id or short row resets the index to 0 and fails.
        if (internalAdNbr >= mwActivity.getMaxInternalAds())
            internalAdNbr = 0;
        ArrayList<String> info = mwActivity.getInternalAdInfo(internalAdNbr);
        if (info == null || info.size() < 4) {
            internalAdNbr = 0;
            return false;
        }
        internalAdNbr++;
        try {
            currentInternalImageID = Integer.parseInt(info.get(0));
        } catch (Throwable t2) {
            internalAdNbr = 0;
            return false;
        }
        currentInternalURL = info.get(1);
        currentInternalKochavaURL = info.get(2);
        backupInternalURL = info.get(3);
        return true;
    }

    private boolean showInternalDemo(){
        // setNoStartStop runs before startActivity so the lifecycle events caused by the
        // internal-ad activity are ignored.
        internalDisplayTime = System.currentTimeMillis();
        setNoStartStop();
        Intent intent = new Intent(activity.getBaseContext(), MWInternalAdActivity.class);
        intent.putExtra( "demoad", demoAd);
        activity.startActivity(intent);
        internalAdShowing = true;
        internalAdNbr++;
        if( !isNetAvail()) {
            try {
                logEvent("IntAdNoNet");
            } catch (Throwable t2) {
            }
        } else {
            HashMap<String, String> params = new HashMap<String, String>();
            addEventParams(params);
            logEvent("IntAd", params);
        }
        lastAdTime = SystemClock.uptimeMillis();
        internalAdCount++;
        storeLastAdNet("Internal", "D");
        return true;
    }

    private boolean displayInternalDemo(){
        // Needs demo ads allowed, a positive ask limit, at least one unanswered question, an API
        // level other than 26 and a network. Gender is asked before age, each up to
        // allowedDemoAsks times, and the counts are persisted before display.
        try {
            if( !allowDemoAds)
                return false;
            if( allowedDemoAsks < 1)
                return false;
            if( this.mwGender != null && mwAgeRange != null)
                return false;

            if( Build.VERSION.SDK_INT == 26)//Oreo
                return false;

            if (!isNetAvail()) {
                return false;
            }

            if (mwGender == null && genderAskCount < allowedDemoAsks) {
                demoAd = 1;
                genderAskCount++;
                SharedPreferences settings = activity.getSharedPreferences("MWAds", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt("MWGenderAskCount", this.genderAskCount);
                editor.commit();
                return showInternalDemo();
            }
            if (mwAgeRange == null && ageAskCount < allowedDemoAsks) {
                demoAd = 2;
                ageAskCount++;
                SharedPreferences settings = activity.getSharedPreferences("MWAds", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt("MWAgeAskCount", this.ageAskCount);
                editor.commit();
                return showInternalDemo();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return false;
    }

    private boolean displayNewStyleInternalAd() {
        // Skips entries whose click URL is a store link for an installed app, clearing lastAdTime
        // for each skip and logging IntAdHidden. Tablet creatives are used on tablets, and empty
        // creatives fall back to the phone portrait one. Any exception returns false.
        try {
            demoAd = 0;
            String imgurl = null, limgurl = null;
            String url = null;
            if (internalAdNbr >= internalCreative.size())
                internalAdNbr = 0;
            while (internalAdNbr < internalCreative.size()) {
                url = newInternalClickURL.get(internalAdNbr);
                currentInternalURL = url;
                if (!url.startsWith("market://details?id="))
                    break;
                if (!isInstalled(url.substring(url.indexOf("=") + 1)))
                    break;
                // app is already installed don't show
                lastAdTime = 0; // don't lock out next one
                logEvent("IntAdHidden");
                log("internal ad not shown, app installed");
                internalAdNbr++;
            }
            if (tablet) {
                if( internalCreativeTablet.size() > 0 )
                    imgurl = internalCreativeTablet.get(internalAdNbr);
                if( internalCreativeTabletLandscape.size() > 0 )
                    limgurl = internalCreativeTabletLandscape.get(internalAdNbr);
            } else {
                if( internalCreative.size() > 0 )
                    imgurl = internalCreative.get(internalAdNbr);
                if( internalCreativeLandscape.size() > 0 )
                    limgurl = internalCreativeLandscape.get(internalAdNbr);
            }
            if( imgurl == null || imgurl.isEmpty()) {
                imgurl = internalCreative.get(internalAdNbr);
            }
            if( limgurl == null || limgurl.isEmpty()) {
                limgurl = imgurl;
            }
            if (url == null) {
                log("no click url for internal ad");
                return false;
            }
            internalDisplayTime = System.currentTimeMillis();
            setNoStartStop();
            Intent intent = new Intent(activity.getBaseContext(), MWInternalAdActivity.class);
            intent.putExtra("creative", imgurl);
            intent.putExtra("lcreative", limgurl);
            intent.putExtra("clickurl", url);
            intent.putExtra("altclickurl", newInternalAltClickURL.get(internalAdNbr));
            intent.putExtra("kochavaurl", newInternalKochavaURL.get(internalAdNbr));
            intent.putExtra("impurl", newInternalImpressionURL.get(internalAdNbr));
            intent.putExtra("advertisingid", deviceAdvertisingID);
            intent.putExtra( "demoad", demoAd);
            activity.startActivity(intent);
            lastDisplayNet = "Internal";
            internalAdShowing = true;
            internalAdNbr++;
            if( !isNetAvail()) {
                try {
                    logEvent("IntAdNoNet");
                } catch (Throwable t2) {
                }
            } else {
                HashMap<String, String> params = new HashMap<String, String>();
                addEventParams(params);
                logEvent("IntAd", params);
            }
            lastAdTime = SystemClock.uptimeMillis();
            internalAdCount++;
            storeLastAdNet("Internal", "D");
            return true;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return false;
    }

    protected boolean displayInternal() {
        // Order: demo question ad, then the new-style JSON ads, then the host's old-style layout.
        // A thrown exception asks the host to skip the internal ad.
        try {
            log("displayInternal");
            demoAd = 0;
            internalClick = false;
            displayInternalCalled++;
            if( !internalAds)
                return false;
            if( displayInternalDemo()){
                lastDisplayNet = "Internal Demo";
                incNextSlot(AdTypes.INTERSTITIAL);
                return true;
            }
            if (newStyleInternalAd) {
                boolean ok = displayNewStyleInternalAd();
                if( ok )
                    incNextSlot(AdTypes.INTERSTITIAL);
                return ok;
            }
            if (!getInternalInfo())
                return false;
            // A store link for an app that is already installed is not shown, and lastAdTime is
            // cleared so the next attempt is not locked out.
            if (currentInternalURL.startsWith("market://details?id=")) {
                // don't show the internal ad if the app is already installed
                String url = currentInternalURL;
                url = url.substring(url.indexOf("=") + 1);
                if (isInstalled(url)) {
                    lastAdTime = 0; // don't lock out next one
                    logEvent("IntAdHidden");
                    log("internal ad not shown, app is installed");
                    return false;
                }
            }
            internalDisplayTime = System.currentTimeMillis();
            internalAdShowing = true;
            // The old-style ad replaces the activity's content view; the host's skip action
            // restores it.
            activity.setContentView(mwActivity.getInternalAdLayout());
            ImageButton btn = (ImageButton) activity.findViewById(mwActivity.getInternalAdButton());
            if( btn != null)
                btn.setImageResource(currentInternalImageID);
            switchOrientation(activity.getResources().getConfiguration().orientation);
            lastDisplayNet = "Internal";
            if( isNetAvail()) {
                HashMap<String, String> params = new HashMap<String, String>();
                addEventParams(params);
                logEvent("IntAd", params);
            } else {
                try {
                    logEvent("IntAdNoNet");
                } catch (Throwable t2) {
                }
            }
            lastAdTime = SystemClock.uptimeMillis();
            internalAdCount++;
            storeLastAdNet("Internal", "D");
            incNextSlot(AdTypes.INTERSTITIAL);
            return true;
        } catch (Throwable t) {
            try {
                mwActivity.internalAdSkipAction(null);
            } catch (Throwable t2) {
                t2.printStackTrace();
            }
            return false;
        }
    }
    //==================================================================================================

    protected int bannerRefreshTime;

    /**
     * Cached four-character privacy string; null until created or loaded.
     */
    private String ccpaPrivacyString = null;

    /**
     * Network interstitials shown this session, internal ads excluded.
     */
    private int realAds;
    /**
     * Milliseconds between interstitials, from minadtime with a 6 s floor.
     */
    private int minAdTime;
    private boolean newDay;

    /**
     * 0 for no demo ad, 1 for the gender question, 2 for the age question; passed to the
     * internal-ad activity and reported as advertiser.
     */
    private int demoAd;

    /**
     * Persisted ask counts, each capped by allowedDemoAsks.
     */
    private int ageAskCount;
    private int genderAskCount;
    private int allowedDemoAsks;

    private int internalAdCount;
    /**
     * Cleared by internalAdDismiss. It makes isAdDisplaying true and lets switchOrientation act.
     */
    protected boolean internalAdShowing;

    /**
     * Uptime milliseconds of the last interstitial attempt or dismissal; zero lets the next ad
     * through at once.
     */
    protected long lastAdTime;

    private boolean alertOnErrors;

    private boolean verifyMode;
    private boolean allowDemoAds;
    private String paramsName;


    /**
     * True while the tracked activity is started or resumed.
     */
    private boolean activityActive;
    /**
     * Milliseconds from minadtimereward; zero disables the reward gap in isTimeForAd.
     */
    private int minAdTimeReward;
    /**
     * From internalads; false blocks every internal ad path.
     */
    private boolean internalAds;
    private ArrayList<String> adDisplayRequestArray;
    private ArrayList<String> adDisplayArray;
    private ArrayList<String> lastBannerAdNet;
    private ArrayList<String> lastNativeAdNet;

    private void requestBackup() {
        // Leaves alone a backup that has a ready ad or a request in flight. Once ready, it picks
        // backups[backupIdx], wrapping to 0, and requests it. Before ready, only the current
        // backupSource, such as the rapid-ad one, can request.
        if (testMode)
            return;
        log("requestBackup");
        if (backupSource != null && backupSource.enabled) {
            if (backupSource.isAdReady() || backupSource.requestInProgress)
                return;
        }
        if (ready) {
            if (backups != null && backups.size() > 0) {
                if (backupIdx >= backups.size())
                    backupIdx = 0;
                backupSource = backups.get(backupIdx);
            }
        }
        if (backupSource != null && backupSource.enabled) {
            if (!backupSource.isAdReady() && !backupSource.requestInProgress)
                backupSource.preRequest(null);
        }
    }

    private boolean startTierProcessing() {
        // Starts the first tier that accepts. If none does, one retry is scheduled 5 s later per
        // session.
        log("startTierProcessing");
        try {
            if (tiers != null && tiers.size() > 0) {
                for( MWAdNetTier t : tiers) {
                    if( t == null)
                        continue;
                    if( t.startRequests()) {
                        t.activated = true;
                        return true;
                    }
                }
            }
            log("startTierProcessing: unable to startRequests on any Tier");
            if( ! retriedTiers ) {
                retriedTiers = true;
                handler.postDelayed(StartTierTask, 5000);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return false;
    }

    protected void tierFinished(MWAdNetTier t) {
        // Advances round-robin from the finished tier, wrapping to the first, with at most one
        // attempt per tier. Example: with three tiers, finishing index 2 tries 0, then 1, then 2.
        // Special tiers are ignored.
        log("tierFinished: " + t.name);
        if (tiers == null || tiers.size() == 0)
            return;
        if (t == bidderTier || t == rewardedTier || t == bannerTier || t ==nativeTier)
            return;

        try {
            MWAdNetTier c = t;
            for (int idx = 0; idx < tiers.size(); idx++) {
                if (c.index + 1 >= tiers.size()) {
                    log("reset to 1st Tier");
                    c = tiers.get(0);
                } else
                    c = tiers.get(c.index + 1);
                if (c.startRequests()) {
                    if (c.rewarded)
                        c.activated = true;
                    return;
                }
            }
        } catch (Throwable q) {
            q.printStackTrace();
        }
        log("tierFinished: unable to startRequests on any Tier");
    }

    protected void takeSourceOutOfService(MWAdNetAdapter a) {
        // Disables the adapter, removes it from backups and from backupSource, and calls
        // removeAdapter on the first entry of a.tiers once per tier it listed at the start. It
        // stays in sources.
        try {
            log("takeSourceOutOfService: " + a.sourceName);
            a.enabled = false;
            if (sourcesOutOfService == null)
                sourcesOutOfService = new ArrayList<MWAdNetAdapter>();
            sourcesOutOfService.add(a);
            if (a.tiers != null) {
                for (int cnt = a.tiers.size(); cnt > 0; cnt--) {
                    if (a.tiers.size() > 0)
                        a.tiers.get(0).removeAdapter(a);
                }
            }
            if (backups != null)
                backups.remove(a);
            if (backupSource == a)
                backupSource = null;
        } catch (Throwable t) {
            logCriticalError("Exception in takeSourceOutOfService", t);
        }
    }

    protected boolean isSourceConfiguredForNetwork(String net) {
        // Compares network names exactly, including disabled sources.
        if (sources == null) return false;

        for (int idx = 0; idx < sources.size(); idx++) {
            String sourceNet = sources.get(idx).netName;
            if (sourceNet.equals(net)) {
                return true;
            }
        }

        return false;
    }

    public String getAdResponseInfoFromSource(String srcName) {
        // Null when the name is unknown.
        MWAdNetAdapter source = sourcesByName.get(srcName);
        if (source == null)
            return null;
        else
            return source.getAdResponseInfo();
    }

    public long getResponseTimeFromSource(String srcName) {
        // Zero when the name is unknown.
        MWAdNetAdapter source = sourcesByName.get(srcName);
        if (source == null)
            return 0;
        else
            return source.responseTime;
    }

    public String getSDKVersionFromSource(String srcName) {
        MWAdNetAdapter source = sourcesByName.get(srcName);
        if (source == null)
            return "Unavailable";
        else
            return source.getSDKVersion();
    }
    public String getNetIDFromSource(String srcName) {
        MWAdNetAdapter source = sourcesByName.get(srcName);
        if ( source == null )
            return "(None)";
        else
            return source.netID;
    }
    public String getExtInfoFromSource(String srcName) {
        // adapterParams pretty-printed with indent 2, or "(None)".
        MWAdNetAdapter source = sourcesByName.get(srcName);
        if (source != null) {
            try {
                if (source.adapterParams != null)
                    return source.adapterParams.toString(2);
            } catch (Throwable t) {
            }
        }
        return "(None)";
    }
    public String getNetName(String srcName) {
        MWAdNetAdapter source = sourcesByName.get(srcName);
        if (source == null)
            return "(None)";
        else
            return source.netName;
    }

    /**
     * Set by setNoStartStop just before an internal-ad activity launches; the lifecycle handlers
     * consume it to skip the pause, stop, start and resume that follow.
     */
    private boolean adStopStart;
    /**
     * Counts internal display attempts; requestSuccess uses a positive value to detect a missed
     * rapid ad.
     */
    private int displayInternalCalled;
    /**
     * Set when onStart is skipped, so onStop knows the internal ad's stop/start pair has
     * completed.
     */
    private boolean onStartSeen;

    //--------------------------------------------------------------------------------------------------

    protected static void internalDismissed() {
        // Static entry point for the internal-ad activity; it does nothing when no controller
        // exists.
        MWAdNetController controller = _instance;
        if (controller != null)
            controller.internalAdDismiss();
    }

    protected static void internalAdClicked() {
        MWAdNetController controller = _instance;
        if (controller != null)
            controller.internalAdClick();
    }

    public void internalAdClick() {
        internalClick = true;
        reportClick(null);
    }

    public void internalAdDismiss() {
        // Passes false so the internal ad gets a full dismissal with its analytics event.
        internalAdShowing = false;
        adDismissed(null, false);
    }

    protected void setNoStartStop() {
        // Also tells the host to ignore its own stop/start during the internal ad.
        adStopStart = true;
        mwActivity.setNoStartStop();
    }

    public HashMap<String, MWAdNetAdapter> getSourcesByName() {
        return sourcesByName;
    }

    public Activity getActivity() {
        return activity;
    }

    public Boolean getNewDay() {
        return newDay;
    }

    public AdParams2 getAdParams() {
        return adParams;
    }

    public ArrayList<MWAdNetAdapter> getSources() {
        return sources;
    }

    public int getAdsShown() {
        return this.adsShown;
    }

    public int getRealAds() {
        return this.realAds;
    }

    public int getMinAdTime() {
        return this.minAdTime;
    }

    public void optOutCCPASaleOfData() {
        // Under GDPR it stores the not-set value and returns without touching sources. Otherwise
        // opt-out is written only if a string exists and differs, so null stays unset. Every
        // enabled noSale source is then disabled once sources are processed.
        log("optOutCCPASaleOfData");
        if( subjectToGDPR) {
            ccpaPrivacyString = ccpaNotSet;
            saveCCPA();
            return;
        }
        if( ccpaPrivacyString != null && ccpaPrivacyString.equals(ccpaOptOut) == false ) {
            ccpaPrivacyString = ccpaOptOut;
            saveCCPA();
        }
        try {
            if( sourcesProcessed ) {
                for( MWAdNetAdapter a : this.sources) {
                    if( a.enabled ) {
                        if( a.noSale)
                            takeSourceOutOfService(a);
                    }
                }
            }
        } catch (Throwable ignore){}
    }

    //Note this does NOT turn sources back on
    // they may still be noSale=true
    public void optInCCPASaleOfData() {
        // Under GDPR the not-set value is stored instead; otherwise opt-in is written unless it is
        // already set.
        log("optInCCPASaleOfData");
        if( subjectToGDPR) {
            ccpaPrivacyString = ccpaNotSet;
            saveCCPA();
            return;
        }
        if( ccpaPrivacyString != null && ccpaPrivacyString.equals(ccpaOptIn))
            return;
        ccpaPrivacyString = ccpaOptIn;
        saveCCPA();
    }

    public String createCCPAPrivacyString(boolean optOut) {
        // A stored four-character value wins over the argument, so a stored opt-out survives
        // createCCPAPrivacyString(false). Otherwise GDPR gives not-set, and optOut picks opt-out
        // or opt-in.
        String attempt = loadCCPA();
        if( attempt != null && attempt.length() == 4 ) {
            ccpaPrivacyString = attempt;
            return ccpaPrivacyString;
        }
        if( subjectToGDPR)
            ccpaPrivacyString = ccpaNotSet;
        else if( optOut)
            ccpaPrivacyString = ccpaOptOut;
        else
            ccpaPrivacyString = ccpaOptIn;
        saveCCPA();
        return ccpaPrivacyString;
    }

    public String getCCPAPrivacyString() {
        // Falls back to the default preference store and may still return null.
        if( ccpaPrivacyString == null)
            ccpaPrivacyString = loadCCPA();
        return ccpaPrivacyString;
    }

    private void saveCCPA(){
        // Written to the default store for other readers and to the activity's private store; both
        // use the same key.
        try {
            // Save to built in shared preferences
            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
            SharedPreferences.Editor editor = defaultSharedPreferences.edit();
            editor.putString(ccpaLocalKey, ccpaPrivacyString);
            editor.commit();
            // Save to AC2 shared preferences
            editor = activity.getPreferences(0).edit(); //AC2 shared preferences
            editor.putString(ccpaLocalKey, ccpaPrivacyString);
            editor.commit();
        } catch (Throwable t) {
            logCriticalError("problem saving CCPA string", t);
        }
    }

    private String loadCCPA(){
        // Reads only the default store, returning null when unset.
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        return defaultSharedPreferences.getString(ccpaLocalKey, null);
    }

    // Amazon Bidder
    void requestAmazonBid(){
        // Delegates only when amazonBidderAdapter was configured.
        if( amazonBidderAdapter != null ){
            amazonBidderAdapter.requestAmazonBid();
        }
    }

    // Amazon Bidder
    String getAmazonKeywords(double price){
        // Null when no amazonBidderAdapter is configured.
        if( amazonBidderAdapter != null ){
            return amazonBidderAdapter.getAmazonKeywords(price);
        }
        else return null;
    }

    /**
     * Names form the ADS_DISPLAYED_ and ADS_REVENUE_ preference keys, so renaming a constant
     * orphans stored totals.
     */
    public enum AdTypes {
        INTERSTITIAL, REWARDED, BANNER, NATIVE
    }

    public void incNextSlot(AdTypes type) {
        // Publishes the current slot as impression depth, then increments it. Example: the first
        // interstitial publishes depth 1 and leaves the counter at 2.
        switch (type) {
            case INTERSTITIAL:
                MWXContextualParamsUtil.setImpDepth(MWXContextualParamsUtil.AdType.MWX_INTERSTITIAL, slotInterstitial);
                slotInterstitial++;
                break;
            case REWARDED:
                MWXContextualParamsUtil.setImpDepth(MWXContextualParamsUtil.AdType.MWX_REWARDED, slotRewarded);
                slotRewarded++;
                break;
            case BANNER:
                MWXContextualParamsUtil.setImpDepth(MWXContextualParamsUtil.AdType.MWX_BANNER, slotBanner);
                slotBanner++;
                break;
            case NATIVE:
                MWXContextualParamsUtil.setImpDepth(MWXContextualParamsUtil.AdType.MWX_NATIVE, slotNative);
                slotNative++;
                break;
        }
    }

    public int getNextSlot(AdTypes type) {
        // The slot the next impression of that type will take.
        int slot;
        switch (type) {
            case INTERSTITIAL:
                slot = slotInterstitial;
                break;
            case REWARDED:
                slot = slotRewarded;
                break;
            case BANNER:
                slot = slotBanner;
                break;
            case NATIVE:
                slot = slotNative;
                break;
            default:
            slot = 0;
        }
        return slot;
    }

    /**
     * Starts itself in its constructor and fetches the bidder token once, logging a critical error
     * if the token contains a colon or comma.
     */
    private static class MWMWXAdapterAsync extends Thread {
        private Activity activity;
        private MWAdNetController controller;

        MWMWXAdapterAsync(Activity activity, MWAdNetController controller) {
            this.activity = activity;
            this.controller = controller;
            this.start();
        }

        public void run() {
            try {
                if( controller.FBToken == null ) {
                    controller.FBToken = BidderTokenProvider.getBidderToken(activity);
                    if( controller.FBToken != null ) {
                        controller.log("FBToken=" + controller.FBToken);
                        if( controller.FBToken.contains(":") ) {
                            controller.logCriticalError("FBToken contains :", null);
                        }
                        if( controller.FBToken.contains(",") ) {
                            controller.logCriticalError("FBToken contains ,", null);
                        }
                    }
                    else {
                        controller.log("FBToken is null");
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    protected void getFBToken(){
        // Data-processing options are set before the token is fetched. A privacy string whose
        // third character is Y gets the restricted option; anything else clears it. Only the first
        // call starts the thread.
        if( mwxAsync == null) {
            try {
                String ccpa = getCCPAPrivacyString();
                if( ccpa != null && ccpa.length() == 4 && ccpa.charAt(2) == 'Y') {
                    AdSettings.setDataProcessingOptions( new String[] {"LDU"}, 1, 1000);
                }
                else {
                    AdSettings.setDataProcessingOptions( new String[] { });
                }
            } catch (Throwable q) {
                q.printStackTrace();
            }
            mwxAsync = new MWMWXAdapterAsync(activity, this);
        }
    }

    protected void clearBanner() {
        // Exceptions from the banner tier are logged as critical and swallowed.
        try {
            if (bannerTier != null)
                bannerTier.clearBanner();
        } catch (Throwable t) {
            logCriticalError("Exception in clearBanner", t);
        }
    }

    protected View getBanner(Activity a) {
        // Null without a banner tier or when the tier throws.
        try {
            if (bannerTier == null)
                return null;
            return bannerTier.getBanner(a);
        } catch (Throwable t) {
            logCriticalError("Exception in getBanner", t);
        }
        return null;
    }

    public boolean getNative(Activity a, ACNativeAdRequest request) {
        // False without a native tier or when the tier throws.
        try {
            if ( nativeTier == null)
                return false;

            return nativeTier.getNative(a, request);
        } catch (Throwable t) {
            logCriticalError("Exception in getNative", t);
        }
        return false;
    }

    /**
     * Sets new asking time for banners
     * @param time - in seconds. Values less than 3 seconds are not accepted.
     */
    public void setBannerRefreshTime( int time ){
        // Marks the value as set by the caller so processOptions stops replacing it. Example: 2 is
        // raised to 3, giving 3000 ms.
        hasBannerRefreshTimeBeenSet = true;
        if( time < 3 ) time = 3; // minimum 3 seconds
        bannerRefreshTime = time * 1000; // keep track of milliseconds.
    }
}
