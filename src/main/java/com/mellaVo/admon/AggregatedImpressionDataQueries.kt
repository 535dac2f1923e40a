/*
 * Reads and writes ad impression aggregates in the AggregatedImpressionData table: daily rows,
 * plus lifetime total rows that share one fixed far-future timestamp. Each read method returns a
 * Query backed by a private inner class. That class stores the bound parameters and runs its
 * SELECT only when executed. Each typed overload delegates to the generic mapper overload, passing
 * a constructor for AggregatedImpressionData or GetLifetime. Each write runs one statement through
 * the driver and then calls notifyQueries with the table name. The Query classes register
 * listeners under that same name, so live reads can re-run after inserts, increments and deletes.
 */
package com.mellaVo.admon

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Every statement and query below goes through this one driver, and its listener registry, keyed
 * by table name, links writes to open queries.
 */
public class AggregatedImpressionDataQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Because the query is SELECT *, cursor positions 0 to 7 assume the table's columns are ordered
   * midNightTimeStamp, adType, gamePlacement, mediationSource, adUnitName, revenueSum,
   * countOfImpressions, clicks; each !! throws if a column comes back null. The value argument is
   * the row LIMIT.
   */
  public fun <T : Any> get(value: Long, mapper: (
    midNightTimeStamp: Long,
    adType: Long,
    gamePlacement: Long,
    mediationSource: Long,
    adUnitName: String,
    revenueSum: Double,
    countOfImpressions: Long,
    clicks: Long,
  ) -> T): Query<T> = GetQuery(value) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      cursor.getDouble(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!
    )
  }

  /**
   * Passes the eight decoded columns, in cursor order, straight into the AggregatedImpressionData
   * constructor.
   */
  public fun get(value: Long): Query<AggregatedImpressionData> = get(value) { midNightTimeStamp, adType, gamePlacement, mediationSource, adUnitName, revenueSum, countOfImpressions, clicks ->
    AggregatedImpressionData(
      midNightTimeStamp,
      adType,
      gamePlacement,
      mediationSource,
      adUnitName,
      revenueSum,
      countOfImpressions,
      clicks
    )
  }

  /**
   * Matches rows on all five key values exactly; a combination with no row yields an empty result
   * rather than an error.
   */
  public fun <T : Any> getData(
    midNightTimeStamp: Long,
    adType: Long,
    gamePlacement: Long,
    mediationSource: Long,
    adUnitName: String,
    mapper: (
      midNightTimeStamp: Long,
      adType: Long,
      gamePlacement: Long,
      mediationSource: Long,
      adUnitName: String,
      revenueSum: Double,
      countOfImpressions: Long,
      clicks: Long,
    ) -> T,
  ): Query<T> = GetDataQuery(midNightTimeStamp, adType, gamePlacement, mediationSource, adUnitName) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      cursor.getDouble(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!
    )
  }

  /**
   * The trailing underscores on the lambda parameters keep them apart from this method's own
   * arguments of the same names.
   */
  public fun getData(
    midNightTimeStamp: Long,
    adType: Long,
    gamePlacement: Long,
    mediationSource: Long,
    adUnitName: String,
  ): Query<AggregatedImpressionData> = getData(midNightTimeStamp, adType, gamePlacement, mediationSource, adUnitName) { midNightTimeStamp_, adType_, gamePlacement_, mediationSource_, adUnitName_, revenueSum, countOfImpressions, clicks ->
    AggregatedImpressionData(
      midNightTimeStamp_,
      adType_,
      gamePlacement_,
      mediationSource_,
      adUnitName_,
      revenueSum,
      countOfImpressions,
      clicks
    )
  }

  /**
   * midNightTimeStamp is the inclusive lower bound and midNightTimeStamp_ the inclusive upper
   * bound. Passing -1 for any of the three filters drops that filter, so adType = -1 with
   * gamePlacement = 3 returns every ad type at placement 3 within the range.
   */
  public fun <T : Any> getLatestNDaysData(
    adType: Long,
    gamePlacement: Long,
    mediationSource: Long,
    midNightTimeStamp: Long,
    midNightTimeStamp_: Long,
    mapper: (
      midNightTimeStamp: Long,
      adType: Long,
      gamePlacement: Long,
      mediationSource: Long,
      adUnitName: String,
      revenueSum: Double,
      countOfImpressions: Long,
      clicks: Long,
    ) -> T,
  ): Query<T> = GetLatestNDaysDataQuery(adType, gamePlacement, mediationSource, midNightTimeStamp, midNightTimeStamp_) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      cursor.getDouble(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!
    )
  }

  public fun getLatestNDaysData(
    adType: Long,
    gamePlacement: Long,
    mediationSource: Long,
    midNightTimeStamp: Long,
    midNightTimeStamp_: Long,
  ): Query<AggregatedImpressionData> = getLatestNDaysData(adType, gamePlacement, mediationSource, midNightTimeStamp, midNightTimeStamp_) { midNightTimeStamp__, adType_, gamePlacement_, mediationSource_, adUnitName, revenueSum, countOfImpressions, clicks ->
    AggregatedImpressionData(
      midNightTimeStamp__,
      adType_,
      gamePlacement_,
      mediationSource_,
      adUnitName,
      revenueSum,
      countOfImpressions,
      clicks
    )
  }

  /**
   * The three columns are nullable because SUM over zero matching rows gives NULL. For example, if
   * no lifetime row exists for adType 2, the mapper receives null, null, null rather than zeros.
   */
  public fun <T : Any> getLifetime(
    adType: Long,
    gamePlacement: Long,
    mediationSource: Long,
    mapper: (
      revenueSum: Double?,
      countOfImpressions: Long?,
      clicks: Long?,
    ) -> T,
  ): Query<T> = GetLifetimeQuery(adType, gamePlacement, mediationSource) { cursor ->
    mapper(
      cursor.getDouble(0),
      cursor.getLong(1),
      cursor.getLong(2)
    )
  }

  public fun getLifetime(
    adType: Long,
    gamePlacement: Long,
    mediationSource: Long,
  ): Query<GetLifetime> = getLifetime(adType, gamePlacement, mediationSource) { revenueSum, countOfImpressions, clicks ->
    GetLifetime(
      revenueSum,
      countOfImpressions,
      clicks
    )
  }

  /**
   * The column list is explicit, so the bind order below follows the VALUES placeholders, not the
   * table's column order.
   */
  public fun insert(
    revenueSum: Double,
    countOfImpressions: Long,
    clicks: Long,
    midNightTimeStamp: Long,
    adType: Long,
    gamePlacement: Long,
    mediationSource: Long,
    adUnitName: String,
  ) {
    // This integer identifies the statement to the driver and is passed again to notifyQueries
    // below; the two must stay equal.
    driver.execute(-901584821, """
        |INSERT INTO AggregatedImpressionData (
        |    revenueSum, countOfImpressions, clicks, midNightTimeStamp, adType, gamePlacement, mediationSource, adUnitName
        |) VALUES (?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 8) {
          bindDouble(0, revenueSum)
          bindLong(1, countOfImpressions)
          bindLong(2, clicks)
          bindLong(3, midNightTimeStamp)
          bindLong(4, adType)
          bindLong(5, gamePlacement)
          bindLong(6, mediationSource)
          bindString(7, adUnitName)
        }
    // Fires after the write so listeners added by the Query classes under the same table name
    // learn that their results may have changed.
    notifyQueries(-901584821) { emit ->
      emit("AggregatedImpressionData")
    }
  }

  /**
   * Adds the given deltas to the existing counters of the one daily key. If no row matches, the
   * UPDATE changes nothing and the deltas are lost, so a row for that key must already exist, for
   * example one made by insert.
   */
  public fun incrementData(
    revenueSum: Double,
    countOfImpressions: Long,
    clicks: Long,
    midNightTimeStamp: Long,
    adType: Long,
    gamePlacement: Long,
    mediationSource: Long,
    adUnitName: String,
  ) {
    // Worked example: a stored revenueSum of 1.5 with a revenueSum argument of 0.25 becomes 1.75,
    // and countOfImpressions 10 with argument 1 becomes 11.
    driver.execute(1660645863, """
        |UPDATE AggregatedImpressionData
        |SET revenueSum = revenueSum + ?, countOfImpressions = countOfImpressions + ?, clicks = clicks + ?
        |WHERE midNightTimeStamp = ? AND adType = ? AND gamePlacement = ? AND mediationSource = ? AND adUnitName = ?
        """.trimMargin(), 8) {
          bindDouble(0, revenueSum)
          bindLong(1, countOfImpressions)
          bindLong(2, clicks)
          bindLong(3, midNightTimeStamp)
          bindLong(4, adType)
          bindLong(5, gamePlacement)
          bindLong(6, mediationSource)
          bindString(7, adUnitName)
        }
    notifyQueries(1660645863) { emit ->
      emit("AggregatedImpressionData")
    }
  }

  /**
   * The comparison is strict, so rows whose timestamp equals the argument are kept; a cutoff of
   * 1000 removes 999 but not 1000. Lifetime rows survive any cutoff below their fixed timestamp.
   */
  public fun deletePreviousData(midNightTimeStamp: Long) {
    driver.execute(-822880482, """
        |DELETE FROM AggregatedImpressionData
        |WHERE midNightTimeStamp < ?
        """.trimMargin(), 1) {
          bindLong(0, midNightTimeStamp)
        }
    notifyQueries(-822880482) { emit ->
      emit("AggregatedImpressionData")
    }
  }

  // Lifetime totals are kept in rows with an empty ad unit name and a far-future timestamp.
  public fun insertLifetime(
    revenueSum: Double,
    countOfImpressions: Long,
    clicks: Long,
    adType: Long,
    gamePlacement: Long,
    mediationSource: Long,
  ) {
    // The ad unit name and timestamp are inline literals, so only six placeholders are bound,
    // indices 0 to 5.
    driver.execute(436401460, """
        |INSERT INTO AggregatedImpressionData (
        |    revenueSum, countOfImpressions, clicks, adType, gamePlacement, mediationSource, adUnitName, midNightTimeStamp
        |) VALUES (?, ?, ?, ?, ?, ?, "", 253402300800000)
        """.trimMargin(), 6) {
          bindDouble(0, revenueSum)
          bindLong(1, countOfImpressions)
          bindLong(2, clicks)
          bindLong(3, adType)
          bindLong(4, gamePlacement)
          bindLong(5, mediationSource)
        }
    notifyQueries(436401460) { emit ->
      emit("AggregatedImpressionData")
    }
  }

  /**
   * Like incrementData, this adds deltas, and changes nothing when no lifetime row exists yet for
   * the combination.
   */
  public fun updateLifetime(
    revenueSum: Double,
    countOfImpressions: Long,
    clicks: Long,
    adType: Long,
    gamePlacement: Long,
    mediationSource: Long,
  ) {
    // The WHERE clause does not test adUnitName, so every row that has the fixed timestamp and
    // these three values receives the deltas.
    driver.execute(-16557244, """
        |UPDATE AggregatedImpressionData
        |SET revenueSum = revenueSum + ?, countOfImpressions = countOfImpressions + ?, clicks = clicks + ?
        |WHERE midNightTimeStamp = 253402300800000 AND adType = ? AND gamePlacement = ? AND mediationSource = ?
        """.trimMargin(), 6) {
          bindDouble(0, revenueSum)
          bindLong(1, countOfImpressions)
          bindLong(2, clicks)
          bindLong(3, adType)
          bindLong(4, gamePlacement)
          bindLong(5, mediationSource)
        }
    notifyQueries(-16557244) { emit ->
      emit("AggregatedImpressionData")
    }
  }

  /**
   * The stored value makes every re-run after a notification use the same LIMIT. With no ORDER BY,
   * the database decides which rows fill that limit.
   */
  private inner class GetQuery<out T : Any>(
    public val value: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registration and removal use the same table name that the write methods emit, which is what
     * lets this query be told to refresh.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("AggregatedImpressionData", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("AggregatedImpressionData", listener = listener)
    }

    /**
     * The final argument 1 is the placeholder count, matching the single bindLong below.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(69313284, """
    |SELECT * FROM AggregatedImpressionData
    |LIMIT ?
    """.trimMargin(), mapper, 1) {
      bindLong(0, value)
    }

    override fun toString(): String = "AggregatedImpressionData.sq:get"
  }

  /**
   * Holds all five key values so the exact-match lookup can be re-executed unchanged after a table
   * change.
   */
  private inner class GetDataQuery<out T : Any>(
    public val midNightTimeStamp: Long,
    public val adType: Long,
    public val gamePlacement: Long,
    public val mediationSource: Long,
    public val adUnitName: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("AggregatedImpressionData", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("AggregatedImpressionData", listener = listener)
    }

    /**
     * Bind indices 0 to 4 follow the placeholder order in the WHERE clause; adUnitName is the only
     * string.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(82896078, """
    |SELECT * FROM AggregatedImpressionData
    |WHERE midNightTimeStamp = ? AND adType = ? AND gamePlacement = ? AND mediationSource = ? AND adUnitName = ?
    """.trimMargin(), mapper, 5) {
      bindLong(0, midNightTimeStamp)
      bindLong(1, adType)
      bindLong(2, gamePlacement)
      bindLong(3, mediationSource)
      bindString(4, adUnitName)
    }

    override fun toString(): String = "AggregatedImpressionData.sq:getData"
  }

  /**
   * Keeps the three filters and both timestamp bounds so a refreshed run repeats the same range
   * query.
   */
  private inner class GetLatestNDaysDataQuery<out T : Any>(
    public val adType: Long,
    public val gamePlacement: Long,
    public val mediationSource: Long,
    public val midNightTimeStamp: Long,
    public val midNightTimeStamp_: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("AggregatedImpressionData", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("AggregatedImpressionData", listener = listener)
    }

    // A filter value of -1 matches any adType, gamePlacement or mediationSource.
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(331787204, """
    |SELECT * FROM AggregatedImpressionData
    |WHERE (adType = ? OR ? = -1)
    |      AND (gamePlacement = ? OR ? = -1)
    |      AND (mediationSource = ? OR ? = -1)
    |      AND midNightTimeStamp >= ?
    |      AND midNightTimeStamp <= ?
    """.trimMargin(), mapper, 8) {
      // Each filter is bound twice because it appears twice, once to compare with the column and
      // once to test for -1. With adType = 5, index 0 makes the row match adType 5; with adType =
      // -1, index 1 makes the condition true for every row.
      bindLong(0, adType)
      bindLong(1, adType)
      bindLong(2, gamePlacement)
      bindLong(3, gamePlacement)
      bindLong(4, mediationSource)
      bindLong(5, mediationSource)
      bindLong(6, midNightTimeStamp)
      bindLong(7, midNightTimeStamp_)
    }

    override fun toString(): String = "AggregatedImpressionData.sq:getLatestNDaysData"
  }

  /**
   * Holds the three filters; this query returns one aggregate row, not one row per stored record.
   */
  private inner class GetLifetimeQuery<out T : Any>(
    public val adType: Long,
    public val gamePlacement: Long,
    public val mediationSource: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("AggregatedImpressionData", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("AggregatedImpressionData", listener = listener)
    }

    /**
     * Sums only rows that carry the fixed lifetime timestamp and the empty ad unit name, so daily
     * rows are never counted. With all three filters at -1, the result totals every lifetime row.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(1945888493, """
    |SELECT SUM(revenueSum) AS revenueSum,
    |       SUM(countOfImpressions) AS countOfImpressions,
    |       SUM(clicks) AS clicks
    |FROM AggregatedImpressionData
    |WHERE midNightTimeStamp = 253402300800000
    |      AND adUnitName = ""
    |      AND (adType = ? OR ? = -1)
    |      AND (gamePlacement = ? OR ? = -1)
    |      AND (mediationSource = ? OR ? = -1)
    """.trimMargin(), mapper, 6) {
      // As in the range query, each filter occupies two placeholders, so six binds cover three
      // filters.
      bindLong(0, adType)
      bindLong(1, adType)
      bindLong(2, gamePlacement)
      bindLong(3, gamePlacement)
      bindLong(4, mediationSource)
      bindLong(5, mediationSource)
    }

    override fun toString(): String = "AggregatedImpressionData.sq:getLifetime"
  }
}
