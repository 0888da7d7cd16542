// Stand-in for the Chartboost SDK's CBError (com.chartboost.sdk.Model): the click and impression error kinds.
package com.chartboost.sdk.Model;

public final class CBError {
    private CBError() {
    }

    public enum CBClickError {
    }

    public enum CBImpressionError {
        INVALID_LOCATION,
        NO_AD_FOUND
    }
}
