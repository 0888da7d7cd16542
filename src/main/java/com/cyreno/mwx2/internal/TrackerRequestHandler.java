package com.cyreno.mwx2.internal;

import android.os.AsyncTask;

import com.cyreno.mwx2.internal.util.HttpUtil;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;

public final class TrackerRequestHandler {

    private TrackerRequestHandler() {}

    public static void track(final String url, final String userAgent, final TrackerResponseHandler responseHandler) {
        new AsyncTask<String, Void, String>() {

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
                    byte buf[] = new byte[8192];
                    int b;

                    while ((b = in.read(buf)) != -1) {
                        sb.append(new String(buf, 0, b, "UTF-8"));
                    }

                    return sb.toString();
                } catch (final Exception exception) {
                    if (responseHandler != null) {
                        responseHandler.processTrackerError(exception);
                    }
                } finally {
                    if (in != null) {
                        try {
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
                if (response != null && responseHandler != null) {
                    responseHandler.processTrackerResponse(response);
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

}
