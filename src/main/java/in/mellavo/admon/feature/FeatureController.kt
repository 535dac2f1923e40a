/*
 * Routes app lifecycle, ad and purchase events from the mediation layer to a set of per-feature
 * objects, and builds the JSON each feature adds to session data. initialize() must run first: it
 * reads config flags and sets up only the optional features that are enabled, while the banner,
 * interstitial and rewarded controllers are always set up. Calls into historicalClient run on
 * ExecutorUtil.launchDefault, so callers return at once and failures are only logged. Other
 * features are called on the caller's thread. onAdOpportunity reads ad state from AdmonMediation,
 * updates request counters and sends a "game_view_request" tracking event.
 */
package `in`.mellavo.admon.feature

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.FeaturePlatform
import `in`.mellavo.admon.UnifiedTracking
import `in`.mellavo.admon.feature.banner.BannerFeatureController
import `in`.mellavo.admon.feature.banner.bannerRequestTrackingFraction.BannerRequestTrackingFraction
import `in`.mellavo.admon.feature.forceClose.ForceClose
import `in`.mellavo.admon.feature.historicalClient.HistoricalClient
import `in`.mellavo.admon.feature.interstitial.InterstitialFeatureController
import `in`.mellavo.admon.feature.limitedAdTypesInit.LimitedAdTypesInit
import `in`.mellavo.admon.feature.memoryTracking.MemoryTracking
import `in`.mellavo.admon.feature.noAdsPricing.NoAdsPricing
import `in`.mellavo.admon.feature.soundTracking.SoundTracking
import `in`.mellavo.admon.feature.uidIntegration.UIDIntegration
import `in`.mellavo.admon.feature.video.RewardedVideoFeatureController
import `in`.mellavo.admon.feature.video.reducedRewardedVideo.ReducedRewardedVideo
import `in`.mellavo.admon.feature.video.rvCaching.RVCaching
import `in`.mellavo.admon.feature.wordMasterWithAds.WordMasterWithAds
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Holds one instance of each feature for its whole lifetime, so state kept inside a feature
 * carries over between events.
 */
class FeatureController {
    private val wordMasterWithAds = WordMasterWithAds()
    private val noAdsPricing = NoAdsPricing()

    private val bannerFeatureController = BannerFeatureController()
    private val interstitialFeatureController = InterstitialFeatureController()
    private val rewardedVideoFeatureController = RewardedVideoFeatureController()

    /**
     * Read once, when the controller is constructed, from the package-level featurePlatform
     * property.
     */
    val featurePlatform: FeaturePlatform = `in`.mellavo.admon.featurePlatform
    internal val forceClose = ForceClose()
    val historicalClient = HistoricalClient()
    val limitedAdTypesInit = LimitedAdTypesInit()
    val memoryTracking = MemoryTracking()
    val soundTracking = SoundTracking()
    /**
     * Fixes the Java name of the property getter, so the explicit uidIntegrationOf function below
     * can exist next to it without a JVM signature clash.
     */
    @get:JvmName("getUIDIntegration")
    val uidIntegration = UIDIntegration()
    val unifiedTracking = UnifiedTracking()

    /**
     * These explicit getters have Kotlin names that match the property getters, so each needs its
     * own JvmName to avoid duplicate JVM signatures. Each returns the same instance as the
     * property it mirrors.
     */
    @JvmName("forceCloseOf") internal fun getForceClose() = forceClose
    @JvmName("historicalClientOf") fun getHistoricalClient() = historicalClient
    @JvmName("memoryTrackingOf") fun getMemoryTracking() = memoryTracking
    @JvmName("soundTrackingOf") fun getSoundTracking() = soundTracking
    @JvmName("uidIntegrationOf") fun getUIDIntegration() = uidIntegration
    @JvmName("unifiedTrackingOf") fun getUnifiedTracking() = unifiedTracking
    @JvmName("reducedRewardedVideoOf") fun getReducedRewardedVideo() = reducedRewardedVideo
    @JvmName("rvCachingOf") internal fun getRvCaching() = rvCaching

    /**
     * A suspend function, so the feature setups run one after another in the order written. Each
     * config flag is read fresh from AdmonMediation at call time.
     */
    suspend fun initialize() {
        Logger.d("Feature:", "FeatureController: initialize")
        // historicalClient gets the database and settings only when this helper reports it is
        // initialized; otherwise it is left without them.
        val helper = DataBaseHelper()

        if (helper.isInitialized) {
            historicalClient.initialize(helper.database, helper.primitiveSettings)
        }

        if (AdmonMediation.getInstance().admonConfig.featureForceClose()) {
            forceClose.initialize()
        }

        if (AdmonMediation.getInstance().admonConfig.featureLimitedAdTypesInit()) {
            limitedAdTypesInit.initialize()
        }

        if (AdmonMediation.getInstance().admonConfig.featureMemoryTrackingEnabled()) {
            memoryTracking.initialize()
        }

        if (AdmonMediation.getInstance().admonConfig.featureSoundTracking()) {
            soundTracking.initialize()
        }

        if (AdmonMediation.getInstance().admonConfig.featureUIDIntegration()) {
            uidIntegration.initialize()
        }

        if (AdmonMediation.getInstance().admonConfig.featureWordMasterWithAdsEnabled()) {
            wordMasterWithAds.initialize()
        }

        if (AdmonMediation.getInstance().admonConfig.featureNoAdsPricingEnabled()) {
            noAdsPricing.initialize()
        }

        // These three controllers are initialized whatever the config flags say.
        bannerFeatureController.initialize()
        interstitialFeatureController.initialize()
        rewardedVideoFeatureController.initialize()
    }

    /**
     * Meant for after a session update; only the rewarded controller has work to do at this point.
     */
    suspend fun postSessionUpdateFeatureInit() {
        rewardedVideoFeatureController.postSessionUpdateFeaturesInit()
    }

    /**
     * The JSON passes through banner, interstitial, rewarded, word-master and no-ads-pricing in
     * that order. Each feature's return value is the next one's input, and the caller gets
     * whatever noAdsPricing returns.
     */
    fun getSessionData(data: JsonObject): JsonObject =
        noAdsPricing.getSessionData(
            wordMasterWithAds.getSessionData(
                rewardedVideoFeatureController.getSessionData(
                    interstitialFeatureController.getSessionData(
                        bannerFeatureController.getSessionData(data)
                    )
                )
            )
        )

    /**
     * Builds from a new empty object on every call, so no earlier result is reused.
     */
    fun getGrantApprovedData(): JsonObject =
        rewardedVideoFeatureController.getGrantApprovedData(buildJsonObject {})

    /**
     * A computed property, so each access calls getGrantApprovedData again.
     */
    internal val grantApprovedData: JsonObject get() = getGrantApprovedData()

    /**
     * This getter and the two below delegate on every access instead of caching, so they always
     * reflect the sub-controller's current instance.
     */
    val bannerRequestTrackingFraction: BannerRequestTrackingFraction
        get() = bannerFeatureController.bannerRequestTrackingFraction

    val reducedRewardedVideo: ReducedRewardedVideo
        get() = rewardedVideoFeatureController.getReducedRewardedVideo()

    internal val rvCaching: RVCaching
        get() = rewardedVideoFeatureController.getRvCaching()

    fun onAppPause() {
        historicalClient.onAppPause()
    }

    fun onAppResume() {
        forceClose.onAppResume()
    }

    /**
     * The historicalClient update runs in the background, while the rewarded controller is called
     * right away. The rewarded call can therefore finish before the history update does.
     */
    fun onPuzzleClear(data: JsonObject) {
        ExecutorUtil.launchDefault({
            historicalClient.onPuzzleClear(data)
        }, { e ->
            Logger.e("Mediation: Max:", "FeatureController: Could not call onPuzzleClear", e)
        })

        rewardedVideoFeatureController.onPuzzleClear()
    }

    suspend fun onRuntimeUpdated() {
        bannerFeatureController.onRuntimeUpdated()
    }

    fun onPopupDismissed(data: JsonObject) {
        rewardedVideoFeatureController.onPopupDismissed(data)
    }

    /**
     * Fire-and-forget: the caller does not wait, and an exception in historicalClient is only
     * logged.
     */
    fun onAdRequest(adUnitName: String) {
        ExecutorUtil.launchDefault({
            historicalClient.onAdRequest(adUnitName)
        }, { e ->
            Logger.e("Mediation: Max:", "FeatureController: Could not call onAdRequest", e)
        })
    }

    fun onAdLoaded(adUnitName: String) {
        ExecutorUtil.launchDefault({
            historicalClient.onAdLoaded(adUnitName)
        }, { e ->
            Logger.e("Mediation: Max:", "FeatureController: Could not call onAdLoaded", e)
        })
    }

    fun onAdLoadFailed(adUnitName: String) {
        ExecutorUtil.launchDefault({
            historicalClient.onAdLoadFailed(adUnitName)
        }, { e ->
            Logger.e("Mediation: Max:", "FeatureController: Could not call onAdLoadFailed", e)
        })
    }

    /**
     * Runs synchronously on the caller's thread, unlike the historicalClient calls.
     */
    fun onAdDisplayed(adUnit: AdUnit) {
        forceClose.onAdDisplayed(adUnit.gamePlacement, adUnit.loadedNetwork, adUnit.mediationAdType)
    }

    /**
     * A click is recorded in history in the background, and forceClose is notified at once on the
     * caller's thread.
     */
    fun onAdClicked(adUnit: AdUnit, mediationSource: Int) {
        ExecutorUtil.launchDefault({
            historicalClient.onAdClick(adUnit.mediationAdType, adUnit.gamePlacement, mediationSource, adUnit.name)
        }, { e ->
            Logger.e("Mediation: Max:", "FeatureController: Could not call onAdClicked", e)
        })

        forceClose.onAdClicked()
    }

    fun onUserRewarded() {
        forceClose.onUserRewarded()
    }

    fun onAdHidden() {
        ExecutorUtil.launchDefault({
            historicalClient.onAdHidden()
        }, { e ->
            Logger.e("Mediation: Max:", "FeatureController: Could not call onAdHidden", e)
        })
    }

    /**
     * Passes the ad unit's name, ad type and game placement along with the mediation source,
     * revenue and multiplier to the history update.
     */
    fun onImpressionReceived(adUnit: AdUnit, revenue: Double, mediationSource: Int, multiplierValue: Double) {
        ExecutorUtil.launchDefault({
            historicalClient.onImpressionReceived(
                adUnit.name,
                adUnit.mediationAdType,
                adUnit.gamePlacement,
                mediationSource,
                revenue,
                multiplierValue
            )
        }, { e ->
            Logger.e("Mediation: Max:", "FeatureController: Could not call onImpressionReceived", e)
        })
    }

    /**
     * Audio impressions reuse the same history method with fixed values: 6 for both ad type and
     * placement, and a multiplier of 1.0.
     */
    fun onAudioImpressionReceived(placementName: String, revenue: Double, mediationSource: Int) {
        ExecutorUtil.launchDefault({
            historicalClient.onImpressionReceived(
                placementName,
                6,
                6,
                mediationSource,
                revenue,
                1.0
            )
        }, { e ->
            Logger.e("Mediation: Max:", "FeatureController: Could not call onAudioImpressionReceived", e)
        })
    }

    /**
     * Any exception, such as jsonPrimitive throwing on a non-primitive element, is caught below,
     * logged and not rethrown.
     */
    suspend fun onAdOpportunity(data: JsonObject) {
        try {
            // A missing or non-boolean coolDownStatus counts as false. A missing adType becomes
            // "", which matches no branch and gives an empty list.
            val isCoolDownOn = data["coolDownStatus"]?.jsonPrimitive?.booleanOrNull ?: false
            val adType = data["adType"]?.jsonPrimitive?.contentOrNull ?: ""

            // Eligible names come from the multi-mediation controller when that mode is on, and
            // from the single-mediation decision maker otherwise. A null decision maker yields an
            // empty list.
            val placementNames: List<String> = when (adType) {
                "INTERSTITIAL" -> {
                    if (AdmonMediation.getInstance().mediation.isMultiMediationEnabled) {
                        AdmonMediation.getInstance().mediation.multiMediationDecisionMaker?.interstitialController?.eligibleAdUnitNames ?: ArrayList()
                    } else {
                        AdmonMediation.getInstance().mediation.singleMediationDecisionMaker?.getInterstitialPlacementNames() ?: ArrayList()
                    }
                }

                "REWARDED" -> {
                    if (AdmonMediation.getInstance().mediation.isMultiMediationEnabled) {
                        AdmonMediation.getInstance().mediation.multiMediationDecisionMaker?.rewardedController?.eligibleAdUnitNames ?: ArrayList()
                    } else {
                        AdmonMediation.getInstance().mediation.singleMediationDecisionMaker?.getRewardedVideoPlacementNames() ?: ArrayList()
                    }
                }

                else -> {
                    ArrayList()
                }
            }

            // Short type name passed to trackAd; "REWARDED" maps to "w2e".
            val adTypeShort = when (adType) {
                "INTERSTITIAL" -> "interstitial"
                "REWARDED" -> "w2e"
                else -> ""
            }

            // This check must come before the placementNames[0] lookup below.
            if (!MediationUtil.isValidList(placementNames)) {
                return
            }

            // Only the first eligible unit gets counter updates and is passed to availability
            // tracking. If no unit exists for that name, nothing is tracked.
            val adUnit = AdmonMediation.getInstance().mediation.getAdUnitForName(placementNames[0]) ?: return

            var numberOfLoadedAdUnits: Int
            var gameViewRequestCount = 0

            // Interstitial availability tracking is sent before the cool-down check, so it fires
            // even while cool-down is on.
            if (adType == "INTERSTITIAL") {
                val itAvailableTracking = interstitialFeatureController.itAvailableTracking
                itAvailableTracking.sendTracking(adUnit, isCoolDownOn)
            }

            // While cool-down is on, no counters change and no game_view_request is sent.
            if (!isCoolDownOn) {
                numberOfLoadedAdUnits = 0
                // A name whose unit is missing counts as not loaded. For example, three names with
                // two loaded units send "2".
                for (placementName in placementNames) {
                    val currAdUnit = AdmonMediation.getInstance().mediation.getAdUnitForName(placementName)
                    if (currAdUnit?.loaded == true) {
                        numberOfLoadedAdUnits++
                    }
                }

                // The first unit's count and timestamp are changed, then the unit is written back
                // into the name-to-unit map.
                adUnit.incGameViewRequestCount()
                adUnit.setGameViewRequestTimeStamp()
                AdmonMediation.getInstance().mediation.updateNameToAdUnitMap(adUnit)

                // The count is read after the increment call, and the value read is what trackAd
                // reports. For any other ad type it stays 0.
                if (adType == "INTERSTITIAL") {
                    AdmonMediation.getInstance().applicationData.incInterstitialGameViewRequestCount()
                    gameViewRequestCount = AdmonMediation.getInstance().applicationData.interstitialGameViewRequestCount
                } else if (adType == "REWARDED") {
                    AdmonMediation.getInstance().applicationData.incRewardedVideoGameViewRequestCount()
                    gameViewRequestCount = AdmonMediation.getInstance().applicationData.rewardedVideoGameViewRequestCount
                }

                // Sends the short type, the current screen, an empty string, the loaded-unit count
                // and the game view request count, with both numbers as strings.
                AdmonMediation.getInstance().mediation.trackAd(
                    adTypeShort,
                    "game_view_request",
                    AdmonMediation.getInstance().applicationData.screen,
                    "",
                    numberOfLoadedAdUnits.toString(),
                    gameViewRequestCount.toString()
                )
            }
        } catch (e: Exception) {
            Logger.e("Mediation: Max:", "Could not parse data for puzzle clear in feature controller", e)
        }
    }

    /**
     * Parsing happens on the caller's thread; only the history update is sent to the background.
     */
    fun onPurchase(data: JsonObject) {
        try {
            // Missing or non-numeric fields fall back to 0.0 and false, so a purchase is still
            // recorded with these defaults.
            val purchaseAmount = data["purchaseAmount"]?.jsonPrimitive?.doubleOrNull ?: 0.0
            val isSubscription = data["isSubscription"]?.jsonPrimitive?.booleanOrNull ?: false
            val inab = data["inab"]?.jsonPrimitive?.booleanOrNull ?: false

            ExecutorUtil.launchDefault({
                historicalClient.updateUserPurchase(purchaseAmount, isSubscription, inab)
            }, { e ->
                Logger.e("Mediation: Max:", "FeatureController: Could not call onPurchase", e)
            })
        } catch (e: Exception) {
            Logger.e("Mediation: Max:", "Could not parse data for purchase in feature controller", e)
        }
    }
}
