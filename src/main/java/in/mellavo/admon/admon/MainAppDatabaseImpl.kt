/*
 * Defines the SQLite schema and migrations for a database of ad, impression and game statistics,
 * and exposes one query object per table group. The class gives the same driver to its transacter
 * base and to each query class. The nested Schema object builds the version 3 layout in one pass
 * for a new file. Its migrate method upgrades an older file by running migrateInternal in
 * stretches split around AfterVersion callbacks.
 */
package `in`.mellavo.admon.admon

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.mellaVo.admon.AggregatedAdUnitDataQueries
import com.mellaVo.admon.AggregatedGameDataQueries
import com.mellaVo.admon.AggregatedImpressionDataQueries
import com.mellaVo.admon.ImpressionLevelDataQueries
import `in`.mellavo.admon.MainAppDatabase

/**
 * The query objects below are all built from the driver given to TransacterImpl, so their calls
 * can be grouped inside this object's transaction blocks.
 */
internal class MainAppDatabaseImpl(
  driver: SqlDriver,
) : TransacterImpl(driver), MainAppDatabase {
  override val aggregatedAdUnitDataQueries: AggregatedAdUnitDataQueries =
      AggregatedAdUnitDataQueries(driver)

  override val aggregatedGameDataQueries: AggregatedGameDataQueries =
      AggregatedGameDataQueries(driver)

  override val aggregatedImpressionDataQueries: AggregatedImpressionDataQueries =
      AggregatedImpressionDataQueries(driver)

  override val impressionLevelDataQueries: ImpressionLevelDataQueries =
      ImpressionLevelDataQueries(driver)

  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    override val version: Long
      get() = 3

    override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      driver.execute(null, """
          |CREATE TABLE AdUnitData (
          |    adUnitName TEXT NOT NULL,
          |    midNightTimeStamp INTEGER NOT NULL,
          |    requestCount INTEGER NOT NULL,
          |    loadCount INTEGER NOT NULL,
          |    loadFailCount INTEGER NOT NULL,
          |    PRIMARY KEY (adUnitName, midNightTimeStamp)
          |)
          """.trimMargin(), 0)
      // puzzleType defaults to an empty string and shares the key with midNightTimeStamp, so one
      // day can hold one row per puzzle type.
      driver.execute(null, """
          |CREATE TABLE AggregatedGameData (
          |    midNightTimeStamp INTEGER NOT NULL,
          |    puzzleType TEXT NOT NULL DEFAULT '',
          |    puzzleCount INTEGER NOT NULL,
          |    puzzleClearTime INTEGER NOT NULL,
          |    walletBalance INTEGER NOT NULL,
          |    PRIMARY KEY (midNightTimeStamp, puzzleType)
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE AggregatedImpressionData (
          |    midNightTimeStamp INTEGER NOT NULL,
          |    adType INTEGER NOT NULL,
          |    gamePlacement INTEGER NOT NULL,
          |    mediationSource INTEGER NOT NULL,
          |    adUnitName TEXT NOT NULL,
          |    revenueSum REAL NOT NULL,
          |    countOfImpressions INTEGER NOT NULL,
          |    clicks INTEGER NOT NULL,
          |    PRIMARY KEY (midNightTimeStamp, adType, gamePlacement, mediationSource, adUnitName)
          |)
          """.trimMargin(), 0)
      // timeStamp defaults to the current Unix time in whole seconds. With (timeStamp, adType) as
      // the key, two rows of one adType that both take the default in the same second collide.
      driver.execute(null, """
          |CREATE TABLE ImpressionLevelData (
          |    adType INTEGER NOT NULL,
          |    gamePlacement INTEGER NOT NULL,
          |    mediationSource INTEGER NOT NULL,
          |    revenue REAL NOT NULL,
          |    timeStamp INTEGER NOT NULL DEFAULT (strftime('%s', 'now')),
          |    multiplier REAL NOT NULL DEFAULT 1.0,
          |    PRIMARY KEY(timeStamp, adType)
          |) WITHOUT ROWID
          """.trimMargin(), 0)
      driver.execute(null, "CREATE INDEX AggregatedImpressionData_midNightTimeStamp_idx ON AggregatedImpressionData (midNightTimeStamp DESC)", 0)
      driver.execute(null, "CREATE INDEX ImpressionLevelData_timeStamp_idx ON ImpressionLevelData (timeStamp DESC)", 0)
      return QueryResult.Unit
    }

    public override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> {
      // Example: oldVersion 1, newVersion 3, and one callback with afterVersion 1. It passes the
      // filter, migrateInternal(1, 2) runs the version 1 step, the block runs and lastVersion
      // becomes 2. The final migrateInternal(2, 3) then finds no step to apply.
      var lastVersion = oldVersion
      // The filter is evaluated once, while lastVersion still equals oldVersion, and sorting runs
      // the callbacks in version order.
      callbacks.filter { it.afterVersion in lastVersion until newVersion }
          .sortedBy { it.afterVersion }
          .forEach { callback ->
            migrateInternal(driver, lastVersion, callback.afterVersion + 1)
            callback.block(driver)
            lastVersion = callback.afterVersion + 1
          }
      // Covers the stretch after the last callback, or the whole range when no callback matched.
      if (lastVersion < newVersion) {
        migrateInternal(driver, lastVersion, newVersion)
      }
      return QueryResult.Unit
    }

    private fun migrateInternal(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
    ): QueryResult.Value<Unit> {
      // This is the only step: it runs when the range starts at 1 or below and ends above 1, so a
      // start of 2 or more changes nothing.
      if (oldVersion <= 1L && newVersion > 1L) {
        // Recreate AggregatedGameData with composite PK (midNightTimeStamp, puzzleType)
        driver.execute(null, """
          |CREATE TABLE AggregatedGameData_new (
          |    midNightTimeStamp INTEGER NOT NULL,
          |    puzzleType TEXT NOT NULL DEFAULT '',
          |    puzzleCount INTEGER NOT NULL,
          |    puzzleClearTime INTEGER NOT NULL,
          |    walletBalance INTEGER NOT NULL,
          |    PRIMARY KEY (midNightTimeStamp, puzzleType)
          |)
          """.trimMargin(), 0)
        // Each old row is copied with puzzleType set to the empty string as its half of the new
        // key.
        driver.execute(null, """
          |INSERT INTO AggregatedGameData_new (midNightTimeStamp, puzzleType, puzzleCount, puzzleClearTime, walletBalance)
          |SELECT midNightTimeStamp, '', puzzleCount, puzzleClearTime, walletBalance FROM AggregatedGameData
          """.trimMargin(), 0)
        // SQLite cannot change a table's primary key in place, so the table is rebuilt: create it,
        // copy the rows, drop the old one, then rename the new one.
        driver.execute(null, "DROP TABLE AggregatedGameData", 0)
        driver.execute(null, "ALTER TABLE AggregatedGameData_new RENAME TO AggregatedGameData", 0)
        // Add multiplier column to ImpressionLevelData
        driver.execute(null, "ALTER TABLE ImpressionLevelData ADD COLUMN multiplier REAL NOT NULL DEFAULT 1.0", 0)
      }
      return QueryResult.Unit
    }
  }
}
