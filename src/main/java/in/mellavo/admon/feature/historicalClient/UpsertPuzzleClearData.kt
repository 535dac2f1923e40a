/*
 * Counts one puzzle clear in the aggregated game table, keyed by the caller's midnight epoch and
 * clear type. The first clear inserts the row with count 1 and its clear time, later ones
 * increment it, and the last column is written as 0 both ways.
 */
package `in`.mellavo.admon.feature.historicalClient

internal fun HistoricClientModel.upsertPuzzleClearDataInner(
    midNightEpoch: Long,
    clearData: PuzzleClearData
) {
    val currData = database.aggregatedGameDataQueries.getData(
        midNightEpoch,
        clearData.puzzleClearType
    ).executeAsOneOrNull()

    if (currData == null) {
        database.aggregatedGameDataQueries.insert(
            midNightEpoch,
            clearData.puzzleClearType,
            1,
            clearData.puzzleClearTime,
            0
        )
    } else {
        database.aggregatedGameDataQueries.incrementData(
            1,
            clearData.puzzleClearTime,
            0,
            midNightEpoch,
            clearData.puzzleClearType
        )
    }
}
