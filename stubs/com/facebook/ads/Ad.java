// Stand-in for Facebook Audience Network's Ad (com.facebook.ads): the ad passed to listener callbacks.
package com.facebook.ads;

/**
 * Declares nothing here, while Audience Network's Ad declares loadAd, destroy and getPlacementId.
 */
public interface Ad {
}
