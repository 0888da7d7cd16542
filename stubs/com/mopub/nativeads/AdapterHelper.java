// Stand-in for the MoPub SDK's com.mopub.nativeads.AdapterHelper: gives the view a native ad is shown in.
package com.mopub.nativeads;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class AdapterHelper {
    private final Context context;

    public AdapterHelper(Context context, int start, int interval) {
        this.context = context;
    }

    /** convertView, else the view binder's layout inflated into parent's layout params (the ad has no creative to fill in). */
    public View getAdView(View convertView, ViewGroup parent, NativeAd nativeAd, ViewBinder viewBinder) {
        if (convertView != null) {
            return convertView;
        }
        return LayoutInflater.from(context).inflate(viewBinder.layoutId, parent, false);
    }
}
