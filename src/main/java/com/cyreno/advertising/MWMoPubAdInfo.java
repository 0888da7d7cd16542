/*
 * Holds the details of one ad response for an ad unit, as public string fields;
 * MWAdTrackMoPub.getResponse returns it, and the native adapter copies selected fields into
 * reporting events. toString lists the fields for logging.
 */
package com.cyreno.advertising;

public class MWMoPubAdInfo {

    public String adDomain;
    public String bidderName;
    public String bidPrice;
    public String chargePrice;
    public String auctionTime;
    public String dspCreativeID;
    public String creativeID;
    public String adType;
    public String adUnit;
    public String fullAdType;
    public String networkType;



    /**
     * Only the ad unit is set here; every other field stays null until assigned directly.
     */
    public MWMoPubAdInfo(String adUnit) {
        this.adUnit = adUnit;
    }


    @Override
    public String toString() {
        // Writes one "name=value" line per field, with a missing field shown as the word "null".
        // Lines are separated by newlines, with no newline at the end, and adUnit is left out.
        StringBuilder sb = new StringBuilder();

        if (adType == null) {
            sb.append("adType=null");
        } else {
            sb.append("adType=" + adType);
        }

        if (fullAdType == null) {
            sb.append("\nfullAdType=null");
        } else {
            sb.append("\nfullAdType=" + fullAdType);
        }

        if (networkType == null) {
            sb.append("\nnetworkType=null");
        } else {
            sb.append("\nnetworkType=" + networkType);
        }

        if (dspCreativeID == null) {
            sb.append("\ndspCreativeID=null");
        } else {
            sb.append("\ndspCreativeID=" + dspCreativeID);
        }

        if (adDomain == null) {
            sb.append("\nadDomain=null");
        } else {
            sb.append("\nadDomain=" + adDomain);
        }

        if (bidderName == null) {
            sb.append("\nbidderName=null");
        } else {
            sb.append("\nbidderName=" + bidderName);
        }

        if (bidPrice == null) {
            sb.append("\nbidPrice=null");
        } else {
            sb.append("\nbidPrice=" + bidPrice);
        }

        if (chargePrice == null) {
            sb.append("\nchargePrice=null");
        } else {
            sb.append("\nchargePrice=" + chargePrice);
        }

        if (auctionTime == null) {
            sb.append("\nauctionTime=null");
        } else {
            sb.append("\nauctionTime=" + auctionTime);
        }

        if (creativeID == null) {
            sb.append("\ncreateiveID=null");
        } else {
            sb.append("\ncreateiveID=" + creativeID);
        }


        return sb.toString();
    }

}
