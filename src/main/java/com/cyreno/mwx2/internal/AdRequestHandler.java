/*
 * Fetches one ad response off the main thread and dispatches it on the main thread. doInBackground
 * passes the URL from the builder to the subclass's httpPost. onPostExecute then routes the result
 * to the handler as success or error. Failures yield null, which triggers no callback.
 */
package com.cyreno.mwx2.internal;

import android.os.AsyncTask;

/**
 * Asynchronous task for retrieving an ad response and processing the
 * responses.
 * 
 */
public abstract class AdRequestHandler extends AsyncTask<RequestData, Void, AdResponse>
{
	private AdRequestUrlBuilder adRequestUrlBuilder;
	private AdResponseHandler adResponseHandler;
	
	public AdRequestHandler(AdRequestUrlBuilder adRequestUrlBuilder, AdResponseHandler adResponseHandler) {
		this.adRequestUrlBuilder = adRequestUrlBuilder;
		this.adResponseHandler = adResponseHandler;
	}
	
	protected AdResponse doInBackground(RequestData...requestDatas) {
		// Without a builder or any request data, the task returns null and no handler is called.
		// Only the first RequestData is ever used.
		if (adRequestUrlBuilder == null || requestDatas.length == 0)
			return null;

		AdResponse response = null;
		try {
			response = httpPost(requestDatas[0], adRequestUrlBuilder.getAdRequestUrl());
		} catch (Throwable t)
		{
			// Any exception is swallowed, so the response stays null and onPostExecute returns
			// silently.
			t.printStackTrace();
		}
		return response;
	}
	
	protected void onPostExecute(AdResponse response) {
		if (adResponseHandler == null || response == null)
			return;
		
		// A null error code is treated as success; any non-null code goes to processError.
		if (response.getErrorCode() == null)
			adResponseHandler.processResponse(response);
		else
			adResponseHandler.processError(response);
	}
	
	protected AdResponseHandler getResponseHandler() {
		return adResponseHandler;
	}

	public abstract AdResponse httpGet(RequestData requestData, String adUrl);

	public abstract AdResponse httpPost(RequestData requestData, String adUrl);
}
