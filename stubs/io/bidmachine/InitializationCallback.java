// Stand-in for BidMachine's init callback (io.bidmachine.InitializationCallback).
package io.bidmachine;

public interface InitializationCallback {
    void onInitialized();
}
