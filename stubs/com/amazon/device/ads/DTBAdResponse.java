// Stand-in for an Amazon APS bid response (com.amazon.device.ads.DTBAdResponse). The project only hands it on to MAX
// and prints it; it holds the sizes it answers.
package com.amazon.device.ads;

import java.util.Arrays;
import java.util.List;

public class DTBAdResponse {
    private final List<DTBAdSize> sizes;

    DTBAdResponse(List<DTBAdSize> sizes) {
        this.sizes = sizes;
    }

    @Override
    public String toString() {
        return "DTBAdResponse{sizes=" + Arrays.toString(sizes.toArray()) + "}";
    }
}
