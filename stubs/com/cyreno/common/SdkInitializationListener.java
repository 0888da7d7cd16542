// Stand-in for the MWX SDK's (MoPub-derived) com.cyreno.common.SdkInitializationListener: told when initialization has finished.
package com.cyreno.common;

public interface SdkInitializationListener {
    void onInitializationFinished();
}
