/*
 * Adds request, load and load-fail counts for an ad unit to its row for today's local midnight.
 * The first call of the day creates that row with the given counts.
 */
package `in`.mellavo.admon.feature.historicalClient

import `in`.mellavo.admon.util.MediationUtil

internal fun HistoricClientModel.upsertAdUnitDataInner(
    adUnitName: String,
    requestCount: Long,
    loadCount: Long,
    loadFailCount: Long
) {
    // Called with no argument, so rows are keyed by the current day rather than by an event's own
    // time.
    val midnightTsSeconds = MediationUtil.getLocalMidnightTimestamp()
    val currentRow =
        database.aggregatedAdUnitDataQueries.getData(adUnitName, midnightTsSeconds).executeAsOneOrNull()
    if (currentRow != null) {
        database.aggregatedAdUnitDataQueries.incrementData(
            requestCount,
            loadCount,
            loadFailCount,
            adUnitName,
            midnightTsSeconds
        )
    } else {
        database.aggregatedAdUnitDataQueries.insert(
            adUnitName,
            midnightTsSeconds,
            requestCount,
            loadCount,
            loadFailCount
        )
    }
}
