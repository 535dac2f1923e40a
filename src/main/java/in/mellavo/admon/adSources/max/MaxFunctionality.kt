/*
 * Connects the AppLovin MAX SDK to the mediation layer. It starts the SDK with settings taken from
 * the current activity and config, records when initialization completes, passes consent flags,
 * and builds the listeners MAX calls with ad events. Each listener maps the MAX ad unit id to an
 * ad unit through MultiMediationDecisionMaker and forwards the event, by that unit's name, to a
 * MaxAds, MaxInterstitialController or MaxRewardedController. Events for ids it cannot map are
 * dropped. initializeMaxSdk needs AdmonMediationSettings to hold an activity, and completion
 * arrives later through MaxInitCallback, after which getInitializationStatus reports true.
 */
package `in`.mellavo.admon.adSources.max

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkInitializationConfiguration

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.adSources.AdData
import `in`.mellavo.admon.adSources.max.interstitial.MaxInterstitialController
import `in`.mellavo.admon.adSources.max.rewarded.MaxRewardedController
import `in`.mellavo.admon.multiMediation.MultiMediationDecisionMaker
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.GameSpecificUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

/**
 * Only the initialization flag is held per instance; the listener factories and the ad-info mapper
 * live in the companion and are shared by every instance.
 */
class MaxFunctionality {
    /**
     * Set to true only inside the SDK's init-complete callback and never set back to false here,
     * so it reads false from construction until MAX reports that initialization has finished.
     */
    private var isMaxInitialized = false

    /**
     * Reads the flag without starting initialization, so a false result can also mean init is
     * still running after initializeMaxSdk returned true.
     */
    fun getInitializationStatus(): Boolean {
        return isMaxInitialized
    }

    /**
     * Returns whether initialization was started, not whether it finished. It returns false only
     * when no activity is set, in which case nothing is configured and the callback never fires.
     * It returns true once the init request is launched, and maxInitCallback.onInitialized runs
     * later from the SDK completion block.
     */
    fun initializeMaxSdk(maxInitCallback: MaxInitCallback, userId: String): Boolean {
        val activity = AdmonMediationSettings.getInstance().activity ?: return false

        // The SDK key comes from GameSpecificUtil, and the mediation provider is fixed to "max" in
        // the built configuration.
        val sdkKey = GameSpecificUtil.maxAppKey()
        val initConfig = AppLovinSdkInitializationConfiguration.builder(
            sdkKey,
            AdmonMediationSettings.getInstance().activity!!
        ).setMediationProvider("max")
            .build()

        // Settings are applied to the same AppLovinSdk instance before initialize is called, so
        // the user id and logging flags are in place when the SDK starts.
        val maxSdkSettings = AppLovinSdk.getInstance(activity).settings

        // An empty userId leaves the SDK's user identifier unchanged rather than setting it to an
        // empty string.
        if (userId.isNotEmpty())
            maxSdkSettings.userIdentifier = userId

        // The creative debugger is always turned off, while verbose logging is turned on only in
        // test mode and otherwise left at its existing setting.
        maxSdkSettings.setCreativeDebuggerEnabled(false)
        if (AdmonMediation.getInstance().admonConfig.testMode())
            maxSdkSettings.setVerboseLogging(true)

        // Running initialize through ExecutorUtil.launchIO lets this method return true at once;
        // the flag and the callback change only when the SDK invokes the completion lambda.
        ExecutorUtil.launchIO {
            AppLovinSdk.getInstance(activity).initialize(initConfig) { sdkConfiguration ->
                isMaxInitialized = true
                Logger.d(
                    "MultiMediation:",
                    "AppLovin Max SDK Init complete, sending Init complete callback"
                )
                Logger.d(
                    "MultiMediation:",
                    "AppLovin Max SDK Init complete, sdkConfig: $sdkConfiguration"
                )
                // The flag is set before onInitialized runs, so a callback that calls
                // getInitializationStatus sees true.
                maxInitCallback.onInitialized()
            }
        }
        return true
    }

    /**
     * Does nothing when no activity is set; otherwise opens the MAX mediation debugger on that
     * activity's SDK instance.
     */
    fun showMediationDebugger() {
        val activity = AdmonMediationSettings.getInstance().activity ?: return
        AppLovinSdk.getInstance(activity).showMediationDebugger()
    }

    /**
     * Fields here are static to the class, so the cached listeners are shared by all
     * MaxFunctionality instances.
     */
    companion object {

        /**
         * Retrieves ad information from the provided MaxAd object and returns an AdData object.
         *
         * @param maxAd The MaxAd object containing ad information.
         * @return An AdData object containing the following fields:
         *
         * 1. networkName: The name of the ad network that served the ad.
         * 2. networkPlacement: The placement of the ad within the network.
         * 3. creativeId: The identifier of the creative used for the ad.
         * 4. waterfallName: The name of the waterfall the ad was served from.
         */
        fun getAdInfoFromAdObj(maxAd: MaxAd): AdData {
            // Each field is copied only when MAX supplies a non-blank value, so null or blank
            // values leave the AdData default in place. For example, a MaxAd with a networkName
            // and a blank creativeId yields an AdData with networkName set and creativeId
            // untouched.
            val adData = AdData()

            if (!maxAd.networkName.isNullOrBlank())
                adData.networkName = maxAd.networkName

            if (!maxAd.networkPlacement.isNullOrBlank()) {
                adData.networkPlacement = maxAd.networkPlacement
            }

            if (!maxAd.creativeId.isNullOrBlank()) {
                adData.creativeId = maxAd.creativeId
            }

            // The waterfall is checked for null before its name is read, because an ad without
            // waterfall info would otherwise fail on the name access.
            if (maxAd.waterfall != null && !maxAd.waterfall.name.isNullOrBlank()) {
                adData.waterfallName = maxAd.waterfall.name
            }

            return adData
        }


        /**
         * @param maxAds is used to pass cpm details to the controller
         * @return a MaxAdRevenueListener to listen to ad revenue events
         */
        private var revenueListener: MaxAdRevenueListener? = null
        /**
         * Builds the listener on the first call and returns the same cached object on every later
         * call. It keeps forwarding to the MaxAds passed the first time and ignores the maxAds
         * argument afterwards.
         */
        fun getRevenueListener(maxAds: MaxAds): MaxAdRevenueListener {
            if (revenueListener == null) {
                revenueListener = object : MaxAdRevenueListener {
                    override fun onAdRevenuePaid(maxAd: MaxAd) {
                        var cpm = ""
                        var isRevenueNonEncrypted = false
                        // Any exception while reading encrypted_cpm is swallowed and cpm stays
                        // empty, which routes into the plain-revenue fallback below.
                        try {
                            cpm = maxAd.getAdValue("encrypted_cpm", "")
                        } catch (_: Exception) {
                        }

                        // An empty cpm means the value was absent, blank or unreadable. The raw
                        // revenue double is then written as a plain decimal string, and
                        // isRevenueNonEncrypted marks that this fallback was used.
                        if (cpm.isEmpty()) {
                            cpm = MediationUtil.toNonScientificString(maxAd.revenue)
                            isRevenueNonEncrypted = true
                        }

                        // Revenue events whose ad unit id MultiMediationDecisionMaker cannot map
                        // are dropped without logging.
                        val adUnit =
                            MultiMediationDecisionMaker.getInstance()
                                .getAdUnitForAdUnitId(maxAd.adUnitId)

                        if (adUnit == null)
                            return

                        // If encrypted_cpm is absent, getAdValue returns the default "", cpm
                        // becomes the plain decimal form of maxAd.revenue and the flag is true. If
                        // encrypted_cpm is present, it is passed as cpm with the flag false. The
                        // raw revenue double is passed in both cases.
                        maxAds.onRevenuePaid(
                            adUnit.name,
                            maxAd.revenue,
                            isRevenueNonEncrypted, cpm,
                            maxAd.format.label,
                            maxAd.networkName
                        )
                    }
                }
            }
            return revenueListener!!
        }

        // region Interstitial

        private var interstitialListener: MaxAdListener? = null
        /**
         * Uses the same caching as the revenue listener: the controller passed on the first call
         * stays bound for all later calls, and the argument is unused once the listener exists.
         */
        fun getInterstitialAdListener(interstitialController: MaxInterstitialController): MaxAdListener {
            if (interstitialListener == null) {
                interstitialListener = object : MaxAdListener {
                    // Each callback resolves the MAX ad unit id to an ad unit and forwards the
                    // event by that unit's name. Unknown ids produce no controller call, and
                    // exceptions go to admonConfig.logException instead of escaping to the SDK.
                    override fun onAdLoaded(maxAd: MaxAd) {
                        try {
                            Logger.d("MultiMediation:", "max: interstitial: onAdLoaded")
                            val adinfo = getAdInfoFromAdObj(maxAd)

                            val adUnit =
                                MultiMediationDecisionMaker.getInstance()
                                    .getAdUnitForAdUnitId(maxAd.adUnitId)
                            adUnit?.let {
                                interstitialController.onAdLoaded(
                                    it.name, adinfo, maxAd.revenue
                                )
                            }
                        } catch (e: Exception) {
                            AdmonMediation.getInstance().admonConfig.logException(e)
                        }
                    }

                    // MAX's displayed event is reported to the controller as an impression, with
                    // ad info and revenue read again from the displayed MaxAd.
                    override fun onAdDisplayed(maxAd: MaxAd) {
                        try {
                            Logger.d("MultiMediation:", "max: interstitial: onAdDisplayed")
                            val adinfo = getAdInfoFromAdObj(maxAd)
                            val adUnit =
                                MultiMediationDecisionMaker.getInstance()
                                    .getAdUnitForAdUnitId(maxAd.adUnitId)
                            adUnit?.let {
                                interstitialController.onAdImpression(
                                    it.name, adinfo, maxAd.revenue
                                )
                            }
                        } catch (e: Exception) {
                            AdmonMediation.getInstance().admonConfig.logException(e)
                        }
                    }

                    // A hidden event passes only the unit name; no ad info or revenue is sent on
                    // close.
                    override fun onAdHidden(maxAd: MaxAd) {
                        try {
                            Logger.d("MultiMediation:", "max: interstitial: onAdHidden")

                            // Interstitial ad is hidden
                            val adUnit =
                                MultiMediationDecisionMaker.getInstance()
                                    .getAdUnitForAdUnitId(maxAd.adUnitId)
                            adUnit?.let {
                                interstitialController.onAdClosed(it.name)
                            }
                        } catch (e: Exception) {
                            AdmonMediation.getInstance().admonConfig.logException(e)
                        }
                    }

                    override fun onAdClicked(maxAd: MaxAd) {
                        Logger.d("MultiMediation:", "max: interstitial: onAdClicked")
                        val adUnit =
                            MultiMediationDecisionMaker.getInstance()
                                .getAdUnitForAdUnitId(maxAd.adUnitId)

                        if (adUnit == null) {
                            return
                        }
                        interstitialController.onAdClicked(adUnit.name)
                    }

                    // Load failures carry only the ad unit id, not a MaxAd, so the lookup uses it
                    // directly. The failure is logged only when the id maps to a known unit,
                    // because the log call sits inside the let block.
                    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
                        try {
                            val adUnit =
                                MultiMediationDecisionMaker.getInstance()
                                    .getAdUnitForAdUnitId(adUnitId)
                            adUnit?.let {
                                Logger.d(
                                    "MultiMediation:",
                                    "max: interstitial: onAdFailedToLoad: ${it.name} error: ${error.message}"
                                )
                                interstitialController.onAdFailedToLoad(
                                    it.name, error.message
                                )
                            }
                        } catch (e: Exception) {
                            AdmonMediation.getInstance().admonConfig.logException(e)
                        }
                    }

                    // Display failures reach onAdDisplayFailed, separate from load failures, with
                    // MAX's error message as the reason.
                    override fun onAdDisplayFailed(maxAd: MaxAd, error: MaxError) {
                        try {
                            Logger.d(
                                "MultiMediation:",
                                "max: interstitial: onAdFailedToShowFullScreenContent: " + error.message
                            )
                            val adUnit =
                                MultiMediationDecisionMaker.getInstance()
                                    .getAdUnitForAdUnitId(maxAd.adUnitId)
                            adUnit?.let {
                                interstitialController.onAdDisplayFailed(
                                    it.name, error.message
                                )
                            }
                        } catch (e: Exception) {
                            AdmonMediation.getInstance().admonConfig.logException(e)
                        }
                    }
                }
            }
            return interstitialListener!!
        }

        // endregion

        private var rewardedListener: MaxRewardedAdListener? = null
        /**
         * Unlike the other two factories, this returns a fresh listener on each call, each bound
         * to the controller passed in. It follows the same lookup, forwarding and
         * exception-logging pattern as the interstitial listener.
         */
        fun getRewardedAdListener(rewardedController: MaxRewardedController): MaxRewardedAdListener {
            return object : MaxRewardedAdListener {
                override fun onAdLoaded(maxAd: MaxAd) {
                    try {
                        Logger.d("MultiMediation:", "max: rewarded: onAdLoaded")

                        val adinfo = getAdInfoFromAdObj(maxAd)
                        val adUnit =
                            MultiMediationDecisionMaker.getInstance()
                                .getAdUnitForAdUnitId(maxAd.adUnitId)
                        adUnit?.let {
                            rewardedController.onAdLoaded(
                                it.name, adinfo, maxAd.revenue
                            )
                        }
                    } catch (e: Exception) {
                        AdmonMediation.getInstance().admonConfig.logException(e)
                    }
                }

                override fun onAdDisplayed(maxAd: MaxAd) {
                    try {
                        Logger.d("MultiMediation:", "max: rewarded: onAdDisplayed")

                        val adinfo = getAdInfoFromAdObj(maxAd)
                        val adUnit =
                            MultiMediationDecisionMaker.getInstance()
                                .getAdUnitForAdUnitId(maxAd.adUnitId)

                        adUnit?.let {
                            rewardedController.onAdImpression(
                                it.name, adinfo, maxAd.revenue
                            )
                        }
                    } catch (e: Exception) {
                        AdmonMediation.getInstance().admonConfig.logException(e)
                    }
                }

                override fun onAdHidden(maxAd: MaxAd) {
                    try {
                        Logger.d("MultiMediation:", "max: rewarded: onAdHidden")

                        // Rewarded ad is hidden
                        val adUnit =
                            MultiMediationDecisionMaker.getInstance()
                                .getAdUnitForAdUnitId(maxAd.adUnitId)
                        adUnit?.let {
                            rewardedController.onAdClosed(it.name)
                        }
                    } catch (e: Exception) {
                        AdmonMediation.getInstance().admonConfig.logException(e)
                    }
                }

                override fun onAdClicked(maxAd: MaxAd) {
                    Logger.d("MultiMediation:", "max: rewarded: onAdClicked")
                    val adUnit =
                        MultiMediationDecisionMaker.getInstance()
                            .getAdUnitForAdUnitId(maxAd.adUnitId)

                    if (adUnit == null) {
                        return
                    }
                    rewardedController.onAdClicked(adUnit.name)
                }

                override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
                    try {
                        val adUnit =
                            MultiMediationDecisionMaker.getInstance()
                                .getAdUnitForAdUnitId(adUnitId)
                        adUnit?.let {
                            Logger.d(
                                "MultiMediation:",
                                "max: rewarded: onAdFailedToLoad: ${it.name} error: ${error.message}"
                            )
                            rewardedController.onAdFailedToLoad(it.name, error.message)
                        }
                    } catch (e: Exception) {
                        AdmonMediation.getInstance().admonConfig.logException(e)
                    }
                }

                override fun onAdDisplayFailed(maxAd: MaxAd, error: MaxError) {
                    try {
                        Logger.d(
                            "MultiMediation:",
                            "max: rewarded: onAdFailedToShowFullScreenContent: " + error.message
                        )
                        val adUnit =
                            MultiMediationDecisionMaker.getInstance()
                                .getAdUnitForAdUnitId(maxAd.adUnitId)
                        adUnit?.let {
                            rewardedController.onAdDisplayFailed(
                                it.name, error.message
                            )
                        }
                    } catch (e: Exception) {
                        AdmonMediation.getInstance().admonConfig.logException(e)
                    }
                }

                /**
                 * The reward is forwarded as an event only: the MaxReward amount and label are not
                 * passed on, just the unit name.
                 */
                override fun onUserRewarded(maxAd: MaxAd, reward: MaxReward) {
                    Logger.d("MultiMediation:", "max: rewarded: onUserRewarded")
                    val adUnit =
                        MultiMediationDecisionMaker.getInstance()
                            .getAdUnitForAdUnitId(maxAd.adUnitId)

                    if (adUnit == null) {
                        return
                    }
                    rewardedController.onUserEarnedReward(adUnit.name)
                }
            }
        }
    }

    /**
     * A true status turns user consent on and do-not-sell off, and false does the opposite, so the
     * two AppLovin privacy flags are always set as a pair. Exceptions from either call are logged
     * here rather than thrown to the caller.
     */
    fun setConsentStatus(consentStatus: Boolean) {
        try {
            Logger.d("MultiMediation:", "maxFunctionality: setting user consent status to max. ")
            AppLovinPrivacySettings.setHasUserConsent(
                consentStatus,
                AdmonMediationSettings.getInstance().activity
            )
            AppLovinPrivacySettings.setDoNotSell(
                !consentStatus,
                AdmonMediationSettings.getInstance().activity
            )
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
    }
}
