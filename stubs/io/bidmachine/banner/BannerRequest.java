// Stand-in for BidMachine's banner request (io.bidmachine.banner.BannerRequest) and its builder.
package io.bidmachine.banner;

import io.bidmachine.AdRequest;
import io.bidmachine.CustomParams;
import io.bidmachine.PriceFloorParams;

public class BannerRequest extends AdRequest {
    private final BannerSize size;

    private BannerRequest(BannerSize size, PriceFloorParams priceFloorParams) {
        super(priceFloorParams);
        this.size = size;
    }

    public BannerSize getSize() {
        return size;
    }

    public static class Builder {
        private BannerSize size;
        private PriceFloorParams priceFloorParams;

        public Builder setSize(BannerSize size) {
            this.size = size;
            return this;
        }

        public Builder setPriceFloorParams(PriceFloorParams priceFloorParams) {
            this.priceFloorParams = priceFloorParams;
            return this;
        }

        /**
         * Custom params are dropped in this stub, whereas BidMachine sends them with the request.
         */
        public Builder setCustomParams(CustomParams customParams) {
            return this;
        }

        public BannerRequest build() {
            return new BannerRequest(size, priceFloorParams);
        }
    }
}
