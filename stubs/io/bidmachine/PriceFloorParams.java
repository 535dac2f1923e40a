// Stand-in for BidMachine's request price floors (io.bidmachine.PriceFloorParams).
package io.bidmachine;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class PriceFloorParams {
    private final Map<String, Double> priceFloors = new LinkedHashMap<>();

    public PriceFloorParams addPriceFloor(double price) {
        priceFloors.put(UUID.randomUUID().toString(), price);
        return this;
    }

    public Map<String, Double> getPriceFloors() {
        return priceFloors;
    }
}
