/*
 * Relays display, display-failure, click and hide events of mid-puzzle interstitials to the shared
 * decision maker on AdmonMediation, always under the "MID_INTERSTITIAL" tag, and marks the screen
 * to resume after an app pause. Each handler only logs and forwards; none keeps state of its own.
 */
package `in`.mellavo.admon.mediation.max.model.midPuzzleController

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.mediation.max.MaxAdInfo
import `in`.mellavo.admon.mediation.max.MaxController
import `in`.mellavo.admon.util.Logger

class MidPuzzleController(maxController: MaxController) {
    private var _maxController: MaxController

    init {
        Logger.d("Mediation: Max:", "MidPuzzleAds: mid puzzle controller initialized")
        _maxController = maxController
    }

    fun onAdDisplayedLogic(ad: MaxAdInfo) {
        Logger.d("Mediation: Max:", "MidPuzzleAds: onAdDisplayedLogic called for placement: " + ad.placement)
        // The !! throws a NullPointerException if the decision maker has not been set yet, so
        // these handlers must only run after mediation has created it.
        val singleMediationDecisionMaker = AdmonMediation.instance.mediation.singleMediationDecisionMaker!!
        singleMediationDecisionMaker.onAdDisplayed("MID_INTERSTITIAL")
        // Recorded only on a successful display; the failed, clicked and hidden handlers leave
        // this value unchanged.
        AdmonMediation.instance.mediation.mediationData.screenAfterAppPause = "mid_puzzle"
    }

    fun onAdDisplayFailedLogic(ad: MaxAdInfo, error: String) {
        Logger.d(
            "Mediation: Max:",
            "MidPuzzleAds: onAdDisplayFailedLogic called for placement: " + ad.placement + ", error: " + error
        )
        val singleMediationDecisionMaker = AdmonMediation.instance.mediation.singleMediationDecisionMaker!!
        // The error text is passed through unchanged for the decision maker to handle.
        singleMediationDecisionMaker.onAdDisplayFailed("MID_INTERSTITIAL", error)
    }

    fun onAdClickedLogic(ad: MaxAdInfo) {
        Logger.d("Mediation: Max:", "MidPuzzleAds: onAdClickedLogic called for placement: " + ad.placement)
        val singleMediationDecisionMaker = AdmonMediation.instance.mediation.singleMediationDecisionMaker!!
        singleMediationDecisionMaker.onAdClicked("MID_INTERSTITIAL")
    }

    fun onAdHiddenLogic(ad: MaxAdInfo) {
        Logger.d("Mediation: Max:", "MidPuzzleAds: onAdHiddenLogic called for placement: " + ad.placement)
        val singleMediationDecisionMaker = AdmonMediation.instance.mediation.singleMediationDecisionMaker!!
        singleMediationDecisionMaker.onAdHidden("MID_INTERSTITIAL")
    }
}
