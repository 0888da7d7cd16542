// Stand-in for Amazon's APS SDK com.amazon.device.ads.AdError: why a bid request failed.
package com.amazon.device.ads;

public class AdError {
    private final String message;

    AdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
