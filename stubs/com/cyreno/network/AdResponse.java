// Stand-in for the MWX SDK's (MoPub-derived) com.cyreno.network.AdResponse: what the ad server answered for an ad unit.
package com.cyreno.network;

public class AdResponse {
    private final String adUnitId;
    private final String stringBody;
    private final String networkType;
    private final String adType;
    private final String fullAdType;
    private final String dspCreativeId;
    private final String clickTrackingUrl;
    private final String impressionTrackingUrl;

    public AdResponse(String adUnitId, String stringBody, String networkType, String adType, String fullAdType,
            String dspCreativeId, String clickTrackingUrl, String impressionTrackingUrl) {
        this.adUnitId = adUnitId;
        this.stringBody = stringBody;
        this.networkType = networkType;
        this.adType = adType;
        this.fullAdType = fullAdType;
        this.dspCreativeId = dspCreativeId;
        this.clickTrackingUrl = clickTrackingUrl;
        this.impressionTrackingUrl = impressionTrackingUrl;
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

    public String getClickTrackingUrl() {
        return clickTrackingUrl;
    }

    public String getImpressionTrackingUrl() {
        return impressionTrackingUrl;
    }
}
