// Stand-in for the IAB Open Measurement SDK (OM SDK build com.iab.omid.library.mobilityware): adsession.ImpressionType.
package com.iab.omid.library.mobilityware.adsession;

public enum ImpressionType { BEGIN_TO_RENDER }
