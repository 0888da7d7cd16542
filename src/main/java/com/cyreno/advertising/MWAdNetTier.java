/*
 * Holds one priority tier of ad sources built from a JSON config, and drives requests, display,
 * banners and native ads for it. The constructor and processParams validate the tier's level,
 * caps, single ad type, threshold prices, geo, device and tracking filters. They also resolve
 * weighted sources and an ordered backfill list through the controller's source map, and any
 * failed check marks the tier unusable. For full-screen ads, startRequests makes a weighted pick
 * and falls back to backfill, adapters report through requestError, requestSuccess and adExpired,
 * and display or displayRewardedAd then shows the ready ad and counts it against session and daily
 * caps. Banners live in one FrameLayout container whose content bannerLoaded swaps, with refresh
 * and timeout tasks posted on the controller's handler. Native requests go through getNative and
 * continue down the backfill list in nativeFail.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MWAdNetTier {

	/**
	 * Supplies the activity, the source-by-name map, the handler, timing settings and the config
	 * error log used throughout.
	 */
	protected MWAdNetController controller;
	
	protected JSONObject config;
	protected Random rand;
	
	/**
	 * Set by startRewardTierRequest to whether startRequests managed to start a request.
	 */
	public boolean activated;
	
	// parameters from config
	protected String name;
	protected int priority;
	protected int sessionCap;
	protected int dailyCap;
	/**
	 * Held in milliseconds after processParams multiplies the configured seconds by 1000.
	 */
	protected int minAdTime;
	
	/**
	 * Supported level range: a config level above MAXLEVEL, or a nonzero minlevel below MINLEVEL,
	 * makes the tier unusable.
	 */
	private static final int MINLEVEL = 7;
	private static final int MAXLEVEL = 9;
	
	protected boolean inGeo;
	protected boolean inDevice;
	protected boolean rewarded;
	protected boolean banners;
	protected boolean nativeAds;
	protected boolean bidder;
	/**
	 * Starts from "thresholdprice" and is replaced by a matching per-country entry; getAdPrice
	 * falls back to it when the adapter reports no positive price.
	 */
	private double thresholdPrice;
	
	/**
	 * Set by any failed check in processParams or the geo and device filters; nothing in this
	 * class clears it again except a matching ingeo or indevice entry.
	 */
	public boolean unusable;
	
	/**
	 * Weighted entries in config order; each keeps its own weight plus the running total up to it,
	 * which findSourceByWeight uses as the upper bound of its range.
	 */
	protected ArrayList<MWTierSource> sources;
	protected ArrayList<MWAdNetAdapter> backfill;
	
	/**
	 * Sum of all kept source weights; removeAdapter rebuilds it together with every weightLimit.
	 */
	protected int totalWeight;
	/**
	 * Banner request that is still pending; bannerLoaded promotes it to currentBannerSource, and
	 * failure or timeout clears it.
	 */
	protected MWAdNetAdapter nextBannerSource;
	protected int index;
	
	// index for banner backfill processing so we can come back where we are. 
	private int bannerBackfillIdx; 
	
	/**
	 * Uptime in milliseconds of the last successful display, compared with minAdTime in
	 * startRequests.
	 */
	protected long lastAdTime;
	
	/**
	 * Displays in this tier instance only; checked against sessionCap and added to
	 * savedDailyDisplays for dailyCap.
	 */
	protected int displays;
	/**
	 * Set to "W" when the weighted pick succeeds, "B" when backfill supplies the adapter, and "U"
	 * otherwise.
	 */
	protected String select;
	/**
	 * The weighted pick of the current startRequests; requestNextBackfill skips it once so the
	 * same source is not asked twice in a row.
	 */
	protected MWAdNetAdapter weightAdapter;
	
	/**
	 * True while requestNextBackfill is looping, so requestError and adExpired, if raised during a
	 * preRequest, return instead of starting a second nested walk.
	 */
	protected boolean iteratingBackfill;
	/**
	 * Index of the last backfill entry chosen; -1 means no walk has started and the next walk
	 * begins at entry 0.
	 */
	protected int backfillPosition;
	protected boolean selectedByBackfill;
	
	/**
	 * Displays already stored for today from earlier sessions, loaded in the constructor when
	 * dailyCap is set.
	 */
	protected int savedDailyDisplays;
	/**
	 * True only while startRequests runs, so a failure reported during that call does not trigger
	 * backfill on its own; startRequests handles the fallback itself.
	 */
	protected boolean noBackfillOnError;
	
	protected MWAdNetAdapter currentAdapter;
	protected MWAdNetAdapter currentBannerSource;
	protected MWAdNetAdapter currentNativeSource;
	/**
	 * Set before each preRequest and cleared by requestSuccess, requestError or a refused
	 * preRequest.
	 */
	protected boolean requestInProgress;
	
	protected MWAdNetAdapter lastSourceDisplayed;
	
	/**
	 * Activity passed to getBanner; adapters load banners into it and callbacks from other threads
	 * are moved onto its UI thread.
	 */
	private Activity bannerActivity;
	/**
	 * Container returned to the app; it stays the same view while its child banner is replaced on
	 * each load.
	 */
	private FrameLayout appBannerView;
	/**
	 * Set once getBanner starts a request; onStart restarts the refresh cycle only when it is
	 * true.
	 */
	private boolean bannersActive;
	/**
	 * Between onStop and onStart or onResume, new banner requests are refused.
	 */
	private boolean stopped;
	/**
	 * Marks a banner request in flight; setBannerTimeout posts the timeout only while it is true,
	 * and load or failure callbacks clear it.
	 */
	private boolean waitingForBannerRequest;
	
	/**
	 * Writes at error level so tier messages show up under default log filters, but only when the
	 * controller's logging flag is on.
	 */
	protected void log(String s) {
		if(MWAdNetController.logging) {
			Log.e("MWAdNetTier", name + ": " + s);
		}
	}
	
	/**
	 * A missing name aborts construction with a RuntimeException. The other config problems only
	 * set unusable, so the controller still gets an object and must check that flag.
	 */
	public MWAdNetTier(MWAdNetController controller, JSONObject json) {
		this.controller = controller;
		config = json;
		rand = new Random();
				
		try {
			name = config.getString("name");
		} catch(Throwable t) {
			throw new RuntimeException("Exception getting Tier name");
		}
		
		if (name == null) {
			throw new RuntimeException("Missing Tier name");
		}
				
		backfillPosition = -1; // Used to determine if backfill has started processing. 
		
		// processParams can mark the tier unusable, but the constructor still goes on to load the
		// daily count.
		processParams(json);
		
		// The daily count is stored in the "MWAds2" preferences under the tier name plus
		// "TDailyDisplays". It is zeroed when the controller reports a new day, and any failure
		// leaves it at 0.
		if(dailyCap > 0) {
			try {
				SharedPreferences pfs = controller.getActivity().getSharedPreferences("MWAds2", Context.MODE_PRIVATE);
				
				if(controller.getNewDay()) {
					savedDailyDisplays = 0;
					SharedPreferences.Editor edit = pfs.edit();
					edit.putInt(name + "TDailyDisplays", 0);
					edit.commit();
				} else {
					savedDailyDisplays = pfs.getInt(name + "TDailyDisplays", 0);
				}
			} catch(Throwable t) {
			}

		}
	}

	protected double getThresholdPrice() {
		return thresholdPrice;
	}
	
	/**
	 * Returns errorValue when the key is missing or not an integer. A negative value is logged but
	 * still returned, so callers compare against their own sentinel, for example -1 for priority.
	 */
	protected int getPositiveIntParam(JSONObject params, String name, int errorValue) {
		int value;
		
		try {
			value = params.getInt(name);
			if(value < 0) {
				controller.logConfigError("negative value for " + name + " Tier:" +this.name);
			}
		} catch(Throwable t) {
			value = errorValue;
		}
		
		return value;
	}

	/**
	 * Level, special, priority and type checks return early and leave later fields at their
	 * defaults. The geo and device filters only set unusable and do not stop parsing.
	 */
	protected final void processParams(JSONObject json) {
		int typeCount = 0;

		int lvl = getPositiveIntParam(json, "level", 0);
		if(lvl > MAXLEVEL) {
			log("level > max level supported, Tier not used");
			unusable = true;
			return;
		}
		
		// A minlevel of 0 means no minimum. With MINLEVEL 7, a minlevel of 5 is rejected while 8
		// is accepted.
		int minlvl = getPositiveIntParam(json, "minlevel", 0);
		if(minlvl > 0 && minlvl < MINLEVEL) {
			log("minlevel < min level supported, Tier not used");
			unusable = true;
			return;
		}
		
		int special = getPositiveIntParam(json, "special", 0);
		if(special > 0) {
			log("Tier does not support special value");
			unusable = true;
			return;
		}
		
		// Both a missing key and an explicit -1 hit the -1 sentinel and make the tier unusable.
		priority = getPositiveIntParam(json, "priority", -1);
		if(priority == -1) {
			controller.logConfigError("Missing priority Tier: " + name);
			unusable = true;
			return;
		}
		
		sessionCap = getPositiveIntParam(json, "sessioncap", 0);
		dailyCap = getPositiveIntParam(json, "dailycap", 0);
		// For example, a configured 30 becomes 30000 ms below.
		minAdTime = getPositiveIntParam(json, "minadtime", 0);
		minAdTime *= 1000; // convert to milliseconds
		
		// "rewarded" must be exactly 0 or 1. For banner, native and bidder, any value other than 1
		// is silently treated as off.
		int ir = getPositiveIntParam(json, "rewarded", 0);
		if(ir == 1) {
			rewarded = true;
			typeCount++;
		} else if(ir != 0) {
			controller.logConfigError("Invalid rewarded param Tier: " + name);
			unusable = true;
			return;
		}
		
		ir = getPositiveIntParam(json, "banner", 0);
		if(ir == 1) {
			banners = true;
			typeCount++;
		}
		
		ir = getPositiveIntParam(json, "native", 0);
		if(ir == 1) {
			nativeAds = true;
			typeCount++;
		}
		
		ir = getPositiveIntParam(json, "bidder", 0);
		if(ir == 1) {
			bidder = true;
			typeCount++;
		}
		
		// At most one type may be set. Zero types is accepted and leaves all four flags false.
		if(typeCount > 1) {
			unusable = true;
			controller.logConfigError("Tier can only have 1 type (rewarded, banner, native, bidder Tier: " + name);
			return;
		}
		
		// A missing key makes getString throw while the string is still empty, so no error is
		// logged. A present but unparsable value is reported and the price stays 0.
		thresholdPrice = 0;
		String thresholdPriceString = "";
		try{
			thresholdPriceString = json.getString("thresholdprice");
			if(thresholdPriceString != null){
				thresholdPrice = Double.parseDouble(thresholdPriceString);
			}
		} catch(Throwable t) {
			if(thresholdPriceString.length() > 0) { // if no value assigned empty string is returned.  If value exists, it is the wrong format.
				String errorMessage = "The value ("+thresholdPriceString+") of thresholdprice of tier ("+name+") is not a correct format";
				controller.logConfigError(errorMessage);
			}
		} 
		
		// Runs after the default price so a matching country entry overrides it.
		try{
			JSONArray thresholdPrices =  json.getJSONArray("thresholdprices");
			if(thresholdPrices != null){
				getAdPriceForTierByCountry(thresholdPrices);
			}
		} catch (Throwable t){
		}
				
		JSONArray ar = null;
		
		try {
			// ingeo runs before exgeo, so processExGeo can see inGeo and refuse to combine the two
			// lists.
			ar = json.getJSONArray("ingeo");
		} catch(Throwable t) {
		}
		
		if(ar != null) {
			processInGeo(ar);
		}
		
		ar = null;
		
		try {
			ar = json.getJSONArray("exgeo");
		} catch(Throwable t) {
		}
		
		if(ar != null) {
			processExGeo(ar);
		}
		
		ar = null;
		
		try {
			// indevice runs before exdevice for the same reason as the geo pair.
			ar = json.getJSONArray("indevice");
		} catch (Throwable t) {
		}
		
		if (ar != null) {
			processInDevice(ar);
		}
		
		ar = null;
		
		try {
			ar = json.getJSONArray("exdevice");
		} catch (Throwable t) {
		}

		if (ar != null) {
			processExDevice(ar);
		}
		
		// A "limit" of 1 drops the tier when ad tracking is limited, and 2 keeps it only when
		// tracking is limited; any other value applies no restriction.
		if (controller.limitAdTracking) {
			if (getPositiveIntParam(json, "limit", 0) == 1) {
				unusable = true;
				log("tier not usable: ad tracking limited");
				return;
			}
		} else {
			if (getPositiveIntParam(json, "limit", 0) == 2) { // only used for LAT
				unusable = true;
				log("tier not usable: limited to LAT only");
				return;
			}
		}
		
		// sources
		ar = null;
		
		try {
			// Sources are wired last, so early returns above never register this tier with any
			// adapter.
			ar = json.getJSONArray("sources");
		} catch(Throwable t) {
		}
		
		if(ar != null) {
			processSources(ar);
		}
		
		ar = null;
		
		try {
			ar = json.getJSONArray("backfill");
		} catch(Throwable t) {
		}
		
		if (ar != null) {
			processBackfill(ar);
		}
	}

	/**
	 * With no known country there is nothing to exclude. Matching is case-insensitive, and entries
	 * that are not strings are skipped.
	 */
	protected final void processExGeo(JSONArray countries) {
		String cc = controller.getAdParams().getCountry();
		if (cc == null) {
			return;
		}
		
		if(inGeo) {
			controller.logConfigError("cannot have exgeo with ingeo for Tier: " + name);
			return;
		}
		
		for(int i=0; i < countries.length(); i++) {
			try {
				String sc = countries.getString(i);
				if(sc.equalsIgnoreCase(cc) == true) {
					unusable = true;
					log("exgeo: unusable in current country: " + cc);
					return;
				}
			} catch(Throwable t) {
			}
		}
	}
	
	/**
	 * The tier starts unusable and becomes usable only on a case-insensitive match. An empty list
	 * is logged and leaves it unusable, while an unknown country skips the filter entirely.
	 */
	protected final void processInGeo(JSONArray countries) {
		String cc = controller.getAdParams().getCountry();
		if (cc == null) {
			return;
		}
		
		inGeo = true;
		unusable = true;
		
		if(countries.length()==0) {
			controller.logConfigError("ingeo contains no countries in Tier:"+name);
			return;
		}
		
		for(int i=0; i < countries.length(); i++) {
			try {
				String sc = countries.getString(i);
				if(sc.equalsIgnoreCase(cc)==true) {
					unusable = false;
					return;
				}
			} catch(Throwable t) {
			}
		}
		
		log("ingeo: not useable in current country: " + cc);
	}
	
	/**
	 * Excludes the tier when Build.MODEL matches a listed model case-insensitively; this is
	 * refused when indevice already applied.
	 */
	protected final void processExDevice(JSONArray devices) {
		String mn = Build.MODEL;
		if (mn == null) return;
		
		if (inDevice) {
			controller.logConfigError("cannot have exdevice with indevice Tier: " + name);
			return;
		}
		
		for (int i = 0; i < devices.length(); i++) {
			try {
				String sd = devices.getString(i);
				if (sd.equalsIgnoreCase(mn) == true) {
					unusable = true;
					log("exdevice: unusable: " + mn);
					return;
				}
			} catch (Throwable t) {
			}
		}		
	}
	
	/**
	 * The empty-list check happens before inDevice is set, so an empty list logs an error but
	 * leaves the tier usable and does not block exdevice. Otherwise only a matching model keeps
	 * the tier usable.
	 */
	protected final void processInDevice(JSONArray devices) {
		String mn = Build.MODEL;
		if (mn == null) return;
		
		if (devices.length() == 0) {
			controller.logConfigError("indevice contains no devices Tier:" + name);
			return;
		}
		
		inDevice = true;
		unusable = true;
		
		for (int i = 0; i < devices.length(); i++) {
			try {
				String sd = devices.getString(i);
				if (sd.equalsIgnoreCase(mn) == true) {
					unusable = false;
					return;
				}
			} catch (Throwable t) {
			}
		}
		log("indevice: not useable: " + mn);
	}
	
	/**
	 * Checks only entries added so far, by identity. It runs before the new entry is added, and a
	 * duplicate is logged but still added by the caller.
	 */
	private void checkForDuplicateSource(MWAdNetAdapter a) {
		for (MWTierSource ts : sources) {
			if(ts.adapter == a) {
				controller.logConfigError("Tier " + name + " duplicate source: " + a.sourceName);
				break;
			}
		}
	}
	
	/**
	 * Each entry is an object with "name" and "weight". The adapter's type flags are overwritten
	 * with this tier's, so an adapter shared by several tiers keeps the flags of the last tier
	 * processed.
	 */
	private void processSources(JSONArray array) {
		String nn;
		
		int w;
		MWAdNetAdapter ans;
		sources = new ArrayList<MWTierSource>();
		
		for (int i = 0; i < array.length(); i++) {
			// optJSONObject yields null for a non-object entry; the getString below then throws
			// and the entry is logged and skipped.
			JSONObject o = array.optJSONObject(i);
			try {
				nn = o.getString("name");
			} catch (Throwable t) {
				controller.logConfigError("Exception processing sources Tier: " + name);
				continue;
			}
			ans = controller.getSourcesByName().get(nn);
			if (ans == null) {
				controller.logConfigError("Tier: " + name + " cannot find source: " + nn);
				continue;
			}
			if (ans.unusable) {
				continue;
			}
			
			if(banners && !ans.supportsBanners()) {
				controller.logConfigError("Tier " + name + " source does not support banners: " + ans.sourceName);
				continue;
			}
			
			if(nativeAds && !ans.supportsNative()) {
				controller.logConfigError("Tier " + name + " source does not support native: " + ans.sourceName);
				continue;
			}
			
			// A bidder tier accepts a source only if it supports bidding or has a nonzero
			// priceFloor.
			if (bidder && !ans.supportsBidder() && ans.priceFloor == 0) {
				controller.logConfigError("source in bidder tier without pricefloor source: " + ans.sourceName);
				continue;
			}						
			
			// The adapter is linked to the tier before the weight is checked, so a zero-weight
			// source is registered but can never be picked by weight.
			ans.addTier(this);
			ans.rewarded = rewarded;
			ans.banners = banners;
			ans.nativeAds = nativeAds;
			
			ans.bidder = bidder;
			
			// Running totals build adjacent ranges. For weights 30, 50 and 20, the weightLimits
			// are 30, 80 and 100, and totalWeight is 100.
			w = getPositiveIntParam(o, "weight", 0);
				
			if (w > 0) {
				if(w > 100) {
					controller.logConfigError("Tier " + name + " source " + ans.sourceName + " weight > 100");
				}
				totalWeight += w;
				MWTierSource ts = new MWTierSource(ans, w, totalWeight);
				checkForDuplicateSource(ans);
				sources.add(ts);
			}
		}
		
		// Totals above 130 are only reported; selection still uses the full total.
		if(totalWeight > 130) {
			controller.logConfigError("Tier " + name + " weight=" + totalWeight);
		}
	}
	
	/**
	 * Entries are plain source names kept in config order. The first exception abandons all
	 * remaining entries instead of skipping just one.
	 */
	private void processBackfill(JSONArray array) {
		String nn;
		MWAdNetAdapter ans;
		backfill = new ArrayList<MWAdNetAdapter>();
		
		for (int i=0; i < array.length(); i++) {
			try {
				nn = array.getString(i);
				ans = controller.getSourcesByName().get(nn);
				if (ans == null) {
					controller.logConfigError("Tier: " + name + " cannot find source: " + nn);
					continue;
				}
				if (ans.unusable) {
					continue;
				}
				if(banners && !ans.supportsBanners()) {
					controller.logConfigError("Tier " + name + " source does not support banners: " + ans.sourceName);
					continue;
				}
				if(nativeAds && !ans.supportsNative()) {
					controller.logConfigError("Tier " + name + " source does not support native: " + ans.sourceName);
					continue;
				}
				if (bidder && !ans.supportsBidder() && ans.priceFloor == 0) {
					controller.logConfigError("source in bidder tier without pricefloor source: " + ans.sourceName);
					continue;
				}
				ans.addTier(this);
				ans.rewarded = rewarded;
				ans.banners = banners;
				ans.nativeAds = nativeAds;
				ans.bidder = bidder;
				backfill.add(ans);
				
				if(rewarded) {
					ans.rewarded = true;
				} else {
					ans.rewarded = false;
				}
				
			} catch (Throwable t) {
				controller.logConfigError("Exception processing backfill Tier: " + name);
				return;
			}
		}
	}	
	
	/**
	 * Removes the first matching weighted entry and rebuilds the cumulative limits. The adapter is
	 * also dropped from backfill and from every current slot, so no pending work still points at
	 * it.
	 */
	protected void removeAdapter(MWAdNetAdapter adapter) {
		log("removeAdapter - " + adapter.sourceName);
		
		if (sources != null) {
			MWTierSource ans;
			
			for (int i = 0; i < sources.size(); i++) {
				ans = sources.get(i);
				if (ans.adapter == adapter) {
					sources.remove(ans);
					break;
				}
			}
			
			// For weights 30, 50 and 20 with the 50 removed, the limits become 30 and 50 and
			// totalWeight becomes 50.
			totalWeight = 0;
			
			for (MWTierSource as : sources) {
				totalWeight += as.weight;
				as.weightLimit = totalWeight;
			}
		}
		
		if (backfill != null) {
			backfill.remove(adapter);
		}
		
		adapter.removeTier(this);
		
		if (adapter == currentAdapter) {
			currentAdapter = null;
		}
		
		if(adapter == currentBannerSource) {
			currentBannerSource = null;
		}
		
		if (adapter == currentNativeSource) {
			currentNativeSource = null;
		}
	}

	/**
	 * Stores savedDailyDisplays plus displays. savedDailyDisplays itself is unchanged, so each
	 * call overwrites the stored value with the current total instead of adding to it.
	 */
	protected void updateDailyDisplays() {
		try {
			SharedPreferences pfs = controller.getActivity().getSharedPreferences("MWAds2", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = pfs.edit();
			edit.putInt(name + "TDailyDisplays", savedDailyDisplays + displays);
			edit.commit();
		} catch(Throwable t) {
		}
	}
	
	protected void clearAdapterState(MWAdNetAdapter adapter) {
		if(currentAdapter == adapter) {
			currentAdapter = null;
		}
	}
	
	/**
	 * Only currentAdapter is tried; backfill is not consulted here. On success it records the
	 * time, counts and persists the display, and advances the controller's interstitial slot; a
	 * refused preDisplay leaves currentAdapter in place.
	 */
	public boolean display() {
		boolean adShown = false;
		
		lastSourceDisplayed = null;
		
		if(currentAdapter != null) {
			adShown = currentAdapter.preDisplay(this);
			
			if(adShown) {
				lastAdTime = SystemClock.uptimeMillis();
				lastSourceDisplayed = currentAdapter;
				
				if(adShown || !requestInProgress) {
					currentAdapter = null;
				}
				displays++;
				
				if(dailyCap > 0) {
					updateDailyDisplays();
				}
				
				controller.incNextSlot(MWAdNetController.AdTypes.INTERSTITIAL);
			}
		}
		
		return adShown;
	}
	
	/**
	 * Uses the current adapter's price when it is positive, otherwise falls back to the tier's
	 * threshold price.
	 */
	protected double getAdPrice(){
		double adPrice = 0;
		if(currentAdapter != null){
			adPrice = currentAdapter.getAdPrice();
			if(adPrice <= 0){
				adPrice = thresholdPrice;
			}
		} else{
			adPrice = thresholdPrice;
		}
		return adPrice;
	}
	
	/**
	 * Caps are checked first. After that, a ready currentAdapter or any ready backfill entry is
	 * enough, and any exception inside the check reports false. For example, with dailyCap 5,
	 * three saved displays and two this session, 5 >= 5 blocks it.
	 */
	protected boolean isRewardedAdAvailable() {
		if(sessionCap > 0 && displays >= sessionCap) {
			return false;
		}
		
		if(dailyCap > 0 && (displays + savedDailyDisplays) >= dailyCap) {
			return false;
		}
		
		try {
			if(currentAdapter != null && currentAdapter.isAdReady() == true) {
				return true;
			} else {
				for(int i = 0;i <backfill.size(); i++) {
					if(backfill.get(i).isAdReady() == true) {
						return true;
					}
				}
			}
		} catch(Throwable t) {
		}
		
		return false;
	}
	
	/**
	 * currentAdapter is tried first and cleared whether or not it shows. Backfill entries are then
	 * tried in order, and a backfill adapter that shows is not stored in currentAdapter.
	 */
	protected boolean displayRewardedAd() {
		if(sessionCap > 0 && displays >= sessionCap) {
			return false;
		}
		
		if(dailyCap > 0 && (displays + savedDailyDisplays) >= dailyCap) {
			return false;
		}
		
		if(currentAdapter != null) {
			if(currentAdapter.preDisplay(this) == true) {
				displays++;
				if(dailyCap > 0) {
					updateDailyDisplays();
				}
				lastSourceDisplayed = currentAdapter;
				currentAdapter = null;
				controller.incNextSlot(MWAdNetController.AdTypes.REWARDED);
				return true;
			} else {
				currentAdapter = null;
			}
		}

		for(int i = 0;backfill != null && i <backfill.size(); i++) {
			MWAdNetAdapter a = backfill.get(i);
			if(a.preDisplay(this) == true) {
				displays++;
				if(dailyCap > 0) {
					updateDailyDisplays();
				}
				lastSourceDisplayed = a;
				controller.incNextSlot(MWAdNetController.AdTypes.REWARDED);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Draws rnd in [0, totalWeight) and returns the source whose range [weightLimit - weight,
	 * weightLimit) contains it. With limits 30, 80 and 100, rnd 45 picks the second source.
	 */
	private MWAdNetAdapter findSourceByWeight() {
		int rnd;
				
		select = "U";
		
		if (sources == null || sources.size() == 0) {
			log("no weighted sources available");
			return null;
		}
		
		if (totalWeight <= 0) {
			return null;
		}
		
		rnd = rand.nextInt(totalWeight);
		
		for(MWTierSource a : sources) {
			if(rnd < a.weightLimit && rnd >= a.weightLimit - a.weight) {
				log("findSourceByWeight rnd=" + rnd + " tw=" + totalWeight + " a.w=" + a.weight + " a.wl=" + a.weightLimit + " name=" + a.adapter.sourceName);
				
				select = "W";
				return a.adapter;
			}
		}
		
		log("no weighted source found");
		
		return null;
	}
	
	/**
	 * Refused for native and banner tiers, which use their own fallback paths. The walk resumes
	 * after backfillPosition and returns the first adapter whose preRequest accepts and which is
	 * still enabled afterwards.
	 */
	private MWAdNetAdapter requestNextBackfill() {
		if (this.nativeAds) {
			controller.logCriticalError("requestNextBackfill called for native Tier", null);
			return null;
		}
		
		if (banners) {
			controller.logCriticalError("requestNextBackfill called for banner Tier", null);
			return null;
		}
		
		select = "U";
		
		if (backfill == null || backfill.size() == 0) {
			return null;
		}
		
		if(iteratingBackfill) {
			log("interatingBackfill true");
		}
		
		if(requestInProgress) {
			log("requestInProgress true");
		}
		
		iteratingBackfill = true;
		
		log("requestNextBackfill position=" + backfillPosition);
		
		for(int i = backfillPosition + 1; i < backfill.size(); i++) {
			MWAdNetAdapter a = backfill.get(i);
			
			// don't retry the source that came through ineffectively
			if(a == weightAdapter && backfill.size() > 1) {
				// Cleared so the skip applies only once per startRequests.
				weightAdapter = null;
				continue;
			}
			
			// Set before preRequest because the adapter may report success or error synchronously
			// inside that call.
			requestInProgress = true;
			if(a.preRequest(this) == true) {
				if(a.enabled == false) {
					// sometimes the source disables the adapter after preRequest
					log("adapter disabled after good preRequest");
					requestInProgress = false;
					continue;
				}
				backfillPosition = i;
				selectedByBackfill = true;
				log("backfill selected: " + a.sourceName);
				iteratingBackfill = false;
				select = "B";
				return a;
			}
		}
		
		iteratingBackfill = false;
		
		return null;
	}
	
	/**
	 * With minAdTime 30000, a new request is allowed 28000 ms after the last display; the check
	 * allows 2 seconds early. Caps are checked next, then the weighted pick, then backfill.
	 */
	public boolean startRequests() {
		log("startRequests");
		
		if(minAdTime > 0) {
			if(lastAdTime > 0) {
				// check if enough time has passed since show
				if(SystemClock.uptimeMillis() - lastAdTime < (minAdTime-2000)) {
					log("Too soon to do request");
					return false;
				}
			}
		}
		
		if (sessionCap > 0 && displays >= sessionCap) {
			return false;
		}
		
		if (dailyCap > 0 && (displays + savedDailyDisplays) >= dailyCap) {
			return false;
		}
		
		selectedByBackfill = false;
		backfillPosition = -1;		// Used to determine if backfill has started processing. 
		noBackfillOnError = true;	// override logic enabling backfill when request in progress
		
		try {
			currentAdapter = findSourceByWeight();
			weightAdapter = currentAdapter;
			
			if (currentAdapter != null) {
				requestInProgress = true;
				if (currentAdapter.preRequest(this)) {
					// preRequest may report an error synchronously, which clears currentAdapter
					// through requestError, so both null and disabled are rechecked.
					if(currentAdapter == null || currentAdapter.enabled == false) {
						log("adapter disabled after good preRequest");
						requestInProgress = false;
					} else {
						return true;
					}
				} else {
					requestInProgress = false;
				}
			}
			
			// backfillPosition was reset to -1 above, so any other value means requestNextBackfill
			// already ran during the weighted preRequest, for example through adExpired, and it is
			// not walked twice.
			if (backfillPosition != -1) {
				log("backfill processing already started");
				return true;
			}
			
			currentAdapter = requestNextBackfill();
			if (currentAdapter != null) {
				return true;
			}
		} finally {
			// Restored in finally so that errors arriving later, asynchronously, do drive
			// backfill.
			noBackfillOnError = false;
		}
		
		return false;
	}

	/**
	 * Inside a backfill walk or startRequests it only clears state and lets the running caller
	 * continue. Otherwise it moves to the next backfill entry and, when none remain, tells the
	 * controller the tier is finished; rewarded tiers skip that notification.
	 */
	protected void requestError(MWAdNetAdapter adapter) {
		log("requestError source=" + adapter.sourceName);
		
		requestInProgress = false;
		
		if(currentAdapter == adapter) {
			currentAdapter = null;
		}
		
		if(iteratingBackfill == true || noBackfillOnError == true) {
			return;
		}
		
		currentAdapter = requestNextBackfill();
		if(currentAdapter == null) {
			if(rewarded == false) {
				controller.tierFinished(this);
			}
		}
	}

	/**
	 * Only clears the flag; currentAdapter stays set so display can use it.
	 */
	void requestSuccess(MWAdNetAdapter adapter) {
		log("requestSuccess source=" + adapter.sourceName);
		requestInProgress = false;
	}

	void startRewardTierRequest() {
		activated = startRequests();
	}
	
	/**
	 * Round-robin over backfill starting at bannerBackfillIdx, with at most one full pass. For
	 * three entries and an index of 2, it tries 2, 0, then 1. Entries outside their banner slot
	 * range are skipped, and true means a request started with its timeout armed.
	 */
	private boolean requestBannerFromBackfill() {
		if (stopped) {
			log("requestBannerFromBackfill stopped");
			return false;
		}
		
		log("requestBannerFromBackfill");
		try {
			if(backfill == null || backfill.size() == 0) {
				nextBannerSource = null;
				
				return false;
			}
			
			for(int i=0; i < backfill.size(); i++) {
				if(bannerBackfillIdx >= backfill.size()) {
					bannerBackfillIdx = 0;
				}
				
				nextBannerSource = backfill.get(bannerBackfillIdx);
				bannerBackfillIdx++;
				
				if(nextBannerSource != null && !nextBannerSource.isAdSlotOutOfRange(MWAdNetController.AdTypes.BANNER)) {
					nextBannerSource.activeTier = this;
					// Set before getBanner so setBannerTimeout will post. If the adapter answers
					// synchronously, the flag is already cleared and no timeout is posted.
					waitingForBannerRequest = true;
					if(nextBannerSource.getBanner(bannerActivity) == true) {
						setBannerTimeout();
						return true;
					}
				} else {
					nextBannerSource = null;
				}
			}

			nextBannerSource = null;
		} catch (Throwable t) {
			t.printStackTrace();
		}

		return false;
	}
	
	/**
	 * A pending request counts as success. Otherwise the weighted pick is tried, with backfill
	 * used when there is no pick, the slot is out of range, or the adapter refuses.
	 */
	private boolean requestNewBanner() {
		if (stopped) {
			log("requestNewBanner stopped");
			return false;
		}
		
		log("requestNewBanner");
		
		if (nextBannerSource != null) {
			log("nextBannerSource is not null");
			return true;
		}
		
		try {
			nextBannerSource = findSourceByWeight();
			if (nextBannerSource == null || nextBannerSource.isAdSlotOutOfRange(MWAdNetController.AdTypes.BANNER)) {
				return requestBannerFromBackfill();
			}
			
			nextBannerSource.activeTier = this; 
			waitingForBannerRequest = true;
			
			if (nextBannerSource.getBanner(bannerActivity) == false) {
				return requestBannerFromBackfill();
			}
			
			setBannerTimeout();
			return true;
		} catch (Throwable t) {
			t.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Uses system display density and truncates; at density 2.0, 50 dp becomes 100 px.
	 */
	public int dpToPx(int dp)
	{
	    return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
	}
	
	/**
	 * The container is created once with the controller's activity and reused. It is returned
	 * empty and filled later by bannerLoaded; null means no source would start a request.
	 */
	protected View getBanner(Activity activity) {
		log("getBanner");
		
		bannerActivity = activity;
		if (appBannerView == null) {
			appBannerView = new FrameLayout(controller.getActivity(), null);
			appBannerView.setHorizontalScrollBarEnabled(false);
			appBannerView.setVerticalScrollBarEnabled(false);
			
		}
		if (requestNewBanner() == true) {
			bannersActive = true; 
			return appBannerView;
		}
		return null;
	}
	
	/**
	 * Cancels both refresh tasks, detaches the container from its parent, and releases both the
	 * shown and the pending adapter so neither keeps a reference to this tier.
	 */
	protected void clearBanner() {
		try {
			log("clearBanner");
			
			try {
				controller.handler.removeCallbacks(BannerRefreshTask);
			} catch (Throwable e) {}
			
			try {
				controller.handler.removeCallbacks(BannerRefreshBackfillTask);
			} catch (Throwable e) {}
			
			bannersActive = false; 
			
			if (appBannerView != null) {
				appBannerView.removeAllViews();
				ViewGroup parent = (ViewGroup) appBannerView.getParent();
				if (parent != null) {
					parent.removeView(appBannerView);
				}
			}
			if (currentBannerSource != null) {
				currentBannerSource.clearBanner();
				currentBannerSource.activeTier = null; 
				currentBannerSource = null; 
			}
			if (nextBannerSource != null) {
				nextBannerSource.clearBanner();
				nextBannerSource.activeTier = null; 
				nextBannerSource = null; 
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	/**
	 * Removes its own pending copy first so repeated scheduling never leaves two refreshes queued.
	 */
	private Runnable BannerRefreshTask = new Runnable() {
		public void run() {
			try {
				controller.handler.removeCallbacks(BannerRefreshTask);
			} catch (Throwable e) {}
			
			try {
                requestNewBanner();
	        } catch (Throwable t) {
			}
		}
	};
	
	/**
	 * Posted 250 ms after a banner failure to try the next backfill entry.
	 */
	private Runnable BannerRefreshBackfillTask = new Runnable() {
		public void run() {
			try {
				controller.handler.removeCallbacks(BannerRefreshBackfillTask);
			} catch (Throwable e) {}
			
			try {
				requestBannerFromBackfill();
	        } catch (Throwable t) {
			}
		}
	};
	
	/**
	 * Fires after deadmanTime when a pending banner never answered; that adapter is disabled and
	 * the next backfill entry is tried.
	 */
	private Runnable BannerTimeoutTask = new Runnable() {
		public void run() {
			try
			{
				log("Banner timeout");
				
				clearBannerTimeout(); 
				if(nextBannerSource != null) {
					nextBannerSource.disableAdapter();
					nextBannerSource = null;
					requestBannerFromBackfill();
				}
			}
    		catch(Throwable t){}
		}
	};
	
	private void setBannerTimeout() {
		if (!waitingForBannerRequest) {
			log("cannot set banner timeout no request in progress");
			return;
		}
		log("setBannerTimeout");
		controller.getHandler().postDelayed(BannerTimeoutTask, controller.deadmanTime);
	}
	
	private void clearBannerTimeout() {
		try {
			log("clearBannerTimeout");
			controller.getHandler().removeCallbacks(BannerTimeoutTask);
		} catch(Throwable t) {}
	}
	
	/**
	 * Callbacks from other threads are re-posted to the UI thread. A callback from any adapter
	 * other than the pending one is stale and ignored. The previous banner's click state is
	 * recorded before it is cleared and replaced.
	 */
	protected void bannerLoaded(final MWAdNetAdapter adapter) {
		log("bannerLoaded");
		
		try {
			waitingForBannerRequest = false;
			// Reset so the next backfill fallback starts again from the first entry.
			bannerBackfillIdx = 0;
			if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
				log("bannerLoaded is not on main thread");
				bannerActivity.runOnUiThread(new Runnable() {
			         @Override
			         public void run() {
			        	 bannerLoaded(adapter);
			         }
			    });
				return;
			}
			
			if (adapter != nextBannerSource) return;
			
			clearBannerTimeout();
			controller.storeLastBannerAdNet(adapter.netName);
			
			if(currentBannerSource != null) {
				if (currentBannerSource.clicked) 
				{
					MWXContextualParamsUtil.setLastClick(MWXContextualParamsUtil.AdType.MWX_BANNER, 1);
				} 
				else 
				{
					MWXContextualParamsUtil.setLastClick(MWXContextualParamsUtil.AdType.MWX_BANNER, 0);
				}
				currentBannerSource.clearBanner();
			}
			
			currentBannerSource = nextBannerSource;
			nextBannerSource = null;
			controller.handleRevenueTracking(MWAdNetController.AdTypes.BANNER, currentBannerSource.getBannerPrice());
			
			if (controller.unity && UnityAdControl.instance != null) {
				UnityAdControl.instance.onBannerLoaded();
			}
			
			appBannerView.removeAllViews();
			View v = adapter.getBannerView();
			appBannerView.addView(v);
			controller.incNextSlot(MWAdNetController.AdTypes.BANNER);
			
			// The next request starts a little before the configured interval: 15000 ms gives
			// 14000, and 30000 ms gives 28000.
			int refreshTime = controller.bannerRefreshTime <= 15000 ? controller.bannerRefreshTime - 1000 : controller.bannerRefreshTime - 2000;
			controller.handler.postDelayed(BannerRefreshTask, refreshTime);
			
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	/**
	 * Stale callbacks are ignored. For the pending adapter, the timeout is cancelled and a
	 * backfill attempt is scheduled 250 ms later on the handler.
	 */
	protected void bannerLoadFailed(final MWAdNetAdapter adapter) {
		log("bannerLoadFailed:");
		
		waitingForBannerRequest = false;
		
		try {
			if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
				log("bannerLoadFailed is not on main thread");
				bannerActivity.runOnUiThread(new Runnable() {
			         @Override
			         public void run() {
			        	 bannerLoadFailed(adapter);
			         }
			    });
				
				return;
			}
			if (adapter != nextBannerSource) return;
			
			clearBannerTimeout(); 
			nextBannerSource = null;
			
			controller.handler.postDelayed(BannerRefreshBackfillTask, 250);
			
			if (controller.unity && UnityAdControl.instance != null) {
				UnityAdControl.instance.onBannerFailed();
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	/**
	 * nativeBackfillIndex is -1 when the weighted source is used. Otherwise the first enabled,
	 * in-range backfill entry is used and its index recorded. If none qualifies, it returns false
	 * without calling nativeAdError.
	 */
	public boolean getNative(Activity activity, ACNativeAdRequest anar) {
		try {
			log("getNative");
			
			nativeBackfillIndex = -1;
			currentNativeSource = findSourceByWeight();
			if (currentNativeSource == null || !currentNativeSource.enabled || currentNativeSource.isAdSlotOutOfRange(MWAdNetController.AdTypes.NATIVE)) {
				if (backfill != null && backfill.size() != 0) {
					for (int i = 0; i < backfill.size(); i++) {
						nativeBackfillIndex = i; 
						currentNativeSource = backfill.get(i);
						if (currentNativeSource == null || !currentNativeSource.enabled || currentNativeSource.isAdSlotOutOfRange(MWAdNetController.AdTypes.NATIVE)) {
							continue; 
						}
						anar.activity = activity;
						currentNativeSource.activeTier = this;
						return currentNativeSource.getNative(anar);
					}
				}	
				return false; 
			}
			
			anar.activity = activity;
			currentNativeSource.activeTier = this;
			return currentNativeSource.getNative(anar);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Position in backfill of the current native source, where -1 means the weighted pick;
	 * nativeFail continues from the next index.
	 */
	private int nativeBackfillIndex;
	/**
	 * Continues down backfill after nativeBackfillIndex, skipping the source that just failed.
	 * After a weighted failure, -1 becomes 0 and the walk starts at the first entry. The request's
	 * error callback fires only once every candidate is exhausted.
	 */
	protected void nativeFail(ACNativeAdRequest anar) {
		try {
			log("nativeFail");
			
			if (currentNativeSource == null) {
				anar.error = true;
				anar.nativeAdError();
				
				return;
			}
			
			if (backfill == null || backfill.size() == 0) {
				anar.error = true;
				anar.nativeAdError();
				
				return;
			}
			
			// Clears partial results so the next source starts from an empty request.
			anar.nativeAdMWX = null;
			anar.nativeAdMWX2 = null;
			
			nativeBackfillIndex++;
			
			if (nativeBackfillIndex < backfill.size()) {
				for (int i = nativeBackfillIndex; i < backfill.size(); i++) {
					if (currentNativeSource == backfill.get(i)) continue;
					currentNativeSource = backfill.get(i);
					nativeBackfillIndex = i; 
					
					if (currentNativeSource == null || !currentNativeSource.enabled || currentNativeSource.isAdSlotOutOfRange(MWAdNetController.AdTypes.NATIVE)) continue;
					
					currentNativeSource.activeTier = this; 
					if (currentNativeSource.getNative(anar)) {
						return;
					}
				}
			}
			
			anar.error = true;
			anar.nativeAdError();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	/**
	 * Only an expiry of the current adapter matters. backfillPosition is reset so the walk
	 * restarts at the first backfill entry, and the tier is reported finished if nothing accepts.
	 */
	public void adExpired(MWAdNetAdapter adapter) {
		log("Ad expired");
		
		if (currentAdapter == adapter) {
			currentAdapter = null;
			
			if(iteratingBackfill == true) {
				return;
			}
		
			backfillPosition = -1;
			currentAdapter = requestNextBackfill();
			if(currentAdapter == null) {
				if(rewarded == false) {
					controller.tierFinished(this);
				}
			}
		}
	}	

	/**
	 * Sets stopped and cancels both refresh tasks. Any banner load already pending can still call
	 * back.
	 */
	protected void onStop() {
		stopped = true;
		if (banners) {
			log("onStop");
			try {
				controller.handler.removeCallbacks(BannerRefreshBackfillTask);
			} catch (Throwable e) {}
			
			try {
				controller.handler.removeCallbacks(BannerRefreshTask);
			} catch (Throwable e) {}
		}
	}
	
	/**
	 * Restarts the refresh cycle with the same interval bannerLoaded uses, but only if a banner
	 * had been requested before.
	 */
	protected void onStart() {
		stopped = false;
		if (banners && bannersActive) {
			log("onStart");
			try {
				int refreshTime = controller.bannerRefreshTime <= 15000 ? controller.bannerRefreshTime - 1000 : controller.bannerRefreshTime - 2000;
				controller.handler.postDelayed(BannerRefreshTask, refreshTime);
			} catch (Throwable e) {}
		}
	}
	
	protected void onResume() {
		stopped = false;
	}
	
	protected void onPause() {
		
	}
	
	/**
	 * The last matching entry wins. Every entry's value is parsed before its country is compared,
	 * so a malformed value is reported even for other countries. With an unknown country,
	 * equalsIgnoreCase(null) is false and nothing is overridden.
	 */
	private void getAdPriceForTierByCountry(JSONArray array) {
		String cc = controller.getAdParams().getCountry();
		String value = "";
		
		for(int i = 0; i < array.length(); i++) {
			try {
				JSONObject obj = array.getJSONObject(i);
				String key = obj.getString("country");
				value = obj.getString("value");
				double price = Double.parseDouble(value);
				if(key.equalsIgnoreCase(cc)) {
					thresholdPrice = price;
				}
			} catch(JSONException e){
				e.printStackTrace();
				controller.logConfigError("country and value can not be empty.");
			} catch(RuntimeException re) {
				String errorMessage = "The value (" + value + ") of thresholdprices of tier (" + name + ") is not a correct format";
				controller.logConfigError(errorMessage);
			}
		}
	}
}
