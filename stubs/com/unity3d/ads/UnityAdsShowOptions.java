// Stand-in for Unity Ads' UnityAdsShowOptions (com.unity3d.ads): the object id of a show.
package com.unity3d.ads;

public class UnityAdsShowOptions {
    private String objectId;

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }
}
