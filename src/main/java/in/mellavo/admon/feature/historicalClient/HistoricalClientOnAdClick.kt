/*
 * Records an ad click. Type 2 clicks go straight into the model's aggregated values under a
 * midnight timestamp; any other type adds the click to the in-memory full-screen impression record
 * and saves it to settings. Both historicClientModel and settings must be non-null by then.
 */
package `in`.mellavo.admon.feature.historicalClient

import `in`.mellavo.admon.util.MediationUtil
import kotlinx.serialization.json.Json

internal suspend fun HistoricalClient.onAdClickTask(
    adType: Int,
    gamePlacement: Int,
    mediationSource: Int,
    adUnitName: String
) {
    if (adType == 2) {
        val impressionData = ImpressionData(
            adType = adType.toLong(),
            gamePlacement = gamePlacement.toLong(),
            mediationSource = mediationSource.toLong(),
            revenue = 0.0,
            timeStamp = MediationUtil.getMidnightTimestamp(),
            clicks = 0,
            adUnitName = adUnitName
        )
        historicClientModel!!.updateAggregatedValuesForImpression(
            impressionData = impressionData,
            revenue = 0.0,
            impressionCount = 0,
            clicks = 1
        )
    } else {
        val data = fullScreenImpressionData
        // With no stored full-screen impression, the click is not recorded.
        if (data != null) {
            data.clicks += 1
            settings!!.putString(
                "FULL_SCREEN_IMPRESSION_DATA_STORE",
                Json.encodeToString(ImpressionData.serializer(), data)
            )
        }
    }
}
