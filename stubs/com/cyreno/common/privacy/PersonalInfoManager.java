// Stand-in for the MWX SDK's (MoPub-derived) com.cyreno.common.privacy.PersonalInfoManager: keeps the user's consent.
package com.cyreno.common.privacy;

public class PersonalInfoManager {
    private boolean consentGranted;

    public void grantConsent() {
        consentGranted = true;
    }
}
