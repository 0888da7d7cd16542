// Stand-in for the IAB Open Measurement SDK (OM SDK build com.iab.omid.library.mobilityware): adsession.Owner.
package com.iab.omid.library.mobilityware.adsession;

public enum Owner { NATIVE, NONE }
