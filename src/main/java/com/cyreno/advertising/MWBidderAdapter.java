/*
 * Runs an interstitial auction that first asks the Amazon DTB SDK for a bid and then passes the
 * returned keywords into a MoPub interstitial request. request() resets the per-request state and
 * calls requestAmazonBid(). Each Amazon outcome sets amazonResponded and calls requestIfReady(),
 * which in turn drives mopubRequest(). MoPub's load callback turns ad revenue into mopubPrice and
 * reports success, after which getAdPrice() and getSupportInfo() compare the two prices and record
 * bidWinner. Static flags on MWMoPubAdapter, MWAdNetAdapter and MWAdNetController are shared, so
 * each SDK is set up once across all adapters.
 */
package com.cyreno.advertising;

import android.os.Build;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.amazon.device.ads.MRAIDPolicy;
import com.mopub.common.ExternalViewabilitySessionManager;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.privacy.PersonalInfoManager;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MWBidderAdapter extends MWAdNetAdapter implements MoPubInterstitial.InterstitialAdListener {

	private MoPubInterstitial ad;
	private MWMoPubAdInfo info;
	private String bidWinner;
	/**
	 * Entries with "keyword" and "price" strings from the "amazonprice" config. It is null when
	 * that config is absent or invalid, and amazonPrice then stays 0.
	 */
	private JSONArray amazonKeywordsPrices;
	private boolean amazonConfigured;
	private boolean amazonResponded;
	private String amazonKeywords;
	private String amazonApp;
	private String amazonSlot;
	private double amazonPrice;
	/**
	 * MoPub revenue scaled by 1000. Null means no MoPub price is known, so getAdPrice falls back
	 * to the Amazon price or the base price.
	 */
	private Double mopubPrice;
	/**
	 * Read from "nobidaction". With the default of 0, a request with no Amazon keywords ends as an
	 * error instead of going to MoPub alone.
	 */
	private int noBidAction;

	public MWBidderAdapter() {
	}

	/**
	 * Any entry that fails its check, or any parse error, clears the whole table, so a partial
	 * price list is never used.
	 */
	public void loadAmazonPrices(JSONObject jsonSource) {
		try {
			amazonKeywordsPrices = jsonSource.getJSONArray("amazonprice");
		} catch (Throwable t) {
			amazonKeywordsPrices = null;
		}

		if (amazonKeywordsPrices == null)
			return;

		try {
			for (int i = 0; i < amazonKeywordsPrices.length(); i++) {
				JSONObject priceEntry = amazonKeywordsPrices.getJSONObject(i);
				if (priceEntry.getString("keyword") != null && priceEntry.getString("price") != null)
					continue;
				amazonKeywordsPrices = null;
				amazonConfigured = false;
				controller.logConfigError("amazonprice invalid");
				return;
			}
		} catch (Throwable t) {
			amazonKeywordsPrices = null;
			amazonConfigured = false;
			controller.logConfigError("amazonprice error");
		}

	}

	/**
	 * Marks the adapter unusable unless the API level is at least 19, MoPub tracking is on,
	 * amazonapp and amazonslot are both set, and no other adapter has already claimed Amazon. The
	 * shared Amazon flag is only written while the adapter stays usable.
	 */
	public void adapterInit(JSONObject jsonSource) {
		netName = "Bidder";
		if (netID.length() != 32) {
			controller.logConfigError("netid may be the wrong length source: " + sourceName);
		}

		// Below level 16 this returns before the Amazon fields are read.
		if (Build.VERSION.SDK_INT < 16) {
			unusable = true;
			return;
		}

		noBidAction = 0;
		try {
			noBidAction = jsonSource.getInt("nobidaction");
		} catch (Throwable t) {
		}

		amazonConfigured = false;
		try {
			amazonApp = jsonSource.getString("amazonapp");
			amazonSlot = jsonSource.getString("amazonslot");
		} catch (Throwable t) {
		}
		if (amazonApp != null && amazonSlot != null)
			amazonConfigured = true;

		if (Build.VERSION.SDK_INT < 19) {
			unusable = true;
			amazonConfigured = false;
			return;
		}

		if (!MWAdTrackMoPub.TrackMoPub) {
			unusable = true;
			controller.logConfigError("Source=" + sourceName + ", trackmopub must be set to 1");
			return;
		}

		if (!amazonConfigured) {
			unusable = true;
			controller.logConfigError("Source=" + sourceName + ", Amazon must be configured");
			return;
		}

		// only one Amazon source may be configured across all adapters
		if (amazonConfigured && MWAdNetAdapter.amazonConfigured) {
			unusable = true;
			controller.logConfigError("Source=" + sourceName + ", An Amazon source is already configured");
			return;
		}

		if (amazonConfigured) {
			// Disabling Amazon here leaves the adapter usable but without a bid, so later requests
			// depend on noBidAction.
			if (controller.isNetDisabled("Amazon")) {
				amazonConfigured = false;
				log("Amazon Disabled by Disable param");
			} else
				loadAmazonPrices(jsonSource);
		}

		if (!unusable)
			MWAdNetAdapter.amazonConfigured = amazonConfigured;
		checkUnity();
	}

	/**
	 * Reads SDK_VERSION by reflection, so a missing MoPub class yields "Unknown" rather than an
	 * error.
	 */
	public String getSDKVersion() {
		try {
			Class<?> mopub = Class.forName("com.mopub.common.MoPub");

			Field sdkVersionField = mopub.getField("SDK_VERSION");

			return (String) sdkVersionField.get(mopub);
		} catch (Throwable t) {
			return "Unknown";
		}
	}

	/**
	 * Registers Amazon once per process, guarded by MWAdNetController.AmazonInitialised, and maps
	 * the controller's GDPR state to a consent status. On any failure Amazon is turned off for
	 * this adapter. A missing SDK class also raises an alert unless alerts are suppressed.
	 */
	void initOthers() {
		if (amazonConfigured && !MWAdNetController.AmazonInitialised) {
			try {
				AdRegistration.getInstance(amazonApp, activity);
				if (!AdRegistration.getVersion().equals("aps-android-8.4.3"))
					controller.logConfigError("Source=" + sourceName + ", Amazon DTB version mismatch: " + AdRegistration.getVersion());

				if (controller.subjectToGDPR) {
					AdRegistration.setCMPFlavor(AdRegistration.CMPFlavor.MOPUB_CMP);

					if (controller.consentObtained)
						AdRegistration.setConsentStatus(AdRegistration.ConsentStatus.EXPLICIT_YES);
					else
						AdRegistration.setConsentStatus(AdRegistration.ConsentStatus.EXPLICIT_NO);
				}

				AdRegistration.setMRAIDPolicy(MRAIDPolicy.MOPUB);
				MWAdNetController.AmazonInitialised = true;
			} catch (Throwable t) {
				amazonConfigured = false;
				controller.logCriticalError("Error initializing Amazon", t);

				if ((t instanceof NoClassDefFoundError || t instanceof ClassNotFoundException) && !controller.noSupportAlert && AdControl2.BuildType != 1)
					controller.errorAlert("Missing DTBAndroidSDK dependency");
			}
		}
	}

	public void revokeConsent() {

		PersonalInfoManager personalInfoManager = MoPub.getPersonalInformationManager();
		
		// When the controller is not already under GDPR, GDPR is forced to apply before consent is
		// revoked.
		if (!controller.subjectToGDPR) {
			personalInfoManager.forceGdprApplies();
		}

		personalInfoManager.revokeConsent();
	}

	/**
	 * MWMoPubAdapter.initialized is shared, so only the first adapter initializes the MoPub SDK;
	 * later calls just run initOthers().
	 */
	public boolean startNet() {
		if (MWMoPubAdapter.initialized) {
			initOthers();
			return true;
		}

		MWMoPubAdapter.initialized = true;

		SdkConfiguration sdkConfiguration = new SdkConfiguration.Builder(netID).build();
		MoPub.initializeSdk(activity, sdkConfiguration, initSdkListener());
        MoPub.setLocationAwareness(MoPub.LocationAwareness.DISABLED);
		initOthers();
		return true;
	}

	/**
	 * sdkReady is set only after the consent and viewability settings are applied, and request()
	 * refuses to run until then.
	 */
	private SdkInitializationListener initSdkListener() {
		return new SdkInitializationListener() {
			@Override
			public void onInitializationFinished() {

				log("MoPub sdk Initialized");
				try {
					PersonalInfoManager personalInfoManager = MoPub.getPersonalInformationManager();

					if (controller.subjectToGDPR) {
						if (controller.consentObtained) {
							personalInfoManager.grantConsent();
						}
					} else {
						String ccpaPrivacy = controller.getCCPAPrivacyString();
						// A four-character US privacy string with 'Y' at index 2, such as "1YYN",
						// triggers GDPR-style revocation.
						if ((ccpaPrivacy != null) && (ccpaPrivacy.length() == 4)) {
							if (ccpaPrivacy.charAt(2) == 'Y') {
								personalInfoManager.forceGdprApplies();
								personalInfoManager.revokeConsent();
							}
						}
					}

                    if (!controller.MoPubMOAT) {
                        MoPub.disableViewability(ExternalViewabilitySessionManager.ViewabilityVendor.MOAT);
                    }

                    if (!controller.MoPubAVID) {
						MoPub.disableViewability(ExternalViewabilitySessionManager.ViewabilityVendor.AVID);
					}

					MWMoPubAdapter.sdkReady = true;
				} catch (Throwable t) {
					controller.logCriticalError("MoPub post initilization failed ", t);
				}
			}
		};
	}

	/**
	 * For example, an Amazon price of 2.5 against a MoPub price of 2.0 makes A9 the winner at 2.5,
	 * and a tie also goes to A9. With neither price, the base price is returned and bidWinner
	 * stays "MoPub". Test mode skips the readiness check.
	 */
	public double getAdPrice() {

		if (!isAdReady() && !controller.testMode)
			return 0.0;

		bidWinner = "MoPub";
		if (mopubPrice != null) {
			if (amazonPrice >= mopubPrice) {
				bidWinner = "A9";
				return amazonPrice;
			} else
				return mopubPrice;
		}

		log("getAdPrice amazonPrice=" + amazonPrice);
		if (amazonPrice == 0.0)
			return super.getAdPrice();

		bidWinner = "A9";
		return amazonPrice;
	}

	/**
	 * Tokenizing "amznp:p1,k:v" on ':' and ',' returns "p1", the token after "amznp". If no token
	 * follows, the exception is swallowed and null is returned.
	 */
	public String getAmznp() {
		if (amazonKeywords == null)
			return null;
		try {
			StringTokenizer st = new StringTokenizer(amazonKeywords, ":,", false);
			while (st.hasMoreTokens()) {
				String token = st.nextToken();
				if (token.equals("amznp"))
					return st.nextToken();
			}
		} catch (Throwable t) {
		}
		return null;
	}

	/**
	 * Calls getAdPrice() to settle bidWinner when no price check has run since the last request.
	 * The result looks like "Bidder:A9:p1".
	 */
	public String getSupportInfo() {

		if (bidWinner == null)
			getAdPrice();

		if (bidWinner == null)
			return netName;

		if (bidWinner.equals("A9")) {
			String amznp = getAmznp();
			if (amznp != null)
				return netName + ":" + bidWinner + ":" + amznp;
		}

		return netName + ":" + bidWinner;
	}

	private void mopubRequest() {
		if (!enabled) {
			log("not enabled, not making request");
			return;
		}

		long requestTime = System.currentTimeMillis() - requestStartTime;

		// Extends the deadman timer when less than 10 seconds of it remain after the time already
		// spent.
		if (controller.deadmanTime - requestTime < 10000)
			extendDeadMan();

		if (ad == null) {
			ad = new MoPubInterstitial(activity, netID);
			ad.setInterstitialAdListener(this);
		}

		// Keywords are cleared on every request, so keywords from an earlier auction are not
		// reused when none apply now.
		ad.setKeywords("");

		String amazonKeywordsPlus = amazonKeywords;
		if (amazonKeywordsPlus == null && noBidAction == 0) {
			requestError();
			return;
		}

		// Amazon keywords come first, and the app's own keywords are joined after a comma.
		if (keywords != null) {
			if (amazonKeywordsPlus == null)
				amazonKeywordsPlus = keywords;
			else
				amazonKeywordsPlus += "," + keywords;
		}

		if (amazonKeywordsPlus != null)
			ad.setKeywords(amazonKeywordsPlus);

		// A cached ready ad reports success without reloading. Otherwise mopubPrice is cleared
		// before load, so a stale price cannot be compared.
		if (ad.isReady())
			requestSuccess();
		else {
			mopubPrice = null;
			ad.load();
		}
	}

	/**
	 * Does nothing until Amazon has answered. Exceptions become requestError(), so the controller
	 * still hears a result.
	 */
	private void requestIfReady() {
		if (amazonResponded) {
			if (amazonKeywords == null && noBidAction == 0) {
				requestError();
				return;
			}

			try {
				mopubRequest();
			} catch (Throwable t) {
				controller.logCriticalError("mopubRequest exception", t);
				requestError();
			}
		}
	}

	/**
	 * Clearing bidWinner makes the next price check recompute the winner.
	 */
	public boolean request() {

		if (!MWMoPubAdapter.sdkReady) {
			log("MoPub sdk not ready");
			return false;
		}

		info = null;
		bidWinner = null;

		amazonResponded = false;
		requestAmazonBid();
		return true;
	}

	public boolean isAdReady() {
		if (ad == null)
			return false;

		boolean ready = false;
		try {
			ready = ad.isReady();
		} catch (Throwable t) {
		}

		return ready;
	}

	/**
	 * The no-start-stop flag and DSP silencing are set before show() is called.
	 */
	public boolean display() {
		if (!isAdReady())
			return false;

		controller.setNoStartStop();
        silenceDSP();

		if (ad.show())
			return true;

		return false;
	}

	/**
	 * Passes the bidder name in lower case when it is known, otherwise null.
	 */
	private void silenceDSP() {
        if (info != null && info.bidderName != null)
            controller.silenceForDSP(netName, info.bidderName.toLowerCase());
        else
            controller.silenceForDSP(netName, null);
    }

	/**
	 * Produces text such as "MoPub price: 2.0\nAmazon bid: 2.5".
	 */
	public String getAdResponseInfo() {

		String responseInfo = "";

		if (mopubPrice != null)
			responseInfo += "MoPub price: " + mopubPrice.toString();

		if (amazonPrice > 0)
			responseInfo += "\nAmazon bid: " + amazonPrice;
		else
			responseInfo += "\nAmazon bid: No bid";

		return responseInfo;
	}

	public void addInfoToEvent(HashMap<String, Object> param) {

		if (mopubPrice != null)
			param.put("price", mopubPrice.toString());

		if (amazonPrice > 0)
			param.put("amazonbid", String.valueOf(amazonPrice));
	}

	public void readCreativeId(String creativeId) {
	}

	/**
	 * getAdRevenue() is scaled by 1000 through movePointRight(3), so 0.0025 becomes 2.5. If that
	 * throws, plain multiplication is used instead.
	 */
	public void onInterstitialLoaded(MoPubInterstitial interstitial) {

		log("onInterstitialLoaded");
		Double d = MoPub.getAdRevenue();
		if (d != null) {
			try {
				BigDecimal bd = new BigDecimal(d);
				bd = bd.movePointRight(3);
				mopubPrice = bd.doubleValue();
			} catch (Throwable t) {
				mopubPrice = d * 1000;
			}
		} else
			mopubPrice = null;

		requestSuccess();
	}

	public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
		log("onInterstitialFailed");
		mopubPrice = null;

		// An expired ad clears the request-in-progress flag and reports expiry rather than an
		// error.
		if (errorCode == MoPubErrorCode.EXPIRED) {
			if (requestInProgress) {
				log("expired with request in progress");
				requestInProgress = false;
			}
			if (ad != null)
				adExpired();
			return;
		}

		requestError();
	}

	public void onInterstitialShown(MoPubInterstitial interstitial) {

	}

	public void onInterstitialClicked(MoPubInterstitial interstitial) {
		reportClick();
	}

	public void onInterstitialDismissed(MoPubInterstitial interstitial) {
		adDismissed();
	}

	/**
	 * The first entry whose keyword occurs anywhere in amazonKeywords sets amazonPrice; for
	 * example, keyword "p1" with price "2.5" gives 2.5. With no match the price stays 0.
	 */
	private void findAmazonPrice() {
		if (amazonKeywordsPrices == null)
			return;
		try {
			for (int i = 0; i < amazonKeywordsPrices.length(); i++) {
				JSONObject priceEntry = amazonKeywordsPrices.getJSONObject(i);
				String keyword = priceEntry.getString("keyword");
				if (keyword == null)
					continue;
				if (amazonKeywords.indexOf(keyword) > -1) {
					String price = priceEntry.getString("price");
					if (price != null) {
						amazonPrice = Double.parseDouble(price);
						return;
					}
				}
			}
		} catch (Throwable t) {
			controller.logCriticalError("exception findAmazonPrice", t);
		}
	}

	/**
	 * A MoPub ad that is still ready skips the Amazon auction and keeps the previous keywords and
	 * price. Otherwise both are reset before asking. The unconfigured, failure and success paths
	 * all set amazonResponded and call requestIfReady().
	 */
	private void requestAmazonBid() {
		try {
			if (ad != null && ad.isReady()) {
				amazonResponded = true;
				requestIfReady();
				return;
			}
			amazonKeywords = null;
			amazonPrice = 0.0;

			if (!amazonConfigured) {
				amazonResponded = true;
				requestIfReady();
				return;
			}

			DTBAdRequest dtbLoader = new DTBAdRequest();

			JSONObject pubsettings = new JSONObject();

			String ccpaPrivacy = controller.getCCPAPrivacyString();
			// The us_privacy setting is attached only when the string has four characters.
			if ((ccpaPrivacy != null) && (ccpaPrivacy.length() == 4)) {
				try {
					pubsettings.put("us_privacy", ccpaPrivacy);
				} catch (JSONException e) {
					System.out.println(e.getMessage());
				}
			}

			DTBAdSize dtbAdSize = new DTBAdSize.DTBInterstitialAdSize(amazonSlot);
			dtbAdSize.setPubSettings(pubsettings);

			dtbLoader.setSizes(dtbAdSize);
			dtbLoader.loadAd(new DTBAdCallback() {
				@Override
				public void onFailure(AdError adError) {
					log("requestAmazonBid error: " + adError.getMessage());

					amazonResponded = true;
					requestIfReady();
				}

				@Override
				public void onSuccess(DTBAdResponse dtbAdResponse) {

					try {
						amazonKeywords = dtbAdResponse.getMoPubKeywords();
						log("amazonKeywords=" + amazonKeywords);
						findAmazonPrice();
					} catch (Throwable t) {
						t.printStackTrace();
					}
					// Set even when reading the keywords throws, so the MoPub step still runs.
					amazonResponded = true;
					requestIfReady();
				}
			});

		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	public boolean supportsBidder()
	{
		return true;
	}
}
