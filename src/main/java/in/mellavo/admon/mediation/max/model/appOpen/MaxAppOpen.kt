/*
 * Wraps MAX app-open ads behind AdModelInterface. initialize builds or fetches the "APP_OPEN" ad
 * unit, creates the platform ad object and starts the first load, and only then marks the class
 * initialized so that isAvailable and show can succeed. Ad unit state lives in a name-to-unit map
 * and an id-to-name map held by the controller's platform object, and every change to a unit is
 * written back with updateNameToAdUnitMap. Platform callbacks come in pairs: "Logic" methods
 * notify the single-mediation decision maker, and "Properties" methods update the unit's flags,
 * counters and revenue. After a load failure, a display failure or a hide, a new load is started;
 * load failures use exponential backoff.
 */
package `in`.mellavo.admon.mediation.max.model.appOpen

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.health.MediationHealth
import `in`.mellavo.admon.mediation.SingleMediationDecisionMaker
import `in`.mellavo.admon.mediation.max.MaxAdInfo
import `in`.mellavo.admon.mediation.max.MaxController
import `in`.mellavo.admon.model.AdModelInterface
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.model.adUnitModel.AdUnitAo
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlin.math.pow

/**
 * Keeps no ad state of its own apart from two flags; every lookup and map update goes through the
 * platform object of the given controller.
 */
class MaxAppOpen(maxController: MaxController) :
    AdModelInterface {
    /**
     * Set only at the end of a successful initialize. It gates isAvailable and show, but load
     * works without it, which lets initialize call load before setting it.
     */
    private var isInitialized: Boolean = false
    private var _maxController: MaxController
    /**
     * True from just before the platform show call until the ad is hidden, the display fails, or
     * the show call itself returns false.
     */
    private var _isPlacementPlaying = false

    init {
        _maxController = maxController
    }

    override fun initialize() {
        // Reports the same eligibility condition that the check below uses, so the health report
        // is made even when app open is disabled or not eligible.
        MediationHealth.checkIntegration(
            "APP_OPEN",
            (AdmonMediation.getInstance().admonConfig.mediationAppOpenEnabled()
                    && _maxController.getMaxFeatureControllerInstance().surfacingAppOpen.isAppOpenAdsEligibleInTheSession())
         )

        if (AdmonMediation.getInstance().admonConfig.mediationAppOpenEnabled()
            && _maxController.getMaxFeatureControllerInstance().surfacingAppOpen.isAppOpenAdsEligibleInTheSession()
        ) {
            Logger.d("Mediation: Max:", "MaxAppOpen: initialize")
            // The unit may already have been registered by updateAdUnit; if not, a fallback unit
            // with a null id is tried.
            var adUnit: AdUnitAo? =
                getAdUnitForName("APP_OPEN")

            if (adUnit == null) {
                Logger.w("Mediation: Max:", "MaxAppOpen: adUnit not created till initialize")
                // Whether this fallback gives a unit depends on isValidString accepting a null id.
                // On null, initialization is tracked as a failure and isInitialized stays false.
                adUnit = createAppOpenAdUnit("APP_OPEN", null)
                if (adUnit == null) {
                    Logger.w(
                        "Mediation: Max:",
                        "MaxAppOpen: App Open initialization skipped APP_OPEN"
                    )
                    AdmonMediation.getInstance().mediation.trackAd(
                        "app_open",
                        "app_open_init",
                        "",
                        "fail",
                        "",
                        ""
                    )
                    return
                }
                // Registering in both maps lets load find the unit by name and lets the platform
                // callbacks find it by ad unit id.
                updateNameToAdUnitMap(adUnit.name, adUnit)
                updateAdUnitIdToNameMap(adUnit.adUnitId, adUnit.name)
            }
            // The platform ad object has to exist before load hands the unit to appOpenLoad.
            createAppOpenAdObj(adUnit)
            load("APP_OPEN")
            AdmonMediation.getInstance().mediation.trackAd(
                "app_open",
                "app_open_init",
                "",
                "success",
                "",
                ""
            )
            MediationHealth.checkInitialization("APP_OPEN")

            // If the eligibility check fails, this is never reached, so isAvailable and show keep
            // returning false.
            isInitialized = true
        }
    }

    override fun updateAdUnit(placementName: String, adUnitIds: List<String>) {

         // Only the first id is used; an empty list passes an empty string on to the health check
         // and to unit creation.
         var adUnitId = if (adUnitIds.isNotEmpty()) adUnitIds[0] else ""
         MediationHealth.checkAdUnitsComputed(placementName, adUnitId)

        Logger.d("Mediation: Max:", "MaxAppOpen: updateAdUnit " + adUnitId)
        // Creation succeeds only for the placement name "APP_OPEN". For any other name nothing is
        // registered and the maps are left unchanged.
        var adUnit: AdUnitAo? = createAppOpenAdUnit(placementName, adUnitId)
        if (adUnit == null) {
            Logger.w("Mediation: Max:", "MaxAppOpen: AppOpen could not assign ad unit Id")
            return
        }
        updateNameToAdUnitMap(adUnit.name, adUnit)
        updateAdUnitIdToNameMap(adUnit.adUnitId, adUnit.name)
    }

    /**
     * Returns a unit only when the name is exactly "APP_OPEN" and the id passes isValidString;
     * otherwise it returns null.
     */
    private fun createAppOpenAdUnit(name: String, adUnitId: String?): AdUnitAo? {
        Logger.d(
            "Mediation: Max:",
            "MaxAppOpen: createAppOpenAdUnit: name - $name adUnitId - $adUnitId"
        )


        if (MediationUtil.isValidString(name) && name == "APP_OPEN") {
            if (MediationUtil.isValidString(adUnitId)) {

                // The non-null assertion relies on isValidString having returned true for the id.
                return AdUnitAo(
                    name,
                    4,
                    4,
                    adUnitId!!,
                    "app_open",
                    1
                )
            }
        }
        return null
    }

    private fun createAppOpenAdObj(adUnit: AdUnitAo?) {
        if (adUnit != null) {
            // If the controller does not verify the id, no ad object is created and nothing is
            // logged.
            if (_maxController.checkAndVerifyAdUnit(adUnit.adUnitId)) {
                _maxController.getMaxPlatform().appOpenCreateAdObj(adUnit)
            }
        }
    }

    /**
     * Returns true when a request is issued, already running, or already satisfied. Returns false
     * when no unit is registered under the name or the platform refuses the load.
     */
    override fun load(placementName: String): Boolean {
        Logger.d("Mediation: Max:", "MaxAppOpen: load: placement - $placementName")
        val adUnit = getAdUnitForName(placementName) ?: run {
            Logger.e("Mediation: Max:", "MaxAppOpen: adUnit not present for app open in load")
            return false
        }


        // Prevents duplicate requests. The flag is cleared again in onAdLoaded and onAdLoadFailed.
        if (adUnit.loadInProgress) {
            Logger.d("Mediation: Max:", "MaxAppOpen: App Open load already in progress")
            return true
        }
        if (adUnit.loaded) {
            Logger.d("Mediation: Max:", "MaxAppOpen: App Open loaded already")
            return true
        }

        Logger.d("Mediation: Max:", "MaxAppOpen: Calling to load app open")
        // The request count, flag and timestamp are set before the platform call, so a load that
        // is refused still counts as a request.
        adUnit.incRequestCount()
        adUnit.loadInProgress = true
        adUnit.setRequestTimeStamp()
        updateNameToAdUnitMap(adUnit.name, adUnit)

        //set UID token to networks before calling load
        AdmonMediation.getInstance()
            .featureController.uidIntegration.setUidTokenToNetworks()

        // When the platform refuses, only the in-progress flag is rolled back, so a later load can
        // try again.
        if (!_maxController.getMaxPlatform().appOpenLoad(adUnit)) {
            adUnit.loadInProgress = false
            updateNameToAdUnitMap(adUnit.name, adUnit)
            return false
        }

        // The retry count is raised on each load failure and reset on success, so a count above 1
        // marks a request made after repeated failures.
        val requestType: String = (if (adUnit.retryCount > 1) "retry" else "fresh")
        // For example, a fresh request gives metadata "fresh@<cpmCeil>@<cpmFloor>" and extra
        // "<adUnitId>@@@<requestCount>".
        val metadata: String = requestType + "@" + adUnit.cpmCeil + "@" + adUnit.cpmFloor
        val extra: String = adUnit.adUnitId + "@@@" + adUnit.requestCount
        AdmonMediation.getInstance().mediation.trackAdWithAdUnit(
            adUnit,
            "request",
            adUnit.adTimeSinceView.toString(),
            metadata,
            extra
        )

        return true
    }

    /**
     * Available only when initialized, a unit is registered under the name, its loaded flag is set
     * and the platform reports it ready.
     */
    override fun isAvailable(placementName: String): Boolean {
        Logger.d("Mediation: Max:", "MaxAppOpen: isAvailable: placement - $placementName")
        if (!isInitialized) {
            return false
        }

        val adUnit = getAdUnitForName(placementName) ?: run {
            Logger.e("Mediation: Max:", "MaxAppOpen: adUnit not present for app open in isAvailable $placementName")
            return false
        }


        return adUnit.loaded && _maxController.getMaxPlatform().appOpenIsReady(adUnit)
    }

    override fun show(placementName: String): Boolean {
        Logger.d("Mediation: Max:", "MaxAppOpen: show: placement - $placementName")
        if (!isInitialized) {
            return false
        }

        val adUnit = getAdUnitForName(placementName) ?: run {
            Logger.e("Mediation: Max:", "MaxAppOpen: adUnit not present for app open in show")
            return false
        }



        // isAvailable repeats the initialization and lookup checks and adds the loaded and
        // readiness checks.
        if (isAvailable(placementName)) {

            // Set before calling show; it is cleared again when the show call fails, and in
            // onAdDisplayFailedProperties and onAdHiddenProperties.
            _isPlacementPlaying = true
            // When the show call fails, the playing flag is cleared and "request_fail" is tracked,
            // but no new load is started here.
            if (_maxController.getMaxPlatform().appOpenShow(adUnit)) {
                val extra: String =
                    adUnit.adUnitId + "@@@" + adUnit.requestCount + "@" + adUnit.gameViewRequestCount
                AdmonMediation.getInstance().mediation.trackAdWithAdUnit(
                    adUnit,
                    "view_request",
                    "",
                    "",
                    extra
                )

                return true
            } else {
                _isPlacementPlaying = false
                AdmonMediation.getInstance().mediation.trackAdWithAdUnit(
                    adUnit,
                    "request_fail",
                    "",
                    "",
                    ""
                )

                return false
            }
        } else {
            Logger.e("Mediation: Max:", "MaxAppOpen: ad is not ready to show $placementName")
            return false
        }
    }

    /**
     * Hiding is not supported for app-open ads here; it always returns false, and reload below
     * does nothing.
     */
    override fun hide(): Boolean {
        return false
    }

    override fun reload(placementName: String) {
    }

    fun isPlacementPlaying(): Boolean
        = _isPlacementPlaying

    fun getNameToAdUnitMap(): HashMap<String, AdUnitAo> {
        return _maxController.getMaxPlatform().getAppOpenNameToAdUnitMap()
    }

    fun getAdUnitForAdUnitId(adUnitId: String): AdUnit? {
        return _maxController.getMaxPlatform().getAppOpenAdUnitForAdUnitId(adUnitId)
    }

    private fun getAdUnitForName(name: String): AdUnitAo? {
        return _maxController.getMaxPlatform().getAppOpenAdUnitForName(name)
    }

    fun getNameForAdUnitId(adUnitId: String): String {
        return _maxController.getMaxPlatform().getAppOpenNameForAdUnitId(adUnitId)
    }

    private fun updateAdUnitIdToNameMap(adUnitId: String, name: String) {
        _maxController.getMaxPlatform().updateAppOpenAdUnitIdToNameMap(adUnitId, name)
    }

    fun updateNameToAdUnitMap(name: String, adUnit: AdUnitAo) {
        _maxController.getMaxPlatform().updateAppOpenNameToAdUnitMap(name, adUnit)
    }

    fun onAdLoaded(ad: MaxAdInfo) {
        Logger.d("Mediation: Max:", "MaxAppOpen: App Open loaded " + ad.placement)
        // Callbacks carry the ad unit id, not the placement name, so the lookup goes through the
        // id-to-name mapping and casts the result to AdUnitAo.
        val adUnit = getAdUnitForAdUnitId(ad.adUnitId) as AdUnitAo? ?: run {
            Logger.e("Mediation: Max:", "MaxAppOpen: adUnit not present for app open in onAdLoaded")
            return
        }


        Logger.d("Mediation: Max:", "MaxAppOpen: loaded placement name " + adUnit.name)

        // The in-progress flag is cleared even if the platform is not ready. In that case the unit
        // is neither loading nor loaded, and no new load is started from here.
        adUnit.loadInProgress = false
        adUnit.resetRetryCount()
        if (_maxController.getMaxPlatform().appOpenIsReady(adUnit)) {
            adUnit.revenue = ad.revenue
            adUnit.loadedNetwork = ad.networkName
            adUnit.networkPlacement = ad.networkPlacement
            adUnit.creativeId = ad.adReviewCreativeId ?: ""
            adUnit.loaded = true
            adUnit.setLoadTimeStamp()
        }

        updateNameToAdUnitMap(adUnit.name, adUnit)

        // The non-null assertion throws if the mediation has no decision maker when this callback
        // arrives.
        val singleMediationDecisionMaker: SingleMediationDecisionMaker = AdmonMediation.getInstance()
            .mediation
            .singleMediationDecisionMaker!!
        singleMediationDecisionMaker.onAdLoaded("APP_OPEN")
    }

    fun onAdLoadFailed(adUnitId: String, error: String, waterfallName: String?) {
        Logger.d("Mediation: Max:", "MaxAppOpen: App Open load failed " + adUnitId)
        val adUnit = getAdUnitForAdUnitId(adUnitId) as AdUnitAo? ?: run {
            Logger.e("Mediation: Max:", "MaxAppOpen: adUnit not present for app open in onAdLoadFailed")
            return
        }


        Logger.d("Mediation: Max:", "MaxAppOpen: load fail placement name " + adUnit.name)

        adUnit.incRetryCount()
        adUnit.loadInProgress = false
        // Clearing loaded makes isAvailable false until a later load succeeds.
        adUnit.loaded = false

        updateNameToAdUnitMap(adUnit.name, adUnit)

        // The delay is 1000 ms times 2 to the power of min(retryCount, 6). For example, retryCount
        // 1 gives 2000 ms, 3 gives 8000 ms, and 6 or more gives 64000 ms.
        val clampedRetryCount = adUnit.retryCount.coerceAtMost(6)
        val delay: Long = (1000 * 2.0.pow(clampedRetryCount)).toLong()

        // The task tracks "retry" and then loads by the unit's name. If scheduling fails, the
        // error is only logged and no retry happens.
        ExecutorUtil.scheduleTask(
            {
                val metadata: String = adUnit.adUnitId + "@" + (waterfallName ?: "")
                AdmonMediation.getInstance().mediation.trackAdWithAdUnit(
                    adUnit,
                    "retry",
                    "" + adUnit.retryCount,
                    "",
                    metadata
                )
                load(adUnit.name)
            },
            delay
        ) { e ->
            Logger.e(
                "Mediation: Max:",
                "Could not schedule retrying load",
                e
            )
        }
    }

    /**
     * Records the app-open view in application data, informs the decision maker and the surfacing
     * logic, and marks "appOpen" as the screen after the app pause.
     */
    fun onAdDisplayedLogic(ad: MaxAdInfo) {
        Logger.d("Mediation: Max:", "MaxAppOpen: App Open view " + ad.placement)
        AdmonMediation.getInstance().applicationData.setAppOpenView(true)

        val singleMediationDecisionMaker: SingleMediationDecisionMaker = AdmonMediation.getInstance()
            .mediation
            .singleMediationDecisionMaker!!
        singleMediationDecisionMaker.onAdDisplayed("APP_OPEN")

        _maxController.getMaxFeatureControllerInstance().surfacingAppOpen.handleAppOpenAdShown()
        AdmonMediation.getInstance()
            .mediation
            .mediationData
            .setScreenAfterAppPause("appOpen")
    }

    fun onAdDisplayedProperties(ad: MaxAdInfo) {
        Logger.d("Mediation: Max:", "MaxAppOpen: AppOpen view property " + ad.placement)
        val adUnit = getAdUnitForAdUnitId(ad.adUnitId)  as AdUnitAo?  ?: run {
            Logger.e("Mediation: Max:", "MaxAppOpen: adUnit not present for AppOpen in onAdDisplayed")
            return
        }


        // Zeroing revenue and clearing loaded marks the shown ad as used up. The next load comes
        // from onAdHiddenProperties or onAdDisplayFailedProperties.
        adUnit.revenue = 0.0
        adUnit.incViewCount()
        adUnit.loaded = false
        adUnit.setViewTimeStamp()
        updateNameToAdUnitMap(adUnit.name, adUnit)
    }

    fun onAdDisplayFailedLogic(ad: MaxAdInfo, error: String) {
        Logger.d("Mediation: Max:", "MaxAppOpen: App Open view failed " + ad.placement)

        val singleMediationDecisionMaker: SingleMediationDecisionMaker = AdmonMediation.getInstance()
            .mediation
            .singleMediationDecisionMaker!!
        singleMediationDecisionMaker.onAdDisplayFailed("APP_OPEN", error)
    }

    fun onAdDisplayFailedProperties(ad: MaxAdInfo) {
        Logger.d("Mediation: Max:", "MaxAppOpen: App Open view failed property " + ad.placement)
        // Cleared before the lookup, so the flag is reset even when no unit matches the id.
        _isPlacementPlaying = false
        val adUnit = getAdUnitForAdUnitId(ad.adUnitId) as AdUnitAo? ?: run {
            Logger.e("Mediation: Max:", "MaxAppOpen: adUnit not present for app open in onAdDisplayedFailed")
            return
        }


        adUnit.revenue = 0.0
        adUnit.loaded = false

        updateNameToAdUnitMap(adUnit.name, adUnit)
        val adPlacement = ad.placement
        // Uses the ad's placement when it is a valid string, else the unit's name. load finds a
        // unit only if one is registered under that name.
        val placementName = if (!MediationUtil.isValidString(adPlacement)) adUnit.name else adPlacement
        load(placementName)
    }

    fun onAdClickedLogic(ad: MaxAdInfo) {
        Logger.d("Mediation: Max:", "MaxAppOpen: App Open clicked " + ad.placement)
        val singleMediationDecisionMaker: SingleMediationDecisionMaker = AdmonMediation.getInstance()
            .mediation
            .singleMediationDecisionMaker!!
        singleMediationDecisionMaker.onAdClicked("APP_OPEN")
    }

    /**
     * Only logs; click state is handled solely through onAdClickedLogic.
     */
    fun onAdClickedProperties(ad: MaxAdInfo) {
        Logger.d("Mediation: Max:", "MaxAppOpen: App Open clicked clicked property " + ad.placement)
    }

    fun onAdHiddenLogic(ad: MaxAdInfo) {
        Logger.d("Mediation: Max:", "MaxAppOpen: App Open hidden " + ad.placement)
        val singleMediationDecisionMaker: SingleMediationDecisionMaker = AdmonMediation.getInstance()
            .mediation
            .singleMediationDecisionMaker!!
        singleMediationDecisionMaker.onAdHidden("APP_OPEN")
    }

    fun onAdHiddenProperties(ad: MaxAdInfo) {
        Logger.d("Mediation: Max:", "MaxAppOpen: App Open hidden property " + ad.placement)
        // A hidden ad ends playback, and the unit is loaded again so that the next app open has an
        // ad ready.
        _isPlacementPlaying = false
        val adUnit = getAdUnitForAdUnitId(ad.adUnitId)  as AdUnitAo?  ?: run {
            Logger.e("Mediation: Max:", "MaxAppOpen: adUnit not present for app open in onAdHiddenProperties")
            return
        }

        load(adUnit.name)
    }
}
