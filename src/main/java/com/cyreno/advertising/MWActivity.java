/*
 * Contract an activity implements for the ad code. It receives display, dismissal and reward
 * callbacks, reports sound state, supplies internal ad data and layout identifiers, handles skip
 * clicks, exposes its Activity and records crash key-value strings.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;

public interface MWActivity
{
    // Callbacks
    public void adDismissed ();
    public void adWasDisplayed ();
    public void adRewarded (int errorCode);
    public boolean isSoundOn();
    public void setNoStartStop();

    public ArrayList<String> getInternalAdInfo (int id);
    public int getMaxInternalAds();
    public int getInternalAdLayoutId ();
    public int getInternalAdLayout ();
    public int getInternalAdButton ();
    public void internalAdSkipAction(View button);

    public Activity getActivity ();

    public void setCrashString(String key, String value);
}
