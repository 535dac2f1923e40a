// Stand-in for BidMachine's custom request parameters (io.bidmachine.CustomParams).
package io.bidmachine;

public class CustomParams {
    public CustomParams addParam(String key, String value) {
        return this;
    }
}
