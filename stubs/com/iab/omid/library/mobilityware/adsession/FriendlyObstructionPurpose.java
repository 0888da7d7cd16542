// Stand-in for the IAB Open Measurement SDK (OM SDK build com.iab.omid.library.mobilityware): adsession.FriendlyObstructionPurpose.
package com.iab.omid.library.mobilityware.adsession;

public enum FriendlyObstructionPurpose { CLOSE_AD }
