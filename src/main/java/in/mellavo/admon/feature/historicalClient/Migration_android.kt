/*
 * Fetches the old HistoricalClient.json text for a game id, or empty text.
 */
package `in`.mellavo.admon.feature.historicalClient

fun getOldHistoricClientJsonString(gid: Int) : String
{
    return MigrationManger.readFile(gid,"HistoricalClient.json")
}
