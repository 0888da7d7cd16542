// Stand-in for the MWX SDK's (MoPub-derived) com.cyreno.nativeads.NativeErrorCode: why a native ad did not load.
package com.cyreno.nativeads;

public enum NativeErrorCode {
    NETWORK_NO_FILL
}
