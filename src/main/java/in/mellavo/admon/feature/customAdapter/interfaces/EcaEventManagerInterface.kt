package `in`.mellavo.admon.feature.customAdapter.interfaces

/**
 * Entry points the mediation adapters (Max, AdMob) use to reach the external custom adapter flow.
 * Each load or show answers through the Eca listener passed in.
 */
interface EcaEventManagerInterface {
    fun initialize(activity: Any?): Boolean

    fun loadAdView(bannerEventListener: EcaBannerAdListener?, psPlacementId: String?, adUnitId: String?)

    fun loadInterstitialAd(interstitialEventListener: EcaInterstitialAdListener?, psPlacementId: String?, adUnitId: String?)

    fun showInterstitialAd(interstitialEventListener: EcaInterstitialAdListener?, psPlacementId: String?, adUnitId: String?)

    fun loadRewardedAd(rewardedEventListener: EcaRewardedAdListener?, psPlacementId: String?, adUnitId: String?)

    fun showRewardedAd(rewardedEventListener: EcaRewardedAdListener?, psPlacementId: String?, adUnitId: String?)
}
