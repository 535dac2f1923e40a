// Stand-in for BidMachine's auction result (io.bidmachine.models.AuctionResult): the winning price and creative.
package io.bidmachine.models;

import io.bidmachine.AdRequest;

public final class AuctionResult {
    private final double price;
    private final String creativeId;

    public AuctionResult(double price, String creativeId) {
        this.price = price;
        this.creativeId = creativeId;
    }

    /** The auction clears at the request's highest floor (0 without floors). */
    public static AuctionResult of(AdRequest request) {
        double price = 0.0;
        if (request.getPriceFloorParams() != null) {
            for (Double floor : request.getPriceFloorParams().getPriceFloors().values()) {
                price = Math.max(price, floor);
            }
        }
        return new AuctionResult(price, "");
    }

    public double getPrice() {
        return price;
    }

    public String getCreativeId() {
        return creativeId;
    }
}
