/*
 * Contract for the mediation layer. It initializes features (suspending) and mediation with a
 * consent flag, exposes the feature controller, lists and shows interstitial, rewarded video and
 * mid-puzzle ads by placement or by ad type, shows and hides the banner, forwards app pause and
 * resume, sets the user id and consent, and maps ad unit ids to AdUnit records.
 */
package `in`.mellavo.admon.model

import `in`.mellavo.admon.model.adUnitModel.AdUnit

interface MediationInterface {

    suspend fun featureInitialize()
    fun mediationInitialize(hasConsent : Boolean)
    /**
     * The result is nullable, so callers must handle a missing controller.
     */
    fun getFeatureControllerInstance(): FeatureControllerInterface?
    fun getInterstitialPlacementNames(): List<String>
    fun getRewardedVideoPlacementNames(): List<String>

    fun getMidPuzzlePlacementNames(): List<String>
    fun getInterstitialAdTypeNames(): List<String>
    fun getRewardedVideoAdTypeNames(): List<String>
    fun isInterstitialPlacementAvailable(): Boolean
    fun isRewardedVideoPlacementAvailable(): Boolean
    fun isMidPuzzlePlacementAvailable(): Boolean
    fun isInterstitialAdTypeAvailable(): Boolean
    fun isRewardedVideoAdTypeAvailable(): Boolean
    fun showInterstitialPlacement(): Boolean
    fun showRewardedVideoPlacement(): Boolean
    fun showMidPuzzlePlacement(): Boolean
    fun showInterstitialAdType(): Boolean
    fun showRewardedVideoAdType(): Boolean
    fun isPlacementPlaying(): Boolean
    fun showBanner(): Boolean
    fun hideBanner(): Boolean
    fun onAppPause()
    fun onAppResume()
    fun updateUserIdentifier(userId: String)
    fun grantConsent()
    fun revokeConsent()
    fun showMediationDebugger()
    /**
     * The result is nullable, so callers must handle an id with no AdUnit.
     */
    fun getAdUnitForAdUnitId(adUnitId: String): AdUnit?
}
