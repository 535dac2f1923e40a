/*
 * Manages a pool of banner ad units on the MAX platform, loading several at once and rotating
 * which one is on screen. initialize registers the first unit, "banner_0", and gives it a view. A
 * timed chain then gives further units views one at a time, with backoff and a memory check
 * between steps. Loads go through checkAndLoad, which queues requests while the app is in the
 * background, sets a price ceiling or floor and marks flags on the unit; the SDK callbacks
 * onAdLoaded and onAdLoadFailed clear those flags and then trigger a show or a retry. Showing
 * picks the loaded unit with the highest revenue, hides the rest and schedules a reload and a
 * refresh. Unit state lives in maps owned by maxPlatform, so every change is written back through
 * updateNameToAdUnitMap.
 */
package `in`.mellavo.admon.mediation.max.model.banner.multipleBanner

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.feature.customAdapter.networks.ExternalCustomAdapterController
import `in`.mellavo.admon.health.MediationHealth
import `in`.mellavo.admon.mediation.max.MaxAdInfo
import `in`.mellavo.admon.mediation.max.MaxController
import `in`.mellavo.admon.model.AdModelInterface
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.model.adUnitModel.AdUnitBanner
import `in`.mellavo.admon.util.DeviceUtil
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import java.util.Locale

/**
 * Holds the session state that the show, hide and load paths share: whether the host wants a
 * banner visible, which unit is on screen, when it was shown and which load requests are waiting.
 * Per-unit flags such as loaded, loadInProgress, loadScheduled and showScheduled live on the
 * AdUnitBanner objects instead.
 */
class MaxMultipleBanners(maxController: MaxController) : AdModelInterface {
    private val _maxController: MaxController = maxController
    /**
     * Set only by initialize, once the first unit exists; until then load, checkAndLoad,
     * isAvailable, show and hide all return false without acting.
     */
    private var isInitialized = false
    /**
     * Counts chain steps scheduled since the last unit was added successfully, and picks the
     * backoff delay; it is reset to 0 after each success and is also reported in tracking.
     */
    private var initRetryCount = 0
    /**
     * Number of extra units the chain may still add. It starts at maxBannerAdUnits - 1 because
     * initialize already sets up banner_0; for example, a maximum of 3 allows 2 more.
     */
    private var totalAdUnitsAllowedInSession = 0
    /**
     * True until a banner is shown and again after hide; the "show" tracking event fires only when
     * a banner appears while this is true.
     */
    private var isHidden = true
    /**
     * Whether the host currently wants a banner on screen. The show path sets it and hide clears
     * it; while it is false, new loads are hidden and refresh timers do not rotate.
     */
    internal var shouldShow = false
    /**
     * Time at which the next rotation is due, set to bannerShownAt plus the refresh interval when
     * a refresh timer is scheduled.
     */
    internal var nextBannerAt: Long = 0
    /**
     * Time of the last show; forced shows earlier than this plus the refresh interval are limited
     * to the unit already in view.
     */
    private var bannerShownAt: Long = 0
    private var shouldChangeBannerPosition = false
    private var bannerPlacementAtTop = false
    /**
     * Name of the unit currently on screen, or empty when none is shown; hideBanners skips the
     * unit with this name.
     */
    private var placementNameInView = ""
    /**
     * Pairs of (adUnitId, force) recorded by checkAndLoad while the app is in the background. The
     * LinkedHashSet keeps them in arrival order and drops exact duplicates.
     */
    private val bannerRequestsPaused: MutableSet<Pair<String?, Boolean>> = LinkedHashSet()
    private var placementScreen: String = ""

    override fun initialize() {
        Logger.d("Mediation: Max:", "MaxMultipleBanners: initialize")
        // Subtracts one because banner_0 is set up below. With maxBannerAdUnits of 1 the budget is
        // 0, and the first chain step goes straight to reporting "completed".
        totalAdUnitsAllowedInSession =
            _maxController.maxFeatureControllerInstance.multipleBanner.maxBannerAdUnits - 1
        // Reuses banner_0 if updateAdUnit has already registered it. Otherwise it tries to create
        // banner_0 with no ad unit id, and if creation yields null, initialization stops and
        // isInitialized stays false.
        var adUnit =
            getAdUnitForName(getFirstBannerName())
        if (adUnit == null) {
            Logger.w("Mediation: Max:", "MaxMultipleBanners: adUnit not created till initialize")
            adUnit =
                createBannerAdUnit(
                    getFirstBannerName(),
                    null
                )
            if (adUnit == null) {
                Logger.w("Mediation: Max:", "MaxMultipleBanners: Banner initialization skipped")
                return
            }
            updateNameToAdUnitMap(adUnit.name, adUnit)
            updateAdUnitIdToNameMap(adUnit.adUnitId, adUnit.name)
        }
        MediationHealth.checkInitialization("BANNER")
        // Must be set before initialiseAdUnit, because that call goes through checkAndLoad, which
        // refuses to load while isInitialized is false.
        isInitialized = true
        initialiseAdUnit(adUnit.name, adUnit.adUnitId, true)
        // Tracking fields are joined with "@": a maximum of 3 with 1 unit initialised gives "3@1",
        // and the status field holds retry count@delay (always "0" here)@available memory.
        val adUnitCountInfo =
            _maxController.maxFeatureControllerInstance.multipleBanner.maxBannerAdUnits.toString() + "@" + numberOfAdUnitsInitialised
        val adUnitStatusInfo =
            initRetryCount
                .toString() + "@" + "0" + "@" + DeviceUtil.availableMemory.toString()
        val adUnitIdInfo = adUnit.adUnitId + "@" + adUnit.name
        AdmonMediation.getInstance().mediation.trackAd(
            "banner",
            "ad_unit_init",
            adUnitCountInfo,
            "success",
            adUnitStatusInfo,
            adUnitIdInfo
        )
    }

    /**
     * Registers the unit in both platform maps when it is missing. With addToView it also builds
     * the unit's ad view, requests a load and schedules a chain step 30 seconds later.
     * updateAdUnit calls it with addToView false, so only the maps change and the view is left for
     * the chain, which takes its next unit from adUnitWithNullAdView.
     */
    private fun initialiseAdUnit(
        placement: String,
        adUnitId: String,
        addToView: Boolean
    ) {
        Logger.d(
            "Mediation: Max:",
            "MaxMultipleBanners: initialiseAdUnit: bannerName - " + placement + " bannerAdUnitId - " + adUnitId + " view - " + addToView
        )
        var adUnit =
            getAdUnitForName(placement)
        if (adUnit == null) {
            adUnit =
                createBannerAdUnit(
                    placement,
                    adUnitId
                )
            if (adUnit == null) {
                Logger.w(
                    "Mediation: Max:",
                    "MaxMultipleBanners: Banner could not assign ad unit Id"
                )
                return
            }
            updateNameToAdUnitMap(placement, adUnit)
            updateAdUnitIdToNameMap(adUnitId, placement)
        }
        Logger.d(
            "Mediation: Max:",
            "MaxMultipleBanners: init logic: initialiseAdUnit adUnit - " + adUnit.getJSONObject() + " createView - " + addToView
        )
        if (addToView) {
            createBannerAdView(adUnit)
            // Called with force false, so the price rule picks a ceiling or a floor based on how
            // many units are already loaded.
            checkAndLoad(adUnitId, false)
            Logger.d("Mediation: Max:", "MaxMultipleBanners: init logic: scheduleBannerAdUnitInitializer")
            // Keeps the chain going: each unit the chain adds comes back through here with
            // addToView true, so the next step always starts 30 seconds after the previous unit
            // received its view.
            ExecutorUtil.scheduleTask(
                { scheduleBannerAdUnitInitializer() },
                30000L,
                { e ->
                    Logger.e(
                        "Mediation: Max:",
                        "Could not schedule initialization",
                        e
                    )
                })
        }
    }

    /**
     * Runs one step of the chain that gives further units a view. Delay for the values of
     * initRetryCount: 0 gives 0 s, 1 gives 10 s, 2 gives 20 s, 3 gives 40 s, 4 gives 80 s, and 5
     * or more is capped at 160 s (8 * 20), converted to milliseconds.
     */
    private fun scheduleBannerAdUnitInitializer() {
        // A disabled multiple-banner feature ends the chain for good; nothing reschedules it from
        // here.
        if (!_maxController.maxFeatureControllerInstance.multipleBanner.isFeatureEnabled()) {
            return
        }
        Logger.d("Mediation: Max:", "MaxMultipleBanners: scheduleBannerAdUnitInitializer")
        // Exponential backoff capped at 160 seconds
        val delay: Long =
            if (initRetryCount == 0) 0
            else (Math.min(
                (8 * 20).toDouble(),
                (10 * Math.pow(2.0, (initRetryCount - 1).toDouble()))
            ) * 1000).toLong()
        Logger.d(
            "Mediation: Max:",
            "MaxMultipleBanners: init logic: maxBannerAdUnitsAllowed: $totalAdUnitsAllowedInSession delayMillis: $delay"
        )
        // The next unit that has been registered but has no ad view yet; when none is left the
        // chain reports completion.
        val adUnit = adUnitWithNullAdView
        val adUnitCountInfo =
            _maxController.maxFeatureControllerInstance.multipleBanner.maxBannerAdUnits.toString() + "@" + numberOfAdUnitsInitialised
        if (totalAdUnitsAllowedInSession > 0 && adUnit != null) {
            // Incremented before the task runs, so the delay above comes from the previous count
            // while the tracked status inside the task shows the new count.
            initRetryCount++
            ExecutorUtil.scheduleTask(
                {
                    val memory = DeviceUtil.availableMemory
                    val minMemory =
                        _maxController.maxFeatureControllerInstance.multipleBanner.minMemoryAvailable
                    val adUnitStatusInfo = initRetryCount.toString() + "@" + delay.toString() + "@" + memory
                    val adUnitIdInfo = adUnit.adUnitId + "@" + adUnit.name
                    Logger.d(
                        "Mediation: Max:",
                        "MaxMultipleBanners: init logic: availableMemory: $memory $minMemory"
                    )
                    // A minMemory of -1 turns the check off. When memory is at or below the
                    // minimum, the step is tracked as failed and the chain restarts at once.
                    // Because initRetryCount is now at least 1, the restart waits at least 10 s;
                    // for example, a second failure in a row waits 20 s.
                    if (minMemory != -1 && memory <= minMemory) {
                        AdmonMediation.getInstance().mediation.trackAd(
                            "banner",
                            "ad_unit_init",
                            adUnitCountInfo,
                            "failed",
                            adUnitStatusInfo,
                            adUnitIdInfo
                        )
                        scheduleBannerAdUnitInitializer()
                        return@scheduleTask
                    }
                    Logger.d("Mediation: Max:", "MaxMultipleBanners: init logic")
                    // On success the unit gets its view and a load, and initialiseAdUnit schedules
                    // the next step 30 s later. Resetting initRetryCount means that step runs with
                    // no extra delay.
                    initialiseAdUnit(adUnit.name, adUnit.adUnitId, true)
                    AdmonMediation.getInstance().mediation.trackAd(
                        "banner",
                        "ad_unit_init",
                        adUnitCountInfo,
                        "success",
                        adUnitStatusInfo,
                        adUnitIdInfo
                    )
                    totalAdUnitsAllowedInSession--
                    initRetryCount = 0
                },
                delay
            ) { e ->
                Logger.e(
                    "Mediation: Max:",
                    "Could not schedule initialization",
                    e
                )
            }
        } else {
            Logger.d("Mediation: Max:", "MaxMultipleBanners: init logic: init completed for all adUnits")
            AdmonMediation.getInstance().mediation.trackAd(
                "banner",
                "ad_unit_init",
                adUnitCountInfo,
                "completed",
                "",
                ""
            )
        }
    }

    /**
     * Maps the configured id list to names of the form "<lowercased placementName>_<index>". For
     * example, "BANNER" with ["a", "b"] gives banner_0 → a and banner_1 → b. Existing units take
     * the new id and get a load; new ones are only registered. createBannerAdUnit accepts only
     * names containing "banner", so any other placement name creates no new units.
     */
    override fun updateAdUnit(placementName: String, adUnitIds: List<String>) {
        Logger.d("Mediation: Max:", "MaxMultipleBanners: updateAdUnit $adUnitIds")
        MediationHealth.checkAdUnitsComputed(placementName, adUnitIds)
        if (!MediationUtil.isValidString(placementName) ||
            !MediationUtil.isValidList(adUnitIds)
        ) {
            Logger.e(
                "Mediation: Max:",
                "MaxMultipleBanners: parameter name not valid for multiple banner in updateAdUnit"
            )
            return
        }
        for (i in adUnitIds.indices) {
            val placement = placementName.lowercase(Locale.ROOT) + "_" + i
            val adUnitId = adUnitIds[i]
            var adUnitModel: AdUnitBanner? =
                getAdUnitForName(placement)
            if (adUnitModel != null) {
                adUnitModel.adUnitId = adUnitId
                updateNameToAdUnitMap(placement, adUnitModel)
                // Before initialize this load request returns false at once, so updating ids early
                // only changes the maps.
                checkAndLoad(adUnitModel.adUnitId, false)
                continue
            }
            initialiseAdUnit(placement, adUnitId, false)
        }
    }

    /**
     * Read live from the platform on every access; this class keeps no copy, so every loop below
     * sees the platform's current units.
     */
    val nameToAdUnitMap: HashMap<String, AdUnitBanner>
        get() = _maxController.maxPlatform.bannerNameToAdUnitMap

    fun getAdUnitForAdUnitId(adUnitId: String): AdUnit? {
        return _maxController.maxPlatform.getBannerAdUnitForAdUnitId(adUnitId)
    }

    private fun getAdUnitForName(name: String): AdUnitBanner? {
        return _maxController.maxPlatform.getBannerAdUnitForName(name)
    }

    fun getNameForAdUnitId(adUnitId: String): String? {
        return _maxController.maxPlatform.getBannerNameForAdUnitId(adUnitId)
    }

    private fun updateAdUnitIdToNameMap(key: String, value: String) {
        _maxController.maxPlatform.updateBannerAdUnitIdToNameMap(key, value)
    }

    /**
     * Every flag change in this class is followed by this call, so the platform map always holds
     * the updated unit.
     */
    fun updateNameToAdUnitMap(name: String, adUnit: AdUnitBanner?) {
        _maxController.maxPlatform.updateBannerNameToAdUnitMap(name, adUnit)
    }

    /**
     * Returns null unless the name is valid and contains "banner" and the id is valid; that second
     * check is what guards the !! below.
     */
    private fun createBannerAdUnit(placement: String, adUnitId: String?): AdUnitBanner? {
        Logger.d(
            "Mediation: Max:",
            "MaxMultipleBanners: createBannerAdUnit: name - $placement adUnitId - $adUnitId"
        )
        if (!MediationUtil.isValidString(placement) ||
            !placement.contains("BANNER".lowercase(Locale.ROOT))
        ) {
            return null
        }
        if (!MediationUtil.isValidString(adUnitId)) {
            return null
        }
        return AdUnitBanner(
            placement,
            2,
            2,
            adUnitId!!,
            "banner",
            1
        )
    }

    /**
     * Passes along whether confirmed click is enabled; a null unit is ignored.
     */
    private fun createBannerAdView(adUnit: AdUnitBanner?) {
        Logger.d("Mediation: Max:", "MaxMultipleBanners: createBannerAdView: adUnit - $adUnit")
        if (adUnit == null) {
            return
        }
        val isConfirmedClickEnabled =
            _maxController.maxFeatureControllerInstance.confirmedClick.isFeatureEnabled
        _maxController.maxPlatform.bannerCreateAdView(adUnit, isConfirmedClickEnabled)
    }

    /**
     * An empty placement name falls back to banner_0. The custom adapter controller is told about
     * the load before checkAndLoad runs, and checkAndLoad's result is returned.
     */
    override fun load(placementName: String): Boolean {
        Logger.d("Mediation: Max:", "MaxMultipleBanners: load")
        if (!isInitialized) {
            return false
        }
        val name =
            if (MediationUtil.isValidString(placementName)) placementName else getFirstBannerName()
        val adUnitModel: AdUnitBanner? = getAdUnitForName(name)
        if (adUnitModel == null) {
            return false
        }
        ExternalCustomAdapterController.getInstance().processLoadAdEvent(
            adUnitModel.adUnitId,
            2
        )
        return checkAndLoad(adUnitModel.adUnitId, false)
    }

    /**
     * Replays each queued request in the order it was queued, with its original force flag, and
     * removes each entry after its call.
     */
    fun handleBannerLoadResume() {
        val iterator: MutableIterator<Pair<String?, Boolean>> = bannerRequestsPaused.iterator()
        while (iterator.hasNext()) {
            val (adUnitId, force) = iterator.next()
            Logger.d(
                "Mediation: Max:",
                "MaxMultipleBanners: Resuming paused request $adUnitId"
            )
            checkAndLoad(adUnitId, force)
            iterator.remove()
        }
    }

    /**
     * Checks run in order: not initialized; app in the background, where the request is queued;
     * unit lookup, where an invalid id falls back to banner_0; a pending reload timer; and a unit
     * already loaded or loading. Only then is the unit marked in progress, its price set and the
     * platform asked to load. Returns whether the platform accepted the request.
     */
    internal fun checkAndLoad(adUnitId: String?, force: Boolean): Boolean {
        Logger.d(
            "Mediation: Max:",
            "MaxMultipleBanners: checkAndLoad: adUnitId - $adUnitId forceSetCeil - $force"
        )
        if (!isInitialized) {
            return false
        }
        if (!AdmonMediation.getInstance().mediation
                .onAppActivity
        ) {
            Logger.d(
                "Mediation: Max:",
                "MaxMultipleBanners: Pausing the request since app in background $adUnitId"
            )
            bannerRequestsPaused.add(Pair(adUnitId, force))
            return false
        }
        Logger.d("Mediation: Max:", "MaxMultipleBanners: Calling to load banner $adUnitId")
        val adUnit: AdUnitBanner? =
            if (!MediationUtil.isValidString(adUnitId)) getAdUnitForName(
                getFirstBannerName()
            ) else getAdUnitForAdUnitId(adUnitId!!) as AdUnitBanner?
        if (adUnit == null) {
            Logger.e(
                "Mediation: Max:",
                "MaxMultipleBanners: adUnit not present for multiple banner in load $adUnitId"
            )
            return false
        }
        // A unit with a pending reload timer is left alone; that timer clears the flag and calls
        // back here when it fires.
        if (adUnit.loadScheduled) {
            Logger.d("Mediation: Max:", "MaxMultipleBanners: Load is already scheduled $adUnitId")
            return false
        }
        if (adUnit.loaded || adUnit.loadInProgress) {
            Logger.d("Mediation: Max:", "MaxMultipleBanners: Banner load already in progress")
            return false
        }
        // The in-progress flag is set and stored before the platform call, so callbacks and timers
        // that arrive meanwhile see the load as running.
        adUnit.incRequestCount()
        adUnit.setRequestTimeStamp()
        adUnit.loadInProgress = true
        updateNameToAdUnitMap(adUnit.name, adUnit)
        Logger.d("Mediation: Max:", "MaxMultipleBanners: Load call for $adUnitId")
        var ceilSet = false
        var floorSet = false
        if (_maxController.maxFeatureControllerInstance.priceCeilingBanner.isFeatureEnabled) {
            val cpmCeilToSet =
                _maxController.maxFeatureControllerInstance.priceCeilingBanner.cpmCeilToSet
            val cpmFloorToSet =
                _maxController.maxFeatureControllerInstance.priceCeilingBanner.cpmFloorToSet
            val numberOfAdUnitsLoaded = numberOfAdUnitsLoaded
            val bannerThreshold =
                _maxController.maxFeatureControllerInstance.multipleBanner.bannerThreshold
            Logger.d(
                "Mediation: Max:",
                "MaxMultipleBanners: Call to set price data: " + numberOfAdUnitsLoaded + " " + bannerThreshold + " " + force + " " + cpmFloorToSet + " " + cpmCeilToSet
            )
            // Example with a bannerThreshold of 2: with two units loaded and force false, only a
            // floor is sent and the ceiling becomes empty; with one unit loaded, only a ceiling is
            // sent. Retries from onAdLoadFailed pass force true and always take the ceiling
            // branch.
            if (numberOfAdUnitsLoaded >= bannerThreshold && !force) {
                if (MediationUtil.isValidString(cpmFloorToSet)) {
                    setDynamicBidForAdView(adUnit, "", cpmFloorToSet)
                    floorSet = true
                }
            } else {
                if (MediationUtil.isValidString(cpmCeilToSet)) {
                    setDynamicBidForAdView(adUnit, cpmCeilToSet, "")
                    ceilSet = true
                }
            }
        }
        // ceilSet and floorSet record that a price was sent, not that it was accepted. If the
        // platform rejected it, the cpmCeil and cpmFloor reported here keep their previous values.
        if (_maxController.maxFeatureControllerInstance.multipleBanner.shouldFireTrackingForFeature() && (ceilSet || floorSet)) {
            //Fire pcf_set event
            val adUnitCountInfo =
                numberOfAdUnitsLoaded.toString() + "@" + numberOfAdUnitsInitialised
            val adUnitPriceInfo =
                adUnit.cpmCeil + "@" + adUnit.cpmFloor
            val allAdUnitPriceInfo = cpmDataForAllAdUnits
            val adUnitIdInfo = adUnit.adUnitId + "@" + adUnit.name
            AdmonMediation.getInstance().mediation.trackAd(
                "banner",
                "pcf_set",
                adUnitCountInfo,
                adUnitPriceInfo,
                allAdUnitPriceInfo,
                adUnitIdInfo
            )
        }
        // Tokens are pushed to the networks before the load request, so this request can carry
        // them.
        AdmonMediation.getInstance().featureController.uidIntegration
            .setUidTokenToNetworks()
        Logger.d("Mediation: Max:", "MaxMultipleBanners: Request banner placement")
        val shouldIncludeAmazon = _maxController.maxAmazon.isBannerEligible
        val loadRequest: Boolean = _maxController.maxPlatform.bannerLoad(
            adUnit,
            shouldIncludeAmazon,
            true
        )
        // If the platform refuses the request, loadInProgress is cleared; otherwise every later
        // checkAndLoad for this unit would stop at the in-progress check.
        if (!loadRequest) {
            adUnit.loadInProgress = false
            updateNameToAdUnitMap(adUnit.name, adUnit)
        }
        // Loads happen even while no banner is wanted, but the unit is hidden so a fresh ad does
        // not appear on screen.
        if (!shouldShow) {
            _maxController.maxPlatform.bannerHide(adUnit)
        }
        // Sampled tracking. The fifth field reads ceil@floor@loaded@initialised; for example,
        // "0.5@@1@2" means a ceiling of 0.5, no floor, 1 unit loaded and 2 initialised.
        if (AdmonMediation.getInstance().featureController.bannerRequestTrackingFraction
                .shouldFireTracking()
        ) {
            val adUnitCeilFloor =
                adUnit.cpmCeil + "@" + adUnit.cpmFloor
            val adUnitCountInfo =
                numberOfAdUnitsLoaded.toString() + "@" + numberOfAdUnitsInitialised
            val adUnitIdInfo = adUnit.adUnitId + "@" + adUnit.name
            AdmonMediation.getInstance().mediation.trackAd(
                "banner",
                "request",
                AdmonMediation.getInstance().applicationData
                    .screen,
                adUnit.requestCount.toString(),
                adUnitCeilFloor + "@" + adUnitCountInfo,
                adUnitIdInfo
            )
        }
        return loadRequest
    }

    /**
     * Stores ceil and floor on the unit only when the platform reports that the call completed; an
     * empty string means that side is unset.
     */
    private fun setDynamicBidForAdView(
        adUnit: AdUnitBanner,
        ceil: String,
        floor: String
    ) {
        val priceSetCallCompleted =
            _maxController.maxPlatform.bannerSetDynamicBids(adUnit, ceil, floor, true)
        if (priceSetCallCompleted) {
            adUnit.cpmCeil = ceil
            adUnit.cpmFloor = floor
            updateNameToAdUnitMap(adUnit.name, adUnit)
        }
    }

    /**
     * Reports only the named unit's loaded flag. showPlacement clears that flag, so a unit on
     * screen reports false until it reloads.
     */
    override fun isAvailable(placementName: String): Boolean {
        Logger.d(
            "Mediation: Max:",
            "MaxMultipleBanners: isAvailable: placement - $placementName"
        )
        if (!isInitialized) {
            return false
        }
        val adUnitModel: AdUnitBanner? =
            getAdUnitForName(placementName)
        if (adUnitModel == null) {
            Logger.e(
                "Mediation: Max:",
                "MaxMultipleBanners: adUnit not present for banner in isAvailable"
            )
            return false
        }
        return adUnitModel.loaded
    }

    public override fun reload(placementName: String) {
    }

    /**
     * Only records the request. It is applied when a unit is next shown, or to every unit when the
     * host calls show while a banner is already visible.
     */
    fun changePosition(mediationBannerPlacementAtTop: Boolean) {
        shouldChangeBannerPosition = true
        bannerPlacementAtTop = mediationBannerPlacementAtTop
    }

    public override fun show(placementName: String): Boolean {
        Logger.d("Mediation: Max:", "MaxMultipleBanners: show: placement - $placementName")
        return checkAndShowPlacement(null)
    }

    /**
     * Central show logic. A null forceShowAdUnit comes from the host's show; a unit comes from a
     * refresh timer or from onAdLoaded. It picks the loaded unit with the best revenue and either
     * shows it straight away or swaps it for the unit on screen. It then schedules a reload and a
     * refresh for the unit it acted on.
     */
    internal fun checkAndShowPlacement(forceShowAdUnit: AdUnitBanner?): Boolean {
        Logger.d(
            "Mediation: Max:",
            "MaxMultipleBanners: checkAndShowPlacement: adUnitToShow - $forceShowAdUnit"
        )
        if (!isInitialized) {
            return false
        }
        if (!AdmonMediation.getInstance().mediation
                .onAppActivity
        ) {
            return false
        }
        // A repeated host show while a banner is already wanted does not rotate anything; it only
        // applies a pending position change to all units.
        if (forceShowAdUnit == null && shouldShow) {
            if (shouldChangeBannerPosition && MediationUtil.isValidString(
                    placementNameInView
                )
            ) {
                changeBannersPosition()
            }
            return true
        }
        shouldShow = true
        Logger.d("Mediation: Max:", "MaxMultipleBanners: show: $forceShowAdUnit")
        // Empty when no unit is loaded, in which case banner_0 is used; showPlacement then
        // requests a load for it and returns false.
        val adUnitIdToShow = adUnitIdWithBestLoadedCpm
        Logger.d(
            "Mediation: Max:",
            "MaxMultipleBanners: show: " + forceShowAdUnit + " " + adUnitIdToShow + " " + placementNameInView
        )
        var adUnit: AdUnitBanner? =
            if (!MediationUtil.isValidString(adUnitIdToShow)) getAdUnitForName(
                getFirstBannerName()
            ) else getAdUnitForAdUnitId(adUnitIdToShow) as AdUnitBanner?
        if (adUnit == null) {
            return false
        }
        val currentTime = MediationUtil.currentTimestamp
        var show = false
        // Nothing on screen: the chosen unit is shown directly and no "view" event is tracked.
        if (!MediationUtil.isValidString(placementNameInView)) {
            if (!shouldShow) {
                return false
            }
            bannerShownAt = currentTime
            show = showPlacement(adUnit.adUnitId)
        } else {
            // Example with bannerShownAt of 1000 and a refresh interval of 30: a forced call
            // before 1030 succeeds only when it is for the unit already in view. That unit then
            // replaces the chosen one, so the same banner is shown again, and its showScheduled is
            // cleared so a new refresh timer is scheduled.
            if (forceShowAdUnit != null && currentTime < bannerShownAt + getRefreshInterval()) {
                if (placementNameInView != forceShowAdUnit.name) {
                    return false
                }
                adUnit =
                    getAdUnitForName(
                        placementNameInView
                    )
                if (adUnit == null) {
                    return false
                }
                adUnit.showScheduled = false
                updateNameToAdUnitMap(adUnit.name, adUnit)
            } else {
                // Otherwise the window has passed or the host asked. The unit in view and any
                // overlay are hidden first, but only when some unit is loaded to replace it.
                val adUnitInView: AdUnitBanner? =
                    getAdUnitForName(placementNameInView)
                if (adUnitInView != null && numberOfAdUnitsLoaded > 0) {
                    _maxController.maxPlatform.bannerHide(adUnitInView)
                    if (_maxController.maxFeatureControllerInstance.confirmedClick.isFeatureEnabled) {
                        _maxController.maxPlatform.bannerHideOverlay()
                    }
                }
            }
            val screenInfo =
                (AdmonMediation.getInstance().applicationData
                    .screen + "@" + getReloadInterval()
                        + "@" + adUnit.requestCount)
            // Reports the ad's time since load, time since last view and view count, joined with
            // "@".
            val minInfo = "" + adUnit.adTimeSinceLoad.toString() + "@" + adUnit.adTimeSinceView + "@" + adUnit.viewCount
            val netInfo = adUnit.loadedNetwork
            val adUnitIdInfo = adUnit.adUnitId + "@" + adUnit.name
            AdmonMediation.getInstance().mediation.trackAd(
                "banner",
                "view",
                screenInfo,
                minInfo,
                netInfo,
                adUnitIdInfo
            )
            bannerShownAt = currentTime
            show = showPlacement(adUnit.adUnitId)
        }
        // Reaching this point means showPlacement did not display a banner, because the unit was
        // loading or not loaded; no timers are scheduled in that case.
        if (!show) {
            return false
        }
        // A non-null copy that the scheduled lambdas below capture.
        val adUnitBanner: AdUnitBanner = adUnit
        // Schedules one reload per unit, for the reload interval in seconds (15 gives 15000 ms).
        // While the flag is set, checkAndLoad skips this unit, so a shown unit does not reload
        // early.
        if (!adUnitBanner.loadScheduled) {
            adUnitBanner.loadScheduled = true
            updateNameToAdUnitMap(adUnitBanner.name, adUnitBanner)
            ExecutorUtil.scheduleTask(
                {
                    adUnitBanner.loadScheduled = false
                    updateNameToAdUnitMap(adUnitBanner.name, adUnitBanner)
                    checkAndLoad(adUnitBanner.adUnitId, false)
                },
                getReloadInterval().toLong() * 1000,
                { e ->
                    Logger.e(
                        "Mediation: Max:",
                        "Could not schedule banner load",
                        e
                    )
                })
        }
        // Schedules one refresh per unit. When the timer fires, it rotates only if nextBannerAt
        // has passed and a banner is still wanted. It passes this unit as the forced unit, which
        // clears the refresh-window check because the window has ended.
        if (!adUnitBanner.showScheduled) {
            adUnitBanner.showScheduled = true
            updateNameToAdUnitMap(adUnitBanner.name, adUnitBanner)
            nextBannerAt = bannerShownAt + getRefreshInterval()
            ExecutorUtil.scheduleTask(
                {
                    adUnitBanner.showScheduled = false
                    updateNameToAdUnitMap(adUnitBanner.name, adUnitBanner)
                    if (nextBannerAt <= MediationUtil.currentTimestamp && shouldShow) {
                        checkAndShowPlacement(adUnitBanner)
                    }
                },
                getRefreshInterval().toLong() * 1000,
                { e ->
                    Logger.e(
                        "Mediation: Max:",
                        "Could not schedule banner show",
                        e
                    )
                })
        }
        return true
    }

    /**
     * Shows an already loaded unit. A unit that is loading returns false; a unit that is not
     * loaded gets a load request and returns false. After the platform show, loaded and revenue
     * are cleared, so this impression is not picked again by adUnitIdWithBestLoadedCpm or counted
     * in numberOfAdUnitsLoaded until a new load completes.
     */
    private fun showPlacement(adUnitId: String): Boolean {
        Logger.d("Mediation: Max:", "MaxMultipleBanners: showPlacement: adUnitId - $adUnitId")
        if (!isInitialized) {
            return false
        }
        Logger.d("Mediation: Max:", "MaxMultipleBanners: Coming here to show banner ad for $adUnitId")
        val adUnit: AdUnitBanner? = getAdUnitForAdUnitId(adUnitId) as AdUnitBanner?
        if (adUnit == null) {
            Logger.e(
                "Mediation: Max:",
                "MaxMultipleBanners: adUnit not present for banner in show $adUnitId"
            )
            return false
        }
        if (adUnit.loadInProgress) {
            Logger.d("Mediation: Max:", "MaxMultipleBanners: Load already in progress $adUnitId")
            return false
        }
        if (!adUnit.loaded) {
            checkAndLoad(adUnitId, false)
            return false
        }
        // Set before hideBanners below, so that loop skips the unit being shown.
        placementNameInView = adUnit.name
        if (shouldChangeBannerPosition) {
            _maxController.maxPlatform.bannerChangePosition(
                adUnit,
                bannerPlacementAtTop
            )
        }
        if (isHidden) {
            AdmonMediation.getInstance().mediation.trackAd(
                "banner",
                "show",
                "",
                "",
                "",
                adUnit.adUnitId
            )
        }
        // Banners loaded through a network whose name contains "psmaxcustomadapter" also notify
        // the external custom adapter controller of the show.
        if (adUnit.loadedNetwork.lowercase(Locale.ROOT)
                .contains("psmaxcustomadapter")
        ) {
            ExternalCustomAdapterController.getInstance().sendBannerShowCall()
        }
        _maxController.maxPlatform.bannerShow(adUnit, true)
        isHidden = false
        adUnit.incViewCount()
        adUnit.setViewTimeStamp()
        updateNameToAdUnitMap(adUnit.name, adUnit)
        hideBanners()
        adUnit.revenue = 0.0
        adUnit.loaded = false
        updateNameToAdUnitMap(adUnit.name, adUnit)
        if (_maxController.maxFeatureControllerInstance.confirmedClick.isFeatureEnabled &&
            _maxController.maxFeatureControllerInstance.confirmedClick
                .isBannerOverlayActive(adUnit.loadedNetwork, adUnit.adUnitId)
        ) {
            _maxController.maxPlatform.bannerShowOverlay()
        }
        return true
    }

    /**
     * Clears shouldShow first, so a pending refresh timer will not rotate even when the method
     * returns early. Returns true when nothing is on screen, and false when the unit named as in
     * view cannot be found.
     */
    override fun hide(): Boolean {
        Logger.d("Mediation: Max:", "MaxMultipleBanners: hide")
        if (!isInitialized) {
            return false
        }
        shouldShow = false
        Logger.d(
            "Mediation: Max:",
            "MaxMultipleBanners: Coming here to hide banner ad $placementNameInView"
        )
        if (!MediationUtil.isValidString(placementNameInView)) {
            return true
        }
        val adUnit: AdUnitBanner? =
            getAdUnitForName(placementNameInView)
        if (adUnit == null) {
            Logger.e(
                "Mediation: Max:",
                "MaxMultipleBanners: adUnit not present for banner in hide $placementNameInView"
            )
            return false
        }
        // Cleared before hideBanners, so the loop no longer skips the unit that was visible and
        // hides every unit.
        placementNameInView = ""
        hideBanners()
        isHidden = true
        if (_maxController.maxFeatureControllerInstance.confirmedClick.isFeatureEnabled) {
            _maxController.maxPlatform.bannerHideOverlay()
        }
        AdmonMediation.getInstance().mediation.trackAd(
            "banner",
            "hidden",
            "",
            "",
            "",
            adUnit.adUnitId
        )
        return true
    }

    /**
     * Moves every unit, not only the one on screen, so whichever unit rotates in next already has
     * the requested position.
     */
    private fun changeBannersPosition() {
        for (entry in nameToAdUnitMap.values) {
            if (entry == null) {
                continue
            }
            _maxController.maxPlatform.bannerChangePosition(
                entry,
                bannerPlacementAtTop
            )
        }
    }

    /**
     * Hides every unit except the one named in placementNameInView; when that name is empty, every
     * unit is hidden.
     */
    private fun hideBanners() {
        for (entry in nameToAdUnitMap.values) {
            if (entry == null || entry.name == placementNameInView) {
                continue
            }
            _maxController.maxPlatform.bannerHide(entry)
        }
    }

    /**
     * Gives "banner_0", the name updateAdUnit produces for index 0 when the placement is "BANNER"
     * in any letter case.
     */
    private fun getFirstBannerName(): String {
        return ("BANNER".lowercase(Locale.ROOT)
                + "_" + 0)
    }

    /**
     * Seconds between rotations; schedulers multiply by 1000. Example: a configured 30 with
     * limitedAdTypesInit enabled, phase 2 and bannerRefreshRate 60 gives 60; in phase 1, or with a
     * rate of 0, it stays 30. The override applies whether the rate is larger or smaller.
     */
    private fun getRefreshInterval(): Int {
        var refreshInterval =
            _maxController.maxFeatureControllerInstance.multipleBanner.refreshInterval
        if (AdmonMediation.getInstance().featureController.limitedAdTypesInit
                .isFeatureEnabled
        ) {
            val phase =
                AdmonMediation.getInstance().featureController.limitedAdTypesInit.currentPhase
            val maxAllowedRefreshInterval =
                AdmonMediation.getInstance().featureController.limitedAdTypesInit
                    .bannerRefreshRate
            if (phase >= 2 && maxAllowedRefreshInterval > 0) {
                refreshInterval = maxAllowedRefreshInterval
            }
        }
        return refreshInterval
    }

    /**
     * Seconds before a shown unit reloads. It uses the same override as the refresh interval,
     * bannerRefreshRate, so from phase 2 onward reload and refresh are equal.
     */
    private fun getReloadInterval(): Int {
        var reloadInterval =
            _maxController.maxFeatureControllerInstance.multipleBanner.reloadInterval
        if (AdmonMediation.getInstance().featureController.limitedAdTypesInit
                .isFeatureEnabled
        ) {
            val phase =
                AdmonMediation.getInstance().featureController.limitedAdTypesInit.currentPhase
            val maxAllowedRefreshInterval =
                AdmonMediation.getInstance().featureController.limitedAdTypesInit
                    .bannerRefreshRate
            if (phase >= 2 && maxAllowedRefreshInterval > 0) {
                reloadInterval = maxAllowedRefreshInterval
            }
        }
        return reloadInterval
    }

    private val adUnitWithNullAdView: AdUnitBanner?
        get() = _maxController.maxPlatform.bannerAdUnitWithNullAdView

    val numberOfAdUnitsInitialised: Int
        get() = _maxController.maxPlatform.bannerNumberOfAdUnitsInitialised

    /**
     * Counts units whose loaded flag is set; a unit on screen is excluded because showPlacement
     * clears its flag.
     */
    private val numberOfAdUnitsLoaded: Int
        get() {
            var numberOfAdUnitsLoaded = 0
            for (entry in nameToAdUnitMap.values) {
                if (entry != null && entry.loaded) {
                    numberOfAdUnitsLoaded++
                }
            }
            return numberOfAdUnitsLoaded
        }
    /**
     * Starts at 0.0 and uses a strict comparison, so units with zero revenue are never picked and
     * ties keep the first unit in map order. Example: revenues 0.002, 0.005 and 0.005 pick the
     * second. Returns "" when nothing qualifies.
     */
    private val adUnitIdWithBestLoadedCpm: String
        get() {
            var maxCpmForAdUnitsPreload = 0.0
            var adUnitId = ""
            for (entry in nameToAdUnitMap.values) {
                if (entry == null || !entry.loaded) {
                    continue
                }
                if (maxCpmForAdUnitsPreload < entry.revenue) {
                    maxCpmForAdUnitsPreload = entry.revenue
                    adUnitId = entry.adUnitId
                }
                Logger.d(
                    "Mediation: Max:",
                    "MaxMultipleBanners: getAdUnitIdWithBestLoadedCpm: " + entry.name + " " + entry.revenue
                )
            }
            return adUnitId
        }
    private val cpmDataForAllAdUnits: String
        get() {
            val stringBuilder = StringBuilder()
            for (entry in nameToAdUnitMap.values) {
                if (entry == null || !entry.loaded) {
                    continue
                }
                stringBuilder.append(entry.revenue).append("@")
            }
            return if (stringBuilder.isNotEmpty())
                stringBuilder.substring(
                    0,
                    stringBuilder.length - 1
                )
            else ""
        }
    /**
     * Smallest adTimeSinceLoad across all units, loaded or not; Long.MAX_VALUE when the map is
     * empty.
     */
    val adTimeSinceLoad: Long
        get() {
            var allAdUnitMinAdTimeSinceLoad = Long.MAX_VALUE
            for (entry in nameToAdUnitMap.values) {
                if (entry != null && allAdUnitMinAdTimeSinceLoad > entry.adTimeSinceLoad) {
                    allAdUnitMinAdTimeSinceLoad = entry.adTimeSinceLoad
                }
            }
            return allAdUnitMinAdTimeSinceLoad
        }

    /**
     * Called when the SDK finishes a load. Revenue is logged and tracked multiplied by 1000 with
     * six decimals. The "load" event is tracked before the flags change, so its loaded count
     * excludes this unit.
     */
    fun onAdLoaded(ad: MaxAdInfo) {
        Logger.d(
            "Mediation: Max:",
            "MaxMultipleBanners: Banner loaded: id " + ad.adUnitId + ", network " + ad.networkName + " revenue " + MediationUtil.formatStringDouble(
                ad.revenue * 1000,
                "%.6f"
            )
        )
        val adUnit =
            getAdUnitForAdUnitId(ad.adUnitId) as AdUnitBanner?
        if (adUnit == null) {
            Logger.e(
                "Mediation: Max:",
                "MaxMultipleBanners: adUnit not present for banner in onAdLoaded " + ad.adUnitId
            )
            return
        }
        val adUnitCountInfo =
            AdmonMediation.getInstance().applicationData.screen + "@" + numberOfAdUnitsLoaded + "@" + numberOfAdUnitsInitialised
        val minInfo = "" + adUnit.adTimeSinceRequest.toString() + "@" + adUnit.adTimeSinceLoad + "@" + adUnit.requestCount
        val netInfo = ad.networkName + "@" + MediationUtil.formatStringDouble(
            ad.revenue * 1000,
            "%.6f"
        )
        val adUnitIdInfo = adUnit.adUnitId + "@" + adUnit.name
        AdmonMediation.getInstance().mediation.trackAd(
            "banner",
            "load",
            adUnitCountInfo,
            minInfo,
            netInfo,
            adUnitIdInfo
        )
        adUnit.revenue = ad.revenue
        adUnit.loadedNetwork = ad.networkName
        adUnit.networkPlacement = ad.networkPlacement
        adUnit.creativeId = ad.adReviewCreativeId ?: ""
        // Clears loadInProgress and sets loaded before the show attempt below, because
        // showPlacement rejects units that are loading or not loaded.
        adUnit.loadInProgress = false
        adUnit.loaded = true
        adUnit.resetRetryCount()
        updateNameToAdUnitMap(adUnit.name, adUnit)
        // With nothing on screen this shows the best loaded unit at once. With a banner on screen
        // inside its refresh window, only a load of the unit already in view passes, and that unit
        // is shown again with its new ad.
        if (shouldShow) {
            //check if this needs to be shown
            checkAndShowPlacement(adUnit)
        }
        adUnit.setLoadTimeStamp()
        updateNameToAdUnitMap(adUnit.name, adUnit)
        AdmonMediation.getInstance().mediation.singleMediationDecisionMaker!!
            .onAdLoaded("BANNER")
    }

    /**
     * Clears load state and revenue so the unit is neither shown nor ranked, then retries with
     * force true. The delay is 2 to the power of min(6, retryCount) seconds: a retryCount of 1
     * waits 2000 ms, 3 waits 8000 ms, and 6 or more waits 64000 ms. onAdLoaded resets the count.
     */
    fun onAdLoadFailed(adUnitId: String, error: String) {
        Logger.d(
            "Mediation: Max:",
            "MaxMultipleBanners: Banner load failed $adUnitId - $error"
        )
        val adUnit =
            getAdUnitForAdUnitId(adUnitId) as AdUnitBanner?
        if (adUnit == null) {
            Logger.e(
                "Mediation: Max:",
                "MaxMultipleBanners: adUnit not present for banner in onAdLoadFailed $adUnitId"
            )
            return
        }
        adUnit.loadInProgress = false
        adUnit.loaded = false
        adUnit.revenue = 0.0
        adUnit.incRetryCount()
        updateNameToAdUnitMap(adUnit.name, adUnit)
        // Exponential backoff capped at 64 seconds
        val retryDelay =
            1000 * Math.pow(
                2.0,
                Math.min(
                    6.0,
                    adUnit.retryCount.toDouble()
                )
            ).toLong()
        ExecutorUtil.scheduleTask(
            { checkAndLoad(adUnitId, true) },
            retryDelay, { e ->
                Logger.e(
                    "Mediation: Max:",
                    "Could not schedule retrying load",
                    e
                )
            })
    }

    /**
     * Display failures change no unit state here; they are only passed to the decision maker.
     */
    fun onAdDisplayFailed(ad: MaxAdInfo, error: String) {
        Logger.d(
            "Mediation: Max:",
            "MaxMultipleBanners: Banner view failed " + ad.adUnitId
        )
        AdmonMediation.getInstance().mediation.singleMediationDecisionMaker!!
            .onAdDisplayFailed("BANNER", error)
    }

    /**
     * Clicks, expands and collapses are forwarded the same way, with no local state change.
     */
    fun onAdClicked(ad: MaxAdInfo) {
        Logger.d(
            "Mediation: Max:",
            "MaxMultipleBanners: Banner clicked " + ad.adUnitId
        )
        AdmonMediation.getInstance().mediation.singleMediationDecisionMaker!!
            .onAdClicked("BANNER")
    }

    fun onAdExpanded(ad: MaxAdInfo) {
        Logger.d(
            "Mediation: Max:",
            "MaxMultipleBanners: Banner expanded " + ad.adUnitId
        )
        AdmonMediation.getInstance().mediation.singleMediationDecisionMaker!!
            .onAdExpanded("BANNER")
    }

    fun onAdCollapsed(ad: MaxAdInfo) {
        Logger.d(
            "Mediation: Max:",
            "MaxMultipleBanners: Banner collapsed " + ad.adUnitId
        )
        AdmonMediation.getInstance().mediation.singleMediationDecisionMaker!!
            .onAdCollapsed("BANNER")
    }

    /**
     * Records the ceiling currently configured in the price-ceiling feature, not the unit's own
     * cpmCeil, as the ceiling in effect when this impression paid; the unit's revenue field is
     * left unchanged.
     */
    fun onAdRevenuePaid(ad: MaxAdInfo) {
        val adUnitShowingAd =
            getAdUnitForAdUnitId(ad.adUnitId) as AdUnitBanner?
        if (adUnitShowingAd == null) {
            Logger.e(
                "Mediation: Max:",
                "MaxMultipleBanners: adUnit not present for banner in onAdRevenuePaid"
            )
            return
        }
        adUnitShowingAd.cpmCeilPostImpression =
            _maxController.maxFeatureControllerInstance.priceCeilingBanner.cpmCeilToSet
    }
}
