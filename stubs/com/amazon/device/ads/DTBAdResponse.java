// Stand-in for Amazon's APS SDK com.amazon.device.ads.DTBAdResponse: a bid, as keywords for a MoPub ad request.
package com.amazon.device.ads;

public class DTBAdResponse {
    private final String moPubKeywords;

    DTBAdResponse(String moPubKeywords) {
        this.moPubKeywords = moPubKeywords;
    }

    public String getMoPubKeywords() {
        return moPubKeywords;
    }
}
