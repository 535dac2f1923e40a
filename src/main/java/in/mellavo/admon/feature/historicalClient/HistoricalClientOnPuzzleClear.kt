package `in`.mellavo.admon.feature.historicalClient

internal suspend fun HistoricalClient.onPuzzleClear(clearTime: Int, puzzleType: String) {
    // isPerfect is always false on this path.
    val puzzleData = PuzzleClearData(
        puzzleType = puzzleType,
        clearTime = clearTime.toLong(),
        isPerfect = false
    )

    historicClientModel!!.upsertPuzzleClearData(puzzleData)
}
