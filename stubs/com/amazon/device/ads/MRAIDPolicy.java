// Stand-in for Amazon's APS SDK com.amazon.device.ads.MRAIDPolicy: which MRAID handling the publisher's mediation uses.
package com.amazon.device.ads;

public enum MRAIDPolicy {
    MOPUB
}
