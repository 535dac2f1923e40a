// Stand-in for an Amazon APS bid request (com.amazon.device.ads.DTBAdRequest). Called members only.
// A load answers on the main thread: failure when APS is not registered with an app id, no size is set or a size has
// no slot id; otherwise success with a response for the sizes asked.
package com.amazon.device.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DTBAdRequest {
    private final List<DTBAdSize> sizes = new ArrayList<>();

    public DTBAdRequest() {
    }

    public void setSizes(DTBAdSize... adSizes) {
        sizes.clear();
        sizes.addAll(Arrays.asList(adSizes));
    }

    public void loadAd(DTBAdCallback callback) {
        List<DTBAdSize> asked = new ArrayList<>(sizes);
        new Handler(Looper.getMainLooper()).post(() -> {
            String problem = null;
            if (!AdRegistration.isRegistered()) {
                problem = "APS is not registered with an app id";
            } else if (asked.isEmpty()) {
                problem = "No ad size set";
            } else {
                for (DTBAdSize size : asked) {
                    if (size == null || size.getSlotUUID() == null || size.getSlotUUID().trim().isEmpty()) {
                        problem = "Ad size without slot id";
                        break;
                    }
                }
            }
            if (problem != null) {
                callback.onFailure(new AdError(problem));
            } else {
                callback.onSuccess(new DTBAdResponse(asked));
            }
        });
    }
}
