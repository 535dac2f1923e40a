/*
 * Routes ad work for the MAX source between the mediation decision maker and per-format
 * controllers, and relays their lifecycle events back to the decision maker. One MaxFunctionality
 * wrapper and one controller per format are created lazily on first use and then reused. Every
 * controller receives this instance and calls back into it. initialize must succeed before
 * anything else works, because load, show, hide and the debugger all check getInitializationStatus
 * and return early while it reports false.
 */
package `in`.mellavo.admon.adSources.max

import `in`.mellavo.admon.adSources.AdData
import `in`.mellavo.admon.adSources.max.banner.MaxBannerController
import `in`.mellavo.admon.adSources.max.interstitial.MaxInterstitialController
import `in`.mellavo.admon.adSources.max.rewarded.MaxRewardedController
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.multiMediation.MultiMediationDecisionMaker
import `in`.mellavo.admon.util.Logger

class MaxAds(private val decisionMaker: MultiMediationDecisionMaker) {
    private var maxFunctionality: MaxFunctionality? = null
    /**
     * Created on the first call and reused afterwards, so the SDK wrapper and its initialization
     * status are shared by every method here.
     */
    fun getMaxFunctionality(): MaxFunctionality {
        if (maxFunctionality == null)
            maxFunctionality = MaxFunctionality()

        return maxFunctionality!!
    }

    private var maxBannerController: MaxBannerController? = null
    fun getMaxBannerController(): MaxBannerController {
        if (maxBannerController == null)
            // Only the banner controller also receives the decision maker, which it reads for
            // auto-refresh settings and the banner currently in view.
            maxBannerController = MaxBannerController(this, decisionMaker)

        return maxBannerController!!
    }

    private var maxInterstitialController: MaxInterstitialController? = null
    fun getMaxInterstitialController(): MaxInterstitialController {
        if (maxInterstitialController == null)
            maxInterstitialController = MaxInterstitialController(this)

        return maxInterstitialController!!
    }

    private var maxRewardedController: MaxRewardedController? = null
    fun getMaxRewardedController(): MaxRewardedController {
        if (maxRewardedController == null)
            maxRewardedController = MaxRewardedController(this)

        return maxRewardedController!!
    }

    /**
     * Stays empty unless the decision maker supplies a non-null id before initializeMaxSdk is
     * called.
     */
    private var userId: String = ""
    fun initialize(): Boolean {
        return try {
            // The user id and consent are read from the MultiMediationDecisionMaker singleton
            // rather than the constructor's decisionMaker, and both are applied before the SDK
            // init call.
            setUserId(MultiMediationDecisionMaker.getInstance().userId)
            setUserConsentStatus(MultiMediationDecisionMaker.getInstance().consentStatus)
            val maxInitCallback: MaxInitCallback = MaxInitCallback(decisionMaker)
            // The try yields whatever initializeMaxSdk returns; any exception is logged and turned
            // into false.
            getMaxFunctionality().initializeMaxSdk(maxInitCallback, this.userId)

        } catch (ex: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", ex)
            false
        }
    }

    /**
     * A null id is ignored, so the previous value (initially empty) is kept.
     */
    private fun setUserId(userId: String?) {
        if (userId != null)
            this.userId = userId
    }

    fun setUserConsentStatus(hasUserConsent: Boolean): Unit {
        getMaxFunctionality().setConsentStatus(hasUserConsent)
    }

    fun showMediationDebugger() {
        if (!getMaxFunctionality().getInitializationStatus())
            return

        getMaxFunctionality().showMediationDebugger()
    }

    fun getSdkInitStatus(): Boolean {
        return getMaxFunctionality().getInitializationStatus()
    }

    /**
     * Returns false without dispatching when the SDK is not ready or the ad type is outside 1 to
     * 3; for example, type 2 returns the banner controller's loadBannerAd result.
     */
    fun requestAdUnit(adUnit: AdUnit): Boolean {
        if (!getMaxFunctionality().getInitializationStatus())
            return false

        // 1 = interstitial, 2 = banner, 3 = rewarded
        when (adUnit.getMediationAdType()) {
            1 -> {
                return getMaxInterstitialController().loadInterstitialAd(adUnit)
            }
            2 -> {
                return getMaxBannerController().loadBannerAd(adUnit)
            }
            3 -> {
                return getMaxRewardedController().loadRewardedAd(adUnit)
            }
        }

        return false
    }

    /**
     * Uses the same type dispatch and readiness check as requestAdUnit, but calls each
     * controller's showAd.
     */
    fun showAd(adUnit: AdUnit): Boolean {
        if (!getMaxFunctionality().getInitializationStatus())
            return false

        when (adUnit.getMediationAdType()) {
            1 -> {
                return getMaxInterstitialController().showAd(adUnit)
            }
            2 -> {
                return getMaxBannerController().showAd(adUnit)
            }
            3 -> {
                return getMaxRewardedController().showAd(adUnit)
            }
        }

        return false
    }

    /**
     * Takes a name instead of an AdUnit because the banner controller keys its banners by ad unit
     * name.
     */
    fun hideBanner(adUnitName: String): Boolean {
        if (!getMaxFunctionality().getInitializationStatus())
            return false

        return getMaxBannerController().hideBannerAd(adUnitName)
    }

    /**
     * Each forwarder below except onUserEarnedReward passes the constant 1 as the first argument
     * to the decision maker. This one records network details through updateAdInfo before
     * reporting the load, so that info is updated before the load is reported.
     */
    fun onAdLoaded(adUnitName: String, adInfo: AdData, revenue: Double): Unit {
        Logger.d("MultiMediation:", "maxAds: onAdLoaded: $adUnitName, revenue:$revenue")
        decisionMaker.updateAdInfo(
            adUnitName, adInfo.networkName, adInfo.networkPlacement,
            adInfo.creativeId, adInfo.creativeId, null
        )
        decisionMaker.onAdLoaded(1, adUnitName, revenue)
    }

    fun onAdFailedToLoad(adUnitName: String, errorString: String): Unit {
        Logger.d("MultiMediation:", "maxAds: onAdLoadFailed: $adUnitName")
        decisionMaker.onAdLoadFailed(1, adUnitName, errorString)
    }

    fun onAdOpened(adUnitName: String): Unit {
    }

    fun onAdClosed(adUnitName: String): Unit {
        Logger.d("MultiMediation:", "maxAds: onAdClosed: $adUnitName")
        decisionMaker.onAdHidden(1, adUnitName)
    }

    fun onAdClicked(adUnitName: String): Unit {
        Logger.d("MultiMediation:", "maxAds: onAdClicked: $adUnitName")
        decisionMaker.onAdClicked(1, adUnitName)
    }

    /**
     * Follows the same order as onAdLoaded: ad info is updated first, and then the display and its
     * revenue are reported.
     */
    fun onAdImpression(adUnitName: String, adInfo: AdData, revenue: Double): Unit {
        Logger.d("MultiMediation:", "maxAds: onAdImpression: $adUnitName, revenue: $revenue")
        decisionMaker.updateAdInfo(
            adUnitName, adInfo.networkName,
            adInfo.networkPlacement, adInfo.creativeId, adInfo.creativeId, null
        )
        decisionMaker.onAdDisplayed(1, adUnitName, revenue)
    }

    fun onAdDisplayFailed(adUnitName: String, errorString: String): Unit {
        Logger.d("MultiMediation:", "maxAds: onAdDisplayFailed: $adUnitName")
        decisionMaker.onAdDisplayFailed(1, adUnitName, errorString)
    }

    /**
     * revenueData holds either the encrypted CPM or the formatted plain revenue, as built by
     * MaxRevenueListener; isRevenueNonEncrypted tells the decision maker which one it is.
     */
    fun onRevenuePaid(
        adUnitName: String, revenue: Double, isRevenueNonEncrypted: Boolean,
        revenueData: String, adLabel: String, networkName: String
    ): Unit {
        Logger.d(
            "MultiMediation:",
            "maxAds: onRevenuePaid: " + adUnitName + ", revenue:" + revenue + " isRevenueNonEncrypted: " + isRevenueNonEncrypted
        )

        decisionMaker.onRevenuePaid(
            1,
            adUnitName,
            revenue,
            isRevenueNonEncrypted,
            revenueData,
            "",
            adLabel,
            networkName
        )
    }

    fun onUserEarnedReward(adUnitName: String): Unit {
        Logger.d("MultiMediation:", "maxAds: onUserEarnedReward: $adUnitName")
        decisionMaker.onUserRewarded(adUnitName)
    }
}
