// Stand-in for the MoPub SDK's com.mopub.network.AdResponse: what the ad server answered for an ad unit.
package com.mopub.network;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK builds AdResponse through its Builder, while this stub takes every field in a public
 * constructor instead.
 */
public class AdResponse {
    private final String adUnitId;
    private final String stringBody;
    private final String networkType;
    private final String adType;
    private final String fullAdType;
    private final String dspCreativeId;
    private final List<String> impressionTrackingUrls;

    public AdResponse(String adUnitId, String stringBody, String networkType, String adType, String fullAdType,
            String dspCreativeId, List<String> impressionTrackingUrls) {
        this.adUnitId = adUnitId;
        this.stringBody = stringBody;
        this.networkType = networkType;
        this.adType = adType;
        this.fullAdType = fullAdType;
        this.dspCreativeId = dspCreativeId;
        this.impressionTrackingUrls = impressionTrackingUrls == null
                ? new ArrayList<String>() : new ArrayList<String>(impressionTrackingUrls);
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public String getStringBody() {
        return stringBody;
    }

    public String getNetworkType() {
        return networkType;
    }

    public String getAdType() {
        return adType;
    }

    public String getFullAdType() {
        return fullAdType;
    }

    public String getDspCreativeId() {
        return dspCreativeId;
    }

    public List<String> getImpressionTrackingUrls() {
        return impressionTrackingUrls;
    }
}
