package com.cyreno.mwx2.internal.util;

import com.cyreno.mwx2.internal.RequestConstants;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public final class HttpUtil {

    private HttpUtil() {}

    /**
     * Opens (but does not connect) a connection to the url with the SDK's timeouts and the given user agent.
     */
    public static HttpURLConnection getHttpUrlConnection(String url, String userAgent) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(RequestConstants.CONNECTION_TIMEOUT);
        connection.setReadTimeout(RequestConstants.SOCKET_TIMEOUT);
        connection.setUseCaches(false);

        if (userAgent != null && !userAgent.isEmpty()) {
            connection.setRequestProperty("User-Agent", userAgent);
        }

        return connection;
    }
}
