package com.cyreno.mwx2.internal;

/**
 * Class that holds the advertiser information.
*
 */
public final class AdvertiserInfo {
    /**
     * The device DNT or LAT
     */
    private DeviceInfoType deviceInfoType;

    /**
     * The advertiser id.
     */
    private String advertiserId;

    /**
     * Whether limit ad tracking is enabled.
     */
    private boolean limitAdTrackingEnabled;

    /**
     * Constructor.
     * @param advertiserId The advertiser id or null if this is not available.
     * @param limitAdTrackingEnabled Whether limit ad tracking is enabled.
     */
    public AdvertiserInfo(DeviceInfoType deviceInfoType, String advertiserId, boolean limitAdTrackingEnabled) {
        this.deviceInfoType = deviceInfoType;
        this.advertiserId = advertiserId;
        this.limitAdTrackingEnabled = limitAdTrackingEnabled;
    }

    /**
     * @return The advertiser id type, i.e. DNT or LAT
     */
    public DeviceInfoType getDeviceInfoType() {
        return deviceInfoType;
    }

    /**
     * @return The advertiser id or null if this is not available.
     */
    public String getAdvertiserId() {
        return advertiserId;
    }

    /**
     * @return Whether limit ad tracking is enabled.
     */
    public boolean isLimitAdTrackingEnabled() {
        return limitAdTrackingEnabled;
    }
}
