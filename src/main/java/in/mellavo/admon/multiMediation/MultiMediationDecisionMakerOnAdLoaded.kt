/*
 * Handles a successful ad load for a named ad unit. It looks up the unit, records its revenue and
 * loaded state, reports load tracking and the current interstitial and rewarded availability, and
 * updates historical and post-bid state. It then routes the event to the controller for the unit's
 * ad type. State is shared through the AdUnit object's fields and the global AdmonMediation
 * singleton.
 */
package `in`.mellavo.admon.multiMediation

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.feature.customAdapter.CustomAdapterController
import `in`.mellavo.admon.feature.customAdapter.networks.ExternalCustomAdapterController
import `in`.mellavo.admon.util.Logger

internal fun MultiMediationDecisionMaker.onAdLoaded(mediationSource: Int, adUnitName: String, loadRevenue: Double) {
    Logger.d("MultiMediation:", "decisionMaker: onAdLoaded. mediationSource: $mediationSource adUnitName: $adUnitName revenue: $loadRevenue")
    // An unknown ad unit name ends the call here, before any state or tracking is changed.
    val adUnit = getAdUnitForAdUnitName(adUnitName) ?: return
    // Revenue and the loaded flags are updated first, so every later step in this method runs
    // after the unit is marked loaded.
    adUnit.revenue = loadRevenue
    adUnit.loadInProgress = false
    adUnit.loaded = true
    AdmonMediation.instance.featureController.unifiedTracking.loadTracking(adUnit)
    // Both availability results are sent to the listener together; if the listener is null, no
    // callback fires.
    val interstitial: Boolean = AdmonMediation.instance.mediation.isInterstitialAvailable(false)
    val rewarded: Boolean = AdmonMediation.instance.mediation.isRewardedVideoAvailable(false)
    AdmonMediation.instance.mediationListeners?.onAdAvailabilityChanged(interstitial, rewarded)
    adUnit.setLoadTimeStamp()
    adUnit.resetRetryCount()
    // Mediation source 3 skips historical tracking and post-bid handling
    if (adUnit.mediationSource != 3) {
        AdmonMediation.instance.featureController.historicalClient.onAdLoaded(adUnit.name)
        // Placement 2 maps to the banner controller in showAnyAdAvailableForPlacement, so banner loads
        // skip the post-bid callback and reload check.
        if (adUnit.gamePlacement != 2) {
            AdmonMediation.instance.mediation.postBidAds.adLoadedOtherSourcesCallback(adUnit.gamePlacement)
            AdmonMediation.instance.mediation.postBidAds.checkReloadRequired()
        }
    }

    //Increment AdLoad count.
    CustomAdapterController.getInstance().incrementLoadCountForAdUnit(adUnit.adUnitId)
    ExternalCustomAdapterController.getInstance().fireRequestTrackingForExternalFlowLogic(adUnit.mediationAdType,adUnit.adUnitId,true)
    Logger.d("MultiMediation:", "onAdLoaded4 mediationSource: $mediationSource adUnitName: $adUnitName revenue: $loadRevenue")
    // Ad types 1, 2 and 3 go to the interstitial, banner and rewarded controllers. Any other value
    // gets no controller callback.
    when (adUnit.mediationAdType) {
        1 -> interstitialController.onAdLoaded(adUnitName)
        2 -> bannerController.onAdLoaded(adUnitName)
        3 -> rewardedController.onAdLoaded(adUnitName)
    }
}
