// Stand-in for the MoPub SDK's com.mopub.common.privacy.PersonalInfoManager: keeps whether GDPR applies and the user's consent.
package com.mopub.common.privacy;

public class PersonalInfoManager {
    private boolean gdprApplies;
    private boolean consentGranted;

    public void forceGdprApplies() {
        gdprApplies = true;
    }

    public void grantConsent() {
        consentGranted = true;
    }

    public void revokeConsent() {
        consentGranted = false;
    }
}
