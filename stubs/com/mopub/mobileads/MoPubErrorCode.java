// Stand-in for the MoPub SDK's com.mopub.mobileads.MoPubErrorCode: why an ad did not load.
package com.mopub.mobileads;

public enum MoPubErrorCode {
    EXPIRED,
    NETWORK_NO_FILL
}
