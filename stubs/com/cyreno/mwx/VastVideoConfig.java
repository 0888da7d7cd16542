// Stand-in for the MWX SDK's (MoPub-derived) com.cyreno.mwx.VastVideoConfig: the OM verification data of a VAST video ad.
package com.cyreno.mwx;

import java.util.ArrayList;
import java.util.List;

public class VastVideoConfig {
    private final String mOmidVendorKey;
    private final String mOmidVerificationParameters;
    private final List<String> mOmidJavascriptResources;

    public VastVideoConfig(String omidVendorKey, String omidVerificationParameters, List<String> omidJavascriptResources) {
        mOmidVendorKey = omidVendorKey;
        mOmidVerificationParameters = omidVerificationParameters;
        mOmidJavascriptResources = omidJavascriptResources == null
                ? new ArrayList<String>() : new ArrayList<String>(omidJavascriptResources);
    }

    public String getmOmidVendorKey() {
        return mOmidVendorKey;
    }

    public String getmOmidVerificationParameters() {
        return mOmidVerificationParameters;
    }

    public List<String> getOmidJavascriptResources() {
        return mOmidJavascriptResources;
    }
}
