// Stand-in for the IAB Open Measurement SDK (OM SDK build com.iab.omid.library.mobilityware): adsession.CreativeType.
package com.iab.omid.library.mobilityware.adsession;

public enum CreativeType { HTML_DISPLAY, VIDEO }
