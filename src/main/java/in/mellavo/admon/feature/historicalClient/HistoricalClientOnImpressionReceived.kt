/*
 * Records an ad impression with the current timestamp and counts it per placement for the session.
 * Types 2 and 6 go to different model updates; every other type becomes the current full-screen
 * impression, saved to settings under the key the click handler also writes, so later clicks add
 * to it.
 */
package `in`.mellavo.admon.feature.historicalClient

import `in`.mellavo.admon.util.MediationUtil
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json

internal suspend fun HistoricalClient.onImpressionReceivedTask(
    adType: Int,
    gamePlacement: Int,
    mediationSource: Int,
    revenue: Double,
    adUnitName: String,
    multiplierValue: Double
) {
    val impressionData = ImpressionData(
        adType = adType.toLong(),
        gamePlacement = gamePlacement.toLong(),
        mediationSource = mediationSource.toLong(),
        revenue = revenue,
        timeStamp = MediationUtil.getCurrentTimestamp(),
        clicks = 0,
        adUnitName = adUnitName,
        multiplier = multiplierValue
    )

    // Missing placements start at zero, so a first impression on placement 3 stores 1.
    placementImpsCurrSession[gamePlacement] = (placementImpsCurrSession[gamePlacement] ?: 0) + 1

    if (adType == 2) {
        historicClientModel!!.updateForAdImpression(impressionData)
    } else if (adType == 6) {
        historicClientModel!!.updateImpressionLevelData(impressionData)
    } else {
        // Replaces any earlier full-screen record, so later clicks count against the latest
        // impression only.
        fullScreenImpressionData = impressionData

        if (gamePlacement == 1) {
            historicClientModel!!.updateInterstitialSeenOnPuzzleClear()
        }

        settings!!.putString(
            "FULL_SCREEN_IMPRESSION_DATA_STORE",
            Json.encodeToString(ImpressionData.serializer().nullable, fullScreenImpressionData)
        )
    }
}
