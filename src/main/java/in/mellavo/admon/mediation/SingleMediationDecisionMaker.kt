/*
 * Routes every ad request from the app through a single MaxController and routes ad lifecycle
 * events back to the listeners registered on AdmonMediation. Each request first passes through
 * maxMediationRunning(), which checks that mediation is enabled and that the controller exists.
 * When that check fails, the request falls back to a neutral result: an empty list, null, false or
 * no action. Events arrive as placement strings such as "BANNER" or "REWARDED", and each is mapped
 * to the matching listener callback. Placement strings with no matching branch are ignored.
 */
package `in`.mellavo.admon.mediation

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.mediation.max.MaxController
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.util.Logger

class SingleMediationDecisionMaker {


    /**
     * Only created in init. Because it is a public var, outside code can set it to null, and every
     * gated method then falls back to its neutral result without reaching the controller.
     */
    var maxController: MaxController? = null

    /**
     * The controller is created eagerly here, so each instance of this class owns its own
     * MaxController.
     */
    init {
        if(maxMediationEnabled()) {
            maxController = MaxController()
        }
    }

    /**
     * Every public method checks this guard before using maxController!!. Because the guard also
     * requires a non-null controller, none of the gated paths reach the non-null assertion while
     * the field is null.
     */
    private fun maxMediationRunning(): Boolean {
        return maxMediationEnabled() && maxController != null
    }

    /**
     * Suspends for as long as the controller's feature setup takes. It does nothing if mediation
     * is not running.
     */
    suspend fun initializeMediationFeatures() {
        if(maxMediationRunning()) {
            maxController!!.featureInitialize()
        }
    }

    /**
     * Passes the caller's consent flag through unchanged to the controller's mediation setup.
     */
    fun initializeMediation(consent: Boolean) {
        if (maxMediationRunning()) {
            maxController!!.mediationInitialize(consent)
        }
    }

    /**
     * The result is always a new list filled with addAll. Changing it does not change the
     * controller's own list, and it is empty when mediation is not running.
     */
    suspend fun getInterstitialPlacementNames(): MutableList<String> {
        val placementNames = mutableListOf<String>()
        if (maxMediationRunning()) {
            placementNames.addAll(maxController!!.getInterstitialPlacementNames())
        }
        return placementNames
    }

    fun getRewardedVideoPlacementNames(): MutableList<String> {
        val placementNames = mutableListOf<String>()
        if (maxMediationRunning()) {
            placementNames.addAll(maxController!!.getRewardedVideoPlacementNames())
        }
        return placementNames
    }

    fun getMidPuzzleAdsPlacementNames(): MutableList<String> {
        val placementNames = mutableListOf<String>()
        if (maxMediationRunning()) {
            placementNames.addAll(maxController!!.getMidPuzzlePlacementNames())
        }
        return placementNames
    }

    /**
     * Returns null both when mediation is not running and when the controller finds nothing for
     * the name. Callers cannot tell these two cases apart.
     */
    fun getAdUnitForName(name: String) : AdUnit? {
        if (maxMediationRunning()) {
            return maxController!!.getAdUnitForName(name)
        }
        return null
    }

    fun getAdUnitForAdUnitId(adUnitId: String) : AdUnit? {
        if (maxMediationRunning()) {
            return maxController!!.getAdUnitForAdUnitId(adUnitId)
        }
        return null
    }

    /**
     * Forwards the unit to the controller's name-to-unit map. That map is what getAdUnitForName
     * reads from later.
     */
    fun updateNameToAdUnitMap(adUnit: AdUnit) {
        if (maxMediationRunning()) {
            maxController!!.updateNameToAdUnitMap(adUnit)
        }
    }

    fun updateUserIdentifier(userId: String) {
        if (maxMediationRunning()) {
            maxController!!.updateUserIdentifier(userId)
        }
    }

    fun grantConsent() {
        if (maxMediationRunning()) {
            maxController!!.grantConsent()
        }
    }

    fun revokeConsent() {
        if (maxMediationRunning()) {
            maxController!!.revokeConsent()
        }
    }

    /**
     * Returns false when mediation is not running, so callers see the same result as a show the
     * controller refused.
     */
    fun showBanner(): Boolean {
        if (maxMediationRunning()) {
            return maxController!!.showBanner()
        }
        return false
    }

    fun hideBanner(): Boolean {
        if (maxMediationRunning()) {
            return maxController!!.hideBanner()
        }
        return false
    }

    fun isInterstitialAvailable(): Boolean {
        if (maxMediationRunning()) {
            return maxController!!.isInterstitialPlacementAvailable()
        }
        return false
    }

    fun showInterstitial(): Boolean {
        if (maxMediationRunning()) {
            return maxController!!.showInterstitialPlacement()
        }
        return false
    }

    fun isMidPuzzleAdAvailable(): Boolean {
        // Because && short-circuits, the controller is only asked when the guard passes. The
        // result is logged whichever way it turns out.
        val isAvailable = maxMediationRunning() && maxController!!.isMidPuzzlePlacementAvailable()
        Logger.d("Mediation: Max:", "MidPuzzle: isMidPuzzleAdAvailable returning: $isAvailable")
        return isAvailable
    }

    fun showMidPuzzleAd(): Boolean {
        // Follows the same short-circuit pattern as isMidPuzzleAdAvailable. The log records false
        // both when the guard fails and when the controller declines to show.
        val isShowed = maxMediationRunning() && maxController!!.showMidPuzzlePlacement()
        Logger.d("Mediation: Max:", "MidPuzzle: showMidPuzzleAd returning: $isShowed")
        return isShowed
    }

    fun isRewardedVideoAvailable(): Boolean {
        if (maxMediationRunning()) {
            return maxController!!.isRewardedVideoPlacementAvailable()
        }
        return false
    }

    fun showRewardedVideo(): Boolean {
        if (maxMediationRunning()) {
            return maxController!!.showRewardedVideoPlacement()
        }
        return false
    }

    fun isPlacementPlaying(): Boolean {
        if (maxMediationRunning()) {
            return maxController!!.isPlacementPlaying()
        }
        return false
    }

    fun showMediationDebugger() {
        if (maxMediationRunning()) {
            maxController!!.showMediationDebugger()
        }
    }

    fun onAppPause() {
        if (maxMediationRunning()) {
            maxController!!.onAppPause()
        }
    }

    fun onAppResume() {
        if (maxMediationRunning()) {
            maxController!!.onAppResume()
        }
    }

    fun onPuzzleClear() {
        if (maxMediationRunning()) {
            maxController!!.onPuzzleClear()
        }
    }

    /**
     * An interstitial or rewarded load event triggers one combined availability report covering
     * both formats. For example, a "REWARDED" load still re-queries interstitial availability and
     * passes both booleans to onAdAvailabilityChanged.
     */
    fun onAdLoaded(adPlacement: String) {
        when (adPlacement) {
            "BANNER" -> AdmonMediation.instance.mediationListeners?.onBannerAdLoaded()
            "INTERSTITIAL", "REWARDED" -> {
                // Availability is read from AdmonMediation's mediation object rather than from
                // this class's own isInterstitialAvailable. False is the argument passed to both
                // queries.
                val isInterstitialAvailable = AdmonMediation.instance.mediation.isInterstitialAvailable(false)
                val isRewardedVideoAvailable = AdmonMediation.instance.mediation.isRewardedVideoAvailable(false)
                AdmonMediation.instance.mediationListeners?.onAdAvailabilityChanged(isInterstitialAvailable, isRewardedVideoAvailable)
            }
        }
    }

    /**
     * The "BANNER" placement has no branch here, so banner display events produce no callback.
     */
    fun onAdDisplayed(adPlacement: String) {
        when (adPlacement) {
            "INTERSTITIAL" -> AdmonMediation.instance.mediationListeners?.onInterstitialAdDisplayed()
            "MID_INTERSTITIAL" -> AdmonMediation.instance.mediationListeners?.onMidPuzzleAdDisplayed()
            "REWARDED" -> AdmonMediation.instance.mediationListeners?.onRewardedVideoAdDisplayed()
            "APP_OPEN" -> AdmonMediation.instance.mediationListeners?.onAppOpenAdDisplayed()
        }
    }

    /**
     * The error string is passed to the listener unchanged.
     */
    fun onAdDisplayFailed(adPlacement: String, error: String) {
        when (adPlacement) {
            "INTERSTITIAL" -> AdmonMediation.instance.mediationListeners?.onInterstitialAdDisplayFailed(error)
            "MID_INTERSTITIAL" -> AdmonMediation.instance.mediationListeners?.onMidPuzzleAdDisplayFailed(error)
            "REWARDED" -> AdmonMediation.instance.mediationListeners?.onRewardedVideoAdDisplayFailed(error)
            "BANNER" -> AdmonMediation.instance.mediationListeners?.onBannerAdDisplayFailed(error)
            "APP_OPEN" -> AdmonMediation.instance.mediationListeners?.onAppOpenAdDisplayFailed(error)
        }
    }

    fun onAdClicked(adPlacement: String) {
        when (adPlacement) {
            "INTERSTITIAL" -> AdmonMediation.instance.mediationListeners?.onInterstitialAdClicked()
            "MID_INTERSTITIAL" -> AdmonMediation.instance.mediationListeners?.onMidPuzzleAdClicked()
            "REWARDED" -> AdmonMediation.instance.mediationListeners?.onRewardedVideoAdClicked()
            "BANNER" -> AdmonMediation.instance.mediationListeners?.onBannerAdClicked()
            "APP_OPEN" -> AdmonMediation.instance.mediationListeners?.onAppOpenAdClicked()
        }
    }

    /**
     * Only the "BANNER" placement is mapped here. Any other placement string does nothing.
     */
    fun onAdExpanded(adPlacement: String) {
        when (adPlacement) {
            "BANNER" -> AdmonMediation.instance.mediationListeners?.onBannerAdExpanded()
        }
    }

    fun onAdCollapsed(adPlacement: String) {
        when (adPlacement) {
            "BANNER" -> AdmonMediation.instance.mediationListeners?.onBannerAdCollapsed()
        }
    }

    /**
     * The grantApproved flag is forwarded only for "REWARDED". It defaults to false, so callers
     * that omit it report no grant.
     */
    fun onAdHidden(adPlacement: String, grantApproved: Boolean = false) {
        when (adPlacement) {
            "INTERSTITIAL" -> AdmonMediation.instance.mediationListeners?.onInterstitialAdHidden()
            "MID_INTERSTITIAL" -> AdmonMediation.instance.mediationListeners?.onMidPuzzleAdHidden()
            "REWARDED" -> AdmonMediation.instance.mediationListeners?.onRewardedVideoAdHidden(grantApproved)
            "APP_OPEN" -> AdmonMediation.instance.mediationListeners?.onAppOpenAdHidden()
            else -> {}
        }
    }

    /**
     * Returns a fixed true, so init always creates the controller. The outcome of the guard then
     * rests only on whether the field is still non-null.
     */
    private fun maxMediationEnabled(): Boolean {
        return true
    }
}
