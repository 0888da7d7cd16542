// Stand-in for Amazon's APS SDK com.amazon.device.ads.DTBAdSize: a slot (size and slot UUID) to bid on.
package com.amazon.device.ads;

import org.json.JSONObject;

public class DTBAdSize {
    private final int width;
    private final int height;
    private final String slotUUID;
    private final boolean interstitial;
    private JSONObject pubSettings;

    public DTBAdSize(int width, int height, String slotUUID) {
        this(width, height, slotUUID, false);
    }

    private DTBAdSize(int width, int height, String slotUUID, boolean interstitial) {
        this.width = width;
        this.height = height;
        this.slotUUID = slotUUID;
        this.interstitial = interstitial;
    }

    public void setPubSettings(JSONObject pubSettings) {
        this.pubSettings = pubSettings;
    }

    String getSlotUUID() {
        return slotUUID;
    }

    /** The slot's name in the keywords: "m<width>x<height>" for banners, "interstitial" for interstitials. */
    String getSlotName() {
        return interstitial ? "interstitial" : "m" + width + "x" + height;
    }

    public static class DTBInterstitialAdSize extends DTBAdSize {
        public DTBInterstitialAdSize(String slotUUID) {
            super(9999, 9999, slotUUID, true);
        }
    }
}
