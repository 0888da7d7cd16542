/*
 * Fetches a banner header bid from Amazon's DTB SDK and hands its keyword string to the caller
 * only when the configured price for the matching keyword reaches a floor. adapterInit reads the
 * app and slot ids and the keyword-price table, then startNet registers the SDK once, guarded by
 * the controller's static flag, applies consent settings and fires the first bid. requestAmazonBid
 * keeps at most one request in flight and one cached keyword string. getAmazonKeywords consumes
 * that cache, so another requestAmazonBid is needed before the next match.
 */
package com.cyreno.advertising;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.amazon.device.ads.MRAIDPolicy;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class MWAmazonBidderAdapter extends MWAdNetAdapter
{
	protected static boolean initialized = false;
	
	private String amazonApp;
	private String amazonSlot;
	/**
	 * Gates startNet and requestAmazonBid; cleared when Amazon is disabled, when SDK setup throws,
	 * when the price table is bad, or after too many bid failures.
	 */
	private boolean amazonConfigured;
	
	private boolean amazonRequestInProgress;
	private String amazonKeywords;
	private int amazonErrors;
	private JSONArray amazonKeywordsPrices;

	@Override
	public void adapterInit(JSONObject params)
	{
		netName = "AmazonBidder";
		amazonConfigured = false;
			
		try
		{
			amazonApp = params.getString("amazonapp");
			amazonSlot = params.getString("amazonslot");

			// org.json getString throws on a missing key, so an absent id jumps to the catch and
			// leaves amazonConfigured false.
			if(amazonApp != null && amazonSlot != null)
				amazonConfigured = true;
				
			if(controller.isNetDisabled("Amazon"))
			{
				log("Amazon Disabled by Disable param");
				amazonConfigured = false;
			}
			else
				loadAmazonPrices(params);
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}

	}
	
	//-----------------------------------------------------------------------------------
	// getSDKVersion - returns the network SDK version if it is known.  return null if
	// it is unknown.
	//-----------------------------------------------------------------------------------
    @Override
	public String getSDKVersion()
	{
		return AdRegistration.getVersion();
	}
	
	
	public boolean shouldCheckNetID()
	{
		return false;
	}

    @Override
	public boolean startNet()
	{
		// Returns true both when skipping and after a failure; failure shows only as
		// amazonConfigured becoming false.
		if(amazonConfigured == false || MWAdNetController.AmazonInitialised)
			return true;

		try
		{
            AdRegistration.getInstance(amazonApp, activity);

            if(controller.subjectToGDPR)
			{
				AdRegistration.setCMPFlavor(AdRegistration.CMPFlavor.MOPUB_CMP);
				
				if(controller.consentObtained)
					AdRegistration.setConsentStatus(AdRegistration.ConsentStatus.EXPLICIT_YES);
				else
					AdRegistration.setConsentStatus(AdRegistration.ConsentStatus.EXPLICIT_NO);
			}
			
			AdRegistration.setMRAIDPolicy(MRAIDPolicy.MOPUB);
			MWAdNetController.AmazonInitialised = true;

			requestAmazonBid();
		}
		catch(Throwable e)
		{
			amazonConfigured = false;
			controller.logCriticalError("Error initializing Amazon",e);

			// This error means the SDK classes are absent at runtime, so the alert names the
			// missing dependency.
			if(e instanceof NoClassDefFoundError)
			{
				if(controller.noSupportAlert == false && AdControl2.BuildType != 1)
					controller.errorAlert("Missing DTBAndroidSDK dependency");
			}
		}


		return true;
	}
	
	void requestAmazonBid()
	{
		if(amazonConfigured == false)
			return;

		// A cached bid not yet consumed by getAmazonKeywords blocks a new request.
		if(amazonKeywords != null)
			return;

		if(amazonRequestInProgress)
			return;

		try
		{
			amazonRequestInProgress = true;
			
			DTBAdRequest amazonLoader = new DTBAdRequest();
			DTBAdSize adSize;

			JSONObject pubSettings = new JSONObject();

			String ccpa = controller.getCCPAPrivacyString();
			
			// The CCPA string is forwarded only when it is exactly four characters long.
			if(ccpa != null && ccpa.length() == 4 )
			{
				// Important! Make sure the JSON element name is "us_privacy"
				try { pubSettings.put("us_privacy", ccpa); } catch (JSONException e) { System.out.println(e.getMessage()); }
			}

			if(MWAdNetController.tablet)
				adSize = new DTBAdSize(728,90,amazonSlot);
			else
				adSize = new DTBAdSize(320,50,amazonSlot);

			adSize.setPubSettings(pubSettings);

			amazonLoader.setSizes(adSize);
		
			amazonLoader.loadAd(new DTBAdCallback()
			{
				@SuppressWarnings("deprecation")
				@Override
				public void onFailure(AdError adError)
				{
					log("requestAmazonBid error: " + adError.getMessage());
					amazonRequestInProgress = false;
					amazonErrors++;

					// amazonErrors is never reset on success; with attempts at 3, the fourth
					// failure in total stops all further requests.
					if(amazonErrors > attempts)
					{
						amazonConfigured = false;
						log("Amazon errors exceeded attempts");
					}
				}
			
				@SuppressWarnings("deprecation")
				@Override
				public void onSuccess(DTBAdResponse dtbAdResponse)
				{
					try
					{
						amazonRequestInProgress = false;
						amazonKeywords = dtbAdResponse.getMoPubKeywords();
						log("amazonKeywords=" + amazonKeywords);
					}
					catch (Throwable e)
					{
						e.printStackTrace();
					}
				}
			});

		}
		catch (Throwable e)
		{
			controller.logCriticalError("Amazon bid exception", e);
		}

	}
	
	private void loadAmazonPrices(JSONObject params)
	{
		try
		{
			amazonKeywordsPrices = params.getJSONArray("amazonprice");
		}
		catch (Throwable e)
		{
			amazonKeywordsPrices = null;
		}		
		
		if (amazonKeywordsPrices == null)
			return;
		
		try 
		{
			for (int i = 0; i < amazonKeywordsPrices.length(); i++)
			{
				JSONObject keywordPrice = amazonKeywordsPrices.getJSONObject(i);
				
				// getString throws on a missing key, so a missing key and a null value both
				// disable the adapter.
				if(keywordPrice.getString("keyword") == null || keywordPrice.getString("price") == null)
				{
					amazonKeywordsPrices = null;
					amazonConfigured = false;
					controller.logConfigError("amazonprice invalid");
					return;
				}			
			}
		}
		catch (Throwable e)
		{
			amazonKeywordsPrices = null;
			amazonConfigured = false;
			controller.logConfigError("amazonprice error");
			return;
		}

	}
	
	private void resetAmazonKeywords()
	{
		amazonKeywords = null;
	}

	String getAmazonKeywords(double lowestPrice)
	{
		if (amazonKeywordsPrices == null)
			return null;

		if(amazonKeywords == null)
			return null;
		
		try
		{
			for (int i = 0; i < amazonKeywordsPrices.length(); i++)
			{
				JSONObject keywordPrice = amazonKeywordsPrices.getJSONObject(i);
				
				String amazonKeyword = keywordPrice.getString("keyword");

				if(amazonKeyword == null)
					continue;

				// Substring match on the first table entry whose keyword appears, so table order
				// decides ties. Example: an entry priced "0.50" returns the keywords for
				// lowestPrice 0.40 and null for 0.60.
				if(amazonKeywords.contains(amazonKeyword))
				{
					double curPrice = Double.parseDouble(keywordPrice.getString("price"));
					
					if(curPrice >= lowestPrice)
						return amazonKeywords;
					else
						return null;
				}
			}

			controller.logCriticalError("No keyword match in amazonprices: " + amazonKeywords,null);

		}
		catch (Throwable e)
		{
			controller.logCriticalError("exception findAmazonPrice",e);
		}
		finally
		{
			// Runs on every path past the null checks, including a price below the floor, so each
			// bid is offered once.
			resetAmazonKeywords();
		}
		
		return null;
	}

}
