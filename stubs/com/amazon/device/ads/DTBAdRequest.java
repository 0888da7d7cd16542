// Stand-in for Amazon's APS SDK com.amazon.device.ads.DTBAdRequest: a bid request for one or more slots.
package com.amazon.device.ads;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class DTBAdRequest {
    private static final String BID_HOST = "aax-us-east.amazon-adsystem.com";

    private DTBAdSize[] sizes = new DTBAdSize[0];

    public void setSizes(DTBAdSize... sizes) {
        this.sizes = sizes == null ? new DTBAdSize[0] : sizes.clone();
    }

    /**
     * onSuccess (posted) with keywords built from the requested sizes, per size
     * "amzn_b:<slot uuid>,amzn_h:aax-us-east.amazon-adsystem.com,amznslots:<slot name>";
     * onFailure when no size was set or a slot UUID is empty.
     */
    public void loadAd(final DTBAdCallback callback) {
        final DTBAdSize[] requested = sizes;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback == null) {
                    return;
                }
                if (requested.length == 0) {
                    callback.onFailure(new AdError("No ad sizes set"));
                    return;
                }
                StringBuilder keywords = new StringBuilder();
                for (DTBAdSize size : requested) {
                    if (size == null || TextUtils.isEmpty(size.getSlotUUID())) {
                        callback.onFailure(new AdError("Empty slot UUID"));
                        return;
                    }
                    if (keywords.length() > 0) {
                        keywords.append(',');
                    }
                    keywords.append("amzn_b:").append(size.getSlotUUID());
                    keywords.append(",amzn_h:").append(BID_HOST);
                    keywords.append(",amznslots:").append(size.getSlotName());
                }
                callback.onSuccess(new DTBAdResponse(keywords.toString()));
            }
        });
    }
}
