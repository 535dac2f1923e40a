/*
 * Copies legacy per-day impression totals into the aggregated impression table. Each map entry
 * becomes one day row for the given ad type, with placement -1, source 1, an empty ad unit and
 * zero clicks. Each entry's totals are then also folded into the lifetime row that has the same ad
 * type, placement and source.
 */
package `in`.mellavo.admon.feature.historicalClient

import `in`.mellavo.admon.util.MediationUtil

internal fun HistoricClientModel.migrateAggregatedImpressionDataInner(
    adMigrationData: Map<Long, Pair<Double, Int>>,
    adType: Long
) {
    adMigrationData.keys.forEach { dayNum ->
        val revenue = adMigrationData[dayNum]?.first
        val impsCount = adMigrationData[dayNum]?.second?.toLong()

        if (revenue != null && impsCount != null) {
            database.aggregatedImpressionDataQueries.insert(
                revenue / 1000,
                impsCount,
                0L,
                // Day keys in seconds, as live rows hold them, whether the old key was in s or ms.
                MediationUtil.convertToMilliSeconds(dayNum) / 1000,
                adType,
                -1,
                1,
                ""
            )

            val lifetimeData = database.aggregatedImpressionDataQueries.getLifetime(
                adType, -1, 1
            ).executeAsOneOrNull()

            // The lifetime row is looked up again for every day, so the first day creates it
            // through insertLifetime and later days go through updateLifetime. A row whose count
            // is null also takes the insert branch.
            if (lifetimeData?.countOfImpressions != null) {
                database.aggregatedImpressionDataQueries.updateLifetime(
                    revenue / 1000, impsCount, 0L, adType, -1, 1
                )
            } else {
                database.aggregatedImpressionDataQueries.insertLifetime(
                    revenue / 1000, impsCount, 0L, adType, -1, 1
                )
            }
        }
    }
}
