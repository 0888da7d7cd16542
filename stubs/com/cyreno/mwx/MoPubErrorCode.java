// Stand-in for the MWX SDK's (MoPub-derived) com.cyreno.mwx.MoPubErrorCode: why an ad did not load.
package com.cyreno.mwx;

public enum MoPubErrorCode {
    EXPIRED,
    NETWORK_NO_FILL,
    MBW_NO_CONTENT
}
