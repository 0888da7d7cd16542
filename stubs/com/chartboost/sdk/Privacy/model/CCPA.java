// Stand-in for the Chartboost SDK's CCPA consent (com.chartboost.sdk.Privacy.model): opt out of or in to the sale of personal information.
package com.chartboost.sdk.Privacy.model;

public class CCPA extends DataUseConsent {
    private final CCPA_CONSENT consent;

    public CCPA(CCPA_CONSENT consent) {
        this.consent = consent;
    }

    public enum CCPA_CONSENT {
        OPT_OUT_SALE,
        OPT_IN_SALE
    }
}
