/*
 * Adds a given revenue, impression count and click count to an existing day row. That row is the
 * one for the impression's local midnight, ad type, placement, mediation source and ad unit. The
 * same amounts are then added to the lifetime row for that ad type, placement and source.
 */
package `in`.mellavo.admon.feature.historicalClient

import `in`.mellavo.admon.util.MediationUtil

internal fun HistoricClientModel.updateAggregatedValuesForImpressionInner(
    impressionData: ImpressionData,
    revenue: Double,
    impressionCount: Long,
    clicks: Long
) {
    val midNightTs = MediationUtil.getLocalMidnightTimestamp(impressionData.timeStamp)
    val currData = database.aggregatedImpressionDataQueries.getData(
        midNightTs,
        impressionData.adType,
        impressionData.gamePlacement,
        impressionData.mediationSource,
        impressionData.adUnitName
    ).executeAsOneOrNull()

    // When no day row exists for this key set, both writes are skipped, so the lifetime totals
    // change only once a day row has been created, for example by upsertDayLevelDataInner.
    if (currData != null) {
        database.aggregatedImpressionDataQueries.incrementData(
            revenue,
            impressionCount,
            clicks,
            currData.midNightTimeStamp,
            currData.adType,
            currData.gamePlacement,
            currData.mediationSource,
            currData.adUnitName
        )

        database.aggregatedImpressionDataQueries.updateLifetime(
            revenue,
            impressionCount,
            clicks,
            impressionData.adType,
            impressionData.gamePlacement,
            impressionData.mediationSource
        )
    }
}
