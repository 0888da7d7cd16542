// Stand-in for the MoPub SDK's com.mopub.common.ExternalViewabilitySessionManager: names the viewability vendors.
package com.mopub.common;

public class ExternalViewabilitySessionManager {
    public enum ViewabilityVendor {
        AVID,
        MOAT
    }
}
