/*
 * Builds the ad request URL for a web-view ad from the parent's ad unit, keywords and location.
 * For hostnames containing cyreno.com, it appends an internal id looked up from a hostname segment
 * and rewrites the nv version value.
 */
package com.cyreno.mwx;

import android.content.Context;
import android.text.TextUtils;

import com.cyreno.common.SdkConfiguration;
import com.cyreno.mraid.MraidNativeCommandHandler;

public final class CyrenoAdViewController extends AdViewController
{
	
	private String serverHostname;
	private String cyrenoId;
	private WebViewAdUrlGenerator adUrlGenerator;

	public CyrenoAdViewController(Context context, MoPubView view, String serverHostname, String cyrenoId) {
		super(context, view);
		
		this.serverHostname = serverHostname;
		this.cyrenoId = cyrenoId;
		 
		// Store-picture support is read once from the passed context and stays fixed for this
		// generator.
		adUrlGenerator = new WebViewAdUrlGenerator(context.getApplicationContext(), MraidNativeCommandHandler.isStorePictureSupported(context));
	}

	@Override
	String generateAdUrl()
	{
		String url = adUrlGenerator.withAdUnitId(super.getAdUnitId())
				.withKeywords(super.getKeywords())
				.withLocation(super.getLocation()).generateUrlString(getServerHostname());
		
		// The default hostname never contains this text, so the serverHostname field is non-null
		// inside this block.
		if(getServerHostname().contains("cyreno.com"))
        {
            String fullUrlpattern = serverHostname;
            // Drops the last 13 characters; the next line then keeps what follows the first dot.
            String patternPrefix = fullUrlpattern.substring(0,fullUrlpattern.length() -12 -1);
            String serverType = patternPrefix.substring(patternPrefix.indexOf(".") + 1);
            
            // Overwrites the constructor's value whenever this branch runs.
            cyrenoId = SdkConfiguration.serverInternalIds.get(serverType);
            
            if(!TextUtils.isEmpty(cyrenoId))
            {
                url += "&mwxid=" + cyrenoId;
            }
            
            String OLD_MWX_SDK_VERSION = "5.0.0";
            String MWX_SDK_VERSION = "6.0.0.32";
            
            url = url.replace("&nv=" + OLD_MWX_SDK_VERSION, "&nv=" + MWX_SDK_VERSION); 
        }
		
		return url;
	}

	private String getServerHostname() {
		return serverHostname != null ? serverHostname : "ads.mopub.com";
	}
}
