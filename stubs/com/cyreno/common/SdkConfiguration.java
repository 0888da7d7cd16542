// Stand-in for the MWX SDK's (MoPub-derived) com.cyreno.common.SdkConfiguration: the init configuration and the per-server MWX ids.
package com.cyreno.common;

import java.util.HashMap;
import java.util.Map;

public class SdkConfiguration {
    /** MWX id per server type (the part of the ad server's host after its first dot); read when an ad URL is built. */
    public static Map<String, String> serverInternalIds = new HashMap<String, String>();

    private final String adUnitId;

    private SdkConfiguration(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public static class Builder {
        private final String adUnitId;

        public Builder(String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public SdkConfiguration build() {
            return new SdkConfiguration(adUnitId);
        }
    }
}
