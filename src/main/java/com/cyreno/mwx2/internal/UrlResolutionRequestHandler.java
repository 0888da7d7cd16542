/*
 * Follows HTTP redirects for a URL on a background thread and reports the final address to a
 * callback. resolve builds a one-shot AsyncTask, starts it on the shared thread pool and returns
 * it so the caller can cancel it. The background step requests each location with redirects turned
 * off, moves to the Location header on a 3xx status and stops on any other status. A non-null
 * result goes to processUrlResolutionResponse, while a null result or a cancellation goes to
 * processUrlResolutionError.
 */
package com.cyreno.mwx2.internal;

import android.os.AsyncTask;

import com.cyreno.mwx2.internal.util.HttpUtil;
import com.cyreno.mwx2.internal.util.IntentUtil;

import java.io.IOException;
import java.net.HttpURLConnection;

public final class UrlResolutionRequestHandler {

    private UrlResolutionRequestHandler() {}

    public static AsyncTask<String, Void, String> resolve(final String url, final UrlResolutionResponseHandler urlResolutionResponseHandler) {
        final AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {

            @Override
            protected String doInBackground(final String... urls) {
                // With no URL argument the task yields null, which onPostExecute turns into an
                // error callback.
                if (urls == null || urls.length == 0) {
                    return null;
                }

                String location = urls[0];
                String lastLocation = null;
                int attempts = 0;

                // At most 10 requests are made because attempts is tested before it is
                // incremented; a chain still redirecting after the tenth request returns that
                // tenth URL, not its Location target.
                while (location != null && attempts++ < 10 && IntentUtil.isHttpUrl(location)) {
                    HttpURLConnection connection = null;
                    String newLocation = null;

                    try {
                        connection = HttpUtil.getHttpUrlConnection(location, "Android");
                        // Redirects are turned off so that each hop's status and Location header
                        // can be read here.
                        connection.setInstanceFollowRedirects(false);

                        final int statusCode = connection.getResponseCode();

                        if (statusCode >= 300 && statusCode < 400) {
                            newLocation = connection.getHeaderField("Location");
                        }
                    } catch (final IOException exception) {
                        // retry the same location on the next attempt
                        newLocation = location;
                    } finally {
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }

                    // lastLocation is the last URL actually requested, e.g. A redirects to B and B
                    // returns 200, so newLocation stays null, the loop ends and B is returned.
                    lastLocation = location;
                    location = newLocation;
                }

                return lastLocation;
            }

            @Override
            protected void onPostExecute(final String location) {
                super.onPostExecute(location);

                if (!super.isCancelled() && location != null) {
                    if (urlResolutionResponseHandler != null) {
                        urlResolutionResponseHandler.processUrlResolutionResponse(location);
                    }
                } else {
                    this.onCancelled();
                }
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();

                if (urlResolutionResponseHandler != null) {
                    urlResolutionResponseHandler.processUrlResolutionError();
                }
            }

        };

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);

        return task;
    }

}
