/*
 * Manages interstitial ads: one instance per ad unit id, cached in a static map, is loaded either
 * by a network request or from a JSON payload, and processAd routes each response to one of four
 * paths. An InterstitialAd bid is handed to the listener, which comes back through loadFANPayload;
 * a UnityAds markup load is started directly; a Vungle response only sets a flag; anything else is
 * loaded as HTML into the MraidInterstitialViewController. Load and failure callbacks from all
 * paths meet in onLoaded and onFailed, which share the adReady, adResponse and controller state
 * under the instance lock. showAd picks the first set flag among showFAN, showUnity, showVungle
 * and adReady. Callbacks from the third-party SDKs go through impression, click and dismissed,
 * which call the controller callbacks with a null controller, so tracking fires but the listener's
 * shown and clicked callbacks are skipped.
 */
package com.cyreno.mwx2.internal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.cyreno.mwx2.MWXInterstitial;
import com.cyreno.mwx2.MWXInterstitialListener;
import com.cyreno.mwx2.MWXSettings;
import com.cyreno.mwx2.internal.mraid.MraidInterstitialListener;
import com.cyreno.mwx2.internal.mraid.MraidInterstitialViewController;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.UnityAdsLoadOptions;
import com.unity3d.ads.UnityAdsShowOptions;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The entry point for interstitial ads.
 *
 * If an ad is loaded, then you can call showAd() to display the ad. In your listener callback
 * (onInterstitialLoaded) please disable all user-interaction and then call showAd(). This is to ensure that
 * the user can't click while an ad is transitioning to visibility. You should re-enable user-interaction
 * in your listener callback (onInterstitialDismissed).
 *
 * When calling getInterstitial, always save the returned reference so that you can re-load the ad when the listener
 * callback is called (onInterstitialFailed, onInterstitialDismissed).
 *
 * When you call getInterstitial again with the same adUnitId, a new Interstitial will NOT be returned. Instead,
 * it will return the existing Interstitial, if it exists.
 */
public class Interstitial extends MWXInterstitial implements MraidInterstitialListener, InterstitialAdListener, IUnityAdsLoadListener, IUnityAdsShowListener
{
    /**
     * Holder for the per-ad-unit cache. The map is created when getInterstitial or exists first
     * touches this class, and no code in this class removes entries, so each instance lives for
     * the whole process.
     */
    private static class Singleton
    {
        private static final Map<String, Interstitial> interstitialMap = new HashMap<>();
    }

    /**
     * Use this method to acquire an instance of an interstitial.
     * If the interstitial already exists, the previous configuration remains in effect.
     * @param context the context in which the interstitial is being created
     * @param adUnitId the ad unit identifier that the interstitial belongs to
     * @param parameters an optional map of parameters to further target ad content
     * @return the interstitial (a reference is kept for you)
     */
    public static Interstitial getInterstitial(final Context context, final String adUnitId, final Map<String, String> parameters)
    {
        // The global context is overwritten on every call, even when an existing instance is
        // returned.
        MWXSettings.context = context;

        // A second call with the same id returns the cached instance and ignores the new context
        // and parameters. A null id is a valid HashMap key and gets its own instance.
        Interstitial ad = Singleton.interstitialMap.get(adUnitId);
        if (ad == null)
        {
            ad = new Interstitial(context, adUnitId, parameters);
            Singleton.interstitialMap.put(adUnitId, ad);
        }

        return ad;
    }

    static public boolean exists(final String adUnitId)
    {
        return Singleton.interstitialMap.containsKey(adUnitId);
    }

    /**
     * Holds the application context set in the constructor. omManager is built from the context as
     * passed, not from this one.
     */
    private final Context context;
    private String hostname;
    private String adUnitId;
    private Map<String, String> parameters;
    private MWXInterstitialListener listener;
    /**
     * Only onLoaded sets this to true. onFailed, onDismiss and onDismissed clear it, so it is true
     * only between a successful load and a failure or dismissal.
     */
    private boolean adReady;
    private AdResponse adResponse;
    private DefaultRequestHandler requestHandler;
    private MraidInterstitialViewController mraidInterstitialViewController;
    private InterstitialAd FANAd;
    /**
     * Route flags that processAd resets on every response. showFAN is also set in loadFAN and
     * cleared in displayFANAd, so a single showAd displays an InterstitialAd at most once.
     */
    private boolean showFAN;
    private boolean showUnity;
    /**
     * A random id created for each UnityAds load and passed again at show time, so the show call
     * refers to the same loaded markup.
     */
    private String unityAdID;
    private boolean showVungle;
    MWX2OMManager omManager;

    public Interstitial(final Context context, final String adUnitId, final Map<String, String> parameters)
    {
        this.context = context.getApplicationContext();
        this.adUnitId = adUnitId;
        this.parameters = parameters;
        omManager = new MWX2OMManager(context);
    }

    @Override
    public void setHostname(String hostname)
    {
        this.hostname = hostname;
    }

    public String getAdUnitId()
    {
        return adUnitId;
    }

    @Override
    public void setListener(MWXInterstitialListener listener)
    {
        this.listener = listener;
    }

    @Override
    public boolean isAdReady()
    {
        return adReady;
    }

    public Map<String,String> getParameters()
    {
        return parameters;
    }

    public void setParameters(Map<String,String> parameters)
    {
        this.parameters = parameters;
    }

    /**
     * Delegates with no extras and swallows any Throwable, so a crash while building the request
     * never reaches the caller.
     */
    @SuppressLint("WrongThread")
    @Override
    public void loadAd()
    {
        try {
            loadAd(null);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public void loadAdFromActivity(final Activity activity)
    {
        // Posts the load to the UI thread of the given activity, so this returns before the
        // request is built.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadAd();
            }
        });
    }

    /**
     * Meant to be called by the listener after interstitialHasFANPayload, with the bid payload and
     * placement taken from the ad response.
     */
    @Override
    public void loadFANPayload(final Activity activity, final String payload, final String placement)
    {
        try {
            Log.e("MWX2","loadFANPayload");
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadFAN(activity, payload, placement);
                }
            });
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private void loadFAN(final Activity activity, final String payload, final String placement)
    {
        try {
            Log.e("MWX2","loadFAN placement=" + placement + " payload=" + payload);
            // The InterstitialAd is built with the activity, while the rest of the class keeps
            // only the application context.
            FANAd = new InterstitialAd(activity, placement);
            FANAd.loadAd(FANAd.buildLoadAdConfig()
                    .withAdListener(this)
                    .withBid(payload)
                    .build());
            // showFAN is set once the load request is issued. adReady, by contrast, becomes true
            // only when onAdLoaded reaches onLoaded.
            showFAN = true;
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public void onInterstitialDisplayed(Ad ad) { }

    /**
     * The reason sent to the fail URL has the form "FAN <code> <message>", built from the SDK
     * error.
     */
    @Override
    public void onError(Ad ad, AdError error) {
        try {
            Log.e("MWX2","FAN error = " + error);
            fail("FAN " + error.getErrorCode() + " " + error.getErrorMessage());
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public void onAdLoaded(Ad ad) {
        Log.e("MWX2","FAN loaded");
        onLoaded(mraidInterstitialViewController);
    }

    @Override
    public void onAdClicked(Ad ad) {
        // Goes through click(), which fires the click tracker but does not call
        // listener.onInterstitialClicked, because the controller passed is null.
        try {
            click();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public void onLoggingImpression(Ad ad) {
    }

    @Override
    public void onInterstitialDismissed(Ad ad) {
        try {
            Log.e("MWX2","FAN dismissed");
            // Routes through dismissed(), so the dismiss tracker fires and state is torn down
            // before the listener hears of it.
            dismissed();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public void loadAdPayloadFromActivity(final Activity activity, final String payload)
    {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Posted to the UI thread because loadAdPayload may create the controller's views.
                loadAdPayload(payload);
            }
        });
    }

    /**
     * Turns an array of single-pair objects into one map: from
     * [{"X-Adtype":"html"},{"X-CreativeId":"42"}] it builds {X-Adtype=html, X-CreativeId=42}. Only
     * the first key of each object is read, and a later duplicate key overwrites an earlier one.
     * An empty object or a non-object element throws an exception that the JSONException catch
     * does not handle, so it reaches loadAdPayload's catch.
     */
    private HashMap convertjsonArrayToMap(JSONArray jArray) {
        HashMap map = new HashMap();
        try {
            for (int i=0;i<jArray.length();i++){
                JSONObject jsonObj = (JSONObject)jArray.get(i);
                String key = jsonObj.keys().next();
                map.put(key,jsonObj.getString(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return map;
    }

    private String getMapValue(HashMap<String,String> map, String key)
    {
        String ans = map.get(key);
        // A missing header becomes "" rather than null, so the equals checks below cannot throw
        // and every setter gets a non-null string.
        return ans == null ? "" : ans;
    }

    // Synthesizes an ad response from the headers and payload of the passed-in mraid payload
    @Override
    public void loadAdPayload(String mraidPayload)
    {
        // Expects JSON shaped as {"ads":[{"headers":[...],"payload":"..."}]}. Only the first ad is
        // used, and a missing "ads" or "headers" array throws into the catch below.
        try {
            Log.e("MWX2","loadAdPayload");
            // Unlike loadAd, this reuses an existing controller and creates one only when none
            // exists.
            if (mraidInterstitialViewController == null) {
                mraidInterstitialViewController = new MraidInterstitialViewController(context, this, omManager);
            }
            JSONObject jsonObject = new JSONObject(mraidPayload);
            DefaultAdResponse adResponse = new DefaultAdResponse();
            JSONObject adsObject = jsonObject.getJSONArray("ads").getJSONObject(0);
            HashMap<String,String> headerMap = convertjsonArrayToMap(adsObject.getJSONArray("headers"));
            adResponse.setUrl("");
            adResponse.setClickTrackingUrl(getMapValue(headerMap,"X-Clickthrough"));
            adResponse.setImpressionTrackingUrl(getMapValue(headerMap,"X-Imptracker"));
            adResponse.setMWX2TrackerUrl((getMapValue(headerMap,"X-MWX-Tracker")));
            adResponse.setMWX2FailUrl((getMapValue(headerMap,"X-Failurl")));
            adResponse.setMWX2AdTimeout((getMapValue(headerMap,"X-AdTimeout")));
            adResponse.setAdType((getMapValue(headerMap,"X-Adtype")));
            // Flags are on only for the exact string "1". "true" or a missing header both count as
            // off.
            if (getMapValue(headerMap,"X-Precacherequired").equals("1")) {
                adResponse.setPrecacheRequired(true);
            } else {
                adResponse.setPrecacheRequired(false);
            }
            if (getMapValue(headerMap,"X-Vastvideoplayer").equals("1")) {
                adResponse.setVASTVideoPlayer(true);
            } else {
                adResponse.setVASTVideoPlayer(false);
            }
            adResponse.setMWXNativeBrowserClick(getMapValue(headerMap,"MWX-Native-Browser-Click"));
            // Either of two custom event class names routes the response to the InterstitialAd bid
            // path, and the class data header becomes the custom data.
            if (getMapValue(headerMap,"X-Custom-Event-Class-Name").equals("com.cyreno.mwx.FacebookInterstitial") ||
                    getMapValue(headerMap,"X-Custom-Event-Class-Name").equals("com.mopub.mobileads.FacebookInterstitial")) {
                Log.e("MWX2","FAN set");
                adResponse.setFANAd(true);
                adResponse.setCustomData(getMapValue(headerMap,"X-Custom-Event-Class-Data"));
            } else {
                Log.e("MWX2","FAN NOT set");
                adResponse.setFANAd(false);
            }
            adResponse.setCreativeId(getMapValue(headerMap,"X-CreativeId"));
            adResponse.setRewardedCurrencyData(getMapValue(headerMap,"x-rewarded-currencies"));
            if (getMapValue(headerMap,"X-MWX-Enable-Om-Viewability").equals("1")) {
                adResponse.setOMEnabled(true);
            } else {
                adResponse.setOMEnabled(false);
            }
            adResponse.setOMVendorValues(getMapValue(headerMap,"X-MWX-Om-Vendor-Values"));
            if (getMapValue(headerMap,"X-Precacherequired").equals("1")) {
                adResponse.setPrecacheRequired(true);
            } else {
                adResponse.setPrecacheRequired(false);
            }
            // optString gives "" when "payload" is absent, so the HTML or bid payload is empty
            // rather than null.
            adResponse.setResponse(adsObject.optString("payload"));
            processAd(adResponse);
        } catch (Throwable t) {
            // Any parse error tears down the controller just created and reports
            // onInterstitialFailed, but sends no fail URL because fail() is not called.
            onFailed(mraidInterstitialViewController);
            t.printStackTrace();
        }
    }

    /**
     * Routes a response in priority order: InterstitialAd bid, UnityAds, Vungle, then HTML. Only
     * the first matching kind is used, and it is stored so that later tracking and OM callbacks
     * can read its URLs and flags.
     */
    private void processAd(final AdResponse adResponse)
    {
        try {
            Log.d("MWX2", String.format(Locale.US, "requested ad %s", adResponse.getUrl()));

            this.adResponse = adResponse;
            showFAN = false;
            showUnity = false;
            showVungle = false;

            Uri uri = Uri.parse(adResponse.getUrl());
            if (adResponse.isFANAd()) {
                // the listener loads the FAN payload from an activity
                if (listener != null) {
                    // Nothing loads here. If no listener is set, the bid is dropped and no loaded
                    // or failed callback ever follows.
                    listener.interstitialHasFANPayload(adResponse.getResponse(), adResponse.getPlacement());
                }
            } else if (adResponse.isUnityAd()) {
                showUnity = true;
                unityAdID = UUID.randomUUID().toString();
                UnityAdsLoadOptions loadOptions = new UnityAdsLoadOptions();
                loadOptions.setAdMarkup(adResponse.getResponse());
                loadOptions.setObjectId(unityAdID);
                // This instance is the load listener, so the result arrives in onUnityAdsAdLoaded
                // or onUnityAdsFailedToLoad.
                UnityAds.load(adResponse.getPlacement(), loadOptions,this);
            } else if (adResponse.isVungleAd()) {
                // Only the flag is set. No load starts, and no loaded callback follows on this
                // path.
                showVungle = true;
            } else {
                // Returns without telling the listener, so a caller waiting for loaded or failed
                // gets neither.
                if (mraidInterstitialViewController == null) {
                    Log.d("MWX2", "mraidInterstitialViewController is null");
                    return;
                }
                mraidInterstitialViewController.setMwxNativeBrowserClick(adResponse.getMWXNativeBrowserClick());
                mraidInterstitialViewController.loadHtml(adResponse.getResponse(), String.format(Locale.US, "%s://%s", uri.getScheme(), uri.getHost()), adResponse.getMWX2FailUrl(), adResponse.getMWX2AdTimeout(), adResponse.getPrecacheRequired());
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }


    @SuppressLint("WrongThread")
    @Override
    public void loadAd(Map<String,String> extras)
    {
        // Below KitKat the load fails at once: onFailed takes its early branch and only notifies
        // the listener.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
        {
            onFailed(null);
            return;
        }

        synchronized (this)
        {
            // An earlier handler is only logged. A new request is still issued and replaces the
            // reference.
            if (requestHandler != null)
            {
                Log.e("MWX2", "interstitial requestHandler is not null");
            }

            StringBuilder dynamicParameters = new StringBuilder();
            if (parameters != null) {
                for (String parameter : parameters.keySet()) {
                    // Joins parameters as "key:value" pairs with commas: {age=30, gender=m} gives
                    // "age:30,gender:m". The order follows the map's key iteration.
                    dynamicParameters.append(String.format(Locale.US, "%s%s:%s", dynamicParameters.length() > 0 ? "," : "", parameter, parameters.get(parameter)));
                }
            }
            AdRequestUrlBuilder adRequestUrlBuilder = new AdRequestUrlBuilder(this.context, hostname, adUnitId, dynamicParameters.toString());
            adRequestUrlBuilder.setExtraParams(extras);

            // A fresh controller is created for every network load and replaces the previous
            // reference.
            mraidInterstitialViewController = new MraidInterstitialViewController(context, this, omManager);
            // The anonymous subclass supplies the real behaviour. The named base class only logs.
            requestHandler = new DefaultRequestHandler(adRequestUrlBuilder, new InterstitialAdResponseHandler()
            {
                @Override
                public void processResponse(AdResponse adResponse)
                {
                    processAd(adResponse);
                }

                @Override
                public void processError(AdResponse adResponse)
                {
                    Log.d("MWX2", String.format(Locale.US, "failed to request ad %s", adResponse.getUrl()));
                    // A request error goes straight to onFailed, so no fail URL is tracked.
                    onFailed(mraidInterstitialViewController);
                }
            }, MWXContextualParamsUtil.AdType.MWX_INTERSTITIAL);

            // Cleared before the request runs, so tracking and OM code see no response until
            // processAd stores the new one.
            adResponse = null;

            // Header-bidding values are passed to the request only when a token has been set. The
            // app id and placement are copied alongside the token.
            if (unityToken != null)
            {
                requestHandler.setUnityToken(unityToken);
                requestHandler.setUnityAppID(unityAppID);
                requestHandler.setUnityPlacement(unityPlacement);
            }

            if (vungleToken != null)
            {
                requestHandler.setVungleToken(vungleToken);
                requestHandler.setVungleAppID(vungleAppID);
                requestHandler.setVunglePlacement(vunglePlacement);
            }

            // Starts the request. The result comes back through processResponse or processError
            // above.
            requestHandler.execute(RequestData.getInstance(context));
        }
    }

    @Override
    public AdResponse getAdResponse()
    {
        return adResponse;
    }

    /**
     * Base handler whose methods only log. The one in use is the anonymous subclass in loadAd,
     * which overrides both.
     */
    private class InterstitialAdResponseHandler implements AdResponseHandler
    {
        @Override
        public void processResponse(AdResponse adResponse)
        {
            Log.e("MWX2", "failed to overrride processResponse");
        }

        @Override
        public void processError(AdResponse adResponse)
        {
            Log.e("MWX2", "failed to overrride processError");
        }
    }

    private void displayFANAd()
    {
        // Cleared before showing, so a repeated showAd does not show the same InterstitialAd
        // twice, even if show() fails.
        showFAN = false;
        Log.e("MWX2","showing FAN ad");
        try {
            // An impression is recorded only when show() returns true. If no InterstitialAd was
            // built, the resulting exception is caught below.
            if (!FANAd.show()) {
                Log.e("MWX2","FAN show returned false");
            } else{
                impression();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private void displayUnity() 
    {
        UnityAdsShowOptions showOptions = new UnityAdsShowOptions();
        // Reuses the object id given at load time. The impression and dismissal come back through
        // onUnityAdsShowStart and onUnityAdsShowComplete.
        showOptions.setObjectId(unityAdID);
        UnityAds.show(unityActivity, unityPlacement, showOptions, this);
    }

    private void displayVungle()
    {
    }

    /**
     * call this on a valid instance of the interstitial ad
     * Should call from the Main thread.
     */
    @SuppressLint("WrongThread")
    @Override
    public void showAd()
    {

        // Only the first set flag acts. If none is set, nothing happens and the listener is not
        // called.
        synchronized (this)
        {
            if (showFAN) {
                displayFANAd();
            } else  if (showUnity) {
                displayUnity();
            } else  if (showVungle) {
                displayVungle();
            } else if (adReady) {
                mraidInterstitialViewController.show();
            }
        }
    }

    /**
     * You should call from the main thread, or pass in an Activity to this call and we will run on the UI
     * thread via runOnUiThread().
     */
    public void showAdFromActivity(final Activity activity)
    {
        // The flags are read on the calling thread without the lock, and only the display itself
        // is posted to the UI thread.
        if (showFAN) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    displayFANAd();
                }
            });
        } else  if (showUnity) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    displayUnity();
                }
            });
        } else  if (showVungle) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    displayVungle();
                }
            });
        } else if (adReady) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mraidInterstitialViewController.show();
                }
            });
        }
    }

    @Override
    public void onUnityAdsAdLoaded(String placementId) {
        Log.e("MWX2","Unity loaded");
        // Uses the controller created by loadAd or loadAdPayload. onLoaded needs it to be non-null
        // to mark the ad ready.
        onLoaded(mraidInterstitialViewController);
    }

    @Override
    public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {
        try {
            Log.e("MWX2","Unity load error = " + message);
            // The fail reason is "Unity " followed by the SDK message. The error enum is not
            // included.
            fail("Unity " + message);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message) {
    }

    @Override
    public void onUnityAdsShowStart(String placementId) {
        Log.e("MWX2","Unity Show");
        // Fires the impression tracker and the OM impression, but not the listener's shown
        // callback.
        impression();
    }

    @Override
    public void onUnityAdsShowClick(String placementId) {
        try {
            click();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state) {
        try {
            Log.e("MWX2","Unity dismissed");
            // Teardown runs before the listener's dismissed callback, as in the InterstitialAd
            // path.
            dismissed();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public MraidInterstitialViewController getMraidViewController() {
        return mraidInterstitialViewController;
    }

    @Override
    public void onLoaded(MraidInterstitialViewController controller)
    {
        // A null controller means the load was already failed or dismissed, so a late loaded
        // callback is ignored and adReady stays false. The listener is called while the lock is
        // held.
        synchronized (this)
        {
            if (mraidInterstitialViewController != null) {
                mraidInterstitialViewController.stopFailTimer();
            } else {
                return;
            }
            adReady = true;
            if (listener != null)
            {
                listener.onInterstitialLoaded(this);
            }
        }
        // OM setup runs outside the lock, only when the stored response enables viewability. The
        // VAST flag chooses a video session, which is also given the close button, or a display
        // session. Both use the controller's web view, including on the third-party paths.
        if (adResponse != null && adResponse.getMWX2EnableOMViewability()) {
            if (omManager != null) {
                omManager.setOmEnabled(adResponse.getMWX2EnableOMViewability());
                omManager.setVendorValues(adResponse.getOMVendorValues());
                omManager.setAdType(adResponse.getAdType());
                omManager.activate();
                if (adResponse.getVASTVideoPlayer()) {
                    omManager.createVideoSession(mraidInterstitialViewController.getWebView(), mraidInterstitialViewController.getCloseButton(), MWXSettings.SDK_VERSION);
                    omManager.startVideoSession();
                } else {
                    omManager.createDisplaySession(mraidInterstitialViewController.getWebView(), MWXSettings.SDK_VERSION);
                    omManager.startDisplaySession(mraidInterstitialViewController.getWebView(), mraidInterstitialViewController.getCloseButton());
                }
            }
        }
    }

    @Override
    public void onFailed(MraidInterstitialViewController controller) {
        // The fail timer is stopped first, with errors ignored, so a timeout cannot report the
        // same failure again.
        try {
            if (mraidInterstitialViewController != null) {
                mraidInterstitialViewController.stopFailTimer();
            }
        } catch (Throwable t) { }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
        {
            if (listener != null)
            {
                listener.onInterstitialFailed(this);
            }
            return;
        }

        synchronized (this)
        {
            // Destroys the controller and clears all load state, so later loaded callbacks are
            // ignored and a new loadAd is needed. The listener is told last, after the state is
            // consistent.
            if (mraidInterstitialViewController != null)
            {
                mraidInterstitialViewController.destroy();
                mraidInterstitialViewController = null;
            }

            requestHandler = null;
            adResponse = null;
            adReady = false;

            if (listener != null)
            {
                listener.onInterstitialFailed(this);
            }
        }
    }

    @Override
    public void onShow(MraidInterstitialViewController controller)
    {
        // Relays the controller's show event with no tracking.
        if (listener != null)
        {
            listener.onInterstitialShow(this);
        }
    }

    @Override
    public void onShown(MraidInterstitialViewController controller)
    {
        // Fires the impression tracker from the stored response. The VAST flag chooses a native or
        // a web OM impression event.
        if (adResponse != null)
        {
            final String impressionUrl = adResponse.getImpressionTrackingUrl();
            TrackerRequestHandler.track(impressionUrl, RequestData.getInstance(context).getUserAgent(), new TrackerResponseHandler()
            {
                @Override
                public void processTrackerResponse(String response)
                {
                    Log.d("MWX2", String.format(Locale.US, "logged impression %s", impressionUrl));

                }

                @Override
                public void processTrackerError(Throwable error)
                {
                    Log.d("MWX2", String.format(Locale.US, "failed to log impression %s", impressionUrl));
                }
            });

            if (omManager != null) {
                if (adResponse.getVASTVideoPlayer()) {
                    omManager.recordNativeImpressionEvent();
                } else {
                    omManager.recordWebImpressionEvent();
                }
            }
        }

        // A null controller means the call came from impression(), so the listener's shown
        // callback is called only for HTML ads.
        if (listener != null && controller != null)
        {
            listener.onInterstitialShown(this);
        }
    }

    @Override
    public void onClick(MraidInterstitialViewController controller)
    {
        // Fires the click tracker whenever a response is stored, whichever path delivered the ad.
        if (adResponse != null)
        {
            final String clickTrackingUrl = adResponse.getClickTrackingUrl();
            TrackerRequestHandler.track(clickTrackingUrl, RequestData.getInstance(context).getUserAgent(), new TrackerResponseHandler()
            {
                @Override
                public void processTrackerResponse(String response)
                {
                    Log.d("MWX2", String.format(Locale.US, "logged click tracker %s", clickTrackingUrl));
                }

                @Override
                public void processTrackerError(Throwable error)
                {
                    Log.d("MWX2", String.format(Locale.US, "failed to log click tracker %s", clickTrackingUrl));
                }
            });
        }

        // As in onShown, the listener's clicked callback is skipped when the click came from
        // click() with a null controller.
        if (listener != null && controller != null)
        {
            listener.onInterstitialClicked(this);
        }
    }

    @Override
    public void onDismiss(MraidInterstitialViewController controller)
    {
        // A payload load stores "" rather than null for a missing tracker header, so this check
        // passes and an empty URL is handed to the tracker.
        if (adResponse != null && adResponse.getMWX2TrackerUrl() != null)
        {
            final String mwx2TrackerUrl = adResponse.getMWX2TrackerUrl();
            TrackerRequestHandler.track(mwx2TrackerUrl, RequestData.getInstance(context).getUserAgent(), new TrackerResponseHandler()
            {
                @Override
                public void processTrackerResponse(String response)
                {
                    Log.d("MWX2", String.format(Locale.US, "ad was dismissed %s", mwx2TrackerUrl));
                }

                @Override
                public void processTrackerError(Throwable error)
                {
                    Log.d("MWX2", String.format(Locale.US, "failed to dismiss %s", mwx2TrackerUrl));
                }
            });
        }

        // Teardown mirrors onFailed except that the listener is not called here. onDismissed does
        // that next.
        synchronized (this)
        {
            adReady = false;

            if (mraidInterstitialViewController != null)
            {
                mraidInterstitialViewController.destroy();
                mraidInterstitialViewController = null;
            }

            requestHandler = null;
            adResponse = null;
        }
    }

    @Override
    public void onDismissed(MraidInterstitialViewController controller)
    {
        // Cleared again because this can run alone when the controller reports a dismissal.
        adReady = false;

        if (listener != null)
        {
            listener.onInterstitialDismissed(this);
        }
    }

    @Override
    public void onBridge(MraidInterstitialViewController controller, String command, Map<String, String> bridgeParams)
    {
        // Only these two commands act on the close button. Any other command is ignored.
        if (command.equals("MNHideClose"))
        {
            controller.hideCloseButton();
        }
        else if (command.equals("MNUnhideClose"))
        {
            controller.showCloseButton();
        }
    }

    @Override
    public void impression()
    {
        // Third-party SDK paths pass a null controller, so trackers and OM fire without the
        // listener's shown callback.
        onShown(null);
    }

    @Override
    public void click()
    {
        // As in impression(), the null controller suppresses the listener's clicked callback.
        onClick(null);
    }

    @Override
    public void dismissed()
    {
        // The order matters: tracking and teardown run first, so the listener sees adReady false
        // and no controller and can reload at once.
        onDismiss(null);
        onDismissed(null);
    }

    @Override
    public void fail(String failReason)
    {
        // Without a stored response, no fail URL is sent, but the listener is still notified
        // through onFailed.
        String failUrl = adResponse != null ? adResponse.getMWX2FailUrl() : null;
        if (failReason != null && failUrl != null && !failUrl.isEmpty()) {
            // The reason is URL-encoded and appended as an extra query parameter: a URL F with
            // reason "Unity x y" becomes F followed by "&failreason=Unity%20x%20y".
            failUrl += "&failreason=" + Uri.encode(failReason);
        }
        if (failUrl != null && !failUrl.isEmpty())
        {
            TrackerRequestHandler.track(failUrl, RequestData.getInstance(context).getUserAgent(), new TrackerResponseHandler()
            {
                @Override
                public void processTrackerError(Throwable error)
                {
                    Log.e("MWX2","Error sending fail url: " + error.toString());
                }

                @Override
                public void processTrackerResponse(String response)
                {
                }
            });

        }
        // Always runs, whether or not a fail URL was sent, so the controller is destroyed and
        // onInterstitialFailed is called.
        onFailed(null);
    }
}
