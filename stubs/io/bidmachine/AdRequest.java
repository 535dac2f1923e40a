// Stand-in for BidMachine's ad request base (io.bidmachine.AdRequest): the floors and custom parameters of one
// request, and the mediation win or loss reported for it.
package io.bidmachine;

public abstract class AdRequest {
    private final PriceFloorParams priceFloorParams;
    private final CustomParams customParams;
    private Boolean mediationWon;
    private String winnerNetwork;
    private Double winnerPrice;

    protected AdRequest(PriceFloorParams priceFloorParams, CustomParams customParams) {
        this.priceFloorParams = priceFloorParams;
        this.customParams = customParams;
    }

    public PriceFloorParams getPriceFloorParams() {
        return priceFloorParams;
    }

    public CustomParams getCustomParams() {
        return customParams;
    }

    public void notifyMediationWin() {
        mediationWon = true;
    }

    public void notifyMediationLoss(String winnerNetwork, Double winnerPrice) {
        mediationWon = false;
        this.winnerNetwork = winnerNetwork;
        this.winnerPrice = winnerPrice;
    }
}
