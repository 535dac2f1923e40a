// Stand-in for BidMachine's ad request base (io.bidmachine.AdRequest): the floors of one request.
package io.bidmachine;

public abstract class AdRequest {
    private final PriceFloorParams priceFloorParams;

    protected AdRequest(PriceFloorParams priceFloorParams) {
        this.priceFloorParams = priceFloorParams;
    }

    public PriceFloorParams getPriceFloorParams() {
        return priceFloorParams;
    }

    public void notifyMediationWin() {
    }

    public void notifyMediationLoss(String winnerNetwork, Double winnerPrice) {
    }
}
