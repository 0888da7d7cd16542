/*
 * Sends a tracking HTTP request off the main thread and hands the outcome back on the main thread.
 * track starts an AsyncTask on the shared thread pool. doInBackground opens the connection, reads
 * the whole body as UTF-8 text and closes everything, and onPostExecute then gives the
 * TrackerResponseHandler either the body or the caught exception. The error field carries a
 * failure from the first phase to the second.
 */
package com.cyreno.mwx2.internal;

import android.os.AsyncTask;

import com.cyreno.mwx2.internal.util.HttpUtil;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

public final class TrackerRequestHandler {

    private TrackerRequestHandler() {}

    public static void track(final String url, final String userAgent, final TrackerResponseHandler responseHandler) {
        new AsyncTask<String, Void, String>() {
            private Exception error;

            @Override
            protected String doInBackground(final String... urls) {
                final String url = urls[0];
                HttpURLConnection connection = null;
                InputStream in = null;

                try {
                    connection = HttpUtil.getHttpUrlConnection(url, userAgent);
                    connection.setRequestProperty("User-Agent", userAgent);
                    in = new BufferedInputStream(connection.getInputStream());
                    final StringBuilder sb = new StringBuilder(8192);
                    char buf[] = new char[8192];
                    int b;

                    // decode the stream as a whole, so a character split across reads stays whole
                    final InputStreamReader reader = new InputStreamReader(in, "UTF-8");
                    // Each read returns up to 8192 chars, and only that count is appended; a
                    // 20000-char body takes reads of 8192, 8192 and 3616.
                    while ((b = reader.read(buf)) != -1) {
                        sb.append(buf, 0, b);
                    }

                    return sb.toString();
                } catch (final Exception exception) {
                    // Any failure lands here, including the IOException that
                    // HttpURLConnection.getInputStream throws for status codes of 400 and above,
                    // and the task then returns null.
                    error = exception;
                } finally {
                    if (in != null) {
                        try {
                            // A failure while closing is ignored, so the connection is still
                            // disconnected and a body already read is still returned.
                            in.close();
                        } catch (final Exception exception) {
                            // continue
                        }
                    }

                    if (connection != null) {
                        connection.disconnect();
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(final String response) {
                // With a null handler the result is dropped; a null response comes only from the
                // catch path, where error was set.
                if (response != null && responseHandler != null) {
                    responseHandler.processTrackerResponse(response);
                } else if (error != null && responseHandler != null) {
                    responseHandler.processTrackerError(error);
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

}
