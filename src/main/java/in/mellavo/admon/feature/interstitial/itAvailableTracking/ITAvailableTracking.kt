/*
 * Sends one tracking event at puzzle clear. It records interstitial availability, cooldown status,
 * connectivity, scaled revenue, time since request and puzzle clear time.
 */
package `in`.mellavo.admon.feature.interstitial.itAvailableTracking

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.util.DeviceUtil
import `in`.mellavo.admon.util.MediationUtil

class ITAvailableTracking {
    suspend fun sendTracking(adUnit: AdUnit, coolDownStatus : Boolean) {
        val puzzleType: String = AdmonMediation.getInstance().applicationData.puzzleType
        // Joined with "@", e.g. "available@true@false" for an available ad with cooldown true on
        // an offline device.
        val adAction = (if (AdmonMediation.getInstance().mediation.isInterstitialAvailable(false)) "available" else "not_available") + "@" + coolDownStatus + "@" + DeviceUtil.isOnline
        // Revenue is scaled by 1000 before formatting, then joined with the two timing values by
        // "@".
        val adValue =
            MediationUtil.formatStringDouble(
                adUnit.revenue.times(1000),
                ""
            ) + "@" + adUnit.adTimeSinceRequest + "@" + AdmonMediation.getInstance().applicationData.puzzleClearTime
        AdmonMediation.getInstance().mediation.trackAd(
            "interstitial",
            "puzzle_clear",
            puzzleType,
            adAction,
            adValue,
            adUnit.adUnitId
        )
    }
}
