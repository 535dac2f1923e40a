package `in`.mellavo.admon.feature.historicalClient

internal suspend fun HistoricalClient.onPuzzleClearTask(clearTime: Int, puzzleType: String) {
    // isInterstitialShown starts false; an interstitial shown after the clear sets it.
    val puzzleData = PuzzleClearData(
        puzzleClearType = puzzleType,
        puzzleClearTime = clearTime.toLong(),
        isInterstitialShown = false
    )

    historicClientModel!!.upsertPuzzleClearData(puzzleData)
}
