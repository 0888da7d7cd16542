// Stand-in for the Chartboost SDK's GDPR consent (com.chartboost.sdk.Privacy.model): behavioral or non-behavioral.
package com.chartboost.sdk.Privacy.model;

public class GDPR extends DataUseConsent {
    private final GDPR_CONSENT consent;

    public GDPR(GDPR_CONSENT consent) {
        this.consent = consent;
    }

    public enum GDPR_CONSENT {
        NON_BEHAVIORAL,
        BEHAVIORAL
    }
}
