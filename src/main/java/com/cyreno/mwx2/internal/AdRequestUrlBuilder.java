/*
 * Builds the ad-server request URL by reading device, network and app values from the shared
 * RequestData instance. It first appends the fixed version parameters, then each value as a
 * URI-encoded query parameter. Empty carrier fields are left out. The mwxid, the keywords and any
 * map supplied through setExtraParams come last. getAdRequestUrl is synchronized on the builder
 * instance.
 */
package com.cyreno.mwx2.internal;

import android.content.Context;
import android.net.Uri;

import com.cyreno.mwx2.MWXSettings;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Class for creating URLs to MWX ad servers for fetching ads.  It populates the URL parameters
 * from the device.
 *
 */
public final class AdRequestUrlBuilder
{
	private Context context;
	private String hostname;
	private String adUnitId;
	private String keywords;
	private Map<String, String> extraParams;
	
	/**
	 * Constructor.
	 * @param context The application context.
	 * @param adUnitId The adUnitId requested or null if this is not specified.
	 * @param keywords The keywords to use.
	 */
	public AdRequestUrlBuilder(Context context, String hostname, String adUnitId, String keywords) {
		// Requires a non-null context; only its application context is kept.
		this.context = context.getApplicationContext();
		this.hostname = hostname;
		this.adUnitId = adUnitId;
		this.keywords = keywords;
	}
	
	public synchronized String getAdRequestUrl() {
		RequestData requestData = RequestData.getInstance(context);
		String appVersion = requestData.getAppVersion();
		String networkOperator = requestData.getNetworkOperator();
		
		// A null adUnitId leaves the id parameter out of the URL.
		String adUnitId = this.adUnitId;
		String udid = requestData.getUserIdentifier();
		String dnt = requestData.isDoNotTrack() ? "1" : "0";
		String dn = String.format(Locale.US, "%s,%s,%s", requestData.getDeviceManufacturer(), requestData.getDeviceModel(), requestData.getDeviceProduct());
		// Any network type other than WIFI is reported as 3.
		String ct = requestData.getNetworkType() == NetworkType.WIFI ? "2" : "3";
		String cn = requestData.getNetworkOperatorName(); 
		String iso = requestData.getIsoCountryCode();
		// The operator code is split after its first three characters, so "310260" gives mnc
		// "260". Math.min keeps short codes from throwing, so "31" gives an empty mnc.
		String mnc = networkOperator == null ? "" : networkOperator.substring(Math.min(3, networkOperator.length()));
		// The first three characters become mcc, so "310260" gives "310" and "31" gives "31".
		String mcc = networkOperator == null ? "" : networkOperator.substring(0, Math.min(3, networkOperator.length()));
		String w = String.valueOf(requestData.getScreenWidth());
		String h = String.valueOf(requestData.getScreenHeight());
		String sc = String.valueOf(requestData.getDensity());
		String o = requestData.getOrientation();
		String bundle = requestData.getPackageName();
		String z = requestData.getTimeZone();

		StringBuilder builder = new StringBuilder();
		// A null or empty hostname falls back to the default endpoint. The same fallback is
		// repeated for the mwxid lookup so that it is keyed by the host actually used.
		builder.append(String.format(Locale.US, "%s?v=%s&nv=%s&av=%s&mr=1",
				(hostname != null && !"".equals(hostname) ? hostname : "https://api.ads.example/ads/adserver/m/ad"),
				MWXSettings.API_VERSION,
				MWXSettings.SDK_VERSION,
				appVersion));
		if (adUnitId != null) {
			builder.append(String.format(Locale.US, "&id=%s", Uri.encode(adUnitId)));
		}
		builder.append(String.format(Locale.US, "&udid=%s", Uri.encode(udid)));
		builder.append(String.format(Locale.US, "&dnt=%s", Uri.encode(dnt)));
		builder.append(String.format(Locale.US, "&dn=%s", Uri.encode(dn)));
		builder.append(String.format(Locale.US, "&ct=%s", Uri.encode(ct)));
		// Carrier name, ISO country, mnc and mcc are each omitted when empty instead of being sent
		// as blank values.
		if (cn.length() > 0) {
			builder.append(String.format(Locale.US, "&cn=%s", Uri.encode(cn)));
		}
		if (iso.length() > 0) {
			builder.append(String.format(Locale.US, "&iso=%s", Uri.encode(iso)));
		}
		if (mnc.length() > 0) {
			builder.append(String.format(Locale.US, "&mnc=%s", Uri.encode(mnc)));
		}
		if (mcc.length() > 0) {
			builder.append(String.format(Locale.US, "&mcc=%s", Uri.encode(mcc)));
		}
		builder.append(String.format(Locale.US, "&w=%s", Uri.encode(w)));
		builder.append(String.format(Locale.US, "&h=%s", Uri.encode(h)));
		builder.append(String.format(Locale.US, "&sc=%s", Uri.encode(sc)));
		builder.append(String.format(Locale.US, "&o=%s", Uri.encode(o)));
		builder.append(String.format(Locale.US, "&bundle=%s", Uri.encode(bundle)));
		builder.append(String.format(Locale.US, "&z=%s", Uri.encode(z)));
		
		String mwxid = RequestData.getMWXID((hostname != null && !"".equals(hostname) ? hostname : "https://api.ads.example/ads/adserver/m/ad"));
		if (mwxid != null && mwxid.length() > 0)
			builder.append(String.format(Locale.US, "&mwxid=%s", Uri.encode(mwxid)));

		// Keywords are sent only when non-null, and an empty string still produces "&q=".
		if (keywords != null) {
			builder.append(String.format(Locale.US, "&q=%s", Uri.encode(keywords != null ? keywords : "")));
		}

		// Extra parameters are appended in the map's iteration order. Both keys and values are
		// encoded, and a null value is sent as an empty string.
		if (extraParams != null && !extraParams.isEmpty()) {
			Set<String> keys = extraParams.keySet();
			for (String key : keys) {
				String value = extraParams.get(key);
				builder.append(String.format(Locale.US, "&%s=%s", Uri.encode(key), Uri.encode(value == null ? "" : value)));
			}
		}

		return builder.toString();
	}
	
	/**
	 * Takes effect on the next getAdRequestUrl call. Null or an empty map adds nothing.
	 */
	protected void setExtraParams(Map<String, String> extraParams) {
		this.extraParams = extraParams;
	}
}
