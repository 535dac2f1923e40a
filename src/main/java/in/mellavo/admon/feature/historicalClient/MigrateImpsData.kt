package `in`.mellavo.admon.feature.historicalClient

import `in`.mellavo.admon.util.MediationUtil

/**
 * Each time is stored divided by 1000, and the first entry is stamped exactly timeNow.
 */
internal fun HistoricClientModel.migrateImpsDataInner(impsData: List<Double>, adType: Long) {
    val timeNow = MediationUtil.currentTimestamp
    // Each migrated impression is stamped one unit earlier than the previous one
    impsData.forEachIndexed { index: Int, impsTime: Double ->
        database.impressionLevelDataQueries.insert(
            adType, -1, 1, impsTime / 1000, timeNow - index, 1.0
        )
    }
}
