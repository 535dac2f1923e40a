package `in`.mellavo.admon.feature.historicalClient

import `in`.mellavo.admon.util.MediationUtil

internal fun HistoricClientModel.migrateAggregatedPuzzleDataInner(
    migrationData: HistoricClientMigration
) {
    migrationData.timeToPuzzleClearNCount.keys.forEach { dayNum ->
        val puzzleCleared = migrationData.timeToPuzzleClearNCount[dayNum]?.first?.toLong()
        val flippedData = migrationData.timeToPuzzleClearNCount[dayNum]?.second?.toLong()

        if (puzzleCleared != null && flippedData != null) {
            // The pair's first value fills the fourth argument and its second the third. Every
            // migrated day gets an empty clear type and 0 in the last column.
            database.aggregatedGameDataQueries.insert(
                // Day keys in seconds, as live rows hold them, whether the old key was in s or ms.
                MediationUtil.convertToMilliSeconds(dayNum) / 1000,
                "",
                flippedData,
                puzzleCleared,
                0L
            )
        }
    }
}
