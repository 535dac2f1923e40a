// Stand-in for BidMachine's interstitial request (io.bidmachine.interstitial.InterstitialRequest) and its builder.
package io.bidmachine.interstitial;

import io.bidmachine.AdRequest;
import io.bidmachine.CustomParams;
import io.bidmachine.PriceFloorParams;

public class InterstitialRequest extends AdRequest {
    private InterstitialRequest(PriceFloorParams priceFloorParams) {
        super(priceFloorParams);
    }

    public static class Builder {
        private PriceFloorParams priceFloorParams;

        public Builder setPriceFloorParams(PriceFloorParams priceFloorParams) {
            this.priceFloorParams = priceFloorParams;
            return this;
        }

        /**
         * This stub drops the custom params, which BidMachine sends with the request.
         */
        public Builder setCustomParams(CustomParams customParams) {
            return this;
        }

        public InterstitialRequest build() {
            return new InterstitialRequest(priceFloorParams);
        }
    }
}
