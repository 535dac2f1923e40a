/*
 * Contract for one ad network adapter: initialize it with callbacks, load and show ads per
 * placement, then query, report losses and destroy by ad type.
 */
package `in`.mellavo.admon.networks

interface NetworkInterface {
    fun initialize(networkCallbacks: NetworkCallbackInterface): Boolean
    /**
     * Interstitial and rewarded loads take the floor, request id and callbacks on each call, while
     * banner loads take only the placement id.
     */
    fun loadInterstitialAd(
        networkPlacementId: String,
        requestFloor: Double,
        requestId: Int,
        networkCallbacks: NetworkCallbackInterface
    ): Boolean

    fun loadRewardedAd(
        networkPlacementId: String,
        requestFloor: Double,
        requestId: Int,
        networkCallbacks: NetworkCallbackInterface
    ): Boolean

    fun loadBannerAd(networkPlacementId: String): Boolean
    fun showInterstitialAd(networkPlacementId: String): Boolean
    fun showRewardedAd(networkPlacementId: String): Boolean
    fun showBannerAd(networkPlacementId: String): Boolean
    fun destroy(adType: Int)
    fun isAdLoaded(adType: Int): Boolean
    fun isAdActive(adType: Int): Boolean
    fun getRequestId(): Int
    fun getRevenue(adType: Int): Double
    fun sendLossNotif(adType: Int, winnerNetwork: String, revenue: Double)
}
