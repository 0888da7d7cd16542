// Stand-in for Unity Ads' UnityAdsLoadOptions (com.unity3d.ads): the bid ad markup and object id of a load.
package com.unity3d.ads;

public class UnityAdsLoadOptions {
    private String adMarkup;
    private String objectId;

    public void setAdMarkup(String adMarkup) {
        this.adMarkup = adMarkup;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }
}
