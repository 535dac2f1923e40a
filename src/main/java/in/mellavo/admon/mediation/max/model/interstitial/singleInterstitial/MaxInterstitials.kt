/*
 * Manages the INTERSTITIAL and RV_BACKFILL placements on top of the Max platform object reached
 * through the controller. That platform object holds the name-to-ad-unit and ad-unit-id-to-name
 * maps that every lookup here reads. updateAdUnit builds AdUnitIt records from the received ids,
 * and initialize then creates the platform ad objects and starts the first loads. show plays only
 * a unit that is both flagged loaded and reported ready by the platform. Callbacks are split into
 * ...Logic methods, which notify the decision maker and application data, and ...Properties
 * methods, which mutate the ad unit, write it back and request the next load.
 */
package `in`.mellavo.admon.mediation.max.model.interstitial.singleInterstitial

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.health.MediationHealth
import `in`.mellavo.admon.mediation.max.MaxAdInfo
import `in`.mellavo.admon.mediation.max.MaxController
import `in`.mellavo.admon.model.AdModelInterface
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.model.adUnitModel.AdUnitIt
import `in`.mellavo.admon.util.DeviceUtil
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlin.math.min
import kotlin.math.pow

class MaxInterstitials(maxController: MaxController) : AdModelInterface {
    private var isInitialized = false

    /**
     * Iteration order matters: resetInterpretedAdType stops at the first missing unit, so a
     * missing INTERSTITIAL also leaves RV_BACKFILL unreset.
     */
    private var placementNames: List<String> = ArrayList()

    init {
        placementNames = listOf(
            "INTERSTITIAL",
            "RV_BACKFILL"
        )
    }

    /**
     * Every map read and write below goes through this controller's platform object, which owns
     * the stored ad units.
     */
    private var _maxController: MaxController

    init {
        _maxController = maxController
    }

    override fun initialize() {
        // The integration check runs before the enabled test, so health is reported even when
        // interstitial mediation is switched off.
        MediationHealth.checkIntegration(
            "INTERSTITIAL",
            AdmonMediation.getInstance().getAdmonConfig().mediationInterstitialEnabled()
        )
        if(!AdmonMediation.getInstance().getAdmonConfig().mediationInterstitialEnabled()){
            return
        }

        Logger.d("Mediation: Max:", "MaxInterstitials: initialize")

        for (name in placementNames) {
            // With the reduced rewarded video feature on, RV_BACKFILL gets no ad object and no
            // load; isAvailable and show reject it under the same condition.
            if(AdmonMediation.getInstance().featureController.getReducedRewardedVideo().isFeatureEnabled() && name == "RV_BACKFILL"){
                continue
            }

            var adUnit = getAdUnitForName(name)
            if (adUnit == null) {
                Logger.w("Mediation: Max:", "MaxInterstitials: adUnit not created till initialize")
                // A null id is passed here, so whether a unit is created depends on how
                // MediationUtil.isValidString treats null; when no unit results, the branch below
                // ends initialization.
                adUnit = createInterstitialAdUnit(name, null)
                if (adUnit == null) {
                    Logger.w("Mediation: Max:", "MaxInterstitial: Interstitial initialization skipped $name")
                    AdmonMediation.getInstance().mediation.trackAd(
                        "interstitial",
                        "interstitial_init",
                        "", "fail", "", ""
                    )
                    // Returning here stops the whole loop, so later placements are never loaded
                    // and isInitialized stays false, which makes isAvailable and show return false
                    // for every placement.
                    return
                }
                updateNameToAdUnitMap(adUnit.name, adUnit)
                updateAdUnitIdToNameMap(adUnit.adUnitId, adUnit.name)
            }
            // The platform ad object must exist before load asks the platform to request an ad for
            // this unit.
            createInterstitialAdObj(adUnit)
            load(name)
        }
        AdmonMediation.getInstance().mediation.trackAd(
            "interstitial",
            "interstitial_init",
            "", "success", "", ""
        )
        MediationHealth.checkInitialization("INTERSTITIAL")

        // Set only after every placement has been processed, which gates isAvailable and show.
        isInitialized = true
    }

    override fun updateAdUnit(placementName: String, adUnitIds: List<String>) {
        if(!AdmonMediation.getInstance().getAdmonConfig().mediationInterstitialEnabled()){
            return
        }

        // Only the first id is used; an empty list yields an empty id, which is then passed to the
        // validity check in createInterstitialAdUnit.
        val adUnitId = if (adUnitIds.isNotEmpty()) adUnitIds[0] else ""

        MediationHealth.checkAdUnitsComputed(
            placementName,
            adUnitId
        )

        Logger.d("Mediation: Max:", "MaxInterstitials: updateAdUnit $adUnitId")

        val adUnit =
            createInterstitialAdUnit(placementName, adUnitId)
        if (adUnit == null) {
            Logger.w("Mediation: Max:", "MaxInterstitial: Interstitial could not assign ad unit Id")
            return
        }
        // Both maps are written so that callbacks, which arrive with an ad unit id, can find the
        // unit and its placement name.
        updateNameToAdUnitMap(adUnit.name, adUnit)
        updateAdUnitIdToNameMap(adUnit.adUnitId, adUnit.name)
    }

    /**
     * Returns null for an invalid name, for any name other than the two placements, and for an
     * invalid ad unit id.
     */
    private fun createInterstitialAdUnit(
        name: String,
        adUnitId: String?
    ): AdUnitIt? {
        Logger.d("Mediation: Max:", "MaxInterstitials: createInterstitialAdUnit: name - $name adUnitId - $adUnitId")
        var adUnit: AdUnitIt? = null
        if (!MediationUtil.isValidString(name)) {
            return null
        }
        if (name == "INTERSTITIAL" || name == "RV_BACKFILL") {
            // INTERSTITIAL maps to game placement 1 and network placement "interstitial";
            // RV_BACKFILL maps to 3 and "w2e". resetInterpretedAdType and the display callbacks
            // restore these same numbers.
            val gamePlacement = if (name == "INTERSTITIAL") 1 else 3
            val networkPlacement = if (name == "INTERSTITIAL") "interstitial" else "w2e"
            if (!MediationUtil.isValidString(adUnitId)) {
                return null
            }
            adUnit = AdUnitIt(
                name,
                1,
                gamePlacement,
                adUnitId!!,
                networkPlacement, 1
            )
        }
        return adUnit
    }

    private fun createInterstitialAdObj(adUnit: AdUnitIt?) {
        Logger.d("Mediation: Max:", "MaxInterstitials: createInterstitialAdObj: adUnit - $adUnit")
        if (adUnit == null) {
            return
        }
        _maxController.getMaxPlatform().interstitialCreateAdObj(adUnit)
    }

    /**
     * Returns true when a request is already pending or an ad is already loaded, so repeated calls
     * from retries or callbacks never issue a duplicate request.
     */
    override fun load(placementName: String): Boolean {
        Logger.d("Mediation: Max:", "MaxInterstitials: load: placement - $placementName")
        val adUnit = getAdUnitForName(placementName)
        if (adUnit == null) {
            Logger.e("Mediation: Max:", "MaxInterstitial: adUnit not present for interstitial in load $placementName")
            return false
        }
        if (adUnit.loadInProgress) {
            Logger.d("Mediation: Max:", "MaxInterstitials: Interstitial load already in progress")
            return true
        }
        if (adUnit.loaded) {
            Logger.d("Mediation: Max:", "MaxInterstitials: Interstitial loaded already")
            return true
        }

        Logger.d("Mediation: Max:", "MaxInterstitials: Calling to load interstitial")

        // State is updated and written back before the platform call, so a callback arriving
        // during the call sees the load as in progress.
        adUnit.incRequestCount()
        adUnit.setLoadInProgress(true)
        adUnit.setRequestTimeStamp()
        updateNameToAdUnitMap(adUnit.name, adUnit)

        AdmonMediation.getInstance().featureController.getUIDIntegration().setUidTokenToNetworks()

        if(!_maxController.getMaxPlatform().interstitialLoad(adUnit, _maxController.getMaxAmazon().isInterstitialEligible)){
            // If the platform refuses the request, the in-progress flag is rolled back so a later
            // load call can try again.
            adUnit.setLoadInProgress(false)
            updateNameToAdUnitMap(adUnit.name, adUnit)
            return false
        }

        // Example: after two failures the retry count is 2, giving "retry@ceil@floor"; after one
        // failure the count is 1 and the request is still labelled "fresh", because onAdLoaded
        // resets the count.
        val metadata = (if (adUnit.getRetryCount() > 1) "retry" else "fresh") + "@" + adUnit.getCpmCeil() + "@" + adUnit.getCpmFloor()
        val extra = adUnit.getAdUnitId() + "@@@" + adUnit.getRequestCount()
        AdmonMediation.getInstance().mediation.trackAdWithAdUnit(
            adUnit,
            "request", adUnit.getAdTimeSinceView().toString(), metadata, extra
        )
        return true
    }

    /**
     * Availability needs both the unit's own loaded flag and the platform's readiness check;
     * onAdLoaded sets the flag only when the platform was ready at that moment.
     */
    override fun isAvailable(placementName: String): Boolean {
        Logger.d("Mediation: Max:", "MaxInterstitials: isAvailable: placement - $placementName")
        if (!isInitialized) {
            return false
        }
        if(AdmonMediation.getInstance().featureController.getReducedRewardedVideo().isFeatureEnabled() && placementName == "RV_BACKFILL"){
            return false
        }
        val adUnit = getAdUnitForName(placementName)
        if (adUnit == null) {
            Logger.e("Mediation: Max:", "MaxInterstitial: adUnit not present for interstitial in isAvailable")
            return false
        }
        return adUnit.loaded && _maxController.getMaxPlatform()
            .interstitialIsReady(adUnit)
    }

    private var isPlacementPlaying = false
    fun isPlacementPlaying() = isPlacementPlaying

    /**
     * Goes through isAvailable, so an uninitialized instance or a unit that is not loaded and
     * ready ends in the view_error branch.
     */
    override fun show(placementName: String): Boolean {
        Logger.d("Mediation: Max:", "MaxInterstitials: show: placement - $placementName")
        if (!isInitialized) {
            return false
        }
        if(AdmonMediation.getInstance().featureController.getReducedRewardedVideo().isFeatureEnabled() && placementName == "RV_BACKFILL"){
            return false
        }
        val adUnit = getAdUnitForName(placementName)
        if (adUnit == null) {
            Logger.e("Mediation: Max:", "MaxInterstitial: adUnit not present for interstitial in show")
            return false
        }

        if (isAvailable(placementName)) {
            // Set before the platform show call so callbacks fired during showing see a playing
            // placement; it is cleared on show failure, on display failure and when the ad is
            // hidden.
            isPlacementPlaying = true

            if(_maxController.getMaxPlatform().interstitialShow(adUnit)){
                val extra = adUnit.getAdUnitId() + "@@@" + adUnit.getRequestCount() + "@" + adUnit.getGameViewRequestCount()
                AdmonMediation.getInstance().mediation.trackAdWithAdUnit(
                    adUnit,
                    "view_request",
                    "",
                    "",
                    extra
                )

                return true
            }
            else{
                isPlacementPlaying = false
                AdmonMediation.getInstance().mediation.trackAdWithAdUnit(adUnit, "request_fail", "", "", "")
            }

            return false
        }
        // Reached when the ad exists but is not ready; the online state is recorded to help tell
        // network problems from missing fill.
        Logger.e("Mediation: Max:", "MaxInterstitial: ad is not ready to show $placementName")

        AdmonMediation.getInstance().mediation.trackAdWithAdUnit(
            adUnit,
            "view_error",
            "",
            DeviceUtil.isOnline().toString() + "",
            adUnit.getAdUnitId()
        )
        return false
    }

    /**
     * Hiding is not supported for interstitials, so this always reports false; reload likewise
     * does nothing.
     */
    override fun hide(): Boolean {
        return false
    }

    override fun reload(placementName: String) {
    }

    /**
     * Overrides the game placement reported for the unit until resetInterpretedAdType or a display
     * callback restores the default.
     */
    fun setInterpretedAdType(placementName: String, interpretedAdType: Int) {
        val adUnit = getAdUnitForName(placementName) ?: return
        adUnit.setGamePlacement(interpretedAdType)
        updateNameToAdUnitMap(adUnit.name, adUnit)
    }

    fun resetInterpretedAdType() {
        for (name in placementNames) {
            // Uses break rather than continue, so a missing unit ends the reset for every
            // placement after it.
            val adUnit = getAdUnitForName(name) ?: break
            if (name == "INTERSTITIAL") {
                adUnit.setGamePlacement(1)
            } else if (name == "RV_BACKFILL") {
                adUnit.setGamePlacement(3)
            }
            updateNameToAdUnitMap(adUnit.name, adUnit)
        }
    }

    fun getNameToAdUnitMap(): HashMap<String, AdUnitIt> {
        return _maxController.getMaxPlatform().interstitialNameToAdUnitMap
    }

    /**
     * Callbacks look units up by ad unit id and cast the result to AdUnitIt; a unit of another
     * AdUnit subtype would make that cast throw.
     */
    fun getAdUnitForAdUnitId(adUnitId: String): AdUnit? {
        return _maxController.getMaxPlatform().getInterstitialAdUnitForAdUnitId(adUnitId)
    }

    fun getAdUnitForName(name: String): AdUnitIt? {
        return _maxController.getMaxPlatform().getInterstitialAdUnitForName(name)
    }

    fun getNameForAdUnitId(adUnitId: String): String {
        return _maxController.getMaxPlatform().getInterstitialNameForAdUnitId(adUnitId)
    }

    private fun updateAdUnitIdToNameMap(adUnitId: String, name: String) {
        _maxController.getMaxPlatform().updateInterstitialAdUnitIdToNameMap(adUnitId, name)
    }

    fun updateNameToAdUnitMap(name: String, adUnit: AdUnitIt?) {
        _maxController.getMaxPlatform().updateInterstitialNameToAdUnitMap(name, adUnit)
    }

    /**
     * In-progress and retry count are cleared even when the platform reports not ready; the unit
     * is then neither loading nor loaded, so the next load call requests again.
     */
    fun onAdLoaded(ad: MaxAdInfo) {
        Logger.d("Mediation: Max:", "MaxInterstitials: Interstitial loaded " + ad.adUnitId)
        val adUnit = getAdUnitForAdUnitId(ad.adUnitId) as AdUnitIt?
        if (adUnit == null) {
            Logger.e("Mediation: Max:", "MaxInterstitial: adUnit not present for interstitial in onAdLoaded")
            return
        }

        Logger.d("Mediation: Max:", "MaxInterstitials: loaded placement name " + adUnit.name)

        adUnit.setLoadInProgress(false)
        adUnit.resetRetryCount()
        if (_maxController.getMaxPlatform().interstitialIsReady(adUnit)) {
            // Revenue, network and creative details are recorded only for a ready ad, and
            // setLoaded(true) is what lets isAvailable return true.
            adUnit.setRevenue(ad.revenue)
            adUnit.setLoadedNetwork(ad.networkName)
            adUnit.setNetworkPlacement(ad.networkPlacement)
            adUnit.setCreativeId(
                ad.adReviewCreativeId ?: ""
            )
            adUnit.setLoaded(true)
            adUnit.setLoadTimeStamp()
        }
        updateNameToAdUnitMap(adUnit.name, adUnit)

        // The decision maker is notified under the INTERSTITIAL key for both placements, whether
        // or not the unit was marked loaded.
        AdmonMediation.getInstance().mediation.singleMediationDecisionMaker!!.onAdLoaded("INTERSTITIAL")
    }

    fun onAdLoadFailed(adUnitId: String, error: String, waterfallName: String?) {
        Logger.d("Mediation: Max:", "MaxInterstitials: Interstitial load failed $adUnitId")
        val adUnit = getAdUnitForAdUnitId(adUnitId) as AdUnitIt?
        if (adUnit == null) {
            Logger.e("Mediation: Max:", "MaxInterstitial: adUnit not present for interstitial in onAdLoadFailed")
            return
        }
        Logger.d("Mediation: Max:", "MaxInterstitials: load fail placement name " + adUnit.name)
        // The retry count is incremented before the delay is computed, so the first failure
        // already waits 2 seconds.
        adUnit.incRetryCount()
        adUnit.setLoadInProgress(false)
        adUnit.setLoaded(false)
        updateNameToAdUnitMap(adUnit.name, adUnit)
        // Exponential backoff: 2^retryCount seconds, capped at 64 seconds
        val retryDelay =
            (2.0.pow(
                min(
                    6,
                    adUnit.getRetryCount()
                ).toDouble()
            ) * 1000).toLong()
        ExecutorUtil.scheduleTask({
            // Built when the task runs, so the tracked retry count is whatever the unit holds at
            // that time.
            val metadata = adUnit.getAdUnitId() + "@" + (waterfallName ?: "")
            AdmonMediation.getInstance().mediation.trackAdWithAdUnit(
                adUnit, "retry",
                "" + adUnit.getRetryCount(), "", metadata
            )
            // Retries by placement name; load skips the request if another path has already
            // started or finished loading this unit.
            load(adUnit.name)
        }, retryDelay, { e: Exception ->
            Logger.e(
                "Mediation: Max:",
                "Could not schedule retrying load",
                e
            )
        })
    }

    /**
     * Runs alongside onAdDisplayedProperties: this half updates app-wide interstitial state and
     * the decision maker, the other updates the ad unit.
     */
    fun onAdDisplayedLogic(ad: MaxAdInfo) {
        Logger.d("Mediation: Max:", "MaxInterstitials: Interstitial view " + ad.placement)
        AdmonMediation.getInstance().applicationData.setInterstitialView(true)
        AdmonMediation.getInstance().applicationData.setLastInterstitialShowTime()

        AdmonMediation.getInstance().mediation.singleMediationDecisionMaker!!.onAdDisplayed("INTERSTITIAL")
        AdmonMediation.getInstance().mediation.mediationData.setScreenAfterAppPause("IT")
    }

    fun onAdDisplayedProperties(ad: MaxAdInfo) {
        Logger.d("Mediation: Max:", "MaxInterstitials: Interstitial view property " + ad.placement)
        val adUnit = getAdUnitForAdUnitId(ad.adUnitId) as AdUnitIt?
        if (adUnit == null) {
            Logger.e("Mediation: Max:", "MaxInterstitial: adUnit not present for interstitial in onAdDisplayed")
            return
        }

        // Clearing loaded on display makes isAvailable false, so the same ad cannot be shown
        // twice; the next load is requested when the ad is hidden or fails to display.
        adUnit.setRevenue(0.0)
        adUnit.incViewCount()
        adUnit.setLoaded(false)
        adUnit.setViewTimeStamp()
        updateNameToAdUnitMap(adUnit.name, adUnit)
    }

    fun onAdDisplayFailedLogic(ad: MaxAdInfo, error: String) {
        Logger.d("Mediation: Max:", "MaxInterstitials: Interstitial view failed " + ad.placement)
        AdmonMediation.getInstance().mediation.singleMediationDecisionMaker!!.onAdDisplayFailed("INTERSTITIAL", error)
    }

    fun onAdDisplayFailedProperties(ad: MaxAdInfo) {
        Logger.d("Mediation: Max:", "MaxInterstitials: Interstitial view failed property " + ad.placement)
        // Cleared first so the playing state is reset even when the ad unit lookup below fails.
        isPlacementPlaying = false

        val adUnit = getAdUnitForAdUnitId(ad.adUnitId) as AdUnitIt?
        if (adUnit == null) {
            Logger.e("Mediation: Max:", "MaxInterstitial: adUnit not present for interstitial in onAdDisplayedFailed")
            return
        }

        adUnit.setRevenue(0.0)
        adUnit.setLoaded(false)

        // The reported placement is preferred and the unit's own name is the fallback; load later
        // looks up by this name, so a reported string that is not a stored placement name finds no
        // unit.
        var name = ad.placement
        if (!MediationUtil.isValidString(name)) {
            name = adUnit.name
        }

        if (name == "INTERSTITIAL") {
            adUnit.setGamePlacement(1)
        } else if (name == "RV_BACKFILL") {
            adUnit.setGamePlacement(3)
        }
        updateNameToAdUnitMap(adUnit.name, adUnit)

        // Resets the game placement of every placement, not only the one that failed, undoing any
        // setInterpretedAdType override.
        resetInterpretedAdType()

        load(name!!)
    }

    fun onAdClickedLogic(ad: MaxAdInfo) {
        Logger.d("Mediation: Max:", "MaxInterstitials: Interstitial clicked " + ad.placement)
        AdmonMediation.getInstance().mediation.singleMediationDecisionMaker!!.onAdClicked("INTERSTITIAL")
    }

    fun onAdClickedProperties(ad: MaxAdInfo) {
        Logger.d("Mediation: Max:", "MaxInterstitials: Interstitial clicked property " + ad.placement)
    }

    /**
     * Only the close time and the decision maker are updated here; the ad unit itself is handled
     * in onAdHiddenProperties.
     */
    fun onAdHiddenLogic(ad: MaxAdInfo) {
        Logger.d("Mediation: Max:", "MaxInterstitials: Interstitial hidden " + ad.placement)
        AdmonMediation.getInstance().applicationData.setLastInterstitialCloseTime()
        AdmonMediation.getInstance().mediation.singleMediationDecisionMaker!!.onAdHidden("INTERSTITIAL")
    }

    fun onAdHiddenProperties(ad: MaxAdInfo) {
        Logger.d("Mediation: Max:", "MaxInterstitials: Interstitial hidden property " + ad.placement)
        // Unlike the display-failure path, loaded and revenue are not touched here because
        // onAdDisplayedProperties already cleared them.
        isPlacementPlaying = false

        val adUnit = getAdUnitForAdUnitId(ad.adUnitId) as AdUnitIt?
        if (adUnit == null) {
            Logger.e("Mediation: Max:", "MaxInterstitial: adUnit not present for interstitial in onAdHiddenProperties " + ad.placement)
            return
        }
        var name = ad.placement
        if (!MediationUtil.isValidString(name)) {
            name = adUnit.name
        }

        if (name == "INTERSTITIAL") {
            adUnit.setGamePlacement(1)
        } else if (name == "RV_BACKFILL") {
            adUnit.setGamePlacement(3)
        }

        resetInterpretedAdType()
        // Requests the next ad as soon as the shown one is closed, so the placement is refilled
        // for its next show.
        load(name!!)
    }
}
