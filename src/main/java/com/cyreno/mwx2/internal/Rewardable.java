/*
 * Wraps one rewarded ad unit and brings four ad sources behind a single listener: HTML/MRAID
 * creatives, Facebook Audience Network, Unity Ads and a Vungle flag. Instances are cached per ad
 * unit id in a static map. loadAd sends a network request, while loadAdPayload parses a JSON
 * payload handed in directly. In both cases the response is routed by type: FAN payloads go back
 * to the listener, Unity markup goes to UnityAds.load, and HTML goes to the MRAID controller.
 * Callbacks from every source converge on onLoaded, onFailed, onShown, onClick and onDismissed,
 * which fire trackers and forward to the MWXRewardableListener. showAd picks the display path from
 * the showFAN, showUnity and showVungle flags before falling back to the MRAID controller.
 */
package com.cyreno.mwx2.internal;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;
import com.cyreno.mwx2.MWXReward;
import com.cyreno.mwx2.MWXRewardable;
import com.cyreno.mwx2.MWXRewardableListener;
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
 * Implements the MRAID, FAN and Unity load and show listener interfaces, so one object receives
 * every network's callbacks and they all mutate the same adReady, adResponse and controller state.
 */
public class Rewardable extends MWXRewardable implements MraidInterstitialListener, RewardedVideoAdListener, IUnityAdsLoadListener, IUnityAdsShowListener {
	/**
	 * Serialized into a "key:value,key:value" string on each loadAd call.
	 */
	private Map<String, String> parameters;
	private final Context context;
	private String adUnitId;
	/**
	 * Set true by onLoaded and cleared on failure or dismissal; it gates only the MRAID display
	 * path in showAd.
	 */
	private boolean adReady;
	private String hostname;
	private DefaultRequestHandler requestHandler;
	private AdResponse adResponse;
	private MWXRewardableListener listener;
	private MraidInterstitialViewController mraidInterstitialViewController;
	/**
	 * Set once a FAN load is requested, before it completes. displayFANAd and processAd clear it.
	 */
	private boolean showFAN;
	private RewardedVideoAd FANAd;
	MWX2OMManager omManager;
	/**
	 * Filled when the creative sends MWX2Reward, and reported to the listener in onDismissed; it
	 * stays null if that message never arrived.
	 */
	private String rewardAmount;
	private String rewardType;


	/**
	 * Holder class, so the map is created on first use of getRewardable or exists.
	 */
	private static class Singleton {
		private static final Map<String, Rewardable> rewardableMap = new HashMap<>();
	}

	/**
	 * Returns the cached instance for adUnitId. The context and parameters are used only when the
	 * instance is first created; later calls leave an existing instance's parameters unchanged.
	 * The global MWXSettings.context is overwritten on every call.
	 */
	public static Rewardable getRewardable(Context context, String adUnitId, Map<String, String> parameters)
	{
		MWXSettings.context = context;
		Rewardable mwxRewardable = Singleton.rewardableMap.get(adUnitId);
		if(mwxRewardable == null) {
			mwxRewardable = new Rewardable(context, adUnitId, parameters);
			Singleton.rewardableMap.put(adUnitId, mwxRewardable);
		}
		return mwxRewardable;
	}

	public static boolean exists(String adUnitId)
	{
		return Singleton.rewardableMap.containsKey(adUnitId);
	}

	/**
	 * Keeps the application context rather than the caller's, because instances live on in the
	 * static map. omManager receives the context exactly as passed in.
	 */
	public Rewardable(Context context, String adUnitId, Map<String, String> parameters)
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
	public void setListener(MWXRewardableListener listener)
	{
		this.listener = listener;
	}

	public boolean isAdReady()
	{
		return adReady;
	}

	public Map<String, String> getParameters()
	{
		return parameters;
	}

	public void setParameters(Map<String, String> parameters)
	{

		this.parameters = parameters;
	}

	/**
	 * Runs a load with no extra parameters; any throwable is printed, not propagated.
	 */
	public void loadAd()
	{
		try {
			loadAd(null);
		} catch(Throwable ignore) {
			ignore.printStackTrace();
		}
	}

	/**
	 * Posts the load to the activity's UI thread and returns immediately.
	 */
	@Override
	public void loadAdFromActivity(final Activity activity)
	{
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				loadAd();
			}
		});
	}

	/**
	 * Builds the FAN rewarded ad for the placement with this object as listener. The payload is
	 * only logged. showFAN is set right after loadAd is requested, so showAd takes the FAN path
	 * even before onAdLoaded arrives.
	 */
	private void loadFAN(Activity activity, String payload, String placement) {
		try {
			Log.e("MWX2", "loadFAN placement=" + placement + " payload=" + payload);
			FANAd = new RewardedVideoAd(activity, placement);
			FANAd.loadAd(FANAd.buildLoadAdConfig().withAdListener(this).build());
			showFAN = true;
		} catch(Throwable ignore) {
			ignore.printStackTrace();
		}
	}

	//Facebook Audience Network Custom Event
	public void loadFANPayload(final Activity activity, final String payload, final String placement) {
		// Hops to the activity's UI thread before creating the FAN ad object.
		try {
			Log.e("MWX2", "loadFANPayload");
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					loadFAN(activity, payload, placement);
				}
			});
		} catch(Throwable ignore) {
			ignore.printStackTrace();
		}
	}

	// Facebook Audience Network Events
	// start
	public void onError(Ad ad, AdError adError)
	{
		// FAN errors go through fail(), which reads adResponse to fire the failure tracker before
		// onFailed.
		try {
			Log.e("MWX2", "FAN error = " + adError);
			fail();
		} catch(Throwable ignore) {
			ignore.printStackTrace();
		}
	}

	public void onAdLoaded(Ad ad)
	{
		// Reuses the MRAID onLoaded path, so adReady, the listener callback and the OM setup
		// behave the same as for HTML ads.
		Log.e("MWX2", "FAN loaded");
		onLoaded(mraidInterstitialViewController);
	}

	/**
	 * Left empty; the impression is counted in displayFANAd instead.
	 */
	public void onLoggingImpression(Ad ad)
	{
	}

	public void onAdClicked(Ad ad)
	{
		try {
			click();
		} catch(Throwable ignore) {
			ignore.printStackTrace();
		}
	}

	/**
	 * Left empty; the reward for FAN is issued on close through onDismissed.
	 */
	public void onRewardedVideoCompleted() {

	}

	/**
	 * Closing the FAN video tears down state and reports both dismissal and the stored reward.
	 */
	public void onRewardedVideoClosed()
	{
		onDismissed(mraidInterstitialViewController);
	}
	// end

	public void loadAdPayloadFromActivity(final Activity activity, final String payload)
	{
		// Posts payload parsing to the activity's UI thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				loadAdPayload(payload);
			}
		});
	}

	/**
	 * Each array element is an object whose first key becomes a map key. For example,
	 * [{"X-Adtype":"html"},{"X-CreativeId":"42"}] gives {X-Adtype=html, X-CreativeId=42}. Other
	 * keys in an element are skipped, a repeated key keeps the later value, and a JSONException
	 * returns the entries read so far.
	 */
	private HashMap convertjsonArrayToMap(JSONArray jsonarray) {
		HashMap<String, String> map = new HashMap<>();
		try {
			for (int i = 0; i < jsonarray.length(); i++) {
				JSONObject jsonObject = (JSONObject) jsonarray.get(i);
				String key = jsonObject.keys().next();
				String value = jsonObject.getString(key);
				map.put(key, value);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return map;
	}

	/**
	 * Maps a missing header to "", so the equals("1") checks below cannot hit null.
	 */
	private String getMapValue(HashMap<String, String> headerMap, String key) {
		String value = headerMap.get(key);
		if (value == null) {
			value = "";
		}
		return value;
	}

	/**
	 * Loads from a payload shaped like {"ads":[{"headers":[...],"payload":"..."}]} without a
	 * network request; only the first ad is used. Any throwable while parsing or processing
	 * reports onFailed.
	 */
	public void loadAdPayload(final String payload)
	{
		try {
			// The existing controller is reused here, unlike loadAd, which creates a new one each
			// time.
			if (mraidInterstitialViewController == null) {
				mraidInterstitialViewController = new MraidInterstitialViewController(context, this, omManager);
			}
			JSONObject payloadJsonObj= new JSONObject(payload);
			DefaultAdResponse adResponse = new DefaultAdResponse();
			JSONArray jsonArray = payloadJsonObj.getJSONArray("ads");
			JSONObject adsJsonObj = jsonArray.getJSONObject(0);

			JSONArray jsonHeaderArray = adsJsonObj.getJSONArray("headers");
			Map<String, String> headerMap = convertjsonArrayToMap(jsonHeaderArray);

			adResponse.setUrl("");
			adResponse.setClickTrackingUrl(getMapValue((HashMap<String, String>) headerMap, "X-Clickthrough"));
			adResponse.setImpressionTrackingUrl(getMapValue((HashMap<String, String>) headerMap, "X-Imptracker"));
			adResponse.setMWX2TrackerUrl(getMapValue((HashMap<String, String>) headerMap, "X-MWX-Tracker"));
			adResponse.setMWX2FailUrl(getMapValue((HashMap<String, String>) headerMap, "X-Failurl"));
			adResponse.setMWX2AdTimeout(getMapValue((HashMap<String, String>) headerMap, "X-AdTimeout"));
			adResponse.setAdType(getMapValue((HashMap<String, String>) headerMap, "X-Adtype"));

			// Each boolean header counts as true only when it is exactly "1"; "true", "0" or an
			// absent header all give false.
			if(getMapValue((HashMap<String, String>) headerMap, "X-Precacherequired").equals("1")) {
				adResponse.setPrecacheRequired(true);
			} else {
				adResponse.setPrecacheRequired(false);
			}

			if(getMapValue((HashMap<String, String>) headerMap, "X-Vastvideoplayer").equals("1")) {
				adResponse.setVASTVideoPlayer(true);
			} else {
				adResponse.setVASTVideoPlayer(false);
			}

			adResponse.setMWXNativeBrowserClick(getMapValue((HashMap<String, String>) headerMap, "MWX-Native-Browser-Click"));

			// Either of the two custom event class names selects the FAN path and carries its
			// class data as custom data.
			if (getMapValue((HashMap<String, String>) headerMap, "X-Custom-Event-Class-Name").equals("com.cyreno.mwx.FacebookInterstitial") || getMapValue((HashMap<String, String>) headerMap, "X-Custom-Event-Class-Name").equals("com.mopub.mobileads.FacebookInterstitial")) {
				Log.e("MWX2","FAN set");
				//fan
				adResponse.setFANAd(true);
				adResponse.setCustomData(getMapValue((HashMap<String, String>) headerMap, "X-Custom-Event-Class-Data"));
			} else {
				Log.e("MWX2","FAN NOT set");
				adResponse.setFANAd(false);
			}

			adResponse.setCreativeId(getMapValue((HashMap<String, String>) headerMap, "X-CreativeId"));

			adResponse.setRewardedCurrencyData(getMapValue((HashMap<String, String>) headerMap, "x-rewarded-currencies"));

			if (getMapValue((HashMap<String, String>) headerMap, "X-MWX-Enable-Om-Viewability").equals("1")) {
				adResponse.setOMEnabled(true);
			} else {
				adResponse.setOMEnabled(false);
			}

			adResponse.setOMVendorValues(getMapValue((HashMap<String, String>) headerMap, "X-MWX-Om-Vendor-Values"));

			if(getMapValue((HashMap<String, String>) headerMap, "X-Precacherequired").equals("1")) {
				adResponse.setPrecacheRequired(true);
			} else {
				adResponse.setPrecacheRequired(false);
			}

			// optString yields "" when the ad has no payload field.
			adResponse.setResponse(adsJsonObj.optString("payload"));
			processAd(adResponse);

		} catch (Throwable ignore) {
			onFailed(mraidInterstitialViewController);
			ignore.printStackTrace();
		}
	}


	/*
		loadAd

		Devices below KitKat are unsupported and report a failure immediately.
	*/

	public void loadAd(final Map<String, String> extraParams)
	{
		// Below KitKat, onFailed(null) reports failure without touching the controller or request
		// state.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			onFailed(null);
			return;
		}

		synchronized(this) {

			// An existing handler is only logged; it is replaced below.
			if (requestHandler != null) {
				Log.e("MWX2", "rewardable requestHandler is not null");
			}

			// For parameters {age=30, g=m} this builds "age:30,g:m". The comma is added only when
			// something is already written, and the order follows the map's iteration.
			StringBuilder sb = new StringBuilder();
			if(parameters != null) {
				for (String key : parameters.keySet()) {
					sb.append(String.format(Locale.US, "%s%s:%s", sb.length() > 0 ? "," : "", key, parameters.get(key)));
				}
			}

			AdRequestUrlBuilder requestBuilder = new AdRequestUrlBuilder(context, hostname, adUnitId, sb.toString());
			requestBuilder.setExtraParams(extraParams);

			// Saved so the response callback can pass this object as the Unity load listener; the
			// callback clears it after use.
			loadInstance = this;
			mraidInterstitialViewController = new MraidInterstitialViewController(context, this, omManager);

			// The response callback routes ads like processAd but does not reset the show flags or
			// set the native-browser-click option.
			requestHandler = new DefaultRequestHandler(requestBuilder, new AdResponseHandler() {
				@Override
				public void processResponse(AdResponse adResponse) {
					Log.d("MWX2", String.format(Locale.US, "requested ad %s", adResponse.getUrl()));
					Rewardable.this.adResponse = adResponse;

					if(adResponse.isFANAd()) {
						if (Rewardable.this.listener != null) {
							Rewardable.this.listener.interstitialHasFANPayload(adResponse.getResponse(), adResponse.getPlacement());
						}
					} else if (adResponse.isUnityAd()) {
						Rewardable.this.showUnity = true;
						Rewardable.this.unityAdID = UUID.randomUUID().toString();
						UnityAdsLoadOptions loadOptions = new UnityAdsLoadOptions();
						loadOptions.setAdMarkup(adResponse.getResponse());
						loadOptions.setObjectId(Rewardable.this.unityAdID);
						UnityAds.load(adResponse.getPlacement(), loadOptions, Rewardable.this.loadInstance);
						Rewardable.this.loadInstance = null;
					} else if (adResponse.isVungleAd()) {
						Rewardable.this.showVungle = true;
					} else {
						Uri uri = Uri.parse(adResponse.getUrl());
						// The base URL is rebuilt from the request URL's scheme, host and port.
						Rewardable.this.mraidInterstitialViewController.loadHtml(adResponse.getResponse(),
								String.format(Locale.US, "%s://%s:%s", uri.getScheme(), uri.getHost(), uri.getPort()),
								adResponse.getMWX2FailUrl(),
								adResponse.getMWX2AdTimeout(),
								adResponse.getPrecacheRequired());
					}
				}

				@Override
				public void processError(AdResponse adResponse) {
					Log.d("MWX2", String.format(Locale.US, "failed to request ad %s", adResponse.getUrl()));
					Rewardable.this.onFailed(Rewardable.this.mraidInterstitialViewController);
				}
			}, MWXContextualParamsUtil.AdType.MWX_REWARDED);

			// Cleared before executing, so getAdResponse returns null until the new response
			// arrives.
			adResponse = null;

			// The Unity and Vungle bidding values are attached only when their token has been set.
			if(unityToken != null) {
				requestHandler.setUnityToken(unityToken);
				requestHandler.setUnityAppID(unityAppID);
				requestHandler.setUnityPlacement(unityPlacement);
			}
			if(vungleToken != null) {
				requestHandler.setVungleToken(vungleToken);
				requestHandler.setVungleAppID(vungleAppID);
				requestHandler.setVunglePlacement(vunglePlacement);
			}

			requestHandler.execute(RequestData.getInstance(context));
		}
	}

	public AdResponse getAdResponse()
	{
		return adResponse;
	}

	/**
	 * Priority order is FAN, then Unity, then Vungle. The MRAID controller is shown only when
	 * adReady is true; otherwise nothing happens.
	 */
	public void showAd() {
		synchronized(this) {
			if (showFAN) {
				displayFANAd();
			} else if (showUnity) {
				displayUnity();
			} else if (showVungle) {
				displayVungle();
			} else {
				if (adReady) {
					mraidInterstitialViewController.show();
				}
			}
		}

	}

	/**
	 * Clears showFAN first, so a later showAd falls through to the other paths. An impression is
	 * recorded only when show() returns true.
	 */
	private void displayFANAd() {
		showFAN = false;
		Log.e("MWX2","showing FAN ad");
		try {
			if (!FANAd.show()) {
				Log.e("MWX2",  "FAN show returned false");
			} else {
				impression(); // because we don't handle FAN show impression
			}
		} catch(Throwable ignore) {
			ignore.printStackTrace();
		}
	}

	/**
	 * Uses the same priority as showAd, but each display is posted to the activity's UI thread.
	 * The flags are read on the caller's thread without the lock.
	 */
	public void showAdFromActivity(Activity activity)
	{
		if (showFAN) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					displayFANAd();
				}
			});
		} else if (showUnity) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					displayUnity();
				}
			});
		} else if (showVungle) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					displayVungle();
				}
			});
		} else {
			if (adReady) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mraidInterstitialViewController.show();
					}
				});
			}
		}
	}

	/**
	 * Resets all three show flags first, so a previous ad's network cannot steer this one. For
	 * FAN, only the listener is told; no FAN load starts here.
	 */
	private void processAd(AdResponse adResponse) {
		Log.d("MWX2", String.format(Locale.US, "requested ad %s", adResponse.getUrl()));
		this.adResponse = adResponse;
		showFAN = false;
		showUnity = false;
		showVungle = false;

		Uri uri = Uri.parse(adResponse.getUrl());
		mraidInterstitialViewController.setMwxNativeBrowserClick(adResponse.getMWXNativeBrowserClick());

		if(adResponse.isFANAd()) {
			//Facebook Audience Network
			if (listener!= null) {
				listener.interstitialHasFANPayload(adResponse.getResponse(), adResponse.getPlacement());
			}
		} else if (adResponse.isUnityAd()) {
			showUnity = true;
			unityAdID = UUID.randomUUID().toString();
			UnityAdsLoadOptions loadOptions = new UnityAdsLoadOptions();
			loadOptions.setAdMarkup(adResponse.getResponse());
			loadOptions.setObjectId(unityAdID);
			UnityAds.load(adResponse.getPlacement(), loadOptions, this);
		} else if (adResponse.isVungleAd()) {
			showVungle = true;
		} else {
			mraidInterstitialViewController.loadHtml(adResponse.getResponse(),
					String.format(Locale.US, "%s://%s:%s", uri.getScheme(), uri.getHost(), uri.getPort()),
					adResponse.getMWX2FailUrl(),
					adResponse.getMWX2AdTimeout(),
					adResponse.getPrecacheRequired()
					);
		}
	}

///////////////////////////////////////////////////////////////////////////////////////////////////
// MRAID Code
//

	public MraidInterstitialViewController getMraidViewController()
	{
		return mraidInterstitialViewController;
	}

	/**
	 * Stops the controller's fail timer and marks the ad ready before notifying the listener. An
	 * OM session starts only when the response enables OM viewability: a video session for VAST
	 * player ads, otherwise a display session, both on the controller's WebView.
	 */
	public void onLoaded(MraidInterstitialViewController mraidViewController)
	{
		synchronized(this) {
			mraidInterstitialViewController.stopFailTimer();

			adReady = true;
			if (listener != null) {
				listener.onRewardableLoaded(this);
			}

			// start the OM session once the ad has loaded
			if(adResponse != null && adResponse.getMWX2EnableOMViewability() && omManager != null) {
				omManager.setOmEnabled(adResponse.getMWX2EnableOMViewability());
				omManager.setVendorValues(adResponse.getOMVendorValues());
				omManager.setAdType(adResponse.getAdType());
				omManager.activate();

				if (adResponse.getVASTVideoPlayer()) {
					omManager.createVideoSession(mraidInterstitialViewController.getWebView(), mraidInterstitialViewController.getCloseButton(), MWXSettings.SDK_VERSION);
					omManager.startVideoSession();
				}
				else {
					omManager.createDisplaySession(mraidInterstitialViewController.getWebView(), MWXSettings.SDK_VERSION);
					omManager.startDisplaySession(mraidInterstitialViewController.getWebView(), mraidInterstitialViewController.getCloseButton());
				}
			}
		}
	}

	public void onFailed(MraidInterstitialViewController mraidViewController)
	{

		// Kept in its own try because the controller may already be null.
		try {
			mraidInterstitialViewController.stopFailTimer();
		} catch(Throwable ignore) {
		}

		// On old devices the listener is notified without clearing state.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			if (listener != null) {
				listener.onRewardableFailed(this);
			}
			return;
		}

		// Destroys the controller and clears the request, response and ready flag before
		// notifying, so a listener that reloads from the callback starts clean.
		synchronized(this) {
			if (mraidInterstitialViewController != null) {
				mraidInterstitialViewController.destroy();
				mraidInterstitialViewController = null;
			}
			requestHandler = null;
			adResponse = null;
			adReady = false;

			if (listener != null) {
				listener.onRewardableFailed(this);
			}
		}
	}

	public void onShow(MraidInterstitialViewController mraidViewController)
	{
		if (listener != null) {
			listener.onRewardableShow(this);
		}
	}

	/**
	 * Fires the impression tracker with the device user agent, then records an OM native
	 * impression for VAST player ads or a web impression otherwise. The listener is notified even
	 * when adResponse is null.
	 */
	public void onShown(MraidInterstitialViewController mraidViewController)
	{
		if (adResponse != null) {
			final String impressionUrl = adResponse.getImpressionTrackingUrl();
			TrackerRequestHandler.track(impressionUrl, RequestData.getInstance(context).getUserAgent(), new TrackerResponseHandler() {
				@Override
				public void processTrackerResponse(String response) {
					Log.d("MWX2", String.format(Locale.US, "logged impression %s", impressionUrl));
				}

				@Override
				public void processTrackerError(Throwable error) {
					Log.d("MWX2", String.format(Locale.US, "failed to log impression %s", impressionUrl));
				}
			});
			if(omManager != null) {
				if (adResponse.getVASTVideoPlayer()) {
					omManager.recordNativeImpressionEvent();
				} else {
					omManager.recordWebImpressionEvent();
				}
			}
		}

		if (listener != null) {
			listener.onRewardableShown(this);
		}
	}

	/**
	 * Fires the click tracker only when a response is held; the listener is notified either way.
	 */
	public void onClick(MraidInterstitialViewController mraidViewController)
	{
		if (adResponse != null) {
			final String clickTrackingUrl = adResponse.getClickTrackingUrl();
			TrackerRequestHandler.track(clickTrackingUrl, RequestData.getInstance(context).getUserAgent(), new TrackerResponseHandler() {
				@Override
				public void processTrackerResponse(String response) {
					Log.d("MWX2", String.format(Locale.US, "logged click tracker %s", clickTrackingUrl));
				}

				@Override
				public void processTrackerError(Throwable error) {
					Log.d("MWX2", String.format(Locale.US, "failed to log click tracker %s", clickTrackingUrl));
				}
			});
		}

		if (listener != null) {
			listener.onRewardableClicked(this);
		}
	}

	/**
	 * Notifies the listener before teardown, under the lock, and reports no reward, unlike
	 * onDismissed.
	 */
	public void onDismiss(MraidInterstitialViewController mraidViewController)
	{
		synchronized(this) {
			adReady = false;
			if (listener != null) {
				listener.onRewardableDismiss(this);
			}
			if (mraidInterstitialViewController != null) {
				mraidInterstitialViewController.destroy();
				mraidInterstitialViewController = null;
			}
			requestHandler = null;
			adResponse = null;
		}
	}

	/**
	 * Tears down first, then reports dismissal and a reward built from rewardType and rewardAmount
	 * as stored by the MWX2Reward bridge message.
	 */
	public void onDismissed(MraidInterstitialViewController mraidViewController)
	{
		adReady = false;
		if (mraidInterstitialViewController != null) {
			mraidInterstitialViewController.destroy();
			mraidInterstitialViewController = null;
		}
		requestHandler = null;
		adResponse = null;
		if (listener != null) {
			listener.onRewardableDismissed(this);
			listener.onRewardableRewardUser(this, new MWXReward(rewardType, rewardAmount));
		}
	}

	/**
	 * MNReward rewards immediately with the "type" and "amount" params. MWX2Reward only records
	 * the response's currency data, defaulting an empty value to "Dollar" or "1"; that reward is
	 * paid in onDismissed. Unrecognised messages are ignored.
	 */
	public void onBridge(MraidInterstitialViewController mraidViewController, String message, Map<String, String> params)
	{
		if (message.equals("MNHideClose")) {
			mraidViewController.hideCloseButton();
		} else if (message.equals("MNUnhideClose")) {
			mraidViewController.showCloseButton();
		} else if (message.equals("MNReward")) {
			if (params != null) {
				if (listener != null) {
					listener.onRewardableRewardUser(this, new MWXReward(params.get("type"), params.get("amount")));
				}
			}
		} else if (message.equals("MWX2Reward")) {
			// Reads adResponse, so this message needs a loaded response.
			rewardType = adResponse.getRewardedCurrencyType();
			rewardAmount = adResponse.getRewardedCurrencyAmount();
			if(rewardType == null || rewardType.isEmpty()) {
			   rewardType = "Dollar";
			}
			if(rewardAmount == null || rewardAmount.isEmpty()) {
			   rewardAmount = "1";
			}
			if (listener != null) {
				listener.setRewardedCurrencyData(rewardType, rewardAmount);
			}
		}
	}

	/**
	 * impression, click and dismissed let non-MRAID networks reuse the MRAID callbacks; the null
	 * controller argument is unused because the callbacks work on the field.
	 */
	public void impression() {
		onShown(null);
	}

	public void click() {
		onClick(null);
	}

	public void dismissed() {
		onDismiss(null);
	}

	/**
	 * Requires adResponse to be set. The failure URL is pinged only when non-empty, and its
	 * outcome is discarded before the normal failure path runs.
	 */
	public void fail() {
		final String failureTrackingUrl = adResponse.getMWX2FailUrl();
		if(failureTrackingUrl != null && !failureTrackingUrl.isEmpty()) {
			TrackerRequestHandler.track(failureTrackingUrl, RequestData.getInstance(context).getUserAgent(), new TrackerResponseHandler() {
				@Override
				public void processTrackerResponse(String response) {

				}

				@Override
				public void processTrackerError(Throwable error) {

				}
			});
		}
		onFailed(null);
	}

//
// End MRAID Code
///////////////////////////////////////////////////////////////////////////////////////////////////

	private boolean showUnity;
	/**
	 * A random UUID is passed as the object id at both load and show, pairing the Unity show with
	 * the markup that was loaded.
	 */
	private String unityAdID;
	/**
	 * Set in loadAd and cleared once the Unity load starts from the response callback.
	 */
	private Rewardable loadInstance;

	/**
	 * Unity loads reuse onLoaded, so readiness and the listener callback match the HTML path.
	 */
	public void onUnityAdsAdLoaded(String placementId) {
		Log.e("MWX2", "Unity loaded");
		onLoaded(mraidInterstitialViewController);
	}

	public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {
		try {
			Log.e("MWX2", "Unity load error = " + message);
			fail();
		} catch(Throwable ignore) {
			ignore.printStackTrace();
		}
	}

	/**
	 * Show failures neither notify the listener nor reset state.
	 */
	public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message) {
	}

	/**
	 * Uses unityActivity and unityPlacement as set before the call. showUnity is not cleared here;
	 * it stays set until the next processAd.
	 */
	private void displayUnity() {
		UnityAdsShowOptions showOptions = new UnityAdsShowOptions();
		showOptions.setObjectId(unityAdID);
		UnityAds.show(unityActivity, unityPlacement, showOptions, this);
	}

	/**
	 * The start of a Unity show counts as the impression.
	 */
	public void onUnityAdsShowStart(String placementId) {
		Log.e("MWX2", "Unity Show");
		impression();
	}

	public void onUnityAdsShowClick(String placementId) {
		try {
			click();
		} catch(Throwable ignore) {
			ignore.printStackTrace();
		}
	}

	/**
	 * The completion state is not checked, so skipped and completed shows both go to onDismissed,
	 * which reports the reward.
	 */
	public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state) {
		try {
			Log.e("MWX2", "Unity dismissed");
			onDismissed(mraidInterstitialViewController);
		} catch(Throwable ignore) {
			ignore.printStackTrace();
		}
	}

	/**
	 * Set when the response is a Vungle ad; it selects displayVungle in showAd.
	 */
	private boolean showVungle;

	private void displayVungle() {
	}
}
