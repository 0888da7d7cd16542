/*
 * Collects device, app, network and identity attributes for outgoing requests, held in one lazily
 * created process-wide instance built from the application context. The constructor captures
 * values that are read once (build fields, app version, telephony operator data), while
 * orientation, screen metrics, location, time zone and network type are queried fresh on each
 * call. Per-host MWXID strings live in a static map backed by a private SharedPreferences file,
 * checked in that order. The user identifier is resolved lazily from advertising info, and
 * isDoNotTrack forces that resolution so the flag is never read before it is set.
 */
package com.cyreno.mwx2.internal;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cyreno.mwx2.MWXSettings;
import com.cyreno.mwx2.internal.util.AdvertisingInfoUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public final class RequestData {
    /**
     * Static in-memory cache of MWXIDs keyed by host; storeMWXID always writes it and getMWXID
     * checks it before the preferences file.
     */
    private static HashMap<String, String> MWXIDs = new HashMap<String, String>();

    private final Context context;
    private String deviceManufacturer;
    private String deviceModel;
    private String deviceProduct;
    private String userIdentifier;
    private String networkOperator;
    private String isoCountryCode;
    private String networkOperatorName;
    private String appVersion;
    private boolean doNotTrack = false;
    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a partly
     * constructed instance.
     */
    private static volatile RequestData REQUEST_DATA;
    /**
     * Random identifier returned instead of the advertising ID when ad tracking is limited;
     * created once per process and never persisted, so it changes after a restart.
     */
    private static String mwxID;
    /**
     * Set true even when no advertising info is found, so the lookup in getUserIdentifier runs at
     * most once.
     */
    private boolean isUserIdentifierSet;

    private RequestData(final Context context) {
        // Holding the application context means this process-wide singleton never keeps a caller's
        // Activity alive.
        this.context = context.getApplicationContext();

        if (userAgent == null) {
            setUserAgent(this.context);
        }

        deviceManufacturer = android.os.Build.MANUFACTURER;
        deviceModel = android.os.Build.MODEL;
        deviceProduct = android.os.Build.PRODUCT;
        // Stays null if the package lookup fails.
        appVersion = getAppVersion(context);

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(
                Context.TELEPHONY_SERVICE);
        // Without a telephony service the operator, country and operator-name fields all stay
        // null.
        if (telephonyManager != null) {
            networkOperator = telephonyManager.getNetworkOperator();

            // On CDMA phones with a ready SIM, use the SIM operator instead
            boolean isCDMA = (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA);
            boolean simReady = (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY);
            // On a CDMA phone with a ready SIM, the SIM operator replaces the network operator.
            if (isCDMA && simReady) {
                networkOperator = telephonyManager.getSimOperator();
            }

            isoCountryCode = telephonyManager.getNetworkCountryIso();
            try {
                // A SecurityException here leaves the name null rather than failing construction.
                networkOperatorName = telephonyManager.getNetworkOperatorName();
            } catch (SecurityException ex) {
                networkOperatorName = null;
            }
        }
    }

    /**
     * Only the first caller's context is used; contexts passed on later calls are ignored.
     */
    public static RequestData getInstance(Context context) {
        RequestData reqData = REQUEST_DATA;

        if (reqData == null) {
            synchronized (RequestData.class) {
                reqData = REQUEST_DATA;
                if (reqData == null) {
                    REQUEST_DATA = reqData = new RequestData(context);
                }
            }
        }

        return reqData;
    }


    /**
     * Store the MWXID for the given host.
     *
     * @param hostname host the MWXID belongs to
     * @param mwxid MWXID response string
     */
    public static void storeMWXID(String hostname, String mwxid) {
        // Preferences are written only when the value differs from the cached or stored one, but
        // the in-memory map is updated every time, under hostname exactly as passed.
        String oldMwxID = getMWXID(hostname);
        if (oldMwxID == null || !oldMwxID.equals(mwxid)) {
            if (MWXSettings.context != null) {
                try {
                    final SharedPreferences prefs = MWXSettings.context.getSharedPreferences("MWMWXID2", Context.MODE_PRIVATE);
                    final SharedPreferences.Editor editor = prefs.edit();
                    editor.putString(hostname, mwxid);
                    // commit writes synchronously; any failure is printed and the map entry is
                    // still stored below.
                    editor.commit();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }

        MWXIDs.put(hostname, mwxid);
    }


    public static String getMWXID(String hostname) {
        String mwxid = null;

        String urlhost = hostname;
        if (urlhost.toLowerCase().startsWith("https://")) {
            urlhost = urlhost.substring(8);
        } else if (urlhost.toLowerCase().startsWith("http://")) {
            urlhost = urlhost.substring(7);
        }
        int urlhostindex = urlhost.indexOf("/");
        if (urlhostindex > -1) {
            urlhost = urlhost.substring(0, urlhostindex);
        }

        mwxid = MWXIDs.get(urlhost);

        // fall back to the value stored in shared prefs
        if (mwxid == null) {
            try {
                // With no settings context the preferences fallback is skipped and null is
                // returned.
                if (MWXSettings.context == null) {
                    return null;
                }

                final SharedPreferences prefs = MWXSettings.context.getSharedPreferences("MWMWXID2", Context.MODE_PRIVATE);
                // A value found here is not copied into the map, so each later miss reads the
                // preferences again.
                mwxid = prefs.getString(urlhost, null);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        return mwxid;
    }


    public static String getProdMWXID() {
        return getMWXID("api.prod.adnet.example");
    }

    /**
     * Synchronized so the advertising lookup and the lazy random ID are each created by only one
     * thread.
     */
    public synchronized String getUserIdentifier() {
        if (!isUserIdentifierSet) {
            AdvertiserInfo adInfo = AdvertisingInfoUtil.getAdvertiserInfo(context);
            if (adInfo != null) {
                // The identifier is the device-info type's prefix followed directly by the
                // advertiser ID.
                userIdentifier = adInfo.getDeviceInfoType().getIdentifier() + adInfo.getAdvertiserId();
                doNotTrack = adInfo.isLimitAdTrackingEnabled();
            }
            isUserIdentifierSet = true;
        }

        // With limited ad tracking the random per-process ID is returned in place of the
        // advertising identifier.
        if (doNotTrack) {
            if (mwxID == null) {
                mwxID = "mopub:" + UUID.randomUUID().toString();
            }
            return mwxID;
        } else {
            return userIdentifier;
        }
    }

    private static String userAgent;

    public String getUserAgent() {
        return userAgent;
    }

    /**
     * Returns early once a user agent is known; if creating the WebView throws, userAgent stays
     * null and a later call tries again.
     */
    public static void setUserAgent(final Context context) {
        try {
            if (userAgent != null) {
                return;
            }

            WebView wv = new WebView(context);
            wv.setWebViewClient(new WebViewClient() {
                @Override
                public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                    // only the user agent is needed, so a renderer crash is treated as handled
                    return true;
                }
            });
            userAgent = wv.getSettings().getUserAgentString();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }


    public String getDeviceManufacturer() {
        return deviceManufacturer;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getDeviceProduct() {
        return deviceProduct;
    }

    public String getOrientation() {
        // Any configuration other than portrait or landscape, such as undefined, maps to the
        // unknown constant.
        String orientation = RequestConstants.DEVICE_ORIENTATION_UNKNOWN;
        Configuration config = context.getResources().getConfiguration();
        int systemOrientation = config.orientation;
        if (systemOrientation == Configuration.ORIENTATION_PORTRAIT) {
            orientation = RequestConstants.DEVICE_ORIENTATION_PORTRAIT;
        } else if (systemOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            orientation = RequestConstants.DEVICE_ORIENTATION_LANDSCAPE;
        }

        return orientation;
    }


    public int getScreenWidth() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        // Real metrics give the full display size, including areas taken by system bars.
        display.getRealMetrics(metrics);

        return metrics.widthPixels;
    }


    public int getScreenHeight() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        display.getRealMetrics(metrics);

        return metrics.heightPixels;
    }


    public float getDensity() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        display.getRealMetrics(metrics);
        // Scale factor from dp to pixels, e.g. 2.0 means 2 pixels per dp.
        return metrics.density;
    }

    public String getPackageName() {
        return context.getPackageName();
    }

    public String getLocation() {
        String loc = "";
        // Returns an empty string when the location service yields no location under the current
        // settings.
        Location l = LocationService.getLastKnownLocation(context, MWXSettings.getLocationSetting(), MWXSettings.getLocationPrecision());
        if (l != null) {
            // Locale.US keeps a period as the decimal separator, e.g. "37.5,-122.25".
            loc = String.format(Locale.US, "%s,%s", l.getLatitude(), l.getLongitude());
        }

        return loc;
    }

    /**
     * Returns the current timezone as a relative offset from GMT as "-0800" or "+0200".
     *
     * @return the string containing the current locale's timezone data
     */
    public String getTimeZone() {
        // The "Z" pattern gives an RFC 822 offset, computed for the current date so daylight
        // saving is reflected.
        final SimpleDateFormat formatter = new SimpleDateFormat("Z", Locale.US);
        formatter.setTimeZone(TimeZone.getDefault());
        return formatter.format(new Date());
    }

    public String getNetworkOperator() {
        return networkOperator;
    }

    public String getIsoCountryCode() {
        return isoCountryCode;
    }

    public String getNetworkOperatorName() {
        return networkOperatorName;
    }

    public NetworkType getNetworkType() {
        int networkType = RequestConstants.UNKNOWN_NETWORK;
        // Without the network-state permission the unknown type is returned without querying
        // connectivity.
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED) {
            final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo network = cm.getActiveNetworkInfo();

            if (network != null) {
                // The ConnectivityManager type constant is mapped to a NetworkType below.
                networkType = network.getType();
            }
        }

        return NetworkType.toNetworkType(networkType);
    }

    public String getAppVersion() {
        return appVersion;
    }

    private static String getAppVersion(Context context) {
        String appVersion = null;
        // All exceptions are swallowed, so a missing package or versionName yields null.
        try {
            final String packageName = context.getPackageName();
            final PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(packageName, 0);
            appVersion = packageInfo.versionName;
        } catch (Exception x) {
        }

        return appVersion;
    }

    public boolean isDoNotTrack() {
        // Forces the advertising lookup so the flag reflects it rather than its default of false.
        if (!isUserIdentifierSet) {
            getUserIdentifier();
        }

        return doNotTrack;
    }

    public Context getContext() {
        return context;
    }
}
