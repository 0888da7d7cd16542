package com.cyreno.mwx2.internal;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.cyreno.mwx2.LocationSetting;

import java.math.BigDecimal;

final public class LocationService
{
    private LocationService() {
    }

    /**
     * Retrieves the most recently known location of the device. If the location setting is set to DISABLED, null
     * will be returned.
     * In the TRUNCATED case, the location is rounded to the given number of decimal places.
     * @param context the context use for accessing the location manager
     * @param locationSetting an enumeration value as to how the location should be treated
     * @param numTruncatedDecimalPlaces the number of digits after the decimal place to keep when truncating a location
     * @return a valid Location object if location can be determined; null otherwise
     */
    public static final Location getLastKnownLocation (Context context, LocationSetting locationSetting, int numTruncatedDecimalPlaces)
    {
        if (locationSetting == LocationSetting.DISABLED)
            return null;

        LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

        final String LOCATION_PROVIDER_GPS = LocationManager.GPS_PROVIDER;
        final String LOCATION_PROVIDER_NETWORK = LocationManager.NETWORK_PROVIDER;

        /*
            The location provider calls may throw
            - SecurityException
            - NullPointerException
            - IllegalArgumentException
         */
        Location locationGPS = null;
        try {
            locationGPS = locationManager.getLastKnownLocation(LOCATION_PROVIDER_GPS);
        }
        catch (SecurityException | IllegalArgumentException | NullPointerException ex) {
        }

        Location locationNetwork = null;
        try {
            locationNetwork = locationManager.getLastKnownLocation(LOCATION_PROVIDER_NETWORK);
        }
        catch (SecurityException | IllegalArgumentException | NullPointerException ex) {
        }

        if (locationGPS == null && locationNetwork == null)
            return null;

        Location location;
        if (locationGPS != null && locationNetwork != null)
            location = (locationGPS.getTime() > locationNetwork.getTime()) ? locationGPS : locationNetwork;
        else
            location = (locationGPS != null) ? locationGPS : locationNetwork;

        if (locationSetting == LocationSetting.TRUNCATED)
        {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();

            BigDecimal decimalLatitude = BigDecimal.valueOf(latitude);
            decimalLatitude = decimalLatitude.setScale(numTruncatedDecimalPlaces, BigDecimal.ROUND_HALF_DOWN);
            latitude = decimalLatitude.doubleValue();

            BigDecimal decimalLongitude =  BigDecimal.valueOf(longitude);
            decimalLongitude = decimalLongitude.setScale(numTruncatedDecimalPlaces, BigDecimal.ROUND_HALF_DOWN);
            longitude = decimalLongitude.doubleValue();

            location.setLatitude(latitude);
            location.setLongitude(longitude);
        }

        return location;
    }
}
