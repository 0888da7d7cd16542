// Stand-in for the Vungle SDK's LoadAdCallback (com.vungle.warren): ad load results per placement.
package com.vungle.warren;

import com.vungle.warren.error.VungleException;

public interface LoadAdCallback {
    void onAdLoad(String placementId);

    void onError(String placementId, VungleException exception);
}
