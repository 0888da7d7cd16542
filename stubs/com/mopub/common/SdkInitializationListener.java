// Stand-in for the MoPub SDK's com.mopub.common.SdkInitializationListener: told when initialization has finished.
package com.mopub.common;

public interface SdkInitializationListener {
    void onInitializationFinished();
}
