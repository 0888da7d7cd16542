/*
 * Receives ad analytics: raw event data, named events with parameters, and ad clicks by source,
 * network and placement.
 */
package com.cyreno.advertising;

import java.util.HashMap;
import java.util.Map;

public interface MWAdEvents {
	
	public void logAdData( final Map<String,Object> eventParams);
	public void logAdEvent( final String event, final HashMap params);
	public void adClick( String source, String netName, String placement);
}
