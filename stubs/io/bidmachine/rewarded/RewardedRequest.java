// Stand-in for BidMachine's rewarded request (io.bidmachine.rewarded.RewardedRequest) and its builder.
package io.bidmachine.rewarded;

import io.bidmachine.AdRequest;
import io.bidmachine.CustomParams;
import io.bidmachine.PriceFloorParams;

public class RewardedRequest extends AdRequest {
    private RewardedRequest(PriceFloorParams priceFloorParams) {
        super(priceFloorParams);
    }

    public static class Builder {
        private PriceFloorParams priceFloorParams;

        public Builder setPriceFloorParams(PriceFloorParams priceFloorParams) {
            this.priceFloorParams = priceFloorParams;
            return this;
        }

        /**
         * The custom params are dropped in this stub, while BidMachine sends them with the ad
         * request.
         */
        public Builder setCustomParams(CustomParams customParams) {
            return this;
        }

        public RewardedRequest build() {
            return new RewardedRequest(priceFloorParams);
        }
    }
}
