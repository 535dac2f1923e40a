/*
 * Routes every interstitial operation to one of two backends, a multi-ad-unit cache or a
 * single-ad-unit implementation. The choice is made on each call by reading the itCachingV3
 * feature flag. Both backends are built when the controller is constructed and share its
 * maxController, but initialize sets up only the one the flag selects. Only show, isAvailable and
 * reload depend on initialize having completed. Until then they log an error and return false or
 * do nothing, while the other methods forward straight away. In single-unit mode, counts, names
 * and CPM values come from the one placement named INTERSTITIAL.
 */
package `in`.mellavo.admon.mediation.max.model.interstitial

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.health.MediationHealth
import `in`.mellavo.admon.mediation.max.MaxAdInfo
import `in`.mellavo.admon.mediation.max.MaxController
import `in`.mellavo.admon.mediation.max.model.interstitial.multipleInterstitial.MaxMultipleInterstitials
import `in`.mellavo.admon.mediation.max.model.interstitial.singleInterstitial.MaxInterstitials
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.model.adUnitModel.AdUnitIt
import `in`.mellavo.admon.util.Logger

class InterstitialController(private val maxController: MaxController) {

    /**
     * Becomes true only at the end of initialize, once the enabled check has passed. Nothing in
     * this class sets it back to false.
     */
    private var isInitialized: Boolean = false
    private val maxInterstitials:MaxInterstitials = MaxInterstitials(maxController)
    private val maxMultipleInterstitials:MaxMultipleInterstitials = MaxMultipleInterstitials(maxController)

    fun initialize() {
        // The health check runs before the early return, so the enabled state is reported even
        // when interstitials are switched off.
        MediationHealth.checkIntegration("INTERSTITIAL", AdmonMediation.instance.admonConfig.mediationInterstitialEnabled())

        // When interstitials are disabled, isInitialized stays false. Later show, isAvailable and
        // reload calls then log and bail out.
        if(!AdmonMediation.instance.admonConfig.mediationInterstitialEnabled()) return

        // Exactly one backend is initialized here, picked by the same flag that every later call
        // checks.
        if(maxController.getMaxFeatureControllerInstance().itCachingV3.isFeatureEnabled()) {
            maxMultipleInterstitials.initialize()
        }else{
            maxInterstitials.initialize()
        }

        isInitialized = true
    }

    fun updateAdUnit(placementName: String, adUnitIds: List<String>) {
        // Ignored when interstitials are disabled. Unlike show, it does not require initialize to
        // have run first.
        if(!AdmonMediation.instance.admonConfig.mediationInterstitialEnabled()) return

        if(maxController.getMaxFeatureControllerInstance().itCachingV3.isFeatureEnabled()) {
            maxMultipleInterstitials.updateAdUnit(placementName, adUnitIds)
        }else{
            maxInterstitials.updateAdUnit(placementName, adUnitIds)
        }
    }

    /**
     * Returns the map exposed by whichever backend the flag currently selects.
     */
    fun getNameToAdUnitMap(): HashMap<String, AdUnitIt> {
        return if(maxController.getMaxFeatureControllerInstance().itCachingV3.isFeatureEnabled()) {
            maxMultipleInterstitials.nameToAdUnitMap
        }else{
            maxInterstitials.getNameToAdUnitMap()
        }
    }

    fun getAdUnitForAdUnitId(adUnitId: String): AdUnit? {
        return if(maxController.getMaxFeatureControllerInstance().itCachingV3.isFeatureEnabled()) {
            maxMultipleInterstitials.getAdUnitForAdUnitId(adUnitId)
        }else{
            maxInterstitials.getAdUnitForAdUnitId(adUnitId)
        }
    }

    fun getNameForAdUnitId(adUnitId: String): String {
        return if(maxController.getMaxFeatureControllerInstance().itCachingV3.isFeatureEnabled()) {
            maxMultipleInterstitials.getNameForAdUnitId(adUnitId)
        }else{
            maxInterstitials.getNameForAdUnitId(adUnitId)
        }
    }

    fun updateNameToAdUnitMap(name: String, adUnit: AdUnitIt) {
        if(maxController.getMaxFeatureControllerInstance().itCachingV3.isFeatureEnabled()) {
            maxMultipleInterstitials.updateNameToAdUnitMap(name, adUnit)
        }else{
            maxInterstitials.updateNameToAdUnitMap(name, adUnit)
        }
    }

    /**
     * Returns false without touching either backend when initialize has not completed, including
     * when interstitials are disabled.
     */
    fun show(placement:String) : Boolean {
        if(!isInitialized) {
            Logger.e("Mediation: Max:","InterstitialController: show: Interstitial not initialized")
            return false
        }
        return if(maxController.getMaxFeatureControllerInstance().itCachingV3.isFeatureEnabled()) {
            maxMultipleInterstitials.show(placement)
        }else{
            maxInterstitials.show(placement)
        }
    }

    /**
     * Guarded the same way as show, so an uninitialized controller reports no ad available.
     */
    fun isAvailable(placement:String) : Boolean {
        if(!isInitialized) {
            Logger.e("Mediation: Max:","InterstitialController: isAvailable: Interstitial not initialized")
            return false
        }
        return if(maxController.getMaxFeatureControllerInstance().itCachingV3.isFeatureEnabled()) {
            maxMultipleInterstitials.isAvailable(placement)
        }else{
            maxInterstitials.isAvailable(placement)
        }
    }

    /**
     * Does nothing beyond logging when the controller is not initialized.
     */
    fun reload(placement:String) {
        if(!isInitialized) {
            Logger.e("Mediation: Max:","InterstitialController: reload: Interstitial not initialized")
            return
        }
        if(maxController.getMaxFeatureControllerInstance().itCachingV3.isFeatureEnabled()) {
            maxMultipleInterstitials.reload(placement)
        }else{
            maxInterstitials.reload(placement)
        }
    }

    /**
     * Forwards without an initialization check, so the value is stored in whichever backend is
     * active at call time.
     */
    fun setInterpretedAdType(placementName: String, interpretedAdType: Int) {
        if(maxController.getMaxFeatureControllerInstance().itCachingV3.isFeatureEnabled()) {
            maxMultipleInterstitials.setInterpretedAdType(placementName, interpretedAdType)
        }else{
            maxInterstitials.setInterpretedAdType(placementName, interpretedAdType)
        }
    }

    fun resetInterpretedAdType() {
        if(maxController.getMaxFeatureControllerInstance().itCachingV3.isFeatureEnabled()) {
            maxMultipleInterstitials.resetInterpretedAdType()
        }else{
            maxInterstitials.resetInterpretedAdType()
        }
    }

    /**
     * Reports only what the currently selected backend knows about playback.
     */
    fun isPlacementPlaying(): Boolean {
        return if(maxController.getMaxFeatureControllerInstance().itCachingV3.isFeatureEnabled()) {
            maxMultipleInterstitials.isPlacementPlaying()
        }else{
            maxInterstitials.isPlacementPlaying()
        }
    }

    /**
     * Single-unit mode always reports 1, whether or not that unit has loaded.
     */
    fun getNumberOfAdUnitsInitialised(): Int {
        return if(maxController.getMaxFeatureControllerInstance().itCachingV3.isFeatureEnabled()) {
            maxMultipleInterstitials.numberOfAdUnitsInitialised
        }else{
            1
        }
    }

    /**
     * Builds a new list on each call, so callers may modify it freely.
     */
    fun getInterstitialPlacementNames(): List<String> {
        val placementNames:MutableList<String> = mutableListOf()

        if(maxController.getMaxFeatureControllerInstance().itCachingV3.isFeatureEnabled()) {
            placementNames.addAll(maxMultipleInterstitials.initializedPlacementNames)
        }else{
            // Single-unit mode exposes one fixed placement name.
            placementNames.add("INTERSTITIAL")
        }

        return placementNames
    }

    /**
     * In single-unit mode the stored revenue is scaled by 1000 and prefixed with "IT-". For
     * example, a revenue of 0.0025 gives "IT-2.5", and a missing unit gives "IT-0.0".
     */
    fun getCPMDataForAllAdUnits(): String {
        if(maxController.getMaxFeatureControllerInstance().itCachingV3.isFeatureEnabled()) {
            return maxMultipleInterstitials.CPMDataForAllAdUnits
        }else{
            val adUnitIt : AdUnitIt? = maxInterstitials.getAdUnitForName("INTERSTITIAL")
            return "IT-${adUnitIt?.revenue?.times(1000) ?: 0.0}"
        }
    }

    /**
     * The result always starts with one interstitial name. Further numbered interstitial
     * placements are added only when multiple interstitials are also enabled.
     */
    fun getRewardedVideoPlacementNames(): List<String> {
        val placementNames:MutableList<String> = mutableListOf()

        if(maxController.getMaxFeatureControllerInstance().itCachingV3.isFeatureEnabled()) {
            placementNames.add(maxMultipleInterstitials.firstInterstitialName)
            if(maxController.getMaxFeatureControllerInstance().itCachingV3.isMultipleInterstitialsEnabled) {
                // Each switch entry set to 1 includes the interstitial placement with the matching 1-based index
                val rvItList = AdmonMediation.instance.featureController.rvCaching.itInclusionSwitch
                // Index i maps to the name interstitial_(i+1). For example, a switch of [1, 0, 1]
                // checks interstitial_1 and interstitial_3 and skips interstitial_2.
                for (i in rvItList.indices) {
                    val interstitialPlacement = "${"INTERSTITIAL".lowercase()}_${i + 1}"
                    // A placement is added only if its switch entry is exactly 1 and the multi
                    // backend actually has an ad unit under that name.
                    if (rvItList[i] == 1 && maxMultipleInterstitials.getAdUnitForName(interstitialPlacement) != null)
                        placementNames.add(interstitialPlacement)
                }
            }
        }else{
            placementNames.add("INTERSTITIAL")
        }

        return placementNames
    }

    /**
     * App-open use is offered only the first interstitial placement, or the fixed INTERSTITIAL
     * name in single-unit mode.
     */
    fun getAppOpenPlacementNames(): List<String> {
        val placementNames:MutableList<String> = mutableListOf()

        if(maxController.getMaxFeatureControllerInstance().itCachingV3.isFeatureEnabled()) {
            placementNames.add(maxMultipleInterstitials.firstInterstitialName)
        } else {
            placementNames.add("INTERSTITIAL")
        }

        return placementNames
    }

    /**
     * Single-unit mode derives the count from availability: 1 if the INTERSTITIAL placement is
     * available, otherwise 0.
     */
    fun getLoadedAdUnitCount(): Int {
        return if(maxController.getMaxFeatureControllerInstance().itCachingV3.isFeatureEnabled()) {
            maxMultipleInterstitials.numberOfAdUnitsLoaded
        } else {
            if(maxInterstitials.isAvailable("INTERSTITIAL")) return 1
            else 0
        }
    }

    /**
     * Single-unit mode returns revenue times 1000 only when the placement is available and its
     * unit is found. For example, a revenue of 0.004 gives 4.0, and every other case gives 0.0.
     */
    fun getMaxLoadedCpmCount(): Double {
        return if(maxController.getMaxFeatureControllerInstance().itCachingV3.isFeatureEnabled()) {
            maxMultipleInterstitials.maxLoadedCpmCount
        } else {
            // Availability is checked through isAvailable, so an uninitialized controller also
            // yields 0.0 here.
            if(maxInterstitials.isAvailable("INTERSTITIAL")) {
                val adUnitIt = maxInterstitials.getAdUnitForName("INTERSTITIAL")
                return if(adUnitIt != null) {
                    adUnitIt.revenue * 1000
                } else {
                    0.0
                }
            }
            0.0
        }
    }


    /**
     * Load callbacks are forwarded without an initialization check, to whichever backend the flag
     * selects at callback time.
     */
    fun onAdLoaded(ad: MaxAdInfo) {
        if(maxController.getMaxFeatureControllerInstance().itCachingV3.isFeatureEnabled()) {
            maxMultipleInterstitials.onAdLoaded(ad)
        } else {
            maxInterstitials.onAdLoaded(ad)
        }
    }

    /**
     * waterfallName reaches only the single-unit backend; the multi-unit backend receives just the
     * ad unit id and the error.
     */
    fun onAdLoadFailed(adUnitId: String, error: String, waterfallName:String?) {
        if(maxController.getMaxFeatureControllerInstance().itCachingV3.isFeatureEnabled()) {
            maxMultipleInterstitials.onAdLoadFailed(adUnitId,error)
        } else {
            maxInterstitials.onAdLoadFailed(adUnitId,error,waterfallName)
        }
    }

    /**
     * Each ad event has a Logic variant and a Properties variant. This controller forwards each
     * one separately and never calls one from the other, so the caller must invoke both.
     */
    fun onAdDisplayedLogic(ad: MaxAdInfo) {
        if(maxController.getMaxFeatureControllerInstance().itCachingV3.isFeatureEnabled()) {
            maxMultipleInterstitials.onAdDisplayedLogic(ad)
        } else {
            maxInterstitials.onAdDisplayedLogic(ad)
        }
    }

    /**
     * Properties counterpart of onAdDisplayedLogic, routed by the same flag check.
     */
    fun onAdDisplayedProperties(ad: MaxAdInfo) {
        if(maxController.getMaxFeatureControllerInstance().itCachingV3.isFeatureEnabled()) {
            maxMultipleInterstitials.onAdDisplayedProperties(ad)
        } else {
            maxInterstitials.onAdDisplayedProperties(ad)
        }
    }

    /**
     * The display error text is passed through unchanged to the active backend.
     */
    fun onAdDisplayFailedLogic(ad: MaxAdInfo, error: String) {
        if(maxController.getMaxFeatureControllerInstance().itCachingV3.isFeatureEnabled()) {
            maxMultipleInterstitials.onAdDisplayFailedLogic(ad, error)
        } else {
            maxInterstitials.onAdDisplayFailedLogic(ad, error)
        }
    }

    /**
     * Properties counterpart of onAdDisplayFailedLogic, called separately by the caller.
     */
    fun onAdDisplayFailedProperties(ad: MaxAdInfo) {
        if(maxController.getMaxFeatureControllerInstance().itCachingV3.isFeatureEnabled()) {
            maxMultipleInterstitials.onAdDisplayFailedProperties(ad)
        } else {
            maxInterstitials.onAdDisplayFailedProperties(ad)
        }
    }


    /**
     * Click handling goes to the backend selected at callback time, which may differ from the one
     * that showed the ad if the flag changed in between.
     */
    fun onAdClickedLogic(ad: MaxAdInfo) {
        if(maxController.getMaxFeatureControllerInstance().itCachingV3.isFeatureEnabled()) {
            maxMultipleInterstitials.onAdClickedLogic(ad)
        } else {
            maxInterstitials.onAdClickedLogic(ad)
        }
    }

    /**
     * Properties counterpart of onAdClickedLogic.
     */
    fun onAdClickedProperties(ad: MaxAdInfo) {
        if(maxController.getMaxFeatureControllerInstance().itCachingV3.isFeatureEnabled()) {
            maxMultipleInterstitials.onAdClickedProperties(ad)
        } else {
            maxInterstitials.onAdClickedProperties(ad)
        }
    }

    /**
     * Hide handling is forwarded with no isInitialized check, like all other callbacks.
     */
    fun onAdHiddenLogic(ad: MaxAdInfo) {
        if(maxController.getMaxFeatureControllerInstance().itCachingV3.isFeatureEnabled()) {
            maxMultipleInterstitials.onAdHiddenLogic(ad)
        } else {
            maxInterstitials.onAdHiddenLogic(ad)
        }
    }

    /**
     * Properties counterpart of onAdHiddenLogic, routed by the same flag check.
     */
    fun onAdHiddenProperties(ad: MaxAdInfo) {
        if(maxController.getMaxFeatureControllerInstance().itCachingV3.isFeatureEnabled()) {
            maxMultipleInterstitials.onAdHiddenProperties(ad)
        } else {
            maxInterstitials.onAdHiddenProperties(ad)
        }
    }

}
