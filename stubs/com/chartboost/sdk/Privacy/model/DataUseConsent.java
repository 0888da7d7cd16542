// Stand-in for the Chartboost SDK's DataUseConsent (com.chartboost.sdk.Privacy.model): the common type of the GDPR and CCPA consents.
package com.chartboost.sdk.Privacy.model;

public abstract class DataUseConsent {
    DataUseConsent() {
    }
}
