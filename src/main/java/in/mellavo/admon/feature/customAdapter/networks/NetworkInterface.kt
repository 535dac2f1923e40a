/*
 * Each ad network wrapper implements this contract: load, show and destroy for interstitial,
 * rewarded and banner ads, plus a not-shown counter and load timestamps. The load methods return a
 * Boolean.
 */
package `in`.mellavo.admon.feature.customAdapter.networks

import `in`.mellavo.admon.feature.customAdapter.config.PlacementInfo

interface NetworkInterface {
    fun loadInterstitialAd(placementInfo: PlacementInfo): Boolean
    fun showInterstitialAd(placementId: String)
    fun destroyInterstitial()
    fun loadRewardedAd(placementInfo: PlacementInfo): Boolean
    fun showRewardedAd(placementId: String)
    fun destroyRewarded()
    fun loadAdViewAd(placementInfo: PlacementInfo): Boolean
    fun getBannerView(): Any?
    fun destroyBanner()
    fun sendBannerShowCall() {}
    /**
     * The default -1.0 matches the no-value CPM used by ExternalCustomAdapterController.
     */
    fun getActualShownCpm(adType: Int): Double {
        return -1.0
    }
    fun getNotShowCount(): Int
    fun incrementNotShownCount()
    fun getExtraInfo(): Map<String, String>
    fun getLoadRequestTime(): Long
    fun setLoadRequestTime()
    fun getLoadSuccessTime(): Long
    fun setLoadSuccessTime()
}
