/*
 * Runs the per-session custom adapter setup as a single shared instance. loadCustomAdapterData
 * stores consent and the three ad-type variants, builds runtimes from the remote runtime string,
 * and loads user data. It then picks a flow per ad type from the runtimes, reports eligibility and
 * sets sampling rates. Finally it saves user data and loads the config file, and may start the
 * external waterfall. The flow getters and tracking filters read the per-session flow strings, so
 * they only give meaningful answers after loadCustomAdapterData has run. A separate in-memory map
 * keeps per-ad-unit load counts.
 */
package `in`.mellavo.admon.feature.customAdapter

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.feature.customAdapter.config.AppIdConfig
import `in`.mellavo.admon.feature.customAdapter.config.CustomAdapterConfig
import `in`.mellavo.admon.feature.customAdapter.config.ExternalFlowWCConfig
import `in`.mellavo.admon.feature.customAdapter.config.downloadManager.CustomAdapterConfigDownloader
import `in`.mellavo.admon.feature.customAdapter.config.runtime.CustomAdapterRuntimes
import `in`.mellavo.admon.feature.customAdapter.config.userData.CustomAdapterUserData
import `in`.mellavo.admon.feature.customAdapter.networks.ExternalCustomAdapterController
import `in`.mellavo.admon.health.FeatureHealth
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import `in`.mellavo.admon.util.tracking.TrackingManager

import kotlinx.serialization.json.JsonObject

/**
 * The constructor is private, so the only instance is the lazily created one in the companion
 * object.
 */
class CustomAdapterController private constructor() {
    /**
     * Stays null until setCustomAdapterConfig runs, so the three config getters below return false
     * or null until then.
     */
    private var customAdapterConfig: CustomAdapterConfig? = null

    val customAdapterRuntimes: CustomAdapterRuntimes = CustomAdapterRuntimes()

    val customAdapterUserData: CustomAdapterUserData = CustomAdapterUserData()

    /**
     * Written only through updateConsentStatus, which also feeds the do-not-sell answer.
     */
    var consentGranted = false
        private set

    /**
     * Each variant stays -1 until loadCustomAdapterData stores it. setCustomAdapterConfig captures
     * whatever values are current, so a config set before loading receives -1 for all three.
     */
    var userBnVariant: Int = -1
        private set
    var userItVariant: Int = -1
        private set
    var userVideoVariant: Int = -1
        private set

    fun setCustomAdapterConfig(jsonObject: JsonObject) {
        // The variants are copied in at this moment, so a later loadCustomAdapterData does not
        // update an already built config.
        customAdapterConfig = CustomAdapterConfig(jsonObject, userBnVariant, userItVariant, userVideoVariant)
    }

    /**
     * Reports false both when no config has been set and when the config itself says it is not
     * loaded.
     */
    val isCustomAdapterConfigLoaded: Boolean
        get() = customAdapterConfig?.isCustomAdapterConfigLoaded ?: false

    val customAdapterAppIdConfig: AppIdConfig?
        get() = customAdapterConfig?.appIdConfig

    val customAdapterExternalFlowWCConfig: ExternalFlowWCConfig?
        get() = customAdapterConfig?.externalFlowWCConfig

    /**
     * Any exception in the body is caught and logged, and the steps before it stay applied. For
     * example, consent and variants can be updated even when flow selection fails.
     */
    fun loadCustomAdapterData(
        gameId: Int, env: String, isFirstSessionOfDay: Boolean,
        bannerVariant: Int, interstitialVariant: Int, videoVariant: Int, consentStatus: Boolean) {

        try {
            // update user consent
            updateConsentStatus(consentStatus)

            // update the user custom adapter variants
            userBnVariant = bannerVariant
            userItVariant = interstitialVariant
            userVideoVariant = videoVariant

            // setup initial custom adapter runtimes
            val ecaRuntime: String =  AdmonMediation.getInstance().admonConfig.getRuntime(
                "admon_custom_adapter_flow_switch")

            // Runtimes must be loaded here, because the flow choices and sampling rates below are
            // both read from them.
            customAdapterRuntimes.loadCustomAdapterRuntimes(ecaRuntime, bannerVariant, interstitialVariant, videoVariant)

            // An empty runtime string is only reported to health as invalid; loading still
            // continues with whatever the runtimes made of it.
            val isRuntimeValid = ecaRuntime.isNotEmpty()
            FeatureHealth.checkRuntime("CustomAdapter", isRuntimeValid,
                ecaRuntime, customAdapterRuntimes.toString())

            // load the latest user data
            customAdapterUserData.loadCustomAdapterUserData(isFirstSessionOfDay)

            // Set the custom adapter flows to use for current session based on running variants
            customAdapterUserData.setCustomAdapterFlowForBanners(customAdapterRuntimes.getFlowToUseForBanners(bannerVariant))
            // Each ad type's flow comes from the variant passed for that type, for example
            // interstitialVariant here.
            customAdapterUserData.setCustomAdapterFlowForInterstitial(customAdapterRuntimes.getFlowToUseForInterstitials(interstitialVariant))
            customAdapterUserData.setCustomAdapterFlowForRewarded(customAdapterRuntimes.getFlowToUseForRewarded(videoVariant))

            // Barebone eligibility checks per ad type (2 = banner, 1 = interstitial, 3 = rewarded)
            checkAndTrackEligibility(2, customAdapterUserData.getCustomAdapterFlowForBanners(), bannerVariant)
            checkAndTrackEligibility(1, customAdapterUserData.getCustomAdapterFlowForInterstitial(), interstitialVariant)
            checkAndTrackEligibility(3, customAdapterUserData.getCustomAdapterFlowForRewarded(), videoVariant)

            Logger.d(
                "customAdapter: ",
                "ECA: variants used: ${customAdapterUserData.getCustomAdapterFlowForBanners()}" +
                        "::${customAdapterUserData.getCustomAdapterFlowForInterstitial()}" +
                        ":::${customAdapterUserData.getCustomAdapterFlowForRewarded()}"
            )

            // Set external flow tracking sampling rates based on running variants
            customAdapterUserData.setExternalFlowSamplingRate(customAdapterRuntimes.getExternalFlowTrackingSamplingRate(2), 2)
            // The ad-type codes 2, 1 and 3 match the ones used for the eligibility checks above.
            customAdapterUserData.setExternalFlowSamplingRate(customAdapterRuntimes.getExternalFlowTrackingSamplingRate(1), 1)
            customAdapterUserData.setExternalFlowSamplingRate(customAdapterRuntimes.getExternalFlowTrackingSamplingRate(3), 3)

            // check if we are running some logic for this user
            Logger.d("customAdapter: ", "ECA: variants used: Checking status 1")
            // Both the user data save and the config file load happen only when at least one ad
            // type has a non-empty flow. Otherwise the config stays unset and
            // isCustomAdapterConfigLoaded is false.
            if (isAnyFlowLogicRunningForUser()) {
                // save the user data and load the custom adapter config from file
                Logger.d("customAdapter: ", "ECA: variants used: updating config")
                // User data is saved before the config file load is requested.
                customAdapterUserData.saveCustomAdapterUserDataToFile()
                CustomAdapterConfigDownloader.loadCustomAdapterConfigFromFile(gameId, env)
            }

            // start waterfall for external flow if needed
            if (isAnyExternalFlowLogicRunningForUser()) {
                // "external_flow" is non-empty, so whenever this branch runs the block above has
                // already saved user data and requested the config load.
                Logger.d("customAdapter: ", "ECA: variants used: starting waterfall")
                ExternalCustomAdapterController.getInstance().startExternalWaterFall()
            }
        } catch (e: Exception) {
            // The original exception is wrapped in a new one whose message carries its text.
            AdmonMediation.getInstance().admonConfig.logException(
                Exception("mediation log: max: customAdapter: loadCustomAdapterData: error in loading the custom adapter data: ${e}"))
        }
    }

    /**
     * An empty flow string means no logic for that ad type; any one non-empty flow makes this
     * true.
     */
    fun isAnyFlowLogicRunningForUser():Boolean {
        val isBannerFlowEnabled =   customAdapterUserData.getCustomAdapterFlowForBanners().isNotEmpty()
        val isInterstitialFlowEnabled =  customAdapterUserData.getCustomAdapterFlowForInterstitial().isNotEmpty()
        val isRewardedFlowEnabled =  customAdapterUserData.getCustomAdapterFlowForRewarded().isNotEmpty()

        return isBannerFlowEnabled || isInterstitialFlowEnabled || isRewardedFlowEnabled
    }

    /**
     * True when at least one ad type's flow is exactly "external_flow".
     */
    fun isAnyExternalFlowLogicRunningForUser():Boolean {
        val isBannerExternalFlow = isExternalFlowRunningForBanners()
        val isInterstitialExternalFlow = isExternalFlowRunningForInterstitial()
        val isRewardedExternalFlow = isExternalFlowRunningForRewarded()

        return isBannerExternalFlow || isInterstitialExternalFlow || isRewardedExternalFlow
    }

    /**
     * Exact, case-sensitive comparison with the flow string; the interstitial and rewarded checks
     * below work the same way.
     */
    fun isExternalFlowRunningForBanners(): Boolean {
        return customAdapterUserData.getCustomAdapterFlowForBanners() ==
                "external_flow"
    }

    fun isExternalFlowRunningForInterstitial(): Boolean {
        return customAdapterUserData.getCustomAdapterFlowForInterstitial() ==
                "external_flow"
    }

    fun isExternalFlowRunningForRewarded(): Boolean {
        return customAdapterUserData.getCustomAdapterFlowForRewarded() ==
                "external_flow"
    }

    /**
     * Forwards all seven values to TrackingManager only for the three custom adapter keys, and
     * only when the placement's flow is external and sampling allows it. Example: trackK
     * "ps_custom_adapter_internal", trackP "w2e", rewarded flow "external_flow", sampling true
     * gives one track call. With trackP "rewarded" no case matches, the flow becomes "" and
     * nothing is tracked.
     */
    fun sendPSCustomAdapterTracking(
        trackK: String, trackP: String, trackC: String, trackO: String, trackF: String, trackG: String,
        trackS: String) {

        when(trackK) {
            // custom adapter tracking keys, including internal and external flows
            "ps_custom_adapter", "ps_custom_adapter_internal",
            "ps_custom_adapter_external" -> {
                val customAdapterFlowLogicToUse: String
                when(trackP) {
                    "banner" -> {
                        customAdapterFlowLogicToUse = customAdapterUserData.getCustomAdapterFlowForBanners()
                    }

                    "interstitial" -> {
                        customAdapterFlowLogicToUse =
                            customAdapterUserData.getCustomAdapterFlowForInterstitial()
                    }

                    "w2e" -> {
                        customAdapterFlowLogicToUse =
                            customAdapterUserData.getCustomAdapterFlowForRewarded()
                    }

                    else -> {
                        Logger.d(
                            "Debug:",
                            "mediation log: max: customAdapter: sendPSCustomAdapterTracking: adType: no match case found for: $trackP"
                        )
                        customAdapterFlowLogicToUse = ""
                    }
                }

                // Events for ad types on any non-external flow are dropped here, even when they
                // arrive under the internal key.
                if(customAdapterFlowLogicToUse == "external_flow") {
                    // check sampling before tracking
                    val shouldTrackExternalFlow =
                        customAdapterUserData.getShouldTrackExternalFlow(trackP)

                    // The sampling decision comes from the user data and is keyed by the same
                    // trackP string.
                    if (shouldTrackExternalFlow) {
                        TrackingManager.getInstance().track(
                            trackK,
                            trackP,
                            trackC,
                            trackO,
                            trackF,
                            trackG,
                            trackS
                        )
                    }
                }
            }

            else -> {
                // Unknown keys are only logged at debug level and never tracked.
                Logger.d(
                    "Debug:",
                    "mediation log: max: customAdapter: sendPSCustomAdapterTracking: no match case found for: $trackK"
                )
            }
        }
    }

    /**
     * Called at the start of loadCustomAdapterData but also callable on its own to change consent
     * mid-session.
     */
    fun updateConsentStatus(consentStatus: Boolean) {
        consentGranted = consentStatus
    }

    fun getUserConsentStatus(): Boolean {
        return consentGranted
    }

    /**
     * Always false, whatever the consent or user data.
     */
    fun getIsAgeRestrictedUserStatus(): Boolean {
        return false
    }

    /**
     * The inverse of consent: when consent is false, do-not-sell is true.
     */
    fun getDoNotSellStatus(): Boolean {
        return !consentGranted
    }

    /**
     * Uses the same condition as loadCustomAdapterData, so users with no flow never have their
     * data written on pause.
     */
    fun onAppPause() {
        if(isAnyFlowLogicRunningForUser()) {
            customAdapterUserData.saveCustomAdapterUserDataToFile()
        }
    }

    fun incRequestIdForAdUnit(maxAdUnitId: String) {
        customAdapterUserData.incrementRequestIdForAdUnit(maxAdUnitId)
    }

    /**
     * Removing an absent key changes nothing. After a reset, getLoadCountForAdUnit returns 0 for
     * that ad unit.
     */
    fun resetLoadCountForAdUnit(adUnitId: String) {
        try {
            ecaAdUnitLoadCount.remove(adUnitId)
        } catch (e: Exception) {
            AdmonMediation.getInstance().admonConfig.logException(
                Exception("mediation log: max: customAdapter: resetLoadCountForAdUnit: error: ${e}"))
        }
    }

    /**
     * A missing entry counts as 0, so the first call stores 1 and the second stores 2.
     */
    fun incrementLoadCountForAdUnit(adUnitId: String) {
        try {
            var loadCount: Int = ecaAdUnitLoadCount.get(adUnitId) ?: 0
            loadCount += 1
            ecaAdUnitLoadCount.set(adUnitId, loadCount)
        } catch (e: Exception) {
            AdmonMediation.getInstance().admonConfig.logException(
                Exception("mediation log: max: customAdapter: incrementLoadCountForAdUnit: error: ${e}"))
        }
    }

    /**
     * Returns 0 both for ad units never counted and for ones that have been reset.
     */
    fun getLoadCountForAdUnit(adUnitId: String): Int {
        try {
            return ecaAdUnitLoadCount.get(adUnitId) ?: 0
        } catch (e: Exception) {
            AdmonMediation.getInstance().admonConfig.logException(
                Exception("mediation log: max: customAdapter: getLoadCountForAdUnit: error: ${e}"))

            return 0
        }
    }

    // ad unit id, load count
    private val ecaAdUnitLoadCount: MutableMap<String, Int> = mutableMapOf()

    /**
     * An ad type is eligible when its flow string is non-empty. For example, flow "" with variant
     * 4 reports ineligible with reasons "runtime_variant@" and "4@". An eligible type reports two
     * empty reasons.
     */
    private fun checkAndTrackEligibility(adType: Int, flowLogic: String, variant: Int) {
        val identifier = MediationUtil.getIdentifierForAdType(adType)
        val isEligible = flowLogic.isNotEmpty()
        
        // For eligibility: if NOT eligible (logic is ""), add reasons "runtime_variant@" and "<variant>@"
        val reasonFlow = if (!isEligible) "runtime_variant@" else ""
        val reasonVariant = if (!isEligible) "${variant}@" else ""
        
        FeatureHealth.checkEligibility("CustomAdapter_$identifier", isEligible, reasonFlow, reasonVariant)
    }

    companion object {
        /**
         * Created on first use; every later call returns that same instance.
         */
        val instance: CustomAdapterController by lazy { CustomAdapterController() }
        /**
         * On the JVM this function is named instanceOf. That avoids a clash with the getInstance
         * getter generated for the instance property, while Kotlin callers still write
         * getInstance().
         */
        @JvmName("instanceOf") fun getInstance() = instance
    }

}
