/*
 * Connects the game's mediation layer to the Max SDK through one MediationInterface
 * implementation. mediationInitialize pushes consent and starts the SDK once. The SDK's
 * onInitialized callback then registers ad unit names from config, starts the per-format
 * controllers and sets initSdkComplete, which the show and availability calls check. Placement
 * lists are built by name across controllers and ordered by revenue under the caching features;
 * the first available unit is shown after being tagged with the slot's interpreted ad type. SDK
 * callbacks arrive keyed by ad unit id; each is tracked, then routed by the owning controller's ad
 * type and the unit's gamePlacement, while a few flags let onAppResume report a close the SDK
 * never sent without reporting it twice.
 */
package `in`.mellavo.admon.mediation.max

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.MaxPlatform
import `in`.mellavo.admon.getMaxPlatform
import `in`.mellavo.admon.constants.PostBidConstants
import `in`.mellavo.admon.feature.customAdapter.CustomAdapterController
import `in`.mellavo.admon.feature.customAdapter.networks.ExternalCustomAdapterController
import `in`.mellavo.admon.mediation.max.feature.MaxFeatureController
import `in`.mellavo.admon.mediation.max.model.appOpen.MaxAppOpen
import `in`.mellavo.admon.mediation.max.model.banner.BannerController
import `in`.mellavo.admon.mediation.max.model.interstitial.InterstitialController
import `in`.mellavo.admon.mediation.max.model.midPuzzleController.MidPuzzleController
import `in`.mellavo.admon.mediation.max.model.video.MaxRewardedVideos
import `in`.mellavo.admon.mediation.max.network.MaxAmazon
import `in`.mellavo.admon.model.FeatureControllerInterface
import `in`.mellavo.admon.model.MediationInterface
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.model.adUnitModel.AdUnitAo
import `in`.mellavo.admon.model.adUnitModel.AdUnitBanner
import `in`.mellavo.admon.model.adUnitModel.AdUnitIt
import `in`.mellavo.admon.model.adUnitModel.AdUnitRv
import `in`.mellavo.admon.util.DeviceUtil
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

/*
MaxController initializes the Max SDK, the Max features and the ad units,
and routes the Max ad callbacks to the controllers of each ad type.
Ad types: 1 interstitial, 2 banner, 3 rewarded video, 4 app open, 5 mid puzzle
*/
class MaxController : MediationInterface {

    // Max platform
    val maxPlatform: MaxPlatform = `in`.mellavo.admon.getMaxPlatform()
    /**
     * Internal accessor for the same MaxPlatform instance the public property holds. The property
     * reads the package-level getMaxPlatform once, when this controller is constructed, so a later
     * change to that function's result is not seen here.
     */
    internal fun getMaxPlatform(): MaxPlatform = maxPlatform

    /**
     * Holds the Max-side features read throughout this class: selective init, confirmed click, IT
     * caching v3 and app open surfacing. It is the only member built without a reference to this
     * controller.
     */
    private val maxFeatureController: MaxFeatureController
    /**
     * Per-format controllers. Each keeps its own name-to-AdUnit map, and getNameToAdUnitMap and
     * getAdUnitForAdUnitId search those maps together.
     */
    private val bannerController: BannerController
    private val interstitialController: InterstitialController
    private val maxRewardedVideos: MaxRewardedVideos
    private val maxAppOpen: MaxAppOpen
    /**
     * midPuzzleController takes part in no name or id lookup. It only receives display, failure,
     * click and hidden logic for units whose gamePlacement is 5.
     */
    private val midPuzzleController: MidPuzzleController
    // Made on first use (SDK init), once the session's variants that its APS runtimes name are chosen.
    val maxAmazon: MaxAmazon by lazy { MaxAmazon() }
    /**
     * Returns the same lazy instance as maxAmazon, so calling either accessor is enough to create
     * it. Inside this class, checkAndInitNetworks is the first place that reads it.
     */
    internal fun getMaxAmazon() = maxAmazon

    /**
     * Set only after maxPlatform.initialize returns in mediationInitialize. Repeat calls then
     * return at once, so consent, the user identifier and init tracking are applied one time per
     * controller. If initialize throws, the flag stays false and a later call starts over.
     */
    private var initComplete: Boolean = false
    /**
     * Remembers the last showBanner or hideBanner request. handleBannerShow replays it after SDK
     * init and on every app resume.
     */
    private var shouldShowBanner: Boolean = false
    /**
     * Becomes true in onInitialized only after networks and ad units are set up. Until then the
     * show, hide and availability methods return early: showBanner with true, the others with
     * false.
     */
    private var initSdkComplete: Boolean = false

    /**
     * This pair is set by onAdDisplayed for a unit whose gamePlacement is 1: shown becomes true
     * and close becomes false. onAdHidden and onAppResume both set the close flag after reporting,
     * so the interstitial close logic runs once even when both paths fire.
     */
    private var interstitialShownReported: Boolean = false
    private var interstitialCloseReported: Boolean = false
    /**
     * Same pairing for gamePlacement 3. In onAdHidden the same flag also guards the reward logic
     * run for units not owned by the rewarded controller.
     */
    private var rewardedShownReported: Boolean = false
    private var rewardedCloseReported: Boolean = false
    /**
     * MaxAdInfo of the last display with gamePlacement 1 or 3. onAppResume passes it to the hidden
     * logic when no close arrived. onAdHidden clears it, so the resume path cannot fire after a
     * normal close.
     */
    private var displayedMaxAdInfo: MaxAdInfo? = null

    init {
        // Each ad controller receives this before the init block finishes. Controllers assigned
        // later are still unassigned if a constructor calls back into MaxController.
        maxFeatureController = MaxFeatureController()
        bannerController = BannerController(this)
        interstitialController = InterstitialController(this)
        maxRewardedVideos = MaxRewardedVideos(this)
        maxAppOpen = MaxAppOpen(this)
        midPuzzleController = MidPuzzleController(this)
    }

    /**
     * Runs the pre-init steps in a fixed order. Consent is pushed before the SDK starts, the user
     * identifier update is launched, init_start is tracked with today's session number, and then
     * the SDK is started. The rest of setup waits for the onInitialized callback.
     */
    override fun mediationInitialize(hasConsent: Boolean) {
        if (initComplete) {
            return
        }

        Logger.d("Mediation: Max:", "MaxController: mediationInitialize: hasConsent - $hasConsent")

        // updating consent status for gdpr
        updateConsent(hasConsent)

        // updating user identifier as blank
        updateUserIdentifier("")

        // track ad
        AdmonMediation.instance.mediation.trackAd(
            "",
            "init_start",
            "",
            "success",
            "",
            AdmonMediation.instance.applicationData.sessionNumOfTheDay.toString()
        )

        // if selective init is enabled initialize with selected adUnitIds
        if (maxFeatureController.selectiveInit.isFeatureEnabled()) {
            // With selective init on, only the ad unit ids chosen for this session are passed to
            // initialize. checkAndVerifyAdUnit asks the same feature whether a given id belongs to
            // the session.
            val sessionIds = maxFeatureController.selectiveInit.getSessionAdUnitIds()
            Logger.d("Mediation: Max:", "MaxController: mediationInitialize: SelectiveInit - $sessionIds")
            maxPlatform.initialize(sessionIds)
        } else {
            // If not enabled initialize without adUnit ids
            maxPlatform.initialize()
        }
        // Set only after initialize returns (see initComplete). sendTracking below is called
        // whether or not selective init is enabled.
        initComplete = true

        // send selective init related tracking
        maxFeatureController.selectiveInit.sendTracking()
    }

    // Init success callback
    fun onInitialized() {
        // Max SDK init callback, and the order of its steps matters. Network init comes first,
        // then ad unit names are filled from config, then the controllers start. Only after that
        // is initSdkComplete set, so the showBanner call made by handleBannerShow gets past its
        // init guard. Custom adapter data is fetched last, and only when that feature is enabled.
        Logger.d("Mediation: Max:", "MaxController: Ad SDK initialization finished")

        // track ad
        val platformInitTime = AdmonMediation.instance.mediation.mediationData.runtimeDownloadTime
        val sessionNumber =
            AdmonMediation.instance.applicationData.sessionNumOfTheDay.toString()
        // The third field pairs a flag with the time. For example, a runtimeDownloadTime of 1200
        // gives "true@1200" and 0 gives "false@0".
        AdmonMediation.instance.mediation.trackAd(
            "",
            "init_callback",
            "" + (platformInitTime > 0) + "@" + platformInitTime,
            "success", "", sessionNumber
        )
        // Both values end in "@true". consentStatus reports the SDK's own consent after
        // updateConsent ran. doNotSell is negated, so an SDK that reports isDoNotSell as false is
        // tracked as "true@true".
        val consentStatus = "" + maxPlatform.hasUserConsent() + "@" + true
        val doNotSell = "" + !maxPlatform.isDoNotSell() + "@" + true
        AdmonMediation.instance.mediation.trackAd(
            "",
            "consent",
            consentStatus,
            doNotSell,
            "",
            ""
        )

        // init networks
        checkAndInitNetworks()

        // update adUnits
        updateAdUnits()

        // init ad units
        checkAndInitAdUnits()

        // Must be set before handleBannerShow, because showBanner returns without showing while
        // this is false.
        initSdkComplete = true

        // showing banner after we get certainty that Max sdk is initialised
        handleBannerShow()

        // Download custom adapter data on Max init callback
        val bannerVariant = AdmonMediation.instance.mediation.mediationConfig.bannerVariant
        // The three variants are read even when custom adapters are off; they are only used by
        // loadCustomAdapterData.
        val interstitialVariant =
            AdmonMediation.instance.mediation.mediationConfig.interstitialVariant
        val videoVariant = AdmonMediation.instance.mediation.mediationConfig.videoVariant
        if (AdmonMediation.instance.admonConfig.featureCustomAdapterEnabled()) {
            CustomAdapterController.instance.loadCustomAdapterData(
                AdmonMediation.instance.admonConfig.gameId(),
                MediationUtil.getEnvString(),
                AdmonMediation.instance.applicationData.firstSessionOfTheDay,
                bannerVariant, interstitialVariant, videoVariant, AdmonMediation.instance.mediation.consentStatus
            )
        }
    }

    /**
     * Replaces Max's reported revenue only for networks whose lowercased name contains
     * psmaxcustomadapter. The CPM from ExternalCustomAdapterController is per thousand
     * impressions, so it is divided by 1000: a CPM of 2.5 returns 0.0025. A value of exactly -1.0
     * keeps Max's figure, and so does any other network name.
     */
    fun getActualRevenueForCustomAdapter(adType: Int, networkName: String, maxReportedRevenue: Double): Double {
        val adapterName = networkName.lowercase()
        if (adapterName.contains("psmaxcustomadapter")) {
            val actualCpm = ExternalCustomAdapterController.instance.getAdShownNetworkCpm(adType)
            if (actualCpm == -1.0) {
                return maxReportedRevenue
            }
            return actualCpm / 1000
        }
        return maxReportedRevenue
    }

    // check if AdUnit related to adUnitId is current session eligible
    fun checkAndVerifyAdUnit(adUnitId: String): Boolean {
        // Without selective init every id is accepted; with it, the decision is left to the
        // feature.
        if (maxFeatureController.selectiveInit.isFeatureEnabled()) {
            return maxFeatureController.selectiveInit.checkAndVerifyAdUnit(adUnitId)
        }

        return true
    }

    // initialise max features
    override suspend fun featureInitialize() {
        Logger.d("Mediation: Max:", "MaxController: featureInitialize")
        // Delegates to MaxFeatureController.initialize and suspends the caller until it returns.
        // It is a separate entry point from mediationInitialize.
        maxFeatureController.initialize()
    }

    // get max feature controller instance
    override fun getFeatureControllerInstance(): FeatureControllerInterface? {
        // Returns the same MaxFeatureController as getMaxFeatureControllerInstance and
        // maxFeatureControllerInstance. It is never null here, despite the nullable return type of
        // the interface.
        return maxFeatureController
    }

    fun getMaxFeatureControllerInstance(): MaxFeatureController {
        return maxFeatureController
    }
    internal val maxFeatureControllerInstance: MaxFeatureController get() = maxFeatureController

    // get list of all adUnit ids from mediation config and update ad units
    private fun updateAdUnits() {
        // Registers ad unit id lists in each controller under fixed placement names, reading the
        // mediation config at call time. Empty lists are skipped, so a controller only gets a name
        // when the config has ids for it. The names used here (BANNER, INTERSTITIAL, RV_BACKFILL,
        // VIDEO_1, VIDEO_2, APP_OPEN) are the keys that the placement lists and getAdUnitForName
        // use later.
        Logger.d("Mediation: Max:", "MaxController: updateAdUnits")

        val mediationConfig = AdmonMediation.instance.mediation.mediationConfig

        // update banner ad unit
        val bannerAdUnits = if (maxFeatureController.confirmedClick.isFeatureEnabled() && maxFeatureController.confirmedClick.isAlternateAdUnitActive()) {
            // When confirmed click is enabled and its alternate unit is active, the banner runs on
            // that single alternate unit instead of the configured list.
            listOf(maxFeatureController.confirmedClick.getAlternateAdUnit())
        } else {
            mediationConfig.bannerAdUnit
        }
        if (bannerAdUnits.isNotEmpty()) {
            bannerController.updateAdUnit("BANNER", bannerAdUnits)
        }

        // update interstitial ad unit
        val interstitialAdUnits = mediationConfig.interstitialAdUnit
        if (interstitialAdUnits.isNotEmpty()) {
            interstitialController.updateAdUnit("INTERSTITIAL", interstitialAdUnits)
        }

        // update rv backfill ad unit
        val rvBackfillAdUnits = mediationConfig.rvBackfillAdUnit
        // RV_BACKFILL is registered in the interstitial controller, not the rewarded one, and is
        // left out entirely under reduced rewarded video. The placement lists still name it; its
        // lookup then returns null and the name is skipped.
        if (rvBackfillAdUnits.isNotEmpty() && !AdmonMediation.instance.featureController.getReducedRewardedVideo().isFeatureEnabled()) {
            // add it in interstitial controller
            interstitialController.updateAdUnit("RV_BACKFILL", rvBackfillAdUnits)
        }

        // update rewarded video ad unit
        val videoAdUnits = mediationConfig.videoAdUnit
        if (videoAdUnits.isNotEmpty()) {
            // VIDEO_1 and VIDEO_2 get the same id list, which gives two rewarded slots over one
            // set of ids. Reduced rewarded video keeps only VIDEO_1.
            maxRewardedVideos.updateAdUnit("VIDEO_1", videoAdUnits)
            // add one more adUnit name for rewarded videos unless reduced rewarded video is enabled
            if (!AdmonMediation.instance.featureController.getReducedRewardedVideo().isFeatureEnabled()) {
                maxRewardedVideos.updateAdUnit("VIDEO_2", videoAdUnits)
            }
        }

        // update app open ad units
        val appOpenAdUnits = mediationConfig.appOpenAdUnit
        if (appOpenAdUnits.isNotEmpty()) {
            maxAppOpen.updateAdUnit("APP_OPEN", appOpenAdUnits)
        }
    }

    // Init ad units that have been enabled in our mediation console
    private fun checkAndInitAdUnits() {
        Logger.d("Mediation: Max:", "MaxController: checkAndInitAdUnits")
        // Banner, interstitial and rewarded controllers are always initialized. App open is
        // initialized only when the surfacing feature says app open ads are eligible this session,
        // so APP_OPEN can be registered by updateAdUnits without this initialize call.
        bannerController.initialize()
        interstitialController.initialize()
        maxRewardedVideos.initialize()
        if (maxFeatureController.surfacingAppOpen.isAppOpenAdsEligibleInTheSession()) {
            maxAppOpen.initialize()
        }
    }

    private fun checkAndInitNetworks() {
        Logger.d("Mediation: Max:", "MaxController: checkAndInitNetworks")
        // Any one eligible format is enough to initialize maxAdmon's network controller. This is
        // also the first read of the lazy maxAmazon within this class, so it is built here, after
        // the SDK init callback.
        if (maxAmazon.isBannerEligible || maxAmazon.isInterstitialEligible || maxAmazon.isRewardedVideoEligible) {
            maxAmazon.initialize()
        }
    }

    private fun handleBannerShow() {
        // Replays a pending showBanner. It runs after SDK init and on every resume, so a banner
        // requested before init appears once init completes. A banner that was showing is shown
        // again on resume unless hideBanner was called in between.
        if (shouldShowBanner) {
            showBanner()
        }
    }

    // sdk is updating consent value here
    private fun updateConsent(hasConsent: Boolean) {
        // Maps the boolean onto grantConsent or revokeConsent. Both are public overrides, so
        // consent can also change after init without passing through here.
        Logger.d("Mediation: Max:", "MaxController: updateConsent: hasConsent - $hasConsent")

        if (hasConsent) {
            grantConsent()
        } else {
            revokeConsent()
        }
    }

    /**
     * Logs the id and returns at once. The work runs on ExecutorUtil's default executor and calls
     * the two-argument updateUserIdentifier with this controller, which is a different overload
     * from this method.
     */
    override fun updateUserIdentifier(userId: String) {
        Logger.d("Mediation: Max:", "MaxController: updateUserIdentifier - $userId")
        // The id is set on the default executor. A failure is logged and not rethrown, so callers
        // never see it.
        ExecutorUtil.launchDefault(
            {
                updateUserIdentifier(userId, this@MaxController)
            },
            { exception ->
                Logger.e(
                    "Mediation: Max:",
                    "MaxController: Could not set user sync id - $userId",
                    exception
                )
            }
        )
    }

    // it is called in updateConsent function
    override fun grantConsent() {
        // Tracks the requested value before calling the SDK, and the SDK's own hasUserConsent
        // after the call, so the two consent events can be compared.
        Logger.d("Mediation: Max:", "MaxController: grantConsent")
        // track consent
        AdmonMediation.instance.mediation.trackConsent(
            "max_mediation",
            "true",
            "",
            "",
            "",
            ""
        )

        // grant consent from max sdk
        maxPlatform.grantConsent()
        // track consent
        AdmonMediation.instance.mediation.trackConsentSdk(
            "max_mediation", maxPlatform.hasUserConsent().toString(),
            "", "",
            "", ""
        )
    }

    // it is called in updateConsent function
    override fun revokeConsent() {
        // Mirrors grantConsent: "false" is tracked as the requested value, and the SDK's consent
        // is read back after revokeConsent.
        Logger.d("Mediation: Max:", "MaxController: revokeConsent")
        // track consent
        AdmonMediation.instance.mediation.trackConsent(
            "max_mediation",
            "false",
            "",
            "",
            "",
            ""
        )

        // revoke consent from max sdk
        maxPlatform.revokeConsent()

        // track consent
        AdmonMediation.instance.mediation.trackConsentSdk(
            "max_mediation",
            maxPlatform.hasUserConsent().toString(),
            "",
            "",
            "",
            ""
        )
    }

    // banner
    override fun showBanner(): Boolean {
        // The request is recorded before the init check. A call before SDK init therefore returns
        // true, and the banner appears later through handleBannerShow.
        shouldShowBanner = true
        if (!initSdkComplete) {
            return true
        }
        Logger.d("Mediation: Max:", "MaxController: showBanner")
        return bannerController.show()
    }

    override fun hideBanner(): Boolean {
        // Clearing the flag first cancels a pending pre-init show. Before init this returns false
        // without touching the banner controller.
        shouldShowBanner = false
        if (!initSdkComplete) {
            return false
        }
        Logger.d("Mediation: Max:", "MaxController: hideBanner")
        return bannerController.hide()
    }

    // interstitial
    override fun getInterstitialPlacementNames(): List<String> {
        // Starts from the interstitial controller's names. Only when IT caching v3 is on does it
        // mix in the rewarded slots and RV_BACKFILL and then order the list by revenue. Callers
        // take the first available entry, so this order decides which unit is shown. Without IT
        // caching v3 the controller's order is returned unchanged.
        val interList = interstitialController.getInterstitialPlacementNames().toMutableList()
        if (maxFeatureController.itCachingV3.isFeatureEnabled()) {
            if (maxFeatureController.itCachingV3.isRewardedVideoInclusionEnabled()) {
                // The CPM floor filter applies only when the min-floor switch is set and no
                // interstitial is loaded. Otherwise VIDEO_1 and VIDEO_2 are both added without any
                // check.
                if (maxFeatureController.itCachingV3.getMinFloorSwitchForRv() && interstitialController.getLoadedAdUnitCount() == 0) {
                    // include RVs whose multiplied cpm reaches the cpm floor of the loaded bucket
                    val bucket = maxFeatureController.itCachingV3.getAdLoadedBucketData()
                    // A missing bucket or floor makes the threshold 0.0. Any rewarded slot passes
                    // that, including one with no AdUnit, whose CPM defaults to 0.0.
                    val adThreshold: Double =
                        if (bucket?.cpmFloor != null) {
                            bucket.cpmFloor.toDouble()
                        } else {
                            0.0
                        }
                    val rv1Data = getAdUnitForName("VIDEO_1")
                    val adRv1Cpm = (rv1Data?.revenue?.times(1000)) ?: 0.0
                    val multiplier = maxFeatureController.itCachingV3.getRewardedVideoInclusionMultipliers()
                    // Revenue is per impression, so it is scaled by 1000 to compare with the CPM
                    // floor. Example: revenue 0.004 gives a CPM of 4.0; with multiplier 1.5 that
                    // becomes 6.0, which passes a floor of 5, so VIDEO_1 is added.
                    val adRv1CpmMultiplied: Double = adRv1Cpm * multiplier

                    if (adRv1CpmMultiplied >= adThreshold) {
                        interList.add("VIDEO_1")
                    }
                    val rv2Data = getAdUnitForName("VIDEO_2")
                    val adRv2Cpm = (rv2Data?.revenue?.times(1000)) ?: 0.0
                    val adRv2CpmMultiplied = adRv2Cpm * multiplier

                    if (adRv2CpmMultiplied >= adThreshold) {
                        interList.add("VIDEO_2")
                    }
                } else {
                    interList.addAll(listOf("VIDEO_1", "VIDEO_2"))
                }
            }
            // RV_BACKFILL is added under its own switch, independent of rewarded video inclusion.
            if (maxFeatureController.itCachingV3.isRewardedVideoBackfillInclusionEnabled()) {
                interList.add("RV_BACKFILL")
            }

            // Simple sorting
            interList.sortWith { s1, s2 ->
                val rev1 = (
                    (getAdUnitForName(s1)?.revenue ?: 0.0) * if (s1 == "VIDEO_1" || s1 == "VIDEO_2") {
                        maxFeatureController.itCachingV3.getRewardedVideoInclusionMultipliers()
                    } else {
                        1.0
                    }
                    )
                val rev2 = (
                    (getAdUnitForName(s2)?.revenue ?: 0.0) * if (s2 == "VIDEO_1" || s2 == "VIDEO_2") {
                        maxFeatureController.itCachingV3.getRewardedVideoInclusionMultipliers()
                    } else {
                        1.0
                    }
                    )
                // Sorts in descending order of effective revenue. VIDEO_1 and VIDEO_2 are
                // multiplied by the inclusion multiplier; everything else, RV_BACKFILL included,
                // counts at face value, and unknown names count as 0.0 and sink to the end.
                // Example: INTERSTITIAL at 0.003 and VIDEO_1 at 0.0025 with multiplier 1.5
                // (0.00375) puts VIDEO_1 first. sortWith is stable, so ties keep their insertion
                // order.
                rev2.compareTo(rev1)
            }
        }

        // FOR DEBUGGING
        for (s in interList) {
            // Logs only names that resolve to an AdUnit. The returned list still contains
            // unresolved names, and callers skip them.
            val adUnit = getAdUnitForName(s)
            if (adUnit != null) {
                Logger.d(
                    "Mediation: Max:",
                    "MaxController: getInterstitialPlacementNames -> ${adUnit.name} : ${adUnit.revenue}"
                )
            }
        }

        return interList
    }

    override fun getInterstitialAdTypeNames(): List<String> {
        // Returns the interstitial controller's names only, without the rewarded slots and
        // RV_BACKFILL that getInterstitialPlacementNames can add, and without its sorting. The
        // AdType check and show methods use this list.
        return interstitialController.getInterstitialPlacementNames()
    }

    override fun isInterstitialPlacementAvailable(): Boolean {
        if (!initSdkComplete) {
            return false
        }
        Logger.d("Mediation: Max:", "MaxController: isInterstitialPlacementAvailable")
        // Walks the same ordered list that showInterstitialPlacement uses and returns true at the
        // first available unit. Availability is asked of the controller that owns the unit's
        // mediation ad type.
        val adUnits = getInterstitialPlacementNames()
        for (name in adUnits) {
            val adUnit = getAdUnitForName(name) ?: continue

            // Type 3 units are checked in the rewarded controller and type 1 units in the
            // interstitial controller. Other types, such as app open, are logged and skipped.
            // Names with no AdUnit have already been skipped before this point.
            when (adUnit.mediationAdType) {
                3 -> {
                    if (maxRewardedVideos.isAvailable(name)) return true
                }
                1 -> {
                    if (interstitialController.isAvailable(name)) return true
                }
                else -> {
                    Logger.e("Mediation: Max:", "isInterstitialPlacementAvailable placement not eligible")
                }
            }
        }

        return false
    }

    override fun isInterstitialAdTypeAvailable(): Boolean {
        if (!initSdkComplete) {
            return false
        }
        Logger.d("Mediation: Max:", "MaxController: isInterstitialAdTypeAvailable")
        // Only the interstitial controller is asked, so a loaded rewarded slot never makes this
        // true.
        val adUnits = getInterstitialAdTypeNames()
        for (name in adUnits) {
            if (interstitialController.isAvailable(name)) return true
        }
        return false
    }

    fun getInterstitialAdTypeLoadedCount(): Int {
        // Counts loaded units in the interstitial controller only. getInterstitialPlacementNames
        // uses the same count to decide whether the rewarded floor check applies.
        return interstitialController.getLoadedAdUnitCount()
    }

    fun getInterstitialAdTypeMaxLoadedCpm(): Double {
        // Starts from the interstitial controller's highest loaded CPM and, under IT caching v3,
        // raises it to any larger rewarded or RV_BACKFILL CPM. Example: controller CPM 3.0, and
        // VIDEO_1 revenue 0.002 (CPM 2.0) with multiplier 2 gives 4.0, so 4.0 is returned.
        // RV_BACKFILL is compared without the multiplier.
        var cpm = interstitialController.getMaxLoadedCpmCount()
        // if IT caching is enabled then RV also needs to be added
        if (maxFeatureController.itCachingV3.isFeatureEnabled()) {
            if (maxFeatureController.itCachingV3.isRewardedVideoInclusionEnabled()) {
                val multiplier = maxFeatureController.itCachingV3.getRewardedVideoInclusionMultipliers()
                val rv1Data = getAdUnitForName("VIDEO_1")
                val adRv1Cpm = (rv1Data?.revenue?.times(1000)) ?: 0.0
                val adRv1CpmMultiplied: Double = adRv1Cpm * multiplier
                if (adRv1CpmMultiplied > cpm) {
                    cpm = adRv1CpmMultiplied
                }
                val rv2Data = getAdUnitForName("VIDEO_2")
                val adRv2Cpm = (rv2Data?.revenue?.times(1000)) ?: 0.0
                val adRv2CpmMultiplied = adRv2Cpm * multiplier

                if (adRv2CpmMultiplied > cpm) {
                    cpm = adRv2CpmMultiplied
                }
            }
            if (maxFeatureController.itCachingV3.isRewardedVideoBackfillInclusionEnabled()) {
                val rvBackFillData = getAdUnitForName("RV_BACKFILL")
                val adRvBackFillCpm = (rvBackFillData?.revenue?.times(1000)) ?: 0.0
                if (adRvBackFillCpm > cpm) {
                    cpm = adRvBackFillCpm
                }
            }
        }
        return cpm
    }

    override fun showInterstitialPlacement(): Boolean {
        if (!initSdkComplete) {
            return false
        }
        Logger.d("Mediation: Max:", "MaxController: showInterstitialPlacement")

        // Only the first available placement in the ordered list is tried. If its show returns
        // false, the interpreted type is reset and the loop still stops, so no later placement is
        // attempted.
        var status = false
        val adUnits = getInterstitialPlacementNames()
        for (name in adUnits) {
            val adUnit = getAdUnitForName(name) ?: continue

            when (adUnit.mediationAdType) {
                3 -> {
                    if (maxRewardedVideos.isAvailable(name)) {
                        // Interpreted type 1 marks this as an interstitial slot even when the unit
                        // is owned by the rewarded controller;
                        // getMediationAdNameForInterpretedAdType maps 1 to INTERSTITIAL. The tag
                        // is set before show and undone when show fails.
                        maxRewardedVideos.setInterpretedAdType(name, 1)
                        status = maxRewardedVideos.show(name)
                        if (!status) {
                            maxRewardedVideos.resetInterpretedAdType()
                        }
                        break
                    }
                }
                1 -> {
                    if (interstitialController.isAvailable(name)) {
                        interstitialController.setInterpretedAdType(name, 1)
                        status = interstitialController.show(name)
                        if (!status) {
                            interstitialController.resetInterpretedAdType()
                        }
                        break
                    }
                }
                else -> {
                    Logger.e("Mediation: Max:", "showInterstitialPlacement placement not eligible")
                }
            }
        }

        if (!status) {
            // The decision maker is dereferenced with !!, so it must be set whenever an
            // interstitial show attempt fails, including when no placement was available at all.
            AdmonMediation.instance.mediation.singleMediationDecisionMaker!!.onAdDisplayFailed(
                "INTERSTITIAL",
                "Interstitial not available"
            )
        }

        return status
    }

    override fun showInterstitialAdType(): Boolean {
        if (!initSdkComplete) {
            return false
        }
        Logger.d("Mediation: Max:", "MaxController: isInterstitialAdTypeAvailable")
        var status = false
        val adUnits = getInterstitialAdTypeNames()
        for (name in adUnits) {
            // Same show pattern, restricted to the interstitial controller's names, so units owned
            // by the rewarded controller are never shown through this path.
            if (interstitialController.isAvailable(name)) {
                interstitialController.setInterpretedAdType(name, 1)
                status = interstitialController.show(name)
                if (!status) {
                    interstitialController.resetInterpretedAdType()
                }
                break
            }
        }
        if (!status) {
            AdmonMediation.instance.mediation.singleMediationDecisionMaker!!.onAdDisplayFailed(
                "INTERSTITIAL",
                "Interstitial not available"
            )
        }
        return status
    }

    // mid puzzle
    override fun getMidPuzzlePlacementNames(): List<String> {
        // Reuses the interstitial placement order. Unless the force close feature's
        // rvShownAsMidPuzzleFlag is set, the rewarded slots and the post-bid rewarded name are
        // removed; RV_BACKFILL and interstitial names stay.
        val interList = getInterstitialPlacementNames().toMutableList()
        if (!AdmonMediation.instance.featureController.getForceClose().rvShownAsMidPuzzleFlag) {
            interList.removeAll(
                listOf(
                    "VIDEO_1",
                    "VIDEO_2",
                    PostBidConstants.PB_REWARDED_AD_UNIT_NAME
                )
            )
        }

        return interList
    }

    override fun isMidPuzzlePlacementAvailable(): Boolean {
        if (!initSdkComplete) {
            Logger.d("Mediation: Max:", "MaxController: MidPuzzleAds: SDK initialization not complete")
            return false
        }

        // The first eligible placement in the list decides the availability
        val adUnits = getMidPuzzlePlacementNames()
        Logger.d(
            "Mediation: Max:",
            "MaxController: MidPuzzleAds: placement names to check: $adUnits"
        )

        for (name in adUnits) {
            val adUnit = getAdUnitForName(name) ?: continue

            // Units of any other type, such as app open, are logged and the loop moves to the next
            // name.
            when (adUnit.mediationAdType) {
                3 -> {
                    Logger.d(
                        "Mediation: Max:",
                        "MaxController: MidPuzzleAds: checking rewarded video availability for: $name"
                    )
                    return maxRewardedVideos.isAvailable(name)
                }
                1 -> {
                    Logger.d(
                        "Mediation: Max:",
                        "MaxController: MidPuzzleAds: checking interstitial availability for: $name"
                    )
                    return interstitialController.isAvailable(name)
                }
                else -> {
                    Logger.e(
                        "Mediation: Max:",
                        "MaxController: MidPuzzleAds: placement not eligible: $name"
                    )
                }
            }
        }

        Logger.d(
            "Mediation: Max:",
            "MaxController: MidPuzzleAds: no eligible placements available"
        )
        return false
    }

    override fun showMidPuzzlePlacement(): Boolean {
        if (!initSdkComplete) {
            Logger.d("Mediation: Max:", "MaxController: MidPuzzleAds: SDK initialization not complete")
            return false
        }

        // Show the first available placement in the list
        val adUnits = getMidPuzzlePlacementNames()
        Logger.d(
            "Mediation: Max:",
            "MaxController: MidPuzzleAds: available placement names: $adUnits"
        )
        // Same flow as the interstitial show, but units are tagged with interpreted type 5. The
        // display, failure, click and hidden callbacks send units with gamePlacement 5 to
        // midPuzzleController.
        var status = false
        for (name in adUnits) {
            val adUnit = getAdUnitForName(name) ?: continue

            when (adUnit.mediationAdType) {
                3 -> {
                    if (maxRewardedVideos.isAvailable(name)) {
                        Logger.d(
                            "Mediation: Max:",
                            "MaxController: MidPuzzleAds: rewarded video available for: $name, attempting to show"
                        )
                        maxRewardedVideos.setInterpretedAdType(
                            name,
                            5
                        )
                        status = maxRewardedVideos.show(name)
                        Logger.d(
                            "Mediation: Max:",
                            "MaxController: MidPuzzleAds: rewarded video show result: $status"
                        )
                        if (!status) {
                            maxRewardedVideos.resetInterpretedAdType()
                        }
                        break
                    }
                }
                1 -> {
                    if (interstitialController.isAvailable(name)) {
                        Logger.d(
                            "Mediation: Max:",
                            "MaxController: MidPuzzleAds: interstitial available for: $name, attempting to show"
                        )
                        interstitialController.setInterpretedAdType(
                            name,
                            5
                        )
                        status = interstitialController.show(name)
                        Logger.d(
                            "Mediation: Max:",
                            "MaxController: MidPuzzleAds: interstitial show result: $status"
                        )
                        if (!status) {
                            interstitialController.resetInterpretedAdType()
                        }
                        break
                    }
                }
                else -> {
                    Logger.e(
                        "Mediation: Max:",
                        "MaxController: MidPuzzleAds: placement not eligible: $name"
                    )
                }
            }
        }

        // The failure is reported as MID_INTERSTITIAL, the same name that
        // getMediationAdNameForInterpretedAdType gives type 5.
        if (!status) {
            Logger.d(
                "Mediation: Max:",
                "MaxController: MidPuzzleAds: failed to show any mid puzzle ad, firing display failed callback"
            )
            AdmonMediation.instance.mediation.singleMediationDecisionMaker!!.onAdDisplayFailed(
                "MID_INTERSTITIAL",
                "MidPuzzleAd not available"
            )
        }
        return status
    }

    // rewarded video
    override fun getRewardedVideoPlacementNames(): List<String> {
        // The three rewarded names always start the list. With RV caching, the interstitial
        // controller's rewarded-eligible names are appended (nulls dropped), and the whole list is
        // ordered by raw revenue, highest first, with no multiplier. Without RV caching the fixed
        // order VIDEO_1, VIDEO_2, RV_BACKFILL stands.
        val interList =
            mutableListOf("VIDEO_1", "VIDEO_2", "RV_BACKFILL")
        // add IT placements as well to the list if RV caching is enabled then we need to add inter names and sort it
        val rvCachingFlow = AdmonMediation.instance.featureController.getRvCaching()
        if (rvCachingFlow.isFeatureEnabled()) {
            // adding names of caching interstitials
            interList.addAll(interstitialController.getRewardedVideoPlacementNames().filterNotNull())

            if (interList.size > 1) {
                // Simple sorting
                interList.sortWith { s1, s2 ->
                    val rev1 = getAdUnitForName(s1)?.revenue ?: 0.0
                    val rev2 = getAdUnitForName(s2)?.revenue ?: 0.0
                    // Descending order, since rev2 is compared with rev1. Example: an interstitial
                    // name at 0.006 goes before VIDEO_1 at 0.004. Names with no AdUnit count as
                    // 0.0 and move to the end.
                    rev2.compareTo(rev1)
                }
            }
        }
        // FOR DEBUGGING
        for (s in interList) {
            val adUnit = getAdUnitForName(s)
            if (adUnit != null) {
                Logger.d(
                    "Mediation: Max:",
                    "MaxController: getRewardedVideoPlacementNames -> ${adUnit.name} : ${adUnit.revenue}"
                )
            }
        }
        return interList
    }

    /**
     * Fixed rewarded slots only; RV_BACKFILL and interstitial units are not part of the AdType
     * path.
     */
    override fun getRewardedVideoAdTypeNames(): List<String> {
        return listOf(
            "VIDEO_1",
            "VIDEO_2"
        )
    }

    override fun isRewardedVideoPlacementAvailable(): Boolean {
        if (!initSdkComplete) {
            return false
        }
        Logger.d("Mediation: Max:", "MaxController: isRewardedVideoPlacementAvailable")
        // Uses the revenue-ordered rewarded list and each unit's owning controller. With RV
        // caching on, a loaded interstitial unit can therefore make rewarded video available.
        val adUnits = getRewardedVideoPlacementNames()
        for (name in adUnits) {
            val adUnit = getAdUnitForName(name) ?: continue

            when (adUnit.mediationAdType) {
                3 -> {
                    if (maxRewardedVideos.isAvailable(name)) return true
                }
                1 -> {
                    if (interstitialController.isAvailable(name)) return true
                }
                else -> {
                    Logger.e("Mediation: Max:", "isRewardedVideoPlacementAvailable placement not eligible")
                }
            }
        }

        return false
    }

    override fun isRewardedVideoAdTypeAvailable(): Boolean {
        if (!initSdkComplete) {
            return false
        }
        Logger.d("Mediation: Max:", "MaxController: isRewardedVideoAdTypeAvailable")
        val adUnits = getRewardedVideoAdTypeNames()
        for (name in adUnits) {
            if (maxRewardedVideos.isAvailable(name)) return true
        }
        return false
    }

    override fun showRewardedVideoPlacement(): Boolean {
        if (!initSdkComplete) {
            return false
        }
        Logger.d("Mediation: Max:", "MaxController: showRewardedVideo")

        var status = false
        val adUnits = getRewardedVideoPlacementNames()
        for (name in adUnits) {
            val adUnit = getAdUnitForName(name) ?: continue

            when (adUnit.mediationAdType) {
                3 -> {
                    if (maxRewardedVideos.isAvailable(name)) {
                        // Interpreted type 3 tags the unit as a rewarded slot. onUserRewarded only
                        // rewards units owned by the rewarded controller, so onAdHidden runs the
                        // reward logic itself for units of other owners shown this way.
                        maxRewardedVideos.setInterpretedAdType(name, 3)
                        status = maxRewardedVideos.show(name)
                        if (!status) {
                            maxRewardedVideos.resetInterpretedAdType()
                        }
                        break
                    }
                }
                1 -> {
                    if (interstitialController.isAvailable(name)) {
                        // An interstitial-owned unit shown here is still tagged 3, so its close
                        // goes through the reward-then-hide branch of onAdHidden.
                        interstitialController.setInterpretedAdType(name, 3)
                        status = interstitialController.show(name)
                        if (!status) {
                            interstitialController.resetInterpretedAdType()
                        }
                        break
                    }
                }
                else -> {
                    Logger.e("Mediation: Max:", "showRewardedVideo placement not eligible")
                }
            }
        }

        // Reported as REWARDED when nothing was shown, with the same !! requirement on the
        // decision maker as the interstitial path.
        if (!status) {
            AdmonMediation.instance.mediation.singleMediationDecisionMaker!!.onAdDisplayFailed(
                "REWARDED",
                "Rewarded Video not available"
            )
        }

        return status
    }

    override fun showRewardedVideoAdType(): Boolean {
        if (!initSdkComplete) {
            return false
        }
        Logger.d("Mediation: Max:", "MaxController: showRewardedVideoAdType")
        var status = false
        // Checks only VIDEO_1 and VIDEO_2, through the rewarded controller. The first available
        // slot wins, and a failed show is not retried with the other slot.
        val adUnits = getRewardedVideoAdTypeNames()
        for (name in adUnits) {
            if (maxRewardedVideos.isAvailable(name)) {
                maxRewardedVideos.setInterpretedAdType(name, 3)
                status = maxRewardedVideos.show(name)
                if (!status) {
                    maxRewardedVideos.resetInterpretedAdType()
                }
                break
            }
        }
        if (!status) {
            AdmonMediation.instance.mediation.singleMediationDecisionMaker!!.onAdDisplayFailed(
                "REWARDED",
                "Rewarded Video not available"
            )
        }
        return status
    }

    // app open
    private fun showAppOpen(): Boolean {
        // Called only from onAppResume. It walks getAppOpenPlacementNames: app open units are
        // shown directly with no interpreted type, while interstitial-owned units are tagged with
        // 4.
        if (!initSdkComplete) {
            return false
        }
        Logger.d("Mediation: Max:", "MaxController: showAppOpen")

        var status = false
        val adUnits = getAppOpenPlacementNames()
        for (name in adUnits) {
            val adUnit = getAdUnitForName(name) ?: continue

            when (adUnit.mediationAdType) {
                // An unavailable app open unit is logged and skipped, and the loop tries the next
                // name. An available one ends the loop even if its show fails.
                4 -> {
                    if (!maxAppOpen.isAvailable(name)) {
                        Logger.d(
                            "Mediation: Max:",
                            "showAppOpen placement not eligible"
                        )
                        continue
                    }
                    status = maxAppOpen.show(name)
                    break
                }
                1 -> {
                    if (interstitialController.isAvailable(name)) {
                        interstitialController.setInterpretedAdType(name, 4)
                        status = interstitialController.show(name)
                        if (!status) {
                            interstitialController.resetInterpretedAdType()
                        }
                        break
                    }
                }
                else -> {
                    Logger.e("Mediation: Max:", "showAppOpen placement not eligible")
                }
            }
        }

        // Besides the display failure, a not_available event is tracked with the current screen
        // and whether the device is online.
        if (!status) {
            // track ad for not available event
            AdmonMediation.instance.mediation.trackAd(
                "app_open",
                "not_available",
                AdmonMediation.instance.applicationData.screen,
                "" + DeviceUtil.isOnline(),
                "",
                ""
            )
            AdmonMediation.instance.mediation.singleMediationDecisionMaker!!.onAdDisplayFailed(
                "APP_OPEN",
                "App Open not available"
            )
        }

        return status
    }

    private fun getAppOpenPlacementNames(): List<String> {
        // APP_OPEN always starts the list. Interstitial names and RV_BACKFILL join when the IT
        // compare switch is on or the feature allows interstitials as app open. The sort runs only
        // with the compare switch, so otherwise APP_OPEN keeps first place.
        val interList = mutableListOf("APP_OPEN")

        if (maxFeatureController.surfacingAppOpen.appOpenITCompareSwitch || maxFeatureController.surfacingAppOpen.canShowITOrVIAsAppOpen()) {
            interList.addAll(interstitialController.getAppOpenPlacementNames().filterNotNull())
            interList.add("RV_BACKFILL")
        }

        if (maxFeatureController.surfacingAppOpen.appOpenITCompareSwitch) {
            // Simple sorting
            interList.sortWith { s1, s2 ->
                val bidDataMultiplier1 = if (s1 == "INTERSTITIAL" || s1 == "RV_BACKFILL") {
                    maxFeatureController.surfacingAppOpen.appOpenITMultiplier
                } else {
                    1.0
                }
                // Only the literal names INTERSTITIAL and RV_BACKFILL get appOpenITMultiplier;
                // other interstitial names count at face value. Example: APP_OPEN at 0.003 against
                // INTERSTITIAL at 0.0025 with multiplier 1.5 (0.00375) puts INTERSTITIAL first;
                // with multiplier 1.0, APP_OPEN stays ahead.
                val rev1 = bidDataMultiplier1 * (getAdUnitForName(s1)?.revenue ?: 0.0)

                val bidDataMultiplier2 = if (s2 == "INTERSTITIAL" || s2 == "RV_BACKFILL") {
                    maxFeatureController.surfacingAppOpen.appOpenITMultiplier
                } else {
                    1.0
                }
                val rev2 = bidDataMultiplier2 * (getAdUnitForName(s2)?.revenue ?: 0.0)
                rev2.compareTo(rev1)
            }
        }

        // FOR DEBUGGING
        for (s in interList) {
            val adUnit = getAdUnitForName(s)
            if (adUnit != null) {
                Logger.d(
                    "Mediation: Max:",
                    "MaxController: getAppOpenPlacementNames -> ${adUnit.name} : ${adUnit.revenue}"
                )
            }
        }

        return interList
    }

    override fun isPlacementPlaying(): Boolean {
        // Only the interstitial, rewarded and app open controllers are asked; banner and mid
        // puzzle state play no part here.
        return (
            interstitialController.isPlacementPlaying() ||
                maxRewardedVideos.isPlacementPlaying() ||
                maxAppOpen.isPlacementPlaying()
            )
    }

    override fun showMediationDebugger() {
        maxPlatform.showMediationDebugger()
    }

    // Checks if any adunit needs to be reloaded and reloads it
    private suspend fun checkAndReload() {
        // Runs on the default executor after an ad with gamePlacement 1 closes (see onAdHidden),
        // and only with IT caching v3. It walks all known names from lowest revenue up. It reloads
        // loaded units on the feature's reload list whose CPM is below the interstitial or
        // rewarded threshold, stopping once the feature's reload count of checked units is used
        // up.
        Logger.d("Mediation: Max:", "MaxController: MaxMultipleInterstitials: checkAndReload")

        if (!maxFeatureController.itCachingV3.isFeatureEnabled()) {
            return
        }

        // Adunits to check for reload
        val adUnitsToCheck: List<String> = maxFeatureController.itCachingV3.getReloadAdUnits()

        // Number of adunits to reload
        var reloadAdUnitCount = maxFeatureController.itCachingV3.getReloadAdUnitCount()
        // A count of zero or an empty reload list ends the check here, with no tracking.
        if (reloadAdUnitCount == 0 || adUnitsToCheck.isEmpty()) {
            return
        }
        val itCachingDataManager = maxFeatureController.itCachingV3
        // Cpm thresholds for both it and rv placements
        val itThreshold = itCachingDataManager.getReloadCpmThresholdForIt()
        val rvThreshold = itCachingDataManager.getReloadCpmThresholdForRv()

        // first ask which name has low cpm than the threshold
        val adUnits = getNameToAdUnitMap().keys.toMutableList()

        // First order by revenue
        adUnits.sortWith { s, s2 ->
            val adData = getAdUnitForName(s)?.revenue ?: 0.0
            val adData2 = getAdUnitForName(s2)?.revenue ?: 0.0
            // Ascending order, so the cheapest loaded units use up the reload budget first.
            adData.compareTo(adData2)
        }
        // Reload the loaded ads whose cpm is below the threshold
        for (name in adUnits) {
            // Names not on the feature's list are passed over without using the budget. Listed
            // units that are not loaded are skipped the same way.
            if (adUnitsToCheck.contains(name)) {
                val adUnit = getAdUnitForName(name) ?: continue
                if (!adUnit.loaded) {
                    continue
                }
                if (name.contains("INTERSTITIAL", true)) {
                    Logger.d(
                        "Mediation: Max:",
                        "MaxController: MaxMultipleInterstitials: checkAndReload: name - $name cpm - ${adUnit.revenue * 1000} threshold - ${itThreshold}"
                    )
                    val reloadStatus: String
                    val adCpm = adUnit.revenue * 1000
                    if (adCpm < itThreshold) {
                        // call reload
                        interstitialController.reload(adUnit.name)
                        reloadStatus = "success"
                    } else {
                        reloadStatus = "fail"
                    }
                    // The budget drops for every checked unit, whether it was reloaded or not. A
                    // count of 1 therefore stops the walk after the first loaded listed unit.
                    reloadAdUnitCount--
                    val cpmAndThreshold = "" + adCpm + "@" + itThreshold
                    val creativeId =
                        adUnit.adUnitId + "@" + adUnit.name
                    AdmonMediation.instance.mediation.trackAd(
                        "multiple_interstitials",
                        "ad_destroy",
                        reloadStatus,
                        "ad_shown",
                        cpmAndThreshold,
                        creativeId
                    )
                } else if ((name == "VIDEO_1" || name == "VIDEO_2") &&
                    maxFeatureController.itCachingV3.isRewardedVideoInclusionEnabled()
                ) {
                    // Handling for rewarded videos
                    Logger.d(
                        "Mediation: Max:",
                        "MaxController: MaxMultipleInterstitials: checkAndReload: name - $name cpm - ${adUnit.revenue * 1000} threshold - ${rvThreshold}"
                    )
                    // call reload

                    val reloadStatus: String
                    val adCpm = adUnit.revenue * 1000
                    // VIDEO_1 and VIDEO_2 are checked against the rewarded threshold, and only
                    // when rewarded inclusion is on. Other names, RV_BACKFILL included, are never
                    // reloaded here.
                    if (adCpm < rvThreshold) {
                        maxRewardedVideos.reload(adUnit.name)
                        reloadStatus = "success"
                    } else {
                        reloadStatus = "fail"
                    }
                    reloadAdUnitCount--
                    val cpmAndThreshold = "" + adCpm + "@" + rvThreshold
                    val creativeId =
                        adUnit.adUnitId + "@" + adUnit.name
                    AdmonMediation.instance.mediation.trackAd(
                        "multiple_interstitials",
                        "ad_destroy",
                        reloadStatus,
                        "ad_shown",
                        cpmAndThreshold,
                        creativeId
                    )
                }
            }

            // Checked after every name, including skipped ones. A negative starting count passes
            // the early return and stops the loop after the first name.
            if (reloadAdUnitCount <= 0) {
                break
            }
        }
    }

    /******** Common helper functions for MaxController class *********/
    fun getAdUnitForName(placementName: String): AdUnit? {
        // Resolves a placement name across all four controllers. The merged map is rebuilt on each
        // call, so sorts that call this for every comparison repeat that work each time.
        return getNameToAdUnitMap()[placementName]
    }

    /**
     * Later putAll calls overwrite earlier ones. For a name present in more than one controller,
     * app open wins, then rewarded, then interstitial, then banner. The result is a new map:
     * changing it does not touch the controllers' maps, though the AdUnit objects are shared.
     */
    private fun getNameToAdUnitMap(): HashMap<String, AdUnit?> {
        val map: MutableMap<String, AdUnit?> = mutableMapOf()
        map.putAll(bannerController.getNameToAdUnitMap())
        map.putAll(interstitialController.getNameToAdUnitMap())
        map.putAll(maxRewardedVideos.getNameToAdUnitMap())
        map.putAll(maxAppOpen.getNameToAdUnitMap())
        return HashMap(map)
    }

    override fun getAdUnitForAdUnitId(adUnitId: String): AdUnit? {
        // Searches rewarded, interstitial, banner and app open in that order and returns the first
        // match. It returns null when no controller knows the id; the callbacks that look up a
        // unit log that case and return.
        var adUnit = maxRewardedVideos.getAdUnitForAdUnitId(adUnitId)
        if (adUnit == null) adUnit = interstitialController.getAdUnitForAdUnitId(adUnitId)
        if (adUnit == null) adUnit = bannerController.getAdUnitForAdUnitId(adUnitId)
        if (adUnit == null) adUnit = maxAppOpen.getAdUnitForAdUnitId(adUnitId)
        return adUnit
    }

    private fun getMediationAdTypeForAdUnitId(adUnitId: String): Int {
        // Derives the ad type from which controller has a name for the id: banner 2, interstitial
        // 1, rewarded 3, app open 4. Banner is checked first here, whereas getAdUnitForAdUnitId
        // checks rewarded first. An unknown id gives -1, which matches no branch in any callback's
        // when.
        val bannerAdName = bannerController.getNameForAdUnitId(adUnitId)
        if (MediationUtil.isValidString(bannerAdName)) {
            return 2
        }

        val interAdName = interstitialController.getNameForAdUnitId(adUnitId)
        if (MediationUtil.isValidString(interAdName)) {
            return 1
        }

        val rvAdName = maxRewardedVideos.getNameForAdUnitId(adUnitId)
        if (MediationUtil.isValidString(rvAdName)) {
            return 3
        }

        val appOpenAdName = maxAppOpen.getNameForAdUnitId(adUnitId)
        if (MediationUtil.isValidString(appOpenAdName)) {
            return 4
        }

        Logger.e("Mediation: Max:", "MaxController: adUnitId not found to be any mediation ad type")

        return -1
    }

    /**
     * Maps interpreted ad types 1 to 5 to the ad names used in display failure reports. Any other
     * value is logged and gives an empty string.
     */
    private fun getMediationAdNameForInterpretedAdType(interpretedAdType: Int): String {
        when (interpretedAdType) {
            1 ->
                return "INTERSTITIAL"
            2 ->
                return "BANNER"
            3 ->
                return "REWARDED"
            4 ->
                return "APP_OPEN"
            5 ->
                return "MID_INTERSTITIAL"
            else -> {
                Logger.e(
                    "Mediation: Max:",
                    "MaxController: mediation ad name not found for mediation ad type"
                )
            }
        }
        return ""
    }

    /**
     * Stores the AdUnit in the controller that matches its mediationAdType, cast to that
     * controller's subtype. A mismatched subtype throws ClassCastException, which is caught and
     * logged. Unknown types are ignored.
     */
    fun updateNameToAdUnitMap(adUnit: AdUnit) {
        try {
            when (adUnit.mediationAdType) {
                1 -> {
                    interstitialController.updateNameToAdUnitMap(adUnit.name, adUnit as AdUnitIt)
                }
                2 -> {
                    bannerController.updateNameToAdUnitMap(adUnit.name, adUnit as AdUnitBanner)
                }
                3 -> {
                    maxRewardedVideos.updateNameToAdUnitMap(adUnit.name, adUnit as AdUnitRv?)
                }
                4 -> {
                    maxAppOpen.updateNameToAdUnitMap(adUnit.name, adUnit as AdUnitAo)
                }
            }
        } catch (e: Exception) {
            Logger.e("Mediation: Max:", "Could not update AdUnit map from MaxController")
        }
    }

    /**
     * Builds the count list sent with memory tracking on load, view and close: banner units
     * initialised, then interstitial units initialised, then a fixed third entry.
     */
    private fun getAdUnitCounts(): List<Int> {
        val adUnitCountList: MutableList<Int> = ArrayList()

        adUnitCountList.add(bannerController.getNumberOfAdUnitsInitialised()) // for banner
        adUnitCountList.add(interstitialController.getNumberOfAdUnitsInitialised()) // for interstitial
        adUnitCountList.add(3)

        return adUnitCountList
    }

    /******** Common app pause and resume lifecycle functions *********/
    override fun onAppPause() {
        // Features are paused before the banner controller.
        maxFeatureController.appPause()
        bannerController.appPause()
    }

    /**
     * Order on resume: features first, then the banner replay and timers, then the optional app
     * open, then the missing-close report. App open runs only when the game allows it and the
     * surfacing feature says the session is eligible and it can show now.
     */
    override fun onAppResume() {
        maxFeatureController.appResume()
        // show banner if it was showing
        handleBannerShow()

        // resume timers for banner view event
        bannerController.appResume()

        // show app open ads
        if (AdmonMediation.instance.admonConfig.getGameStatusToShowAppOpen()) {
            if (maxFeatureController.surfacingAppOpen.isAppOpenAdsEligibleInTheSession() && maxFeatureController.surfacingAppOpen.canShowAppOpen() ) {
                showAppOpen()
            }
        }

        // reset the screen recorded at app pause
        AdmonMediation.instance.mediation.mediationData.screenAfterAppPause = ""

        // Report a missing close callback for a shown interstitial or rewarded ad
        if (MediationUtil.isAndroid()) {
            // Android only. If an interstitial or rewarded display was recorded without a close,
            // the close logic runs now with the stored MaxAdInfo and the close flag is set, so a
            // late onAdHidden skips it. The interstitial case is checked first, and only one case
            // is handled per resume.
            if (interstitialShownReported && !interstitialCloseReported && displayedMaxAdInfo != null) {
                // Notify close callback for interstitial
                interstitialController.onAdHiddenLogic(displayedMaxAdInfo!!)
                interstitialCloseReported = true
            } else if (rewardedShownReported && !rewardedCloseReported && displayedMaxAdInfo != null) {
                // Notify close callback for rewarded
                maxRewardedVideos.onAdHiddenLogic(displayedMaxAdInfo!!)
                rewardedCloseReported = true
            }
        }

        val adIsPlaying = isPlacementPlaying()
        if (adIsPlaying) {
            if (interstitialController.isPlacementPlaying()) {
                return
            }
            if (maxRewardedVideos.isPlacementPlaying()) {
                return
            }
            if (maxAppOpen.isPlacementPlaying()) {
                return
            }
        }
    }

    fun onPuzzleClear() {
        maxFeatureController.onPuzzleClear()
    }

    // MAX AD requested
    fun onAdRequestStarted(adUnitId: String) {
        // Unknown ids are logged and dropped before any tracking or feature notification.
        val adUnit = getAdUnitForAdUnitId(adUnitId)
        if (adUnit == null) {
            Logger.e("Mediation: Max:", "MaxController: adUnit not present  in onAdRequestStarted. AdUnitId - $adUnitId")
            return
        }
        Logger.d(
            "Mediation: Max:",
            "MaxController: Ad request started - " + adUnit.name
        )

        if (adUnit.mediationAdType != 2) {
            // Banner requests are not tracked here. The creative id joins the id and the request
            // count with "@@@": id abc with requestCount 3 gives "abc@@@3".
            val creativeId = adUnit.adUnitId + "@@@" + adUnit.requestCount
            AdmonMediation.instance.mediation.trackAdWithAdUnit(
                adUnit,
                "request_start",
                "success",
                "",
                creativeId
            )
        }

        // The feature controller is told by placement name, banners included.
        AdmonMediation.instance.featureController.onAdRequest(adUnit.name)
    }

    // MAX AD received
    fun onAdLoaded(maxAd: MaxAdInfo) {
        // Tracks the load, except for banners, whose controller tracks it. It updates the custom
        // adapter counters for every type and hands the ad to the owning controller. Memory
        // tracking is sent for interstitial and rewarded owners, and the feature controller is
        // told last.
        val adUnit = getAdUnitForAdUnitId(maxAd.adUnitId)
        if (adUnit == null) {
            Logger.e(
                "Mediation: Max:", "MaxController: adUnit not present in onAdLoaded. AdUnitId - ${maxAd.adUnitId}"
            )
            return
        }

        Logger.d(
            "Mediation: Max:",
            "MaxController: Ad loaded - " + adUnit.name
        )

        // track ad
        if (adUnit.mediationAdType != 2) {
            // track ad
            val timeSinceFields = "" + adUnit.adTimeSinceRequest + "@" + adUnit.adTimeSinceLoad
            // Joins the network name with the CPM: revenue is scaled by 1000 and formatted with
            // %.6f. For example, revenue 0.00123 becomes a CPM of 1.23 before formatting.
            val networkFieldCharges =
                "" + maxAd.networkName + "@" + MediationUtil.formatStringDouble((maxAd.revenue * 1000), "%.6f")
            // Fields joined by "@": id, network placement, waterfall name (empty when null) and
            // request count.
            val creativeId = adUnit.adUnitId + "@" + maxAd.networkPlacement +
                "@" + (maxAd.waterfallName ?: "") +
                "@" + adUnit.requestCount
            AdmonMediation.instance.mediation.trackAdWithAdUnit(
                adUnit,
                "load",
                timeSinceFields,
                networkFieldCharges,
                creativeId
            )
        }

        // increment count in custom adapter data
        CustomAdapterController.instance.incrementLoadCountForAdUnit(adUnit.adUnitId)
        ExternalCustomAdapterController.instance.fireRequestTrackingForExternalFlowLogic(
            adUnit.mediationAdType,
            adUnit.adUnitId,
            true
        )

        // get ad type meta data
        val adType = getMediationAdTypeForAdUnitId(maxAd.adUnitId)

        // specific logic for banner, interstitial, and video
        when (adType) {
            // Routed by getMediationAdTypeForAdUnitId, which searches banner first. An id that no
            // controller names gives -1 and reaches no branch.
            1 -> {
                interstitialController.onAdLoaded(maxAd)
            }
            2 -> {
                // track ad is taken care of in banner
                bannerController.onAdLoaded(maxAd)
            }
            3 -> {
                maxRewardedVideos.onAdLoaded(maxAd)
            }
            4 -> {
                maxAppOpen.onAdLoaded(maxAd)
            }
        }

        // Memory tracking
        if (adType == 1 ||
            adType == 3
        ) {
            // Memory is tracked only for interstitial and rewarded owners.
            AdmonMediation.instance.featureController.getMemoryTracking().sendTracking(
                adUnit,
                "load",
                getAdUnitCounts()
            )
        }

        // notifying to feature manager
        AdmonMediation.instance.featureController.onAdLoaded(adUnit.name)
    }

    // MAX AD load fail
    fun onAdLoadFailed(adUnitId: String, maxError: String, waterfallName: String?) {
        // Unlike loads, failures are tracked for banners too, then passed to the owner. The banner
        // handler takes no waterfall name.
        val adUnit = getAdUnitForAdUnitId(adUnitId)
        if (adUnit == null) {
            Logger.e("Mediation: Max:", "MaxController: adUnit not present  in onAdLoadFailed. AdUnitId - $adUnitId")
            return
        }
        Logger.d(
            "Mediation: Max:",
            "MaxController: Ad load failed - " + adUnit.name + " Error - " + maxError
        )

        // track ad
        val timeSinceFields = "" + adUnit.adTimeSinceRequest + "@" + adUnit.adTimeSinceLoad
        val error = MediationUtil.trimError(maxError)
        // The doubled "@" leaves an empty field where the load event has the network placement,
        // e.g. "abc@@wf@2". A null waterfall name gives "abc@@@2".
        val creativeId =
            adUnit.adUnitId + "@" + "@" + (waterfallName ?: "") + "@" + adUnit.requestCount
        AdmonMediation.instance.mediation.trackAdWithAdUnit(
            adUnit,
            "load_fail",
            timeSinceFields,
            error,
            creativeId
        )

        ExternalCustomAdapterController.instance.fireRequestTrackingForExternalFlowLogic(
            adUnit.mediationAdType,
            adUnit.adUnitId,
            false
        )

        // get ad type metadata
        val adType = getMediationAdTypeForAdUnitId(adUnitId)

        // specific function based on ad type
        when (adType) {
            1 -> {
                interstitialController.onAdLoadFailed(adUnitId, maxError, waterfallName)
            }
            2 -> {
                bannerController.onAdLoadFailed(adUnitId, maxError)
            }
            3 -> {
                maxRewardedVideos.onAdLoadFailed(adUnitId, maxError, waterfallName)
            }
            4 -> {
                maxAppOpen.onAdLoadFailed(adUnitId, maxError, waterfallName)
            }
        }

        // The feature controller is told last, by name.
        AdmonMediation.instance.featureController.onAdLoadFailed(adUnit.name)
    }

    // MAX AD Displayed
    fun onAdDisplayed(maxAd: MaxAdInfo) {
        // Tracks the view (except for banners), pauses iOS audio and tells the feature controller.
        // It then runs two routings: display logic chosen by owner and gamePlacement, and
        // displayed properties chosen by owner only. It ends by recording interstitial or rewarded
        // displays for the close checks.
        val adUnit = getAdUnitForAdUnitId(maxAd.adUnitId)
        if (adUnit == null) {
            Logger.e("Mediation: Max:", "MaxController: adUnit not present  in onAdDisplayed. AdUnitId - ${maxAd.adUnitId}")
            return
        }
        Logger.d(
            "Mediation: Max:",
            "MaxController: Ad view - " + adUnit.name
        )

        // track
        if (adUnit.mediationAdType != 2) {
            // track
            val timeSinceFields = "" + adUnit.adTimeSinceLoad + "@" + adUnit.adTimeSinceView + "@" +
                    adUnit.adTimeSinceGameViewRequest
            // The CPM is not formatted here, unlike in the load event.
            val networkFieldCharges = "" + maxAd.networkName + "@" + (maxAd.revenue * 1000)
            val creativeId = adUnit.adUnitId + "@" + maxAd.placement +
                "@" + (maxAd.waterfallName ?: "") +
                "@" + adUnit.requestCount + "@" + adUnit.gameViewRequestCount
            AdmonMediation.instance.mediation.trackAdWithAdUnit(
                adUnit,
                "view",
                timeSinceFields,
                networkFieldCharges,
                creativeId
            )
        }

        if (MediationUtil.isIOS()) {
            // to pause ios sounds
            AdmonMediation.instance.audioMediation.onAppPause()
        }

        // notify feature controller
        AdmonMediation.instance.featureController.onAdDisplayed(adUnit)

        val mediationAdType = getMediationAdTypeForAdUnitId(maxAd.adUnitId)
        // The owner (mediation ad type) and gamePlacement can differ. An interstitial-owned unit
        // shown in a rewarded slot has owner 1 and gamePlacement 3, so its display logic goes to
        // maxRewardedVideos while its properties stay with interstitialController.
        val interpretedAdType = adUnit.gamePlacement

        // get ad type metadata
        when (mediationAdType) {
            // For the interstitial owner, gamePlacement 3, 4 and 5 go to the rewarded, app open
            // and mid puzzle logic. Any other value, including 1, goes to the interstitial logic.
            1 -> {
                when (interpretedAdType) {
                    3 -> {
                        maxRewardedVideos.onAdDisplayedLogic(maxAd)
                    }
                    4 -> {
                        maxAppOpen.onAdDisplayedLogic(maxAd)
                    }
                    5 -> {
                        // Use midPuzzleController to show ad
                        midPuzzleController.onAdDisplayedLogic(maxAd)
                    }
                    else -> {
                        interstitialController.onAdDisplayedLogic(maxAd)
                    }
                }
            }
            2 -> {
                // tracking standardised for banner in banner class
            }
            // For the rewarded owner, 1, 4 and 5 are sent to other controllers' logic; every other
            // value stays with the rewarded logic.
            3 -> {
                when (interpretedAdType) {
                    1 -> {
                        interstitialController.onAdDisplayedLogic(maxAd)
                    }
                    4 -> {
                        maxAppOpen.onAdDisplayedLogic(maxAd)
                    }
                    5 -> {
                        // Use midPuzzleController to show ad
                        midPuzzleController.onAdDisplayedLogic(maxAd)
                    }
                    else -> {
                        maxRewardedVideos.onAdDisplayedLogic(maxAd)
                    }
                }
            }
            // The app open owner has no mid puzzle branch; 5, like any value other than 1 and 3,
            // falls to the app open logic.
            4 -> {
                when (interpretedAdType) {
                    1 -> {
                        interstitialController.onAdDisplayedLogic(maxAd)
                    }
                    3 -> {
                        maxRewardedVideos.onAdDisplayedLogic(maxAd)
                    }
                    else -> {
                        maxAppOpen.onAdDisplayedLogic(maxAd)
                    }
                }
            }
        }

        // Displayed properties are handled by the controller of the mediation ad type
        when (mediationAdType) {
            // Properties follow the owner only; banners get none here.
            3 -> {
                maxRewardedVideos.onAdDisplayedProperties(maxAd)
            }
            1 -> {
                interstitialController.onAdDisplayedProperties(maxAd)
            }
            4 -> {
                maxAppOpen.onAdDisplayedProperties(maxAd)
            }
        }

        // Memory tracking & sound tracking
        if (mediationAdType == 1 ||
            mediationAdType == 3
        ) {
            // Sound start and memory view events go out only for interstitial and rewarded owners,
            // with the track type taken from gamePlacement.
            val trackAdType = MediationUtil.getTrackAdType(adUnit.gamePlacement)
            AdmonMediation.instance.featureController.getSoundTracking().sendTracking(
                trackAdType,
                "start"
            )

            // memory tracking
            AdmonMediation.instance.featureController.getMemoryTracking().sendTracking(
                adUnit,
                "view",
                getAdUnitCounts()
            )
        }

        // remembered so onAppResume can report a missing close callback
        if (adUnit.gamePlacement == 1) {
            // App open and mid puzzle placements (gamePlacement 4 or 5) are not recorded, so
            // onAppResume never reports their close. A later interstitial or rewarded display
            // overwrites displayedMaxAdInfo.
            interstitialShownReported = true
            interstitialCloseReported = false
            displayedMaxAdInfo = maxAd
        }

        if (adUnit.gamePlacement == 3) {
            rewardedShownReported = true
            rewardedCloseReported = false
            displayedMaxAdInfo = maxAd
        }
    }

    // MAX AD Display failed
    fun onAdDisplayFailed(maxAd: MaxAdInfo, maxError: String) {
        // Tracks view_fail for every owner, banners included, then applies the same
        // owner-and-gamePlacement routing as onAdDisplayed. Failure properties go to the owner,
        // and banners have a single handler. Neither the close flags nor the feature controller
        // are touched.
        val adUnit = getAdUnitForAdUnitId(maxAd.adUnitId)
        if (adUnit == null) {
            Logger.e("Mediation: Max:", "MaxController: adUnit not present  in onAdDisplayFailed. AdUnitId - ${maxAd.adUnitId}")
            return
        }
        Logger.d(
            "Mediation: Max:",
            "MaxController: Ad view failed - " + adUnit.name
        )

        // track
        val timeSinceFields = "" + adUnit.adTimeSinceLoad + "@" + adUnit.adTimeSinceView + "@" + adUnit.adTimeSinceGameViewRequest
        // The second field carries the network name and the trimmed error instead of a CPM.
        val networkFieldCharges = "" + maxAd.networkName + "@" + MediationUtil.trimError(maxError)
        val creativeId = adUnit.adUnitId + "@" + maxAd.placement +
            "@" + (maxAd.waterfallName ?: "") +
            "@" + adUnit.requestCount + "@" + adUnit.gameViewRequestCount
        AdmonMediation.instance.mediation.trackAdWithAdUnit(
            adUnit,
            "view_fail",
            timeSinceFields,
            networkFieldCharges,
            creativeId
        )

        val interpretedAdType = adUnit.gamePlacement
        val mediationAdType = getMediationAdTypeForAdUnitId(maxAd.adUnitId)
        when (mediationAdType) {
            1 -> {
                when (interpretedAdType) {
                    3 -> {
                        maxRewardedVideos.onAdDisplayFailedLogic(maxAd, maxError)
                    }
                    4 -> {
                        maxAppOpen.onAdDisplayFailedLogic(maxAd, maxError)
                    }
                    5 -> {
                        // Using MidPuzzleController to do
                        midPuzzleController.onAdDisplayFailedLogic(maxAd, maxError)
                    }
                    else -> {
                        interstitialController.onAdDisplayFailedLogic(maxAd, maxError)
                    }
                }

                // Runs after the routed logic for every interstitial-owned unit, whatever its
                // gamePlacement.
                interstitialController.onAdDisplayFailedProperties(maxAd)
            }
            2 -> {
                bannerController.onAdDisplayFailed(maxAd, maxError)
            }
            3 -> {
                when (interpretedAdType) {
                    1 -> {
                        interstitialController.onAdDisplayFailedLogic(maxAd, maxError)
                    }
                    4 -> {
                        maxAppOpen.onAdDisplayFailedLogic(maxAd, maxError)
                    }
                    5 -> {
                        // Using MidPuzzleController to do
                        midPuzzleController.onAdDisplayFailedLogic(maxAd, maxError)
                    }
                    else -> {
                        maxRewardedVideos.onAdDisplayFailedLogic(maxAd, maxError)
                    }
                }

                maxRewardedVideos.onAdDisplayFailedProperties(maxAd)
            }
            4 -> {
                when (interpretedAdType) {
                    1 -> {
                        interstitialController.onAdDisplayFailedLogic(maxAd, maxError)
                    }
                    3 -> {
                        maxRewardedVideos.onAdDisplayFailedLogic(maxAd, maxError)
                    }
                    else -> {
                        maxAppOpen.onAdDisplayFailedLogic(maxAd, maxError)
                    }
                }

                maxAppOpen.onAdDisplayFailedProperties(maxAd)
            }
        }
    }

    // MAX AD click
    fun onAdClicked(maxAd: MaxAdInfo) {
        // Click tracking carries no timing field. Routing matches onAdDisplayed, with click
        // properties going to the owner and a single banner handler. The feature controller hears
        // of every click, banners included, with a fixed second argument of 1.
        val adUnit = getAdUnitForAdUnitId(maxAd.adUnitId)
        if (adUnit == null) {
            Logger.e("Mediation: Max:", "MaxController: adUnit not present  in onAdDisplayFailed. AdUnitId - ${maxAd.adUnitId}")
            return
        }
        Logger.d(
            "Mediation: Max:",
            "MaxController: Ad clicked - " + adUnit.name
        )

        // track
        val networkFieldCharges = maxAd.networkName
        // Fields joined by "@": id, Max placement, waterfall name (empty when null), request count
        // and game view request count.
        val creativeId = adUnit.adUnitId + "@" + maxAd.placement +
            "@" + (maxAd.waterfallName ?: "") +
            "@" + adUnit.requestCount + "@" + adUnit.gameViewRequestCount
        AdmonMediation.instance.mediation.trackAdWithAdUnit(
            adUnit,
            "click",
            "",
            networkFieldCharges,
            creativeId
        )

        val interpretedAdType = adUnit.gamePlacement
        val mediationAdType = getMediationAdTypeForAdUnitId(maxAd.adUnitId)
        when (mediationAdType) {
            1 -> {
                when (interpretedAdType) {
                    3 -> {
                        maxRewardedVideos.onAdClickedLogic(maxAd)
                    }
                    4 -> {
                        maxAppOpen.onAdClickedLogic(maxAd)
                    }
                    5 -> {
                        // Using MidPuzzleController to do
                        midPuzzleController.onAdClickedLogic(maxAd)
                    }
                    else -> {
                        interstitialController.onAdClickedLogic(maxAd)
                    }
                }
                interstitialController.onAdClickedProperties(maxAd)
            }
            2 -> {
                bannerController.onAdClicked(maxAd)
            }
            3 -> {
                when (interpretedAdType) {
                    1 -> {
                        interstitialController.onAdClickedLogic(maxAd)
                    }
                    4 -> {
                        maxAppOpen.onAdClickedLogic(maxAd)
                    }
                    5 -> {
                        // Using MidPuzzleController to do
                        midPuzzleController.onAdClickedLogic(maxAd)
                    }
                    else -> {
                        maxRewardedVideos.onAdClickedLogic(maxAd)
                    }
                }
                maxRewardedVideos.onAdClickedProperties(maxAd)
            }
            4 -> {
                when (interpretedAdType) {
                    1 -> {
                        interstitialController.onAdClickedLogic(maxAd)
                    }
                    3 -> {
                        maxRewardedVideos.onAdClickedLogic(maxAd)
                    }
                    else -> {
                        maxAppOpen.onAdClickedLogic(maxAd)
                    }
                }

                maxAppOpen.onAdClickedProperties(maxAd)
            }
        }

        AdmonMediation.instance.featureController.onAdClicked(adUnit, 1)
    }

    // MAX AD expand
    fun onAdExpanded(maxAd: MaxAdInfo) {
        // Only banners react. No AdUnit lookup is done, so an unknown id just gets type -1 and
        // nothing happens.
        Logger.d(
            "Mediation: Max:",
            "MaxController: Ad expanded - " + maxAd.placement
        )
        val mediationAdType = getMediationAdTypeForAdUnitId(maxAd.adUnitId)
        when (mediationAdType) {
            2 -> {
                bannerController.onAdExpanded(maxAd)
            }
        }
    }

    // MAX AD collapse
    fun onAdCollapsed(maxAd: MaxAdInfo) {
        // Same banner-only pattern as onAdExpanded.
        Logger.d(
            "Mediation: Max:",
            "MaxController: Ad collapsed - " + maxAd.placement
        )
        val mediationAdType = getMediationAdTypeForAdUnitId(maxAd.adUnitId)
        when (mediationAdType) {
            2 -> {
                bannerController.onAdCollapsed(maxAd)
            }
        }
    }

    // MAX AD hidden
    fun onAdHidden(maxAd: MaxAdInfo) {
        // Tracks the close with the force close status and time since view, and restarts iOS
        // audio. It sends sound end and memory close for interstitial and rewarded owners, then
        // routes the hidden logic. Afterwards the stored display is cleared, a reload check is
        // launched for gamePlacement 1, and the feature controller is told.
        val adUnit = getAdUnitForAdUnitId(maxAd.adUnitId)
        if (adUnit == null) {
            Logger.e("Mediation: Max:", "MaxController: adUnit not present  in onAdHidden. AdUnitId - ${maxAd.adUnitId}")
            return
        }
        Logger.d(
            "Mediation: Max:",
            "MaxController: Ad hidden - " + adUnit.name
        )

        // track
        val forceCloseStatus = AdmonMediation.instance.featureController.getForceClose().didForceCloseAd()
        // For example, "true@12" when the force close feature reports a forced close and
        // adTimeSinceView is 12.
        val timeSinceFields = "" + forceCloseStatus + "@" + adUnit.adTimeSinceView
        val networkFieldCharges = maxAd.networkName
        val creativeId = adUnit.adUnitId + "@" + maxAd.placement +
            "@" + (maxAd.waterfallName ?: "") +
            "@" + adUnit.requestCount + "@" + adUnit.gameViewRequestCount
        AdmonMediation.instance.mediation.trackAdWithAdUnit(
            adUnit,
            "close",
            timeSinceFields,
            networkFieldCharges,
            creativeId
        )

        if (MediationUtil.isIOS()) {
            // to start ios sounds
            AdmonMediation.instance.audioMediation.onAppResume()
        }

        // Memory tracking
        val mediationAdType = getMediationAdTypeForAdUnitId(maxAd.adUnitId)
        if (mediationAdType == 1 ||
            mediationAdType == 3
        ) {
            val trackAdType = MediationUtil.getTrackAdType(adUnit.gamePlacement)
            AdmonMediation.instance.featureController.getSoundTracking().sendTracking(
                trackAdType,
                "end"
            )

            // memory tracking
            AdmonMediation.instance.featureController.getMemoryTracking().sendTracking(
                adUnit,
                "close",
                getAdUnitCounts()
            )
        }

        val interpretedAdType = adUnit.gamePlacement

        when (mediationAdType) {
            1 -> {
                when (interpretedAdType) {
                    3 -> {
                        // An interstitial-owned unit in a rewarded slot gets its reward here,
                        // because onUserRewarded only rewards rewarded-owned units. The reward
                        // runs before the hidden logic, and the close flag makes the pair run once
                        // across this path and onAppResume.
                        if (!rewardedCloseReported) {
                            maxRewardedVideos.onUserRewardedLogic(maxAd)
                            maxRewardedVideos.onAdHiddenLogic(maxAd)
                            rewardedCloseReported = true
                        }
                    }
                    4 -> {
                        // App open and mid puzzle closes have no flag, so they run every time this
                        // callback arrives.
                        maxAppOpen.onAdHiddenLogic(maxAd)
                    }
                    5 -> {
                        // Using MidPuzzleController to do
                        midPuzzleController.onAdHiddenLogic(maxAd)
                    }
                    else -> {
                        // Plain interstitials share the close flag with onAppResume, so a close
                        // already reported on resume is not repeated.
                        if (!interstitialCloseReported) {
                            interstitialController.onAdHiddenLogic(maxAd)
                            interstitialCloseReported = true
                        }
                    }
                }
                // Hidden properties go to the owner after the routed logic, whether or not the
                // flag skipped that logic.
                interstitialController.onAdHiddenProperties(maxAd)
            }
            // Banners have no hidden handling here.
            2 -> {}
            3 -> {
                when (interpretedAdType) {
                    1 -> {
                        if (!interstitialCloseReported) {
                            interstitialController.onAdHiddenLogic(maxAd)
                            interstitialCloseReported = true
                        }
                    }
                    4 -> {
                        maxAppOpen.onAdHiddenLogic(maxAd)
                    }
                    5 -> {
                        // Using MidPuzzleController to do
                        midPuzzleController.onAdHiddenLogic(maxAd)
                    }
                    else -> {
                        // Rewarded-owned units in their own slot get no reward here; their reward
                        // comes through onUserRewarded.
                        if (!rewardedCloseReported) {
                            maxRewardedVideos.onAdHiddenLogic(maxAd)
                            rewardedCloseReported = true
                        }
                    }
                }
                maxRewardedVideos.onAdHiddenProperties(maxAd)
            }
            4 -> {
                when (interpretedAdType) {
                    1 -> {
                        if (!interstitialCloseReported) {
                            interstitialController.onAdHiddenLogic(maxAd)
                            interstitialCloseReported = true
                        }
                    }
                    3 -> {
                        // Same reward-then-hide pairing as for the interstitial owner, here for an
                        // app open unit in a rewarded slot.
                        if (!rewardedCloseReported) {
                            maxRewardedVideos.onUserRewardedLogic(maxAd)
                            maxRewardedVideos.onAdHiddenLogic(maxAd)
                            rewardedCloseReported = true
                        }
                    }
                    else -> {
                        maxAppOpen.onAdHiddenLogic(maxAd)
                    }
                }
                maxAppOpen.onAdHiddenProperties(maxAd)
            }
        }

        // Setting this null so onAppResume does not report the close again
        displayedMaxAdInfo = null

        // Check and reload low cpm ad units after an interstitial placement closes
        if (interpretedAdType == 1) {
            // Only gamePlacement 1 triggers the reload check, and it runs on the default executor.
            ExecutorUtil.launchDefault(
                { checkAndReload() }
            )
        }
        // The feature controller is notified for every close, banners included.
        AdmonMediation.instance.featureController.onAdHidden()
    }

    // MAX AD rewarded
    fun onUserRewarded(maxAd: MaxAdInfo) {
        // Only rewarded-owned units get the reward logic and properties here. The feature
        // controller is told for any owner, and no AdUnit lookup is done.
        Logger.d("Mediation: Max:", "MaxController: User rewarded - " + maxAd.placement)
        val mediationAdType = getMediationAdTypeForAdUnitId(maxAd.adUnitId)
        when (mediationAdType) {
            3 -> {
                maxRewardedVideos.onUserRewardedLogic(maxAd)
                maxRewardedVideos.onUserRewardedProperties(maxAd)
            }
        }

        AdmonMediation.instance.featureController.onUserRewarded()
    }

    // MAX ILRD Tracking
    fun onAdRevenuePaid(maxAd: MaxAdInfo) {
        // ILRD path, in an order that matters. The custom adapter correction rewrites
        // maxAd.revenue first, so every later use (CPM tracking, feature impressions, the
        // listener) sees the corrected value. Then ILRD is tracked, the view CPM summaries are
        // sent, impressions are passed on, the banner no-ad check is scheduled, the last ad view
        // is recorded and the app's listener is called.
        Logger.d("Mediation: Max:", "MaxController: ILRD: Ad Revenue Paid - " + maxAd.placement)
        val adUnit = getAdUnitForAdUnitId(maxAd.adUnitId)
        if (adUnit == null) {
            Logger.e("Mediation: Max:", "AdUnit is null in onAdRevenuePaid")
            return
        }
        val adType = getMediationAdTypeForAdUnitId(maxAd.adUnitId)
        val interpretedAdType = adUnit.gamePlacement
        val mediationAdName = getMediationAdNameForInterpretedAdType(interpretedAdType)

        // track ilrd event
        val trackAdType = MediationUtil.getTrackAdType(adUnit.gamePlacement)

        var adUnitAdapterName = ""
        if (maxAd.networkName.lowercase().contains("psmaxcustomadapter")) {
            val customAdapterName = maxAd.networkName.lowercase()
            // The lowercased name is passed on, and it still matches the psmaxcustomadapter check
            // inside. Example: a CPM of 4.0 from the external controller sets revenue to 0.004.
            maxAd.revenue = getActualRevenueForCustomAdapter(adType, customAdapterName, maxAd.revenue)
            // The shown adapter name is read and then reset, so a later ILRD of the same type does
            // not pick it up again.
            adUnitAdapterName = ExternalCustomAdapterController.instance.getNetworkShown(adType)
            // reset network shown value as ILRD is already triggered
            ExternalCustomAdapterController.instance.resetNetworkShown(adType)
        }

        // handling external flow here
        ExternalCustomAdapterController.instance.handleAdShownEvent(adUnit.name, maxAd.networkName)

        // For example, network N with adapter A is tracked as "N@A"; with no adapter name it is
        // just "N".
        val networkName = if (adUnitAdapterName.isEmpty()) {
            maxAd.networkName
        } else {
            maxAd.networkName + "@" + adUnitAdapterName
        }
        // A missing or empty encrypted CPM falls back to the revenue as text, so trackILRD always
        // receives a non-empty value.
        var encryptedCpm = maxAd.encryptedCpm
        if (encryptedCpm == null) {
            encryptedCpm = ""
        }
        // Network, then a dot and the current screen, then the chaining suffix. For example,
        // "N.home.w2e" for an interstitial-owned unit in a rewarded slot on screen home.
        val adUnitIdForTracking = networkName + "." + AdmonMediation.instance.applicationData.screen +
            getChainingParameter(adUnit)
        if (encryptedCpm.isEmpty()) {
            // fallback cpm is taken
            encryptedCpm = "" + maxAd.revenue
        }
        AdmonMediation.instance.mediation.trackILRD(
            maxAd.networkPlacement,
            maxAd.placement,
            maxAd.adUnitId,
            adUnitIdForTracking,
            maxAd.adReviewCreativeId ?: "",
            encryptedCpm
        )

        // The cross-format CPM summary is sent for interstitial, rewarded and app open owners, not
        // banners.
        if (adType == 1 ||
            adType == 3 ||
            adType == 4
        ) {
            // send view cpm tracking
            sendViewCpmTracking(adUnit, maxAd)
        }

        // These trackings need to be sent on every view event
        if (maxFeatureController.itCachingV3.isFeatureEnabled() && adUnit.gamePlacement == 1) {
            // The IT caching summary is sent for gamePlacement 1, whichever controller owns the
            // unit.
            sendItViewCpmTracking(adUnit, maxAd)
        }

        // notify the impression to the feature controller
        AdmonMediation.instance.featureController.onImpressionReceived(adUnit, maxAd.revenue, 1, adUnit.showMultiplier)

        // notify the impression cpm to the max features
        maxFeatureController.onImpressionReceived(adType, (maxAd.revenue * 1000))

        // for a banner, track no ad after 30 seconds if the banner has been loaded for at least 30 seconds
        if (adUnit.mediationAdType == 2) {
            // Scheduled 30000 ms later through ExecutorUtil, and scheduling errors are logged. The
            // check reads the time since load at that later moment, not at the impression.
            ExecutorUtil.scheduleTask(
                {
                    val bannerAliveTime = bannerController.getAdTimeSinceLoad(adUnit)
                    if (bannerAliveTime < 30) {
                        // since time is less than 30 sec that means banner is serving already
                        // return as we don't need to track no ad
                        return@scheduleTask
                    }

                    AdmonMediation.instance.mediation.trackAdWithAdUnit(adUnit, "no_ad", adUnit.adTimeSinceLoad.toString(), "", "")
                },
                30000L,
                { exception ->
                    Logger.e(
                        "Mediation: Max:",
                        "Could not schedule no ad tracking",
                        exception
                    )
                }
            )
        }

        // branching for specific ad types
        when (adType) {
            2 -> {
                // Banners get their own revenue handling after the shared steps; app open has an
                // empty branch.
                bannerController.onAdRevenuePaid(maxAd)
            }
            4 -> {}
        }

        // The last ad view name is the track type derived from gamePlacement, not from the owner.
        AdmonMediation.instance.applicationData.lastAdViewName = trackAdType
        AdmonMediation.instance.applicationData.setLastAdViewTime()

        // adunit placement
        val adUnitPlacement = if (MediationUtil.isValidString(maxAd.placement)) {
            maxAd.placement
        } else {
            adUnit.name
        }
        val formatLabel = maxAd.formatLabel ?: ""

        val listener = AdmonMediation.instance.mediationListeners
        // Revenue is formatted with %.12f, and nothing is sent when no listener is set.
        listener?.onAdRevenuePaid(
            adUnitPlacement,
            maxAd.adUnitId,
            maxAd.networkName,
            maxAd.networkPlacement,
            MediationUtil.formatStringDouble(maxAd.revenue, "%.12f"),
            formatLabel,
            adUnit.mediationSource
        )
    }

    /**
     * Builds the suffix for ILRD tracking from owner and gamePlacement. For the interstitial
     * owner, 4 gives .app_open, 5 gives .mid_interstitial, 3 gives .w2e except for RV_BACKFILL,
     * and 1 gives .inter only for RV_BACKFILL. For the rewarded owner, 1 gives .inter and 5 gives
     * .mid_interstitial. Banners, app open owners and every other case get an empty suffix.
     */
    private fun getChainingParameter(adUnit: AdUnit): String {
        val adType = adUnit.mediationAdType
        val placement = adUnit.gamePlacement
        when (adType) {
            1 -> {
                return when (placement) {
                    4 -> {
                        ".app_open"
                    }
                    3 -> {
                        if (adUnit.name != "RV_BACKFILL") {
                            return ".w2e"
                        }
                        return ""
                    }
                    1 -> {
                        if (adUnit.name == "RV_BACKFILL") {
                            ".inter"
                        } else {
                            ""
                        }
                    }
                    5 -> {
                        ".mid_interstitial"
                    }
                    else -> {
                        ""
                    }
                }
            }
            2 -> {}
            3 -> {
                return when (placement) {
                    1 -> {
                        ".inter"
                    }
                    5 -> {
                        ".mid_interstitial"
                    }
                    else -> {
                        ""
                    }
                }
            }
            4 -> {}
        }
        return ""
    }

    private fun sendViewCpmTracking(adUnit: AdUnit, maxAd: MaxAdInfo) {
        val adUnitNames = StringBuilder()
        val adUnitCpmLevelLoaded = StringBuilder()
        val adUnitCpms = StringBuilder()

        // first make it according to cpm
        for (name in interstitialController.getInterstitialPlacementNames()) {
            val dataAdUnit = getAdUnitForName(name)

            if (dataAdUnit == null || !dataAdUnit.loaded) {
                continue
            }

            adUnitNames.append(name).append("#")
            adUnitCpmLevelLoaded.append(dataAdUnit.loadedNetwork).append("#")
            adUnitCpms.append(dataAdUnit.revenue * 1000).append("#")
        }

        // Trims only a trailing "#". The check reads adUnitNames alone, but every append goes to
        // all three builders, so they stay in step. An empty section ends in "@" and is left as it
        // is.
        if (adUnitNames.isNotEmpty() && adUnitNames.last() == '#') {
            adUnitNames.deleteCharAt(adUnitNames.length - 1)
            adUnitCpmLevelLoaded.deleteCharAt(adUnitCpmLevelLoaded.length - 1)
            adUnitCpms.deleteCharAt(adUnitCpms.length - 1)
        }

        // for video
        adUnitNames.append("@")
        adUnitCpmLevelLoaded.append("@")
        adUnitCpms.append("@")
        for (name in listOf("VIDEO_1", "VIDEO_2")) {
            val dataAdUnit = getAdUnitForName(name)

            if (dataAdUnit == null || !dataAdUnit.loaded) {
                continue
            }

            adUnitNames.append(name).append("#")
            adUnitCpmLevelLoaded.append(dataAdUnit.loadedNetwork).append("#")
            adUnitCpms.append(dataAdUnit.revenue * 1000).append("#")
        }

        // check if last char is # then we will remove
        if (adUnitNames.isNotEmpty() && adUnitNames.last() == '#') {
            adUnitNames.deleteCharAt(adUnitNames.length - 1)
            adUnitCpmLevelLoaded.deleteCharAt(adUnitCpmLevelLoaded.length - 1)
            adUnitCpms.deleteCharAt(adUnitCpms.length - 1)
        }

        // for rv backfill
        adUnitNames.append("@")
        adUnitCpmLevelLoaded.append("@")
        adUnitCpms.append("@")
        val dataAdUnitRvBackFill = getAdUnitForName("RV_BACKFILL")

        if (dataAdUnitRvBackFill != null && dataAdUnitRvBackFill.loaded) {
            adUnitNames.append("RV_BACKFILL").append("#")
            adUnitCpmLevelLoaded.append(dataAdUnitRvBackFill.loadedNetwork).append("#")
            adUnitCpms.append(dataAdUnitRvBackFill.revenue * 1000).append("#")
        }

        // check if last char is # then we will remove
        if (adUnitNames.isNotEmpty() && adUnitNames.last() == '#') {
            adUnitNames.deleteCharAt(adUnitNames.length - 1)
            adUnitCpmLevelLoaded.deleteCharAt(adUnitCpmLevelLoaded.length - 1)
            adUnitCpms.deleteCharAt(adUnitCpms.length - 1)
        }

        // for app open
        adUnitNames.append("@")
        adUnitCpmLevelLoaded.append("@")
        adUnitCpms.append("@")
        val dataAdUnitAo = getAdUnitForName("APP_OPEN")

        if (dataAdUnitAo != null && dataAdUnitAo.loaded) {
            // The last section holds at most one entry, so no separator is appended.
            adUnitNames.append("APP_OPEN")
            adUnitCpmLevelLoaded.append(dataAdUnitAo.loadedNetwork)
            adUnitCpms.append(dataAdUnitAo.revenue * 1000)
        }

        // Unlike the other events, this creative id carries retryCount rather than requestCount.
        val creativeId = "" + adUnit.adUnitId + "@" + maxAd.placement + "@" +
            (maxAd.waterfallName ?: "") + "@" + adUnit.retryCount + "@" + adUnit.gameViewRequestCount
        AdmonMediation.instance.mediation.trackAd(
            MediationUtil.getTrackAdType(adUnit.gamePlacement),
            "view_cpm",
            adUnitNames.toString(),
            adUnitCpmLevelLoaded.toString(),
            adUnitCpms.toString(),
            creativeId
        )
    }

    private fun sendItViewCpmTracking(adUnit: AdUnit, maxAd: MaxAdInfo) {
        // The only caller is onAdRevenuePaid with IT caching v3 on and gamePlacement 1, so the
        // caching branch below always runs from there.
        var loadedAdUnitCount = interstitialController.getLoadedAdUnitCount()

        // Since we're sending the tracking in on ILRD this does not reflect the current ad count
        if (!adUnit.loaded && adUnit.mediationAdType == 1) {
            // Example: two interstitials still loaded and the shown unit already marked unloaded
            // gives a count of 3.
            loadedAdUnitCount += 1
        }

        // Loaded count, then the controller's name count, each followed by "@". The two switches
        // are appended next, e.g. "3@5@true@false".
        var adUnitNames = loadedAdUnitCount.toString() + "@" + interstitialController.getInterstitialPlacementNames().size + "@"
        val rvBackFillData = getAdUnitForName("RV_BACKFILL")
        val rvBackFillCpm = MediationUtil.formatStringDouble((rvBackFillData?.revenue ?: 0.0) * 1000, "%.6f")
        val rv1Data = getAdUnitForName("VIDEO_1")
        val rv1Cpm = MediationUtil.formatStringDouble((rv1Data?.revenue ?: 0.0) * 1000, "%.6f")
        val rv2Data = getAdUnitForName("VIDEO_2")
        val rv2Cpm = MediationUtil.formatStringDouble((rv2Data?.revenue ?: 0.0) * 1000, "%.6f")

        var adUnitCpmList = ""
        if (maxFeatureController.itCachingV3.isFeatureEnabled()) {
            adUnitNames += "" + maxFeatureController.itCachingV3.isRewardedVideoBackfillInclusionEnabled() + "@" + maxFeatureController.itCachingV3.isRewardedVideoInclusionEnabled()

            // Interstitial CPM data, then the RV_BACKFILL, VIDEO_1 and VIDEO_2 CPMs labelled VI,
            // RV1 and RV2. Each is formatted with %.6f, and a missing unit counts as 0.
            adUnitCpmList = "" + interstitialController.getCPMDataForAllAdUnits() + "@VI-" + rvBackFillCpm + "@RV1-" + rv1Cpm + "@RV2-" + rv2Cpm
        }
        // Sending tracking
        AdmonMediation.instance.mediation.trackAd(
            "multiple_interstitials",
            "view_cpm",
            adUnitNames,
            adUnitCpmList,
            "" + maxAd.revenue,
            adUnit.adUnitId + "@" + adUnit.name
        )
    }

    // MAX Creative ID Callback
    fun onCreativeIdGenerated(creativeId: String, maxAd: MaxAdInfo) {
        // The creativeId argument is only logged. The tracked creative id is
        // maxAd.adReviewCreativeId (empty when null), sent along with the network, network
        // placement and revenue.
        val adUnit = getAdUnitForAdUnitId(maxAd.adUnitId)
        if (adUnit == null) {
            Logger.e("Mediation: Max:", "MaxController: adUnit not present  in onCreativeIdGenerated. AdUnitId - ${maxAd.adUnitId}")
            return
        }
        Logger.d(
            "Mediation: Max:",
            "MaxController: onCreativeIdGenerated $creativeId"
        )

        // track creative id
        AdmonMediation.instance.mediation.trackCreativeWithAdUnit(
            adUnit,
            maxAd.adReviewCreativeId ?: "",
            maxAd.networkName,
            maxAd.networkPlacement,
            "",
            "" + maxAd.revenue
        )
    }
}
