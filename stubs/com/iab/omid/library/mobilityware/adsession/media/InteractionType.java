// Stand-in for the IAB Open Measurement SDK (OM SDK build com.iab.omid.library.mobilityware): adsession.media.InteractionType.
package com.iab.omid.library.mobilityware.adsession.media;

public enum InteractionType { CLICK }
