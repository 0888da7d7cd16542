// Stand-in for the IAB Open Measurement SDK (OM SDK build com.iab.omid.library.mobilityware): adsession.media.Position.
package com.iab.omid.library.mobilityware.adsession.media;

public enum Position { STANDALONE }
