/*
 * Holds fixed request values: two timeouts, a size, the default endpoint, a header name,
 * one-letter orientation codes, two prefixes and a -1 network code. The protected ones are visible
 * only within this package, since the class is final.
 */
package com.cyreno.mwx2.internal;

public final class RequestConstants {

    public final static int SOCKET_TIMEOUT = 10000;
    public final static int CONNECTION_TIMEOUT = 10000;
    /**
     * Evaluates to 8192.
     */
    protected final static int SOCKET_SIZE = 1024 * 8;
    protected final static String DEFAULT_HOSTNAME = "https://api.prod.adnet.example/ads/adserver/m/ad";//Production ADS
    protected final static String USER_AGENT_HEADER = "User-Agent";
    protected final static String DEVICE_ORIENTATION_PORTRAIT = "p";
    protected final static String DEVICE_ORIENTATION_LANDSCAPE = "l";
    protected final static String DEVICE_ORIENTATION_UNKNOWN = "u";
    protected static final String SHA_PREFIX = "sha:";
    protected static final String IFA_PREFIX = "ifa:";
    protected static final int UNKNOWN_NETWORK = -1;

    private RequestConstants() {
    }
}
