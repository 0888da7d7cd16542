package com.cyreno.common;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * An advanced bidder integration that can supply a bid token and the name of its creative network.
 */
public interface MoPubAdvancedBidder {
    @Nullable
    String getToken(@NonNull Context context);

    @Nullable
    String getCreativeNetworkName();
}
