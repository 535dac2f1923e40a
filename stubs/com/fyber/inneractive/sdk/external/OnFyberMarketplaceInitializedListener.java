// Stand-in for Fyber's init callback (com.fyber.inneractive.sdk.external.OnFyberMarketplaceInitializedListener).
package com.fyber.inneractive.sdk.external;

public interface OnFyberMarketplaceInitializedListener {
    /**
     * Fyber also has INVALID_APP_ID and FAILED_NO_KITS_DETECTED.
     */
    enum FyberInitStatus {
        SUCCESSFULLY,
        FAILED
    }

    void onFyberMarketplaceInitialized(FyberInitStatus status);
}
