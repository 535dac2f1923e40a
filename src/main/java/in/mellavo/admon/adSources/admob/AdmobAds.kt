/*
 * Bridges AdMob ad requests and events to the multi-mediation decision maker. Load, show and hide
 * calls are dispatched by numeric ad type to per-format controllers that are created on first use.
 * These calls are refused until the shared AdMob SDK wrapper reports initialization, so initialize
 * must run first. The controllers report back through the on* callbacks. Those callbacks turn
 * results into decision-maker events tagged with source index 5, dividing CPM values by 1000.
 */
package `in`.mellavo.admon.adSources.admob

import `in`.mellavo.admon.adSources.AdData
import `in`.mellavo.admon.adSources.admob.banners.AdmobBannerController
import `in`.mellavo.admon.adSources.admob.interstitial.AdmobInterstitialController
import `in`.mellavo.admon.adSources.admob.rewarded.AdmobRewardedController
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.multiMediation.MultiMediationDecisionMaker
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

class AdmobAds(private val decisionMaker: MultiMediationDecisionMaker) {

    private var bannerController: AdmobBannerController? = null
    private var interstitialController: AdmobInterstitialController? = null
    private var rewardedController: AdmobRewardedController? = null

    /**
     * Created on first access and reused afterwards; unlike the other two controllers, this one
     * also receives the decision maker.
     */
    val admobBannerController: AdmobBannerController
        get() {
            if (bannerController == null) {
                bannerController = AdmobBannerController(this, decisionMaker)
            }
            return bannerController!!
        }

    val admobInterstitialController: AdmobInterstitialController
        get() {
            if (interstitialController == null) {
                interstitialController = AdmobInterstitialController(this)
            }
            return interstitialController!!
        }

    val admobRewardedController: AdmobRewardedController
        get() {
            if (rewardedController == null) {
                rewardedController = AdmobRewardedController(this)
            }
            return rewardedController!!
        }

    /**
     * Consent is set before the SDK initialization call is made. Returns true once initialization
     * has been started, not when it finishes; completion goes to AdmobInitCallback. Consent is
     * read from the MultiMediationDecisionMaker singleton rather than from the constructor's
     * decision maker. Any exception is logged and yields false.
     */
    fun initialize(): Boolean {
        try {
            setUserConsentStatus(MultiMediationDecisionMaker.instance.consentStatus)
            val callback = AdmobInitCallback(decisionMaker)
            admobFunctionality.initializeGoogleSdk(callback)
            return true
        } catch (ex: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", ex)
            return false
        }
    }

    /**
     * Does nothing until the SDK reports that initialization is complete.
     */
    fun showMediationDebugger() {
        val functionality = admobFunctionality
        if (!functionality.initializationStatus) return

        Logger.d("MultiMediation:", "admobAds: showMediationDebugger")
        functionality.showMediationDebugger()
    }

    fun getSdkInitStatus(): Boolean {
        return admobFunctionality.initializationStatus
    }


    /**
     * Case-insensitive substring test, so both "inter_pre_1" and "Preloaded" return true.
     */
    fun isPreloadAdUnit(adUnitName: String): Boolean {
        //preloaded ad units carry "PRE" in their name
        return adUnitName.uppercase().contains("PRE")
    }



    /**
     * Returns false without loading when the SDK is not initialized or the type code is not 1, 2
     * or 3; otherwise returns the controller's own result. Only the interstitial load receives the
     * request reason.
     */
    fun requestAdUnit(adUnit: AdUnit, requestReason: String): Boolean {
        if (!admobFunctionality.initializationStatus) {
            return false
        }

        Logger.d("MultiMediation:", "admobAds: loadAdUnit: " + adUnit.name)

        // 1 = interstitial, 3 = rewarded, 2 = banner
        when (adUnit.mediationAdType) {
            1 -> return admobInterstitialController.loadInterstitialAd(adUnit,requestReason)
            3 -> return admobRewardedController.loadRewardedAd(adUnit)
            2 -> return admobBannerController.loadBannerAd(adUnit)
            else -> return false
        }
    }

    /**
     * Uses the same initialization check and type-code dispatch as requestAdUnit, handing the show
     * to the matching controller.
     */
    fun showAd(adUnit: AdUnit): Boolean {
        if (!admobFunctionality.initializationStatus) {
            return false
        }

        Logger.d("MultiMediation:", "admobAds: showAdUnit: " + adUnit.name)

        when (adUnit.mediationAdType) {
            1 -> return admobInterstitialController.showAd(adUnit)
            3 -> return admobRewardedController.showAd(adUnit)
            2 -> return admobBannerController.showAd(adUnit)
            else -> return false
        }
    }

    /**
     * Only banners can be hidden, so this goes straight to the banner controller.
     */
    fun hideBanner(adUnitName: String): Boolean {
        if (!admobFunctionality.initializationStatus) {
            return false
        }

        Logger.d("MultiMediation:", "admobAds: hideBanner: " + adUnitName)
        return admobBannerController.hideBannerAd(adUnitName)
    }

    fun setUserConsentStatus(consentStatus: Boolean) {
        AdmobFunctionality.setConsentStatus(consentStatus)
    }

    /**
     * Reports a successful load with an adjusted CPM; an ad unit name the decision maker does not
     * know is ignored.
     */
    fun onAdLoaded(adUnitName: String, adData: AdData) {
        Logger.d("MultiMediation:", "admobAds: onAdLoaded: " + adUnitName)

        val adUnit = decisionMaker.getAdUnitForAdUnitName(adUnitName) ?: return
        var cpmToUse = adUnit.cpmFloor.toDouble()

        //multiplier for the ad unit
        val isPreloadAdUnit = isPreloadAdUnit(adUnitName)
        // A bucket index of -1 leaves the floor unchanged, and banners never get a multiplier.
        // Example: a floor of 2.0 with a multiplier of 1.5 gives 3.0, which is reported as 0.003
        // after dividing by 1000.
        if(adUnit.loadBucketIndex != -1) {
            when (adUnit.mediationAdType) {
                1 -> {
                    // The interstitial multiplier also depends on whether the unit is a preload
                    // unit.
                    val multiplier = decisionMaker.interstitialController.getAdmobFloorFixMultiplier(adUnit.loadBucketIndex, isPreloadAdUnit)
                    cpmToUse *= multiplier
                }

                3 -> {
                    val multiplier = decisionMaker.rewardedController.getAdmobFloorFixMultiplier(adUnit.loadBucketIndex)
                    cpmToUse *= multiplier
                }
            }
        }

        //updates ad source in ad info
        decisionMaker.updateAdInfo(adUnitName, adData.networkName, adData.networkPlacement,
                adData.creativeId, adData.creativeId, null)

        // 5 is the AdMob source index
        decisionMaker.onAdLoaded(5, adUnitName, cpmToUse / 1000)
    }

    /**
     * Load failures, closes and clicks are forwarded unchanged under source index 5.
     */
    fun onAdFailedToLoad(adUnitName: String, errorString: String) {
        Logger.d("MultiMediation:", "admobAds: onAdLoadFailed: " + adUnitName)
        decisionMaker.onAdLoadFailed(5, adUnitName, errorString)
    }

    fun onAdClosed(adUnitName: String) {
        Logger.d("MultiMediation:", "admobAds: onAdClosed: " + adUnitName)
        decisionMaker.onAdHidden(5, adUnitName)
    }

    fun onAdOpened(adUnitName: String, adData: AdData) {

    }

    fun onAdClicked(adUnitName: String) {
        Logger.d("MultiMediation:", "admobAds: onAdClicked: " + adUnitName)
        decisionMaker.onAdClicked(5, adUnitName)
    }

    /**
     * Unlike onAdLoaded, the reported value uses the unit's cpm rather than its adjusted floor. An
     * unknown unit reports 0.0 instead of returning early.
     */
    fun onAdImpression(adUnitName: String, adData: AdData) {

        Logger.d("MultiMediation:", "admobAds: onAdImpression: " + adUnitName)

        //update the ad info for ad unit
        val adUnit = decisionMaker.getAdUnitForAdUnitName(adUnitName)
        val admobCpm = adUnit?.cpm ?: 0.0

        decisionMaker.updateAdInfo(
            adUnitName,
            adData.networkName,
            adData.networkPlacement,
            adData.creativeId,
            adData.creativeId,
            null
        )
        decisionMaker.onAdDisplayed(
            5,
            adUnitName,
            admobCpm / 1000
        )
    }

    fun onAdDisplayFailed(adUnitName: String, errorString: String) {
        Logger.d("MultiMediation:", "admobAds: onAdDisplayFailed: " + adUnitName)
        decisionMaker.onAdDisplayFailed(5, adUnitName, errorString)
    }

    /**
     * Updates the ad info before reporting revenue, the same order used on load and impression.
     */
    fun onRevenuePaid(adUnitName: String, revenue: Double, adData: AdData) {
        Logger.d("MultiMediation:", "admobAds: onRevenuePaid: $adUnitName revenue:$revenue ")

        decisionMaker.updateAdInfo(adUnitName, adData.networkName, adData.networkPlacement,
                adData.creativeId, adData.creativeId, null)
        decisionMaker.onRevenuePaid(5, adUnitName, revenue, true,
                MediationUtil.toNonScientificString(revenue), "", "", "")
    }

    /**
     * The reward amount and type are not forwarded; only the unit name reaches the decision maker.
     */
    fun onUserEarnedReward(adUnitName: String, rewardAmt: Double, rewardType: String) {
        Logger.d("MultiMediation:", "admobAds: onUserEarnedReward: " + adUnitName)
        decisionMaker.onUserRewarded(adUnitName)
    }

    /**
     * One AdmobFunctionality is shared by all AdmobAds instances and is created on first access.
     */
    companion object {

        private var functionality: AdmobFunctionality? = null

        val admobFunctionality: AdmobFunctionality
            get() {
                if (functionality == null) {
                    functionality = AdmobFunctionality()
                }
                return functionality!!
            }
        /**
         * The JVM name keeps this function from clashing with the getAdmobFunctionality getter
         * generated for the property.
         */
        @JvmName("admobFunctionalityOf") fun getAdmobFunctionality() = admobFunctionality
    }
}
