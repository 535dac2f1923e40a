// Stand-in for BidMachine's interstitial request (io.bidmachine.interstitial.InterstitialRequest) and its builder.
package io.bidmachine.interstitial;

import io.bidmachine.AdRequest;
import io.bidmachine.CustomParams;
import io.bidmachine.PriceFloorParams;

public class InterstitialRequest extends AdRequest {
    private InterstitialRequest(PriceFloorParams priceFloorParams, CustomParams customParams) {
        super(priceFloorParams, customParams);
    }

    public static class Builder {
        private PriceFloorParams priceFloorParams;
        private CustomParams customParams;

        public Builder setPriceFloorParams(PriceFloorParams priceFloorParams) {
            this.priceFloorParams = priceFloorParams;
            return this;
        }

        public Builder setCustomParams(CustomParams customParams) {
            this.customParams = customParams;
            return this;
        }

        public InterstitialRequest build() {
            return new InterstitialRequest(priceFloorParams, customParams);
        }
    }
}
