/*
 * Callbacks for initialization, interstitial, rewarded video, banner and app-open ad events, ad
 * availability changes and paid ad revenue. Every method except onInitializationFailed has an
 * empty default body, so an implementer overrides only the events it handles. Errors, revenue and
 * initialization data all arrive as plain strings.
 */
package `in`.mellavo.admon.unity.callbacks

interface UnityMediationListeners {
    fun onInitialized(data: String) {
    }

    /**
     * This is the only member without a default body, so every implementer must define it.
     */
    fun onInitializationFailed()

    fun onInterstitialAdDisplayed() {
    }

    fun onInterstitialAdHidden() {
    }

    fun onInterstitialAdClicked() {
    }

    fun onInterstitialAdDisplayFailed(error: String) {
    }

    fun onRewardedVideoAdDisplayed() {
    }

    fun onRewardedVideoAdHidden(grantApproved: Boolean) {
    }

    fun onRewardedVideoAdClicked() {
    }

    fun onRewardedVideoAdDisplayFailed(error: String) {
    }

    fun onBannerAdExpanded() {
    }

    fun onBannerAdCollapsed() {
    }

    fun onBannerAdClicked() {
    }

    fun onBannerAdDisplayFailed(error: String) {
    }

    fun onAdAvailabilityChanged(interstitialAvailability: Boolean, rewardedVideoAvailability: Boolean) {
    }

    fun onAdRevenuePaid(
        adName: String,
        adUnitId: String,
        networkName: String,
        networkPlacement: String,
        revenue: String,
        formatLabel: String,
    ) {
    }

    fun showXPromoAd() {
    }

    fun onAppOpenAdDisplayed() {
    }

    fun onAppOpenAdHidden() {
    }

    fun onAppOpenAdDisplayFailed(error: String) {
    }

    fun onAppOpenAdClicked() {
    }
}
