/*
 * Central coordinator for ad mediation. It starts the eligible mediation SDKs and routes load,
 * show and hide calls to MAX, AdMob or post-bid according to each AdUnit's numeric source. It then
 * takes their lifecycle callbacks (loaded, failed, displayed, clicked, hidden, revenue) and turns
 * them into AdUnit state changes, tracking events, placement-controller updates and listener
 * calls. Ad units are always resolved by name or id through the banner, interstitial, rewarded and
 * app-open models, in that order. Startup runs in a fixed order: AB data, then controller
 * variants, then the SDKs. The type controllers are initialized once, by the first SDK init
 * callback or by a 30-second fallback timer. AdUnit fields such as loaded, revenue and
 * gamePlacement are shared state that is set by requests and shows and cleared again by later
 * callbacks, many of which run on ExecutorUtil.launchDefault coroutines.
 */
package `in`.mellavo.admon.multiMediation

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.adSources.admob.AdmobAds
import `in`.mellavo.admon.adSources.max.MaxAds
import `in`.mellavo.admon.feature.customAdapter.CustomAdapterController
import `in`.mellavo.admon.feature.customAdapter.networks.ExternalCustomAdapterController
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.model.adUnitModel.AdUnitBanner
import `in`.mellavo.admon.model.adUnitModel.AdUnitIt
import `in`.mellavo.admon.model.adUnitModel.AdUnitRv
import `in`.mellavo.admon.multiMediation.abInfra.AbInfra
import `in`.mellavo.admon.multiMediation.adTypeModels.AppOpenModel
import `in`.mellavo.admon.multiMediation.onAdLoaded as onAdLoadedTask
import `in`.mellavo.admon.multiMediation.adTypeModels.BannerModel
import `in`.mellavo.admon.multiMediation.adTypeModels.InterstitialModel
import `in`.mellavo.admon.multiMediation.adTypeModels.RewardedModel
import `in`.mellavo.admon.multiMediation.placementController.appOpenController.AppOpenController
import `in`.mellavo.admon.multiMediation.placementController.bannerController.BannerController
import `in`.mellavo.admon.multiMediation.placementController.interstitialController.InterstitialController
import `in`.mellavo.admon.multiMediation.placementController.midPuzzleController.MidPuzzleController
import `in`.mellavo.admon.multiMediation.placementController.rewardedController.RewardedController
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import `in`.mellavo.admon.util.tracking.TrackingManager

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

// Mediation sources: 1 = MAX, 3 = post-bid, 5 = AdMob
// Mediation ad types: 1 = interstitial, 2 = banner, 3 = rewarded
// Game placements: 1 = interstitial, 2 = banner, 3 = rewarded, 4 = app open, 5 = mid puzzle
class MultiMediationDecisionMaker private constructor() {

    /**
     * The lazy delegate builds the single instance on first access, and its default mode is
     * synchronized. getInstance returns the same object under the JVM name instanceOf for Java
     * callers.
     */
    companion object {
        val instance: MultiMediationDecisionMaker by lazy { MultiMediationDecisionMaker() }
        @JvmName("instanceOf") fun getInstance() = instance
    }

    /**
     * Created on first use, with this decision maker passed in as a back reference; maxAds always
     * returns this same instance.
     */
    private val maxAdsInstance: MaxAds by lazy { MaxAds(this) }

    val maxAds: MaxAds get() = maxAdsInstance

    /**
     * Same pattern as MaxAds: built on first access, and every read of adMobAds returns the same
     * object.
     */
    private val adMobAdsInstance: AdmobAds by lazy { AdmobAds(this) }

    val adMobAds: AdmobAds get() = adMobAdsInstance

    fun addBannerToFlutterView() {
        //not used for android
    }

    fun handleOnLowMemoryWarning() {
        //not used for android
    }

    fun showOrHideFlutterBanner(shouldShow: Boolean) {
        //not used for android
    }

    val bannerAdModel: BannerModel by lazy { BannerModel(this) }
    @JvmName("bannerAdModelOf") fun getBannerAdModel(): BannerModel = bannerAdModel

    val interstitialModel: InterstitialModel by lazy { InterstitialModel(this) }
    @JvmName("interstitialModelOf") fun getInterstitialModel(): InterstitialModel = interstitialModel

    val rewardedModel: RewardedModel by lazy { RewardedModel(this) }
    @JvmName("rewardedModelOf") fun getRewardedModel(): RewardedModel = rewardedModel

    /**
     * Unlike the lazy models, this one is created on the first getAppOpenModel call by a null
     * check, and it takes no back reference.
     */
    private var appOpenAdModel: AppOpenModel? = null
    fun getAppOpenModel(): AppOpenModel {
        if (appOpenAdModel == null) {
            appOpenAdModel = AppOpenModel()
        }
        return appOpenAdModel!!
    }

    /**
     * The controllers follow the same lazy pattern. Their getters return the shared instance that
     * initialize and checkAndInitAdTypeControllers act on.
     */
    val bannerController: BannerController by lazy { BannerController(this) }
    @JvmName("bannerControllerOf") fun getBannerController(): BannerController = bannerController

    val interstitialController: InterstitialController by lazy { InterstitialController(this) }
    @JvmName("interstitialControllerOf") fun getInterstitialController(): InterstitialController = interstitialController

    val rewardedController: RewardedController by lazy { RewardedController(this) }
    @JvmName("rewardedControllerOf") fun getRewardedController(): RewardedController = rewardedController

    val midPuzzleController: MidPuzzleController by lazy { MidPuzzleController(this) }
    @JvmName("midPuzzleControllerOf") fun getMidPuzzleController(): MidPuzzleController = midPuzzleController

    /**
     * Built on the first getAppOpenController call by a null check, with no constructor argument.
     */
    private var appOpenController: AppOpenController? = null
    fun getAppOpenController(): AppOpenController {
        if (appOpenController == null) {
            appOpenController = AppOpenController()
        }
        return appOpenController!!
    }

    /**
     * isInitialized guards initialize. controllerInitStarted is volatile so coroutines launched on
     * other threads see the one-shot flag. isAnyFullScreenAdPlaying can only be changed by this
     * class's display, display-fail and hide callbacks.
     */
    private var isInitialized = false
    @Volatile var controllerInitStarted = false
    var isAnyFullScreenAdPlaying = false
        private set
    private var isAppPaused = false
    /**
     * Starts as an empty string rather than null; setMediationUid can later set any value,
     * including null.
     */
    var userId: String? = ""

    /**
     * Bound property reference: the mediation object is captured when this singleton is
     * constructed. Every read and write goes straight to its consentStatus, so no separate copy is
     * kept here.
     */
    var consentStatus : Boolean by AdmonMediation.getInstance().mediation::consentStatus

    fun getIsAppPaused(): Boolean {
        return isAppPaused
    }

    /**
     * Called from grantConsent and revokeConsent on background coroutines. The AB ad-unit data is
     * loaded before the three controllers refresh their variants, and the SDKs are started only
     * after that.
     */
    suspend fun initialize() {
        // The flag is set before any work, so later calls return at once. This covers repeated
        // consent grants and revokes, which then only pass the consent on to MAX and AdMob.
        if (isInitialized) return
        Logger.d("MultiMediation:", "got initialize call on DM, initializing Mediation")
        isInitialized = true

        // The AB data is loaded before any variant update, so updateVariant runs after the load
        // call returns.
        val abInfra = AbInfra.getInstance()
        abInfra.loadAdUnitData()
        getBannerController().updateVariant()
        getInterstitialController().updateVariant()
        getRewardedController().updateVariant()
        initializeEligibleMediation()
    }

    /**
     * Walks the eligibility list in order and maps each code to a source number. It stops at the
     * first source whose initMediation returns true, so this loop starts at most one SDK
     * successfully. Example: with a list of MAX then AdMob, AdMob is tried only if MAX returns
     * false. A code that maps to post-bid (3) or an unknown source returns false, and the loop
     * moves on.
     */
    fun initializeEligibleMediation() {
        val eligibleMediationList = MultiMediationEligibility.getInstance().eligibleMediationList
        Logger.d("MultiMediation:", "eligible mediation list: $eligibleMediationList")

        for (mediationCode in eligibleMediationList) {
            val eligibleSource = MediationUtil.getMediationSourceForMediationCode(mediationCode)
            if (initMediation(eligibleSource)) break
        }

        // The timer is launched whatever the loop returned. If an SDK callback has already started
        // the controllers, checkAndInitAdTypeControllers returns at once.
        ExecutorUtil.launchDefault({
            // After 30 seconds, run whatever mediations and their controllers are initialized, ignoring which ones are pending or failed
            delay(30000)
            checkAndInitAdTypeControllers()
        })
    }

    /**
     * One-shot entry point, reached from the first SDK init callback or the 30-second timer. The
     * flag is set before the work is launched, so the second caller returns without doing
     * anything.
     */
    fun checkAndInitAdTypeControllers() {
        if (controllerInitStarted) {
            return
        }
        controllerInitStarted = true

        // The controllers are initialized in the order banner, interstitial, rewarded. This
        // happens before the custom adapter data is loaded, because that load reads each
        // controller's variant.
        ExecutorUtil.launchDefault({
            getBannerController().initialize()
            getInterstitialController().initialize()
            getRewardedController().initialize()

            // Audio surfacing eligibility is read once here and later passed to the placement-type
            // tracking call.
            val audioMediation = AdmonMediation.getInstance().audioMediation
            val audioController = audioMediation.audioController
            val audioFeatureController = audioController.audioFeatureController
            val audioSurfacingEligibility = audioFeatureController.getAudioSurfacingEligibility()

            //load Custom Adapter data
            if (AdmonMediation.getInstance().admonConfig.featureCustomAdapterEnabled()) {
                // Loaded only when the custom-adapter feature flag is on. It receives the game id,
                // environment, first-session flag, the three controller variants and the current
                // consent.
                CustomAdapterController.getInstance()
                    .loadCustomAdapterData(
                        AdmonMediation.getInstance().admonConfig.gameId(),
                        MediationUtil.getEnvString(),
                        AdmonMediation.getInstance().applicationData.firstSessionOfTheDay,
                        getBannerController().getVariant(),
                        getInterstitialController().getVariant(),
                        getRewardedController().variant,
                        AdmonMediation.getInstance().mediation.consentStatus
                    )
            }

            // Placement-type tracking is sent after the controllers and custom adapter data, with
            // both boolean flags fixed to false.
            AdmonMediation.getInstance().featureController.unifiedTracking
                .multiMedPlacementTypeInfo(false, false, audioSurfacingEligibility)

        })
    }

    /**
     * Returns null for a name that MediationUtil.isValidString rejects. Otherwise it tries each
     * model in turn and returns the first hit. If the same name exists in two models, the banner
     * model wins over interstitial, interstitial over rewarded, and rewarded over app open.
     */
    fun getAdUnitForAdUnitName(adUnitName: String): AdUnit? {
        if (!MediationUtil.isValidString(adUnitName)) return null

        var adUnit: AdUnit? = getBannerAdModel().getAdUnitForName(adUnitName)
        if (adUnit != null) return adUnit

        adUnit = getInterstitialModel().getAdUnitForName(adUnitName)
        if (adUnit != null) return adUnit

        adUnit = getRewardedModel().getAdUnitForName(adUnitName)
        if (adUnit != null) return adUnit

        adUnit = getAppOpenModel().getAdUnitForName(adUnitName)
        return adUnit
    }

    /**
     * Fed by SDK ad-info callbacks. A null or unknown name is ignored. Each non-null argument
     * overwrites its AdUnit field, and each null argument leaves the existing value unchanged.
     */
    fun updateAdInfo(
        adUnitName: String?,
        networkServed: String?,
        networkPlacementId: String?,
        creativeId: String?,
        creativeReviewId: String?,
        waterfallName: String?
    ) {
        if (adUnitName == null) return
        val adUnit = getAdUnitForAdUnitName(adUnitName) ?: return
        Logger.d("MultiMediation:", "updating ad data for adUnit: ${adUnit.name} network: $networkServed networkPlacement: $networkPlacementId creativeId: $creativeId")
        if (networkServed != null) {
            adUnit.loadedNetwork = networkServed
        }
        if (networkPlacementId != null) {
            adUnit.networkPlacement = networkPlacementId
        }
        if (creativeId != null) {
            adUnit.creativeId = creativeId
        }
        if (creativeReviewId != null) {
            adUnit.adReviewCreativeId = creativeReviewId
        }
        if (waterfallName != null) {
            adUnit.waterFallName = waterfallName
        }
    }

    /**
     * Returns the SDK's own initialize result. Post-bid (3) and any other source return false,
     * which makes initializeEligibleMediation try the next eligible code.
     */
    fun initMediation(mediationSource: Int) : Boolean {
        when (mediationSource) {
            1 -> {
                return maxAds.initialize()
            }

            5 -> {
                return adMobAds.initialize()
            }

            else -> {
                return false
            }
        }
    }

    /**
     * Invoked by an SDK once it has finished initializing. The first such callback only starts the
     * controllers and returns, so the models are not told about that source here. Every later
     * callback notifies the banner, interstitial and rewarded models on a background coroutine.
     */
    fun onMediationSdkInitialized(mediationSource: Int) {
        Logger.d("MultiMediation:", "initializingMediation: gotInitCallback: $mediationSource")
        AdmonMediation.getInstance().featureController.unifiedTracking.initCallback()
        //if the controllers aren't initialized yet, initialize them instead
        if (!controllerInitStarted) {
            checkAndInitAdTypeControllers()
            return;
        }

        ExecutorUtil.launchDefault({
            getBannerAdModel().onSdkInitialized(mediationSource)
            getInterstitialModel().onSdkInitialized(mediationSource)
            getRewardedModel().onSdkInitialized(mediationSource)
        })
    }

    /**
     * Only the interstitial and rewarded models get post-bid units; the banner model is not
     * called.
     */
    fun postBidInitComplete() {
        getInterstitialModel().initPostBidAdUnits()
        getRewardedModel().initPostBidAdUnits()
    }

    /**
     * True only for AdMob (source 5) units that AdMob reports as preload units.
     */
    fun isAdmobPreloadingAdUnit(adUnit: AdUnit): Boolean {
        return adUnit.mediationSource == 5 && adMobAds.isPreloadAdUnit(adUnit.name)
    }

    /**
     * Reached from onAdHidden. AdMob preload units are never reloaded through the models.
     * Interstitial (1) and rewarded (3) units recompute their floor and reload; banners and any
     * other type are left alone.
     */
    private suspend fun checkAndReloadAdUnit(adUnit: AdUnit, reason: String) {
        if (adMobAds.isPreloadAdUnit(adUnit.name)) {
            return
        }

        when (adUnit.mediationAdType) {
            1 -> {
                getInterstitialModel().calculateFloorAndLoad(adUnit.name, reason)
            }

            3 -> {
                getRewardedModel().calculateFloorAndLoad(adUnit.name, reason)
            }
        }
    }

    /**
     * Returns false for an unknown name and true without a new request if the unit is already
     * loaded. UID tokens are pushed to the networks just before the SDK request. Post-bid (3) and
     * other sources give false, so they cannot be requested through this method.
     */
    suspend fun sendRequestForAdUnit(adUnitName: String, requestReason: String): Boolean {
        Logger.d("MultiMediation:", "sending load call to adUnit $adUnitName")
        var status: Boolean

        val adUnit = getAdUnitForAdUnitName(adUnitName) ?: return false
        if (adUnit.loaded) {
            Logger.d("MultiMediation:", "$adUnitName adUnit already loaded, returning ")
            return true
        }
        sendDataBeforeAdLoad()
        status = when (adUnit.mediationSource) {
            1 -> {
                maxAds.requestAdUnit(adUnit)
            }
            5 -> {
                adMobAds.requestAdUnit(adUnit, requestReason)
            }

            else -> {
                false
            }
        }

        // Runs only when the SDK accepted the request. The unit is marked not loaded with zero
        // revenue until onAdLoaded. The request timestamp is kept on retries. Example: a first
        // request at time T stamps T, and a later "retry_request" leaves T in place.
        if (status) {
            ExternalCustomAdapterController.getInstance()
                .processLoadAdEvent(adUnit.adUnitId, adUnit.mediationAdType)
            adUnit.updateDataBeforeRequest(requestReason)
            AdmonMediation.getInstance()
                .featureController.unifiedTracking.requestTracking(adUnit, requestReason)
            adUnit.loaded = false
            adUnit.revenue = 0.0
            if (requestReason != "retry_request") {
                adUnit.setRequestTimeStamp()
            }
        }
        return status
    }

    /**
     * Banner placement (2) always reports true. App open (4) and unknown placements report false.
     */
    fun isAnyAdAvailable(gamePlacement: Int, isUserTriggered: Boolean): Boolean {
        Logger.d("MultiMediation:", "isAnyAdAvailable: $gamePlacement")
        return when (gamePlacement) {
            1 -> getInterstitialController().isAnyAdAvailable(isUserTriggered)
            2 -> true
            3 -> getRewardedController().isAnyAdAvailable(isUserTriggered)
            5 -> getMidPuzzleController().isAnyAdAvailable(isUserTriggered)
            else -> false
        }
    }

    /**
     * Blocks the calling thread with runBlocking until the launched coroutine completes the
     * deferred. showAnyAdAvailableForPlacement must therefore complete it on every path, or the
     * caller waits indefinitely. If await throws, the job is cancelled and false is returned.
     */
    fun showAnyAdAvailable(gamePlacement: Int): Boolean {
        Logger.d("MultiMediation:", "showAnyAdAvailable: $gamePlacement")
        val deferred = CompletableDeferred<Boolean>()
        val coroutineJob = ExecutorUtil.launchDefault({
            // Counts the game request, tracks it and shows through the placement controller
            // (banner included); completes the deferred (MultiMediationDecisionMakerShowAnyAdAvailable.kt).
            showAnyAdAvailableForPlacement(gamePlacement, deferred)
        })
        return try {
            runBlocking { deferred.await() }
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception in showAnyAdAvailable return block", e)
            coroutineJob.cancel()
            false
        }
    }

    /**
     * The placement is reset and then assigned before the SDK show call, so callbacks fired during
     * the show can read it. Post-bid (3) shows by name through postBidAds. On success, the
     * placement is assigned again and the unit is marked not loaded with zero revenue. On failure,
     * the placement is reset so the unit carries no stale placement.
     */
    fun checkAndShowAd(adUnitName: String, gamePlacement: Int): Boolean {
        Logger.d("MultiMediation:", "DM: showAdUnitForAdUnitName: $adUnitName")
        val adUnit = getAdUnitForAdUnitName(adUnitName) ?: return false
        val mediationSource = adUnit.mediationSource
        adUnit.resetGamePlacement()
        adUnit.gamePlacement = gamePlacement
        Logger.d("MultiMediation:", "DM: sending show call: ${adUnit.name}")
        val status = when (mediationSource) {
            1 -> maxAds.showAd(adUnit)
            3 -> AdmonMediation.getInstance().mediation.postBidAds.showAnyAdUnitAvailable(adUnitName)
            5 -> adMobAds.showAd(adUnit)
            else -> false
        }
        if (status) {
            AdmonMediation.getInstance().featureController.unifiedTracking.viewRequest(adUnit)
            adUnit.revenue = 0.0
            adUnit.loaded = false
            adUnit.gamePlacement = gamePlacement
            return true
        }
        adUnit.resetGamePlacement()
        return false
    }

    /**
     * The source is derived from the name by MediationUtil rather than from a model lookup. Any
     * source other than MAX or AdMob returns false.
     */
    fun hideBanner(adUnitName: String): Boolean {
        val status = when (MediationUtil.getMediationSourceForAdUnitName(adUnitName)) {
            1 -> maxAds.hideBanner(adUnitName)
            5 -> adMobAds.hideBanner(adUnitName)
            else -> false
        }
        Logger.d("MultiMediation:", "bannerHideCall: status: $status")
        return status
    }

    /**
     * All the work runs on a background coroutine. An unknown name ends that coroutine silently,
     * before onAdLoadedTask runs. The external adapter success event fires only after
     * onAdLoadedTask has returned.
     */
    fun onAdLoaded(mediationSource: Int, adUnitName: String, revenue: Double) {
        ExecutorUtil.launchDefault({
            var adUnit = getAdUnitForAdUnitName(adUnitName) ?: return@launchDefault

            // Unit state, load tracking, availability, historical and post-bid updates, the
            // custom-adapter count and the placement controllers
            // (MultiMediationDecisionMakerOnAdLoaded.kt).
            onAdLoadedTask(mediationSource, adUnitName, revenue)
            Logger.d("MultiMediation:", "onAdLoaded: mediationSource:$mediationSource adUnitName:$adUnitName")

            ExternalCustomAdapterController.getInstance().fireLoadSuccessEventForExternalFlowLogic(
                    adUnit.mediationAdType,
                    adUnit.adUnitId
            )
        })
    }

    /**
     * Runs on the caller's thread, unlike onAdLoaded. The steps are: track the failure, clear the
     * loading flags, count a retry, record history for non-post-bid units, and stop for AdMob
     * preload units. After that, the external adapter is told the request failed and the
     * controller for the ad type handles the reload; types other than 1 to 3 reach no controller.
     */
    fun onAdLoadFailed(mediationSource: Int, adUnitName: String, error: String) {
        var adUnit = getAdUnitForAdUnitName(adUnitName)
        if (adUnit == null) return

        AdmonMediation.getInstance().featureController.unifiedTracking.loadFail(adUnit, error)
        adUnit.loadInProgress = false
        adUnit.loaded = false
        adUnit.incRetryCount()

        if (adUnit.mediationSource != 3) {
            AdmonMediation.getInstance().featureController.historicalClient
                .onAdLoadFailed(adUnit.name)
        }

        if (adMobAds.isPreloadAdUnit(adUnit.name)) {
            Logger.d("MultiMediation:", "onAdLoadFailed: current adUnit is PRELOAD adUnit, not forwarding request to controllers to reload")
            return
        }

        ExternalCustomAdapterController.getInstance().fireRequestTrackingForExternalFlowLogic(
                adUnit.mediationAdType,
                adUnit.adUnitId,
                false
        )


        Logger.d("MultiMediation:", "onAdLoadFailed: mediationSource:$mediationSource adUnitName:$adUnitName")

        if (adUnit.mediationAdType == 1) {
            getInterstitialController().onAdLoadFailed(adUnitName)
        } else if (adUnit.mediationAdType == 2) {
            getBannerController().onAdLoadFailed(adUnitName)
        } else if (adUnit.mediationAdType == 3) {
            getRewardedController().onAdLoadFailed(adUnitName)
        }


    }

    /**
     * The controllers report CPM per thousand impressions, and dividing by 1000 gives the value of
     * one impression. Example: 12.5 becomes 0.0125. Placements other than interstitial and
     * rewarded give 0.0.
     */
    fun getMaxLoadedRevenueForGamePlacement(gamePlacement: Int): Double {
        var revenue = 0.0
        when (gamePlacement) {
            1 -> revenue =
                    getInterstitialController().getMaxItPlacementCpm()

            3 -> revenue =
                    getRewardedController().getMaxRvPlacementCpm()
        }
        return revenue / 1000
    }

    /**
     * For full-screen units the playing flag is set and the force-close time is read; banners pass
     * -1 as the close time. Controllers and listeners are chosen by the placement that
     * checkAndShowAd stored, not by ad type. So an interstitial-type unit shown at the rewarded
     * placement goes to the rewarded controller and fires the rewarded-video listener.
     */
    fun onAdDisplayed(mediationSource: Int, adUnitName: String, revenue: Double) {
        Logger.d("MultiMediation:", "decisionMaker: onAdDisplayed received for source:$mediationSource name:$adUnitName, revenue:$revenue")
        val adUnit = getAdUnitForAdUnitName(adUnitName) ?: return
        var adCloseTime = -1
        if (adUnit.mediationAdType != 2) {
            isAnyFullScreenAdPlaying = true
            adCloseTime = AdmonMediation.getInstance().featureController.forceClose.forceCloseTime

            AdmonMediation.getInstance().featureController.unifiedTracking
                .creativeTracking(adUnit, revenue)

            //Start volume tracking
            val gameLevelInfo: String
            // Mid-puzzle shows use a fixed label so the "start" volume event matches the "end"
            // event sent in onAdHidden.
            if (adUnit.gamePlacement == 5) {
                gameLevelInfo = "MID_INTERSTITIAL"
            } else {
                gameLevelInfo = adUnit.name
            }
            AdmonMediation.getInstance().featureController.unifiedTracking.trackDeviceVolumePercentage(gameLevelInfo, "start")

            AdmonMediation.getInstance().featureController.onAdDisplayed(adUnit)

            //Tracks last screen before app goes to pause
            AdmonMediation.getInstance().mediation.mediationData.screenAfterAppPause = MediationUtil.getNameForGamePlacement(adUnit.gamePlacement)
        }

        AdmonMediation.getInstance().featureController.unifiedTracking
            .viewTracking(adUnit, revenue, adCloseTime.toLong())
        adUnit.setViewTimeStamp()

        adUnit.incViewCount()
        when (adUnit.gamePlacement) {
            1 -> {
                getInterstitialController().onAdDisplayed(adUnitName)
                val it_listeners = AdmonMediation.getInstance().mediationListeners
                if (it_listeners != null) {
                    it_listeners.onInterstitialAdDisplayed()
                }
            }
            3 -> {
                getRewardedController().onAdDisplayed(adUnitName)
                val rv_listeners = AdmonMediation.getInstance().mediationListeners
                if (rv_listeners != null) {
                    rv_listeners.onRewardedVideoAdDisplayed()
                }
            }
            2 -> {
                getBannerController().onAdDisplayed(adUnitName)
            }
            4 -> {
                getAppOpenController().onAdDisplayed()
                val app_open_listeners = AdmonMediation.getInstance().mediationListeners
                if (app_open_listeners != null) {
                    app_open_listeners.onAppOpenAdDisplayed()
                }
            }
            5 -> {
                getMidPuzzleController().onAdDisplayed(adUnitName)
                val midpuzzle_listeners =
                        AdmonMediation.getInstance().mediationListeners
                if (midpuzzle_listeners != null) {
                    midpuzzle_listeners.onMidPuzzleAdDisplayed()
                }
            }
        }

    }

    /**
     * A null or unknown name is ignored. A non-banner failure clears the playing flag. App open is
     * closed through its controller, the other full-screen placements fire their listener, and
     * banners trigger nothing. gamePlacement is not reset here.
     */
    fun onAdDisplayFailed(mediationSource: Int, adUnitName: String?, error: String) {
        if (adUnitName == null) return
        var adUnit = getAdUnitForAdUnitName(adUnitName)
        if (adUnit == null) return

        AdmonMediation.getInstance().featureController.unifiedTracking.viewFailTracking(adUnit,error)
        if (adUnit.mediationAdType != 2) {
            isAnyFullScreenAdPlaying = false
        }

        when (adUnit.gamePlacement) {
            4 ->
                getAppOpenController().onAdHidden()
            1 -> {
                val it_listeners = AdmonMediation.getInstance().mediationListeners
                if (it_listeners != null) {
                    it_listeners.onInterstitialAdDisplayFailed(error)
                }
            }
            3 -> {
                val rv_listeners = AdmonMediation.getInstance().mediationListeners
                if (rv_listeners != null) {
                    rv_listeners.onRewardedVideoAdDisplayFailed(error)
                }
            }
            5 -> {
                val mp_listeners = AdmonMediation.getInstance().mediationListeners
                if (mp_listeners != null) {
                    mp_listeners.onMidPuzzleAdDisplayFailed(error)
                }
            }
        }
    }

    /**
     * In Kotlin && binds tighter than ||, so the check reads: no unit, or (rewarded type or
     * RV_BACKFILL) shown at interstitial placement 1. Example: a rewarded unit at placement 3
     * grants the reward, while the same unit at placement 1 returns without rewarding.
     */
    fun onUserRewarded(adUnitName: String) {
        var adUnit = getAdUnitForAdUnitName(adUnitName)
        if (adUnit == null || (adUnit.mediationAdType == 3 || adUnit.name == "RV_BACKFILL") && adUnit.gamePlacement == 1) {
            return
        }

        getRewardedController().setVideoSeenCompletely(true)
        AdmonMediation.getInstance().featureController.unifiedTracking.grantApprovedTracking(adUnit)
        AdmonMediation.getInstance().featureController.onUserRewarded()
    }

    /**
     * Runs on a background coroutine. For full-screen units it clears the playing flag, stamps the
     * close time, tracks the close with the force-close result and sends the "end" volume event
     * under the same label used at display.
     */
    fun onAdHidden(mediationSource: Int, adUnitName: String) {
        ExecutorUtil.launchDefault({
            val adUnit = getAdUnitForAdUnitName(adUnitName) ?: return@launchDefault
            if (adUnit.mediationAdType != 2) {
                isAnyFullScreenAdPlaying = false

                adUnit.setCloseTimeStamp()
                val forceClose = AdmonMediation.getInstance().featureController.forceClose.didForceCloseAd()
                AdmonMediation.getInstance().featureController.unifiedTracking.closeTracking(adUnit, forceClose)

                //End volume tracking
                var gameLevelInfo: String
                if (adUnit.gamePlacement == 5) {
                    gameLevelInfo = "MID_INTERSTITIAL"
                } else {
                    gameLevelInfo = adUnit.name
                }
                AdmonMediation.getInstance().featureController.unifiedTracking.trackDeviceVolumePercentage(
                    gameLevelInfo,
                    "end"
                )
                AdmonMediation.getInstance().featureController.onAdHidden()
            }

            var reloadReason = "view";
            when (adUnit.gamePlacement) {
                1 -> {
                    getInterstitialController().onAdHidden(adUnitName)
                }
                3 -> {
                    // An interstitial-type unit shown at the rewarded placement goes through
                    // onUserRewarded here on close. This happens before checkAndGrantReward and
                    // the controller's hide handling.
                    if (adUnit.mediationAdType == 1) {
                        onUserRewarded(adUnitName)
                    }
                    getRewardedController().checkAndGrantReward(adUnit)

                    getRewardedController().onAdHidden(adUnitName)
                }
                5 -> getMidPuzzleController().onAdHidden(
                    adUnitName
                )
                4 -> getAppOpenController().onAdHidden()
            }

            // The placement is cleared before the reload, so later callbacks for this unit see no
            // placement. The reload reason is always "view".
            adUnit.resetGamePlacement()

            checkAndReloadAdUnit(adUnit, reloadReason);
        })
    }

    /**
     * The whole body sits in a try block, so any exception is logged and the revenue event is
     * dropped. Networks whose name contains "custom event" or "psmaxcustomadapter"
     * (case-insensitive) take their CPM from the external adapter. For them, adRevenue of -1.0 is
     * passed through unchanged and revenueData is kept. Otherwise the reported revenue string is
     * replaced by the adapter CPM.
     */
    fun onRevenuePaid(
        mediationSource: Int,
        adUnitName: String,
        adRevenue: Double,
        isRevenueNonEncrypted: Boolean,
        revenueData: String,
        dummy: String,
        adLabel: String,
        networkName: String
    ) {
        try {
            var adUnit = getAdUnitForAdUnitName(adUnitName) ?: return

            var screen = AdmonMediation.getInstance().applicationData.screen
            adUnit.setRevenueReceivedTimeStamp()
            var showedWithNetwork:String
            var revenueString = revenueData
            var imp_cpm: Double
            ExternalCustomAdapterController.getInstance().handleAdShownEvent(adUnitName,adUnit.loadedNetwork);
            if(adUnit.loadedNetwork.lowercase().contains("custom event") || adUnit.loadedNetwork.lowercase().contains("psmaxcustomadapter")){
                imp_cpm = ExternalCustomAdapterController.getInstance().getAdShownNetworkCpm(adUnit.mediationAdType)
                val networkShown = ExternalCustomAdapterController.getInstance().getNetworkShown(adUnit.mediationAdType)
                if(adRevenue==-1.0){
                    imp_cpm = adRevenue
                } else {
                    revenueString = MediationUtil.toNonScientificString(imp_cpm)
                }
                showedWithNetwork = "@"+ networkShown
                // The shown-network record is reset after use so the next impression of this ad
                // type does not reuse it.
                ExternalCustomAdapterController.getInstance().resetNetworkShown(adUnit.mediationAdType)
            }else {
                imp_cpm = adRevenue
                showedWithNetwork=""
            }

        // The format is loadedNetwork, then "@shown" for custom adapters, then "." and the screen,
        // then "." and the placement string if there is one. Example: network N, screen home, an
        // interstitial-type unit at placement 4 gives "N.home.app_open".
        var creativeRequestID =
            adUnit.loadedNetwork + showedWithNetwork +  "." + screen
        var gamePlacementString = ""
        // Interstitial-type units map placement 4 to app_open, placement 3 (non-backfill) to w2e,
        // RV_BACKFILL at placement 1 to inter, and placement 5 to mid_interstitial. Rewarded-type
        // units map placement 1 to inter and placement 5 to mid_interstitial. Any other
        // combination, and every banner, adds no suffix.
        if (adUnit.mediationAdType == 1) {
            if (adUnit.gamePlacement == 4) {
                gamePlacementString = "app_open"
            } else if (adUnit.gamePlacement == 3 && adUnit.name != "RV_BACKFILL") {
                gamePlacementString = "w2e"
            } else if (adUnit.gamePlacement == 1 && adUnit.name == "RV_BACKFILL") {
                gamePlacementString = "inter"
            } else if(adUnit.gamePlacement == 5) {
                gamePlacementString = "mid_interstitial"
            }
        } else if (adUnit.mediationAdType == 3) {
            if(adUnit.gamePlacement == 1) {
                gamePlacementString = "inter"
            }else if(adUnit.gamePlacement == 5) {
                gamePlacementString = "mid_interstitial"
            }
        }

        if (gamePlacementString.isNotEmpty()) {
            creativeRequestID += "." + gamePlacementString
        }

        var adSource = MediationUtil.getILRDTrackK(mediationSource)
        // The creative is tagged as creativeId@name, and the tracked revenue is revenueString
        // rather than imp_cpm.
        var adCreative = adUnit.creativeId + "@" + adUnit.name
        TrackingManager.getInstance().track(
                adSource,
                adUnit.networkPlacement,
                MediationUtil.getTrackAdType(adUnit.mediationAdType),
                adUnit.adUnitId,
                creativeRequestID,
                adCreative,
                revenueString
        )
        val networkShownCpmString = MediationUtil.toNonScientificString(imp_cpm)
        // The historical client and the banner revenue hook are updated only when the revenue
        // arrives unencrypted.
        if (isRevenueNonEncrypted) {
            AdmonMediation.getInstance().featureController.historicalClient.onImpressionReceived(
                adUnitName,
                adUnit.mediationAdType,
                adUnit.gamePlacement,
                mediationSource,
                imp_cpm,
                adUnit.showMultiplier
            )

            if(adUnit.mediationAdType == 2){
                getBannerAdModel().onBannerRevenuePaid()
            }
        }

        //firing revenue callback to listeners
        var listeners = AdmonMediation.getInstance().mediationListeners
        if (listeners != null) {
            listeners.onAdRevenuePaid(
                    adUnit.name,
                    adUnit.adUnitId,
                    adUnit.loadedNetwork,
                    adUnit.networkPlacement,
                    networkShownCpmString,
                    adLabel,
                    mediationSource
            )
        }

        // Receives imp_cpm, which for a custom adapter reporting -1.0 is that -1.0.
        sendImpressionInfoToFirebase(adUnit, imp_cpm)
    } catch (ex: Exception) {
        Logger.e("MultiMediation:", "Exception occurred ILRD:", ex)
    }
}

    /**
     * Same validity check and model order as the name lookup, matched on adUnitId instead.
     */
    fun getAdUnitForAdUnitId(adUnitId: String): AdUnit? {
        if (!MediationUtil.isValidString(adUnitId)) return null
        var adUnit: AdUnit? = getBannerAdModel().getAdUnitForAdUnitId(adUnitId)
        if (adUnit != null) return adUnit
        adUnit = getInterstitialModel().getAdUnitForAdUnitId(adUnitId)
        if (adUnit != null) return adUnit
        adUnit = getRewardedModel().getAdUnitForAdUnitId(adUnitId)
        if (adUnit != null) return adUnit
        adUnit = getAppOpenModel().getAdUnitForAdUnitId(adUnitId)
        return adUnit
    }

    /**
     * Despite the parameter name, the values are ad types: 1 interstitial, 2 banner, 3 rewarded.
     * The eligible names are joined with ":", and an unknown type gives an empty string.
     */
    fun getEligibleAdUnitNamesForPlacement(adSource: Int): String {
        val eligibleList = when (adSource) {
            1 -> getInterstitialController().eligibleAdUnitNames
            2 -> getBannerController().getEligibleAdUnitNames()
            3 -> getRewardedController().eligibleAdUnitNames
            else -> emptyList()
        }
        return eligibleList.joinToString(":")
    }

    /**
     * Keeps the controller's sort order and builds "name:cpm" strings. Names that no model knows
     * are dropped, and a null list or an unknown placement type gives an empty array.
     */
    fun getSortedCpmArray(placementType: Int, useAdjusted: Boolean): Array<String> {
        val sortedAdUnitNames = when (placementType) {
            1 ->
                getInterstitialController().getSortedAdUnitNames()
            2 ->
                getBannerController().sortedAdUnitNames
            3 ->
                getRewardedController().getSortedAdUnitNames()
            else -> null
        } ?: return emptyArray()
        val adUnitsCopy = mutableListOf<String>()

        for (adUnitName in sortedAdUnitNames) {
            val adUnit = getAdUnitForAdUnitName(adUnitName)
            if (adUnit != null) {
                adUnitsCopy.add(adUnit.name + ":" + MediationUtil.toNonScientificString(adUnit.cpm))
            }
        }

        return adUnitsCopy.toTypedArray()
    }

    /**
     * Counts entries whose CPM is above zero as loaded. An entry that does not split into exactly
     * two parts, for example a name containing ":", is skipped. A parse error returns 0.
     */
    fun getTotalLoadedAdUnits(placementType: Int): Int {
        var totalLoaded = 0
        try {
            val sortedAdUnitNames = getSortedCpmArray(placementType, true)

            if (sortedAdUnitNames.isEmpty())
                return totalLoaded

            for (adUnitNameCpm in sortedAdUnitNames) {
                val parts = adUnitNameCpm.split(":")

                if (parts.size == 2) {
                    val cpm = parts[1].toDouble()
                    if (cpm > 0)
                        totalLoaded++
                }
            }
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
            return 0
        }
        return totalLoaded
    }

    /**
     * Returns the unit's 1-based position in the sorted list, counting every entry before it,
     * including ones with zero CPM. Example: for ["A:2.0","B:0","C:1.5"], C gives "3" and B gives
     * "". It also returns "" for an unknown unit, an empty list or an error.
     */
    fun getAdUnitRankForPlacement(placementType: Int, adUnitName: String): String {
        var adUnitRankForPlacement = ""

        try {
            val adUnit = getAdUnitForAdUnitName(adUnitName) ?: return adUnitRankForPlacement

            val sortedAdUnitNames = getSortedCpmArray(placementType, true)
            if (sortedAdUnitNames.isEmpty())
                return adUnitRankForPlacement

            var rank = 0
            for (adUnitNameCpm in sortedAdUnitNames) {
                val parts = adUnitNameCpm.split(":")
                if (parts.size == 2 && parts[0] == adUnit.name) {
                    val cpm = parts[1].toDouble();
                    if (cpm > 0)
                        adUnitRankForPlacement = Integer.toString(rank + 1)
                    break
                }
                rank++
            }
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }

        return adUnitRankForPlacement
    }

    /**
     * Both consent calls go through initialize. After the first initialization, only the consent
     * is set and passed on to MAX and AdMob here.
     */
    fun grantConsent(isUpdate :Boolean) {
        // Consent is stored and passed to both SDKs before initialize runs, so on the first call
        // the SDKs already hold it when they start.
        ExecutorUtil.launchDefault({
            Logger.d("MultiMediation:", "consent: got grant consent call")
            consentStatus = true
            maxAds.setUserConsentStatus(consentStatus)
            adMobAds.setUserConsentStatus(consentStatus)
            initialize()
        })
    }

    fun revokeConsent(isUpdate :Boolean) {
        // Same order as grantConsent, with consent set to false.
        ExecutorUtil.launchDefault({
            Logger.d("MultiMediation:", "consent: got revoke  consent call")
            consentStatus = false
            maxAds.setUserConsentStatus(consentStatus)
            adMobAds.setUserConsentStatus(consentStatus)
            initialize()
        })
    }

    /**
     * Post-bid status is read from postBidAds, and unknown sources report false.
     */
    fun getInitStatusOfSource(adSource: Int): Boolean {
        return when (adSource) {
            1 -> {
                maxAds.getSdkInitStatus()
            }

            5 -> {
                adMobAds.getSdkInitStatus()
            }
            3 -> {
                AdmonMediation.getInstance().mediation.postBidAds.isInitialized
            }

            else -> false
        }
    }

    /**
     * Sources other than MAX and AdMob do nothing.
     */
    fun showMediationDebugger(mediationSource: Int) {
        when (mediationSource) {
            1 -> maxAds.showMediationDebugger()
            5 -> adMobAds.showMediationDebugger()
        }
    }

    /**
     * Lists every unit in the model's name map, not only the eligible ones, joined with ":". An
     * unknown type gives an empty string.
     */
    fun getAdUnitsForAdType(adType: Int): String {
        //Join adUnit names using delimiter
        return when (adType) {
            1 -> {
                getInterstitialModel().getNameToAdUnitMap().keys.toList()
            }
            2 -> {
                getBannerAdModel().nameToAdUnitMap.keys.toList()
            }
            3 -> {
                getRewardedModel().getNameToAdUnitMap().keys.toList()
            }

            else -> listOf()
        }.joinToString(":")
    }

    fun isCachingMultipleItEnabledForUser(): Boolean {
        return getInterstitialController().isInterstitialCachingEnabled()
    }

    /**
     * The unit is cast to the subtype for the ad type. A mismatch throws ClassCastException, which
     * is logged and leaves the map unchanged. A null unit or an unknown type does nothing.
     */
    fun updateNameToAdUnitMap(adType: Int, adUnitName: String, adUnit: AdUnit?) {
        if (adUnit == null) return

        try {
            when (adType) {
                1 -> getInterstitialModel().updateNameToAdUnitMap(adUnitName, adUnit as AdUnitIt)
                2 -> getBannerAdModel().updateNameToAdUnitMap(adUnitName, adUnit as AdUnitBanner)
                3 -> getRewardedModel().updateNameToAdUnitMap(adUnitName, adUnit as AdUnitRv)
            }
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
    }

    /**
     * Each read goes to the banner model, so these values are live rather than cached.
     */
    val timeFromLastBannerViewRequest: Long
        get() = getBannerAdModel().timeFromLastGameViewRequest
    val lastBannerLoadTime: Long
        get() = getBannerAdModel().getLastBannerLoadTime()
    val bannerHiddenCount: Int
        get() = getBannerAdModel().bannerHiddenCount
    val timeFromLastBannerHide: Long
        get() = getBannerAdModel().timeFromLastBannerHide

    /**
     * The pause flag is cleared before the banner is shown again, the banner model is resumed and
     * post-bid is notified.
     */
    fun onAppResume(){
        isAppPaused = false
        getBannerController().showAnyAdAvailable(false)
        getBannerAdModel().onResume()
        AdmonMediation.getInstance().mediation.postBidAds.onAppResume()
    }

    /**
     * The flag is set first, then the banner is hidden and post-bid is paused.
     */
    fun onAppPause(){
        isAppPaused = true
        getBannerController().hideBanner(false)
        AdmonMediation.getInstance().mediation.postBidAds.onAppPause()
    }

    /**
     * Every click stamps the unit and is click-tracked at the end. Full-screen clicks go to
     * featureController. Banner clicks mark an app pause caused by the banner. Listeners fire only
     * for placements 1, 3 and 5, so banner and app-open clicks reach no listener.
     */
    fun onAdClicked(mediationSource: Int, adUnitName: String) {
        val adUnit = getAdUnitForAdUnitName(adUnitName) ?: return
        adUnit.setClickTimeStamp()
        if (adUnit.mediationAdType != 2) {
            AdmonMediation.getInstance().featureController.onAdClicked(adUnit,mediationSource)
        } else {
            //Handle app pause for banner
            AdmonMediation.getInstance().applicationData.setAdAppPauseStatus(true, "BANNER")
            //Tracks last screen before app goes to pause
            AdmonMediation.getInstance().mediation.mediationData.screenAfterAppPause = MediationUtil.getNameForGamePlacement(2)
        }

        when (adUnit.gamePlacement) {
            1 -> {
                val it_listeners = AdmonMediation.getInstance().mediationListeners
                if (it_listeners != null) {
                    it_listeners.onInterstitialAdClicked()
                }
            }
            3 -> {
                val rv_listeners = AdmonMediation.getInstance().mediationListeners
                if (rv_listeners != null) {
                    rv_listeners.onRewardedVideoAdClicked()
                }
            }
            5 -> {
                val mp_listeners = AdmonMediation.getInstance().mediationListeners
                if (mp_listeners != null) {
                    mp_listeners.onMidPuzzleAdClicked()
                }
            }
        }
        // Full-screen clicks are stored by featureController.onAdClicked above.
        if (adUnit.mediationAdType == 2) AdmonMediation.getInstance().featureController.historicalClient.onAdClick(
                adUnit.mediationAdType,
                adUnit.gamePlacement,
                mediationSource,
                adUnit.name
        )
        AdmonMediation.getInstance().featureController.unifiedTracking.clickTracking(adUnit)
    }

    /**
     * Returns false unless "AM" is in the eligibility list. The eligible interstitial and rewarded
     * names are merged into one list, so any name starting with "AM" and containing "IT" (type 1)
     * or "RV" (type 3) counts. Example: "AM_IT_1" gives true for type 1. Other types return false.
     */
    fun admobEnabledForAdType(adType: Int): Boolean {
        if (!MultiMediationEligibility.getInstance().eligibleMediationList.contains("AM")) return false
        val ad_units: MutableList<String> = ArrayList()
        ad_units.addAll(getInterstitialController().getEligibleAdUnits())
        ad_units.addAll(getRewardedController().getEligibleAdUnits())
        if (adType == 1)
            for (ad_unit in ad_units) {
                if (ad_unit.contains("IT") && ad_unit.startsWith("AM")) {
                    return true
                }
            }
        else if (adType == 3)
            for (ad_unit in ad_units) {
                if (ad_unit.contains("RV") && ad_unit.startsWith("AM")) {
                    return true
                }
            }
        return false
    }

    /**
     * Returns 1.0 for every unit, so multiplying a CPM by it leaves the CPM unchanged.
     */
    fun getCpmComparisonMultiplier(adUnit: AdUnit): Double {
        return 1.0
    }

    fun setMediationUid(id: String?) {
        userId = id
    }

    /**
     * Called by sendRequestForAdUnit before each MAX or AdMob request, so the UID tokens are set
     * on the networks first.
     */
    fun sendDataBeforeAdLoad() {
        AdmonMediation.getInstance().featureController.uidIntegration.setUidTokenToNetworks()
    }
}
