// Stand-in for Google Mobile Ads' AdMobAdapter (com.google.ads.mediation.admob): the class that AdMob's network extras (e.g. "npa") are keyed by.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
