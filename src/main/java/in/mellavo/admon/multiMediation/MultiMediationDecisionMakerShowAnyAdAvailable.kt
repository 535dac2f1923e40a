/*
 * Decides whether an ad can be shown for a game placement and reports the answer through a
 * CompletableDeferred. showAnyAdAvailable3s waits on that same deferred. A caller runs
 * showAnyAdAvailableForPlacement and passes the deferred it completes to showAnyAdAvailable3s to
 * get the result.
 */
package `in`.mellavo.admon.multiMediation

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeout

// Waits at most two seconds for the availability result.
suspend fun MultiMediationDecisionMaker.showAnyAdAvailable3s(future: CompletableDeferred<Boolean>): Boolean {
    // If the deferred is not completed in time, withTimeout throws TimeoutCancellationException
    // instead of returning false.
    return withTimeout(2000) {
        future.await()
    }
}

suspend fun MultiMediationDecisionMaker.showAnyAdAvailableForPlacement(placement: Int, future: CompletableDeferred<Boolean>) {
    try{
        AdmonMediation.instance.featureController.historicalClient.incGameRequestCountForPlacement(placement)
        // Banner requests are still counted historically but are not sent to gameViewRequest.
        if(placement!=2)
            AdmonMediation.instance.featureController.unifiedTracking.gameViewRequest(placement)
        // Placements 1, 5, 3 and 2 map to the interstitial, mid-puzzle, rewarded and banner
        // controllers. Any other placement yields false.
        val available = when(placement)
                {
                    1-> interstitialController.showAnyAdAvailable()
                    5-> midPuzzleController.showAnyAdAvailable()
                    3-> rewardedController.showAnyAdAvailable()
                    2-> bannerController.showAnyAdAvailable(true)
                    else ->  false
                }
        // no pause for banner
        if(available && placement!=2)
            AdmonMediation.instance.getApplicationData().setAdAppPauseStatus(true, MediationUtil.getNameForGamePlacement(placement))
        future.complete(available)
    }catch (ex:Exception){
        Logger.e("MultiMediation:", "Exception in showAnyAdAvailable", ex)
        // Completing with false on any exception stops an awaiting caller from blocking until the
        // timeout.
        future.complete(false)
    }
}
