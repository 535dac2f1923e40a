/*
 * Picks and shows an interstitial-placement ad at a mid-puzzle break, and reports whether one was
 * shown. Eligible names come from the interstitial controller's CPM-sorted list, with rewarded
 * units removed unless a feature flag allows them. showAnyAdAvailable first tries the loaded
 * default AdMob units when the historic average CPM times a multiplier reaches the top eligible
 * CPM. It then falls back to the eligible names in order and stops at the first successful show.
 * The hide and display callbacks notify listeners, call checkAndDestroyLowestCpmAd on the
 * interstitial controller, and record the current screen in shared mediation data.
 */
package `in`.mellavo.admon.multiMediation.placementController.midPuzzleController

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.constants.PostBidConstants
import `in`.mellavo.admon.multiMediation.MultiMediationDecisionMaker
import `in`.mellavo.admon.util.Logger

class MidPuzzleController(private val decisionMaker: MultiMediationDecisionMaker) {

    fun initialize() {
        Logger.d("MultiMediation:", "MidPuzzleAds: controller initialize")
    }

    fun getEligibleAdUnitNames(): MutableList<String> {
        // The interstitial placement's loaded units, highest CPM first.
        val eligibleAdUnitNames = MultiMediationDecisionMaker.getInstance().interstitialController.getSortedAdUnitNames()
        // Unless the flag is set, the two video units and the post-bid rewarded unit are dropped,
        // so a rewarded ad cannot be shown here.
        if (!AdmonMediation.getInstance().featureController.forceClose.rvShownAsMidPuzzleFlag) {
            eligibleAdUnitNames.removeAll(listOf("VIDEO_1", "VIDEO_2", PostBidConstants.PB_REWARDED_AD_UNIT_NAME))
        }
        return eligibleAdUnitNames
    }

    suspend fun showAnyAdAvailable(): Boolean {
        val adUnitNames = getEligibleAdUnitNames()

        Logger.d("MultiMediation:", "MidPuzzleAds: eligible adUnit names: $adUnitNames")
        // An empty eligible list returns false before the default AdMob units are checked, even
        // when some of them are loaded.
        if (adUnitNames.isEmpty()) {
            Logger.d("MultiMediation:", "MidPuzzleAds: no eligible adUnits available")
            return false
        }

        val admobDefaultAdUnits = decisionMaker.interstitialModel.admobDefaultLoadedAdUnits
        Logger.d("MultiMediation:", "MidPuzzleAds: admobDefaultAdUnits: $admobDefaultAdUnits")

        var showStatus = false

        if (admobDefaultAdUnits.isNotEmpty()) {
            Logger.d("MultiMediation:", "MidPuzzleAds: checking default admob adUnits first")
            val historicAvg = decisionMaker.interstitialModel.getAvgHistoricCpm()
            val defaultShowMultiplier = decisionMaker.interstitialController.getAdmobDefaultShowMultiplier()
            // The first name holds the highest loaded CPM. If no ad unit is found for it, the
            // CPM falls back to 0.0, so any non-negative threshold passes.
            var highestLoadedAdCpm = decisionMaker.getAdUnitForAdUnitName(adUnitNames[0])?.cpm ?: 0.0

            Logger.d("MultiMediation:", "MidPuzzleAds: historicAvg: $historicAvg, defaultShowMultiplier: $defaultShowMultiplier, highestLoadedAdCpm: $highestLoadedAdCpm")
            // Example: historicAvg 2.0 and a multiplier of 1.5 give 3.0. A top CPM of 2.8 tries
            // the default units first, while 3.2 goes straight to the normal flow.
            if (historicAvg * defaultShowMultiplier >= highestLoadedAdCpm) {
                for (adUnit in admobDefaultAdUnits) {
                    Logger.d("MultiMediation:", "MidPuzzleAds: sending showCall default adUnit: $adUnit")
                    // The first default unit that shows ends the loop, and the remaining default
                    // units are not tried.
                    showStatus = MultiMediationDecisionMaker.getInstance().checkAndShowAd(adUnit, 5)
                    Logger.d("MultiMediation:", "MidPuzzleAds: default adUnit $adUnit show result: $showStatus")
                    if (showStatus) break
                }
            } else {
                Logger.d("MultiMediation:", "MidPuzzleAds: default multiplier check failed, will try normal flow")
            }
        }

        // This runs when no default units are loaded, when the threshold fails, or when every
        // default show fails.
        if (!showStatus) {
            Logger.d("MultiMediation:", "MidPuzzleAds: trying normal adUnits: $adUnitNames")
            for (adUnit in adUnitNames) {
                Logger.d("MultiMediation:", "MidPuzzleAds: sending showCall normal adUnit: $adUnit")
                showStatus = MultiMediationDecisionMaker.getInstance().checkAndShowAd(adUnit, 5)
                Logger.d("MultiMediation:", "MidPuzzleAds: normal adUnit $adUnit show result: $showStatus")
                if (showStatus) break
            }
        }

        Logger.d("MultiMediation:", "MidPuzzleAds: final showStatus: $showStatus")
        return showStatus
    }

    /**
     * Availability means only that the eligible list is non-empty. The list is built twice, once
     * for the log and once for the result.
     */
    fun isAnyAdAvailable(isUserTriggered: Boolean): Boolean {
        Logger.d("MultiMediation:", "MidPuzzleAds: loadedAdUnits: ${getEligibleAdUnitNames()}")
        return getEligibleAdUnitNames().isNotEmpty()
    }

    suspend fun onAdHidden(adUnitName: String?) {
        Logger.d("MultiMediation:", "MidPuzzleAds: onAdHidden called for adUnit: $adUnitName")
        AdmonMediation.getInstance().mediationListeners?.onMidPuzzleAdHidden()
        // Listeners are told about the hide before the interstitial controller's cleanup runs.
        decisionMaker.interstitialController.checkAndDestroyLowestCpmAd()
    }

    fun onAdDisplayed(adUnitName: String) {
        Logger.d("MultiMediation:", "MidPuzzleAds: onAdDisplayed called for adUnit: $adUnitName")
        // Stores "mid_puzzle" in the shared mediation data as the screen that was showing.
        AdmonMediation.getInstance().mediation.mediationData.screenAfterAppPause = "mid_puzzle"
    }
}
