package `in`.mellavo.admon.callbacks

/**
 * Ad events from the mediation layer to the host bridge. Every callback but
 * onInitializationFailed has an empty default body, so a bridge overrides only what it forwards.
 */
interface MediationListeners {
    fun onInitialized(data: String) {
    }

    fun onInitializationFailed()

    /**
     * Revenue arrives as a String; mediationSource names the source that served the ad.
     */
    fun onAdRevenuePaid(
        adName: String,
        adUnitId: String,
        networkName: String,
        networkPlacement: String,
        revenue: String,
        formatLabel: String,
        mediationSource: Int
    ) {
    }

    fun onAdAvailabilityChanged(interstitialAvailability: Boolean, rewardedVideoAvailability: Boolean) {
    }

    fun onBannerAdLoaded() {
    }

    fun onBannerAdDisplayFailed(error: String) {
    }

    fun onBannerAdClicked() {
    }

    fun onBannerAdExpanded() {
    }

    fun onBannerAdCollapsed() {
    }

    fun onInterstitialAdDisplayed() {
    }

    fun onInterstitialAdDisplayFailed(error: String) {
    }

    fun onInterstitialAdClicked() {
    }

    fun onInterstitialAdHidden() {
    }

    fun onRewardedVideoAdDisplayed() {
    }

    fun onRewardedVideoAdDisplayFailed(error: String) {
    }

    fun onRewardedVideoAdClicked() {
    }

    fun onRewardedVideoAdHidden(grantApproved: Boolean) {
    }

    fun onAppOpenAdDisplayed() {
    }

    fun onAppOpenAdDisplayFailed(error: String) {
    }

    fun onAppOpenAdClicked() {
    }

    fun onAppOpenAdHidden() {
    }

    fun showXPromoAd() {
    }

    fun onMidPuzzleAdDisplayed() {
    }

    fun onMidPuzzleAdDisplayFailed(error: String) {
    }

    fun onMidPuzzleAdClicked() {
    }

    fun onMidPuzzleAdHidden() {
    }
}
