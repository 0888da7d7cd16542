/*
 * Loads and shows a banner ad in an MRAID view controller, either by building an ad server request
 * or by parsing a JSON payload handed in directly. Both paths fill an AdResponse and pass it to
 * BannerResponseHandler, which loads the ad HTML into a fresh MraidBannerViewController. The
 * controller then calls back onLoaded, onFailed, onClicked, onExpanded, onCollapsed or onBridge,
 * which track impressions and clicks, start an OM session and forward events to the listener. With
 * a positive refresh interval, each request schedules the next one on a background HandlerThread,
 * held off while the ad is expanded.
 */
package com.cyreno.mwx2.internal;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.cyreno.mwx2.MWXBanner;
import com.cyreno.mwx2.MWXBannerListener;
import com.cyreno.mwx2.MWXSettings;
import com.cyreno.mwx2.internal.mraid.MraidBannerListener;
import com.cyreno.mwx2.internal.mraid.MraidBannerViewController;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Banner extends MWXBanner implements MraidBannerListener {
    /**
     * Message code for the refresh handler; it is the only code the handler consumes, and any
     * other message is left unhandled by returning false.
     */
    private static final int REFRESH_AD = 2;

    /**
     * Stores the context in the static MWXSettings.context before constructing, so that field
     * always holds the context of the most recently created banner.
     */
    public static Banner getBanner(Context context, String adUnitId, int autoRefreshInterval,
                                     Map<String, String> parameters) {
        // save the context
        MWXSettings.context = context;

        return new Banner(context, adUnitId, autoRefreshInterval, parameters);
    }
    private final Context context;
    private String adUnitId;
    private int autoRefreshInterval;
    private Map<String, String> parameters;
    private MWXBannerListener listener;
    private HandlerThread refreshHandlerThread;
    private Handler refreshHandler;
    private boolean adReady;
    /**
     * Atomic because the refresh handler reads it on its own background thread while the expand
     * and collapse callbacks write it.
     */
    private AtomicBoolean expanded;
    private AdResponse adResponse;
    /**
     * Reset to false by each load so that only the first click on a loaded ad is tracked and
     * reported.
     */
    private Boolean clicked;
    private String hostname;
    private MWX2OMManager omManager;

    public Banner(Context context, String adUnitId, int autoRefreshInterval,
                  Map<String, String> parameters) {
        super(context);
        // Default ad server endpoint passed to AdRequestUrlBuilder by loadAd; setHostname replaces
        // it and only affects requests built afterwards.
        hostname = "https://ads.example/ads/adserver/m/ad";
        this.context = context;
        this.adUnitId = adUnitId;
        this.autoRefreshInterval = autoRefreshInterval;
        this.parameters = parameters;
        this.expanded = new AtomicBoolean();

        // create OM manager
        omManager = new MWX2OMManager(context);

        // The refresh thread starts here only for a positive interval; if the interval is set
        // later, startAdRequest starts the thread on demand.
        if (autoRefreshInterval > 0) {
            startRefreshIntervalThread();
        }
    }
    public String getAdUnitId() {
        return adUnitId;
    }
    @Override
    public void setHostname(String name) {
        hostname = name;
    }

    @Override
    public void setListener(MWXBannerListener listener) {
        this.listener = listener;
    }
    @Override
    public void setAutoRefreshInterval(int autoRefreshInterval) {
        // Takes effect when the next request is scheduled. Setting 0 does not cancel a refresh
        // already queued, but after it fires startAdRequest schedules nothing further.
        this.autoRefreshInterval = autoRefreshInterval;
    }
    public Map<String, String> getParameters() {
        return parameters;
    }
    public void setParameters(Map<String, String> parameters) {
        this.parameters = parameters;
    }
    @Override
    public void loadAd() {
        loadAd(null);
    }

    /**
     * Each array element is an object whose first key becomes a map entry, e.g.
     * [{"X-Adtype":"html"}] gives {X-Adtype=html}. A repeated key keeps the later value, and a
     * JSONException stops the loop and returns the entries gathered so far.
     */
    private HashMap convertjsonArrayToMap (JSONArray jsonArray)
    {
        HashMap<String, String> map = new HashMap<String, String>();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = (JSONObject) jsonArray.get(i);
                String key = obj.keys().next();
                map.put(key, obj.getString(key));
            }
        }
        catch (JSONException ex) {
            ex.printStackTrace();
        }
        return map;
    }

    /**
     * Missing headers become "" rather than null, so the setters below always receive a non-null
     * string.
     */
    private String getMapValue( HashMap<String, String>map, String key ) {
        String mapValue = map.get(key);
        return mapValue == null ? "" :  mapValue;
    }

    @Override
    public void loadAdPayload(String payload) {
        try {
            clicked = false;
            // Expects {"ads":[{"headers":[...],"payload":"..."}]} and uses only the first ad. Any
            // throwable ends in onFailed(null), since no controller has been created yet.
            JSONObject jsonObject = new JSONObject(payload);

            DefaultAdResponse adResponse = new DefaultAdResponse();
            final JSONObject adJsonObject = jsonObject.getJSONArray("ads").getJSONObject(0);

            HashMap<String, String> map = convertjsonArrayToMap (adJsonObject.getJSONArray("headers"));

            // the payload is loaded directly, so the url stays empty
            adResponse.setUrl("");
            adResponse.setClickTrackingUrl(getMapValue (map, "X-Clickthrough" ));
            adResponse.setImpressionTrackingUrl(getMapValue (map, "X-Imptracker" ));

            adResponse.setMWX2TrackerUrl(getMapValue (map, "X-MWX-Tracker" ));
            adResponse.setMWX2FailUrl(getMapValue (map, "X-Failurl"));

            // DefaultAdResponse turns this into milliseconds: "30" becomes 30000, while "" or a
            // non-positive value falls back to 45000.
            adResponse.setMWX2AdTimeout(getMapValue (map, "X-AdTimeout"));
            adResponse.setAdType(getMapValue (map, "X-Adtype"));

            adResponse.setMWXNativeBrowserClick(getMapValue(map, "MWX-Native-Browser-Click"));

            // if either FAN custom event class is present, mark as FAN ad
            if ((getMapValue(map, "X-Custom-Event-Class-Name").equals("com.cyreno.mwx.FacebookInterstitial")) ||
	        (getMapValue(map, "X-Custom-Event-Class-Name").equals("com.mopub.mobileads.FacebookInterstitial"))) {
		// Only for these two class names is the custom event data read, to pick up its
		// placement_id.
		Log.e("MWX2", "FAN set");
		adResponse.setFANAd(true);
		adResponse.setCustomData(getMapValue(map, "X-Custom-Event-Class-Data"));
    	    }
            else {
		Log.e("MWX2", "FAN NOT set");
		adResponse.setFANAd(false);
            }

            adResponse.setCreativeId(getMapValue (map, "X-CreativeId"));
	    adResponse.setRewardedCurrencyData(getMapValue (map, "x-rewarded-currencies"));

	    // save Om Sdk data
	    String omViewability = getMapValue (map, "X-MWX-Enable-Om-Viewability");
	    // Only the exact string "1" enables this; "", "0" or "true" leave it disabled. The same
	    // rule applies to the precache header.
	    if ((omViewability != null) && omViewability.equals("1")) {
		adResponse.setOMEnabled(true);
	    } else {
		adResponse.setOMEnabled(false);
	    }
	    adResponse.setOMVendorValues(getMapValue (map, "X-MWX-Om-Vendor-Values"));

            String precacheRequired = getMapValue(map, "X-Precacherequired");
            if ((precacheRequired != null) && precacheRequired.equals("1")) {
                adResponse.setPrecacheRequired(true);
            } else {
                adResponse.setPrecacheRequired(false);
            }

            // store the ad payload as the response content
            adResponse.setResponse(adJsonObject.optString("payload"));

            // A new controller is built for every load, with this banner passed both as its banner
            // and as its listener for the callbacks below.
            final MraidBannerViewController viewController = new MraidBannerViewController(this, context, this);

            // share the OM manager with the view controller
            viewController.setOmManager(omManager);

            new BannerResponseHandler(viewController).processResponse(adResponse);
        }
        catch (Throwable th) {
            th.printStackTrace();
            onFailed(null);
        }
    }

    @Override
    public void loadAd(Map<String, String> extraParams) {
        // Below KitKat no request is made, and onFailed on those versions only notifies the
        // listener.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            onFailed(null);
            return;
        }
        clicked = false;
        // Takes the same lock as onLoaded and onFailed, so parameters are read and the request is
        // started without those callbacks interleaving on this instance.
        synchronized (this) {
            StringBuilder parametersString = new StringBuilder();
            if (parameters != null) {
                for (String key : parameters.keySet()) {
                    // Builds key:value pairs, URI-encoded, with a comma before every pair after
                    // the first, e.g. {age=30, g=m} gives "age:30,g:m" in the map's iteration
                    // order.
                    parametersString.append(String.format(Locale.US, "%s%s:%s",
                            parametersString.length() > 0 ? "," : "",
                            Uri.encode(key),
                            Uri.encode(parameters.get(key))));
                }
            }
            AdRequestUrlBuilder adRequestUrlBuilder = new AdRequestUrlBuilder(
                    context, hostname, adUnitId, parametersString.toString());
            adRequestUrlBuilder.setExtraParams(extraParams);
            startAdRequest(adRequestUrlBuilder);
        }
    }

    /**
     * Binds one controller to one request, so an error destroys exactly the controller created for
     * that request.
     */
    private class BannerResponseHandler implements AdResponseHandler {
        private final MraidBannerViewController mraidBannerViewController;

        public BannerResponseHandler(MraidBannerViewController mraidBannerViewController) {
            this.mraidBannerViewController = mraidBannerViewController;
        }

        @Override
        public void processResponse(final AdResponse response) {
            try {
                Log.d("MWX2", String.format(Locale.US, "requested ad %s", response.getUrl()));
                // Stored before loadHtml so onLoaded and onClicked can find the tracking URLs of
                // this response.
                adResponse = response;
                Uri adUri = Uri.parse(response.getUrl());
     	        mraidBannerViewController.setMwxNativeBrowserClick(response.getMWXNativeBrowserClick());
                mraidBannerViewController.loadHtml(response.getResponse(), String.format(Locale.US,
                        "%s://%s:%s", adUri.getScheme(), adUri.getHost(), adUri.getPort()), response.getMWX2FailUrl(),
			response.getMWX2AdTimeout());
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }

        @Override
        public void processError(AdResponse response) {
            Log.d("MWX2", String.format(Locale.US, "failed to request ad %s", response.getUrl()));
            // Cleans up the controller and notifies the listener through the same path as a load
            // failure.
            onFailed(mraidBannerViewController);
        }
    }

    @Override
    public void onLoaded(MraidBannerViewController mraidBannerViewController) {
        synchronized (this) {
	    // stop the fail timer so onFailed isn't fired after a successful load
	    mraidBannerViewController.stopFailTimer();

            // Marks the banner ready only after the fail timer is stopped, so a late timeout
            // cannot clear this state.
            adReady = true;

            // track impression
            if ((adResponse != null) && (!adResponse.getImpressionTrackingUrl().isEmpty())) {
                // The impression is sent only for a non-empty tracker URL; the outcome is only
                // logged and never reaches the listener.
                String tracker = adResponse.getImpressionTrackingUrl();
                TrackerRequestHandler.track(tracker,
                        RequestData.getInstance(context).getUserAgent(), new TrackerResponseHandler() {
                            @Override
                            public void processTrackerResponse(String response) {
                                Log.d("MWX2", String.format(Locale.US, "logged impression %s", tracker));
                            }

                            @Override
                            public void processTrackerError(Throwable throwable) {
                                Log.d("MWX2", String.format(Locale.US, "failed to log impression %s",
                                        tracker));
                            }
                        });
            }

	    // The session is created and started on the controller's web view in this order before the
	    // impression is recorded, which is why it happens here, once the HTML has loaded.
	    if ((adResponse != null) && adResponse.getMWX2EnableOMViewability() && (omManager != null)) {
		// create Om display session, start it, and log impression
                omManager.setOmEnabled(adResponse.getMWX2EnableOMViewability());
                omManager.activate();
		omManager.createDisplaySession(mraidBannerViewController.getWebView(), MWXSettings.SDK_VERSION);
                omManager.startDisplaySession(mraidBannerViewController.getWebView(), null);
                omManager.recordWebImpressionEvent();
            }

            // dispatch event to listener
            if (listener != null) {
                listener.onBannerLoaded(Banner.this);
            }
        }
    }

    @Override
    public void onFailed(MraidBannerViewController mraidBannerViewController) {
        // Below KitKat no controller exists and no state is set, so only the listener is told.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            if (listener != null) {
                listener.onBannerFailed(Banner.this);
            }
            return;
        }
        // clean up
        synchronized (this) {
            // The controller is null when payload parsing failed before one was built.
            if (mraidBannerViewController != null) {
                mraidBannerViewController.destroy();
            }
            adResponse = null;
            adReady = false;

            // dispatch event to listener
            if (listener != null) {
                listener.onBannerFailed(Banner.this);
            }
        }
    }

    @Override
    public void onClicked(MraidBannerViewController mraidBannerViewController) {
        // A repeat click still skips tracking and listener notification until the next load resets
        // the flag.
        if (clicked) {
            // this event will be fired each time the ad is clicked so just
            //  report the first instance
            return;
        }
        clicked = true;

        // track click
        if (adResponse != null) {
            final String tracker = adResponse.getClickTrackingUrl();
            TrackerRequestHandler.track(tracker,
                RequestData.getInstance(context).getUserAgent(), new TrackerResponseHandler() {
                    @Override
                    public void processTrackerResponse(String response) {
                        Log.d("MWX2", String.format(Locale.US, "logged click tracker %s", tracker));
                    }

                    @Override
                    public void processTrackerError(Throwable throwable) {
                        Log.d("MWX2", String.format(Locale.US, "failed to log click tracker %s", tracker));
                    }
                });
        }

        // dispatch event to listener
        if (listener != null) {
            listener.onBannerClicked(Banner.this);
        }
    }

    @Override
    public void onExpanded(MraidBannerViewController mraidBannerViewController) {
        // Read by the refresh handler to postpone reloading while the ad is expanded.
        expanded.getAndSet(true);

        // dispatch event to listener
        if (listener != null) {
            listener.onBannerExpanded(Banner.this);
        }
    }

    @Override
    public void onCollapsed(MraidBannerViewController mraidBannerViewController) {
        expanded.getAndSet(false);

        // dispatch event to listener
        if (listener != null) {
            listener.onBannerCollapsed(Banner.this);
        }
    }

    @Override
    public void onBridge(MraidBannerViewController mraidBannerViewController, String action,
                         Map<String, String> queryValues) {
        // Only these two bridge actions are handled; any other action is ignored.
        if (action.equals("MNHideClose")) {
            mraidBannerViewController.hideCloseButton();
        } else if (action.equals("MNUnhideClose")) {
            mraidBannerViewController.showCloseButton();
        }
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        // Equality uses only the ad unit id, matching hashCode, so two banners for the same unit
        // compare equal.
        if (object instanceof Banner) {
            Banner otherBanner = (Banner) object;
            return (adUnitId.equals(otherBanner.adUnitId));
        }
        return false;
    }

    @Override
    public int hashCode() {
        return adUnitId.hashCode();
    }

    private void startRefreshIntervalThread() {
        refreshHandlerThread = new HandlerThread("Ad Refresh Interval Thread");
        refreshHandlerThread.start();
        // The handler runs on the background looper, so refreshed requests are started from that
        // thread, not from the caller of loadAd.
        refreshHandler = new Handler(refreshHandlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == REFRESH_AD) {
                    final AdRequestUrlBuilder adRequestUrlBuilder = (AdRequestUrlBuilder) msg.obj;
                    // While expanded, the same builder is requeued after another full interval
                    // rather than replacing the shown ad; with 30 seconds it checks every 30000 ms
                    // until collapse.
                    if (!expanded.get()) {
                        startAdRequest(adRequestUrlBuilder);
                    } else {
                        // reschedule if ad still expanded
                        Message refreshMsg = refreshHandler.obtainMessage(REFRESH_AD);
                        refreshMsg.obj = adRequestUrlBuilder;
                        refreshHandler.sendMessageDelayed(refreshMsg, autoRefreshInterval * 1000);
                    }
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Drops every queued refresh message and lets the thread finish work it has already started
     * before quitting.
     */
    private void stopRefreshIntervalThread() {
        if (refreshHandler != null) {
            refreshHandler.removeCallbacksAndMessages(null);
            refreshHandler = null;
        }
        if (refreshHandlerThread != null) {
            refreshHandlerThread.quitSafely();
        }
    }

    private void startAdRequest(AdRequestUrlBuilder adRequestUrlBuilder) {
        // Each request gets its own controller and clears adReady and adResponse, so callbacks
        // from the previous ad no longer see its response.
        final MraidBannerViewController viewController = new MraidBannerViewController(this, context, this);

        // share the OM manager with the view controller
        viewController.setOmManager(omManager);

        adReady = false;
        adResponse = null;
        DefaultRequestHandler handler = new DefaultRequestHandler(adRequestUrlBuilder,
                new BannerResponseHandler(viewController), MWXContextualParamsUtil.AdType.MWX_BANNER);
        handler.execute(RequestData.getInstance(context));

        // setup next ad refresh
        if (autoRefreshInterval > 0) {
            // Covers a refresh interval set after construction, when the constructor did not start
            // the thread.
            if (refreshHandler == null) {
                // the interval was set after creation
                startRefreshIntervalThread();
            }
            Message refreshMsg = refreshHandler.obtainMessage(REFRESH_AD);
            refreshMsg.obj = adRequestUrlBuilder;
            // The interval is in seconds, so 60 gives a 60000 ms delay. The same builder is
            // reused, so parameters changed later through setParameters do not reach refreshed
            // requests.
            refreshHandler.sendMessageDelayed(refreshMsg, autoRefreshInterval * 1000);
        }
    }
}
