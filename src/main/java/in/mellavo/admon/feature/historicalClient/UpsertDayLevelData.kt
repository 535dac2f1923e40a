/*
 * Records a single impression in the per-day aggregated impression table. It looks up the row
 * keyed by the impression's local midnight, ad type, placement, mediation source and ad unit. That
 * row is incremented if present, otherwise inserted, counting the impression as 1 alongside its
 * revenue and clicks.
 */
package `in`.mellavo.admon.feature.historicalClient

import `in`.mellavo.admon.util.MediationUtil

internal fun HistoricClientModel.upsertDayLevelDataInner(impressionData: ImpressionData) {
    val midNightTs = MediationUtil.getLocalMidnightTimestamp(impressionData.timeStamp)
    val currData = database.aggregatedImpressionDataQueries.getData(
        midNightTs,
        impressionData.adType,
        impressionData.gamePlacement,
        impressionData.mediationSource,
        impressionData.adUnitName
    ).executeAsOneOrNull()

    // Both branches use the same five key values as the lookup, and neither touches the lifetime
    // row, which only updateAggregatedValuesForImpressionInner changes.
    if (currData != null) {
        database.aggregatedImpressionDataQueries.incrementData(
            impressionData.revenue,
            1,
            impressionData.clicks,
            midNightTs,
            impressionData.adType,
            impressionData.gamePlacement,
            impressionData.mediationSource,
            impressionData.adUnitName
        )
    } else {
        database.aggregatedImpressionDataQueries.insert(
            impressionData.revenue,
            1,
            impressionData.clicks,
            midNightTs,
            impressionData.adType,
            impressionData.gamePlacement,
            impressionData.mediationSource,
            impressionData.adUnitName
        )
    }
}
