package com.cyreno.mwx2.internal;

/**
 * Interface for processing an ad server response.
 *
 */
public interface AdResponseHandler
{
	/**
	 * Processes a successful response from the ad server.
	 * @param response The response from the ad server.
	 */
	void processResponse(AdResponse response);
	
	/**
	 * Processes an error. This should be called if the response's error code is non-null.
	 * @param response The response from the ad server that has an non-null error code.
	 */
	void processError(AdResponse response);

}
