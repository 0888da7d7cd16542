// Stand-in for the InMobi SDK's InMobiAdRequestStatus (com.inmobi.ads): why an ad request failed.
package com.inmobi.ads;

public final class InMobiAdRequestStatus {
    private final String message;

    InMobiAdRequestStatus(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
