package `in`.mellavo.admon.adSources.postbid

/**
 * Methods without a body must be implemented. Both onAdDisplayed overloads have empty bodies, so
 * implementers override only the one they use.
 */
interface CallbackInterface {
    /**
     * Called when SDK is initialized successfully
     */
    fun onSdkInitialized(network: String)

    /**
     * Called when an ad is loaded
     */
    fun onAdLoaded(
        adUnitId: String,
        revenue: Double,
        networkKey: String,
        networkPlacement: String,
        creativeId: String?,
        actualNetworkName: String? = null
    )

    /**
     * Called when ad load fails
     */
    fun onAdLoadFailed(
        adUnitId: String,
        networkKey: String,
        errorMessage: String
    )

    /**
     * Called when ad is displayed
     */
    fun onAdDisplayed(
        adUnitId: String,
        revenue: Double,
        network: String,
        networkPlacement: String,
        requestId: Int,
        loadedRevenue: Double = -1.0
    ) {
    }
    /**
     * A five-argument Kotlin call resolves to this overload, because Kotlin prefers the candidate
     * that needs no default arguments. Such a call never uses the -1.0 loadedRevenue default.
     */
    fun onAdDisplayed(
        adUnitId: String,
        revenue: Double,
        network: String,
        networkPlacement: String,
        requestId: Int
    ) {
    }

    /**
     * Called when ad display fails
     */
    fun onAdDisplayFailed(
        adUnitId: String,
        networkPlacement: String,
        requestId: Int,
        errorMessage: String
    )

    /**
     * Called when ad is clicked
     */
    fun onAdClicked(
        adUnitId: String,
        networkPlacement: String,
        requestId: Int
    )

    /**
     * Called when ad is hidden/dismissed
     */
    fun onAdHidden(
        adUnitId: String,
        networkPlacement: String,
        requestId: Int
    )

    /**
     * Called when user earns reward (for rewarded ads)
     */
    fun onUserRewarded(
        adUnitId: String,
        networkPlacement: String,
        requestId: Int
    )
}
