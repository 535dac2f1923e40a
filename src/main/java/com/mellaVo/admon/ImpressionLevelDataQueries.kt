/*
 * Wraps the ImpressionLevelData table in typed reads and two writes. Each read is a private inner
 * Query subclass that binds its arguments, runs its SQL through the shared driver and hands the
 * cursor to a mapper. Public reads come as a generic form taking a mapper lambda and a convenience
 * form that builds ImpressionLevelData or a scalar. Every query listens on the table name, and
 * insert and checkImpressionLimit emit that same name after writing, so live queries re-run after
 * each change. The keyed counts, averages and N-latest lookups read -1 in a key as any value;
 * getImpression matches keys exactly.
 */
package com.mellaVo.admon

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * The write methods and every inner query class use the driver held by TransacterImpl, so reads
 * and writes go through one driver and one listener registry.
 */
public class ImpressionLevelDataQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Returns the newest `value` rows of the whole table, newest timeStamp first, with no key
   * filtering. The mapper reads columns by position in the order adType, gamePlacement,
   * mediationSource, revenue, timeStamp, multiplier, and each `!!` throws if that column is NULL.
   */
  public fun <T : Any> get(value: Long, mapper: (
    adType: Long,
    gamePlacement: Long,
    mediationSource: Long,
    revenue: Double,
    timeStamp: Long,
    multiplier: Double,
  ) -> T): Query<T> = GetQuery(value) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getDouble(3)!!,
      cursor.getLong(4)!!,
      cursor.getDouble(5)!!
    )
  }

  /**
   * Default form that packs each row into ImpressionLevelData, with the fields in the same
   * positional order.
   */
  public fun get(value: Long): Query<ImpressionLevelData> = get(value) { adType, gamePlacement,
      mediationSource, revenue, timeStamp, multiplier ->
    ImpressionLevelData(
      adType,
      gamePlacement,
      mediationSource,
      revenue,
      timeStamp,
      multiplier
    )
  }

  /**
   * Matches all four keys exactly, timeStamp included, with LIMIT 1, so it yields zero or one row.
   * A -1 here is compared literally and is not a wildcard.
   */
  public fun <T : Any> getImpression(
    adType: Long,
    gamePlacement: Long,
    mediationSource: Long,
    timeStamp: Long,
    mapper: (
      adType: Long,
      gamePlacement: Long,
      mediationSource: Long,
      revenue: Double,
      timeStamp: Long,
      multiplier: Double,
    ) -> T,
  ): Query<T> = GetImpressionQuery(adType, gamePlacement, mediationSource, timeStamp) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getDouble(3)!!,
      cursor.getLong(4)!!,
      cursor.getDouble(5)!!
    )
  }

  public fun getImpression(
    adType: Long,
    gamePlacement: Long,
    mediationSource: Long,
    timeStamp: Long,
  ): Query<ImpressionLevelData> = getImpression(adType, gamePlacement, mediationSource, timeStamp)
      { a, g, m, revenue, t, multiplier ->
    ImpressionLevelData(
      a,
      g,
      m,
      revenue,
      t,
      multiplier
    )
  }

  /**
   * Gives the newest `value` rows for a key combination, and -1 in any key drops that filter. For
   * example, adType 2, gamePlacement -1 and mediationSource 5 return the latest rows with adType 2
   * and mediationSource 5 from every placement.
   */
  public fun <T : Any> getNImpressionsOfType(
    adType: Long,
    gamePlacement: Long,
    mediationSource: Long,
    value: Long,
    mapper: (
      adType: Long,
      gamePlacement: Long,
      mediationSource: Long,
      revenue: Double,
      timeStamp: Long,
      multiplier: Double,
    ) -> T,
  ): Query<T> = GetNImpressionsOfTypeQuery(adType, gamePlacement, mediationSource, value) {
      cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getDouble(3)!!,
      cursor.getLong(4)!!,
      cursor.getDouble(5)!!
    )
  }

  public fun getNImpressionsOfType(
    adType: Long,
    gamePlacement: Long,
    mediationSource: Long,
    value: Long,
  ): Query<ImpressionLevelData> = getNImpressionsOfType(adType, gamePlacement, mediationSource,
      value) { a, g, m, revenue, t, multiplier ->
    ImpressionLevelData(
      a,
      g,
      m,
      revenue,
      t,
      multiplier
    )
  }

  /**
   * COUNT(*) always yields exactly one row, so the `!!` holds even when nothing matches and the
   * count is 0.
   */
  public fun getRecordCount(
    adType: Long,
    gamePlacement: Long,
    mediationSource: Long,
  ): Query<Long> = GetRecordCountQuery(adType, gamePlacement, mediationSource) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * The mapper takes a nullable Double because AVG over zero matching rows is NULL. getDouble(0)
   * is passed on without `!!`, so an empty match reaches the caller as null, not 0.
   */
  public fun <T : Any> getNImpressionRevenueAverage(
    adType: Long,
    gamePlacement: Long,
    mediationSource: Long,
    value: Long,
    mapper: (average_revenue: Double?) -> T,
  ): Query<T> = GetNImpressionRevenueAverageQuery(adType, gamePlacement, mediationSource, value) {
      cursor ->
    mapper(
      cursor.getDouble(0)
    )
  }

  public fun getNImpressionRevenueAverage(
    adType: Long,
    gamePlacement: Long,
    mediationSource: Long,
    value: Long,
  ): Query<GetNImpressionRevenueAverage> = getNImpressionRevenueAverage(adType, gamePlacement,
      mediationSource, value) { average_revenue ->
    GetNImpressionRevenueAverage(
      average_revenue
    )
  }

  /**
   * Averages revenue over the newest `limit` matching rows and returns 0.0 when fewer than minImps
   * rows fall in that window. With useMultiplier equal to 1 it averages revenue times multiplier;
   * any other value averages plain revenue. COALESCE in the SQL keeps the result from being NULL,
   * so the `!!` holds.
   */
  public fun getParameterizedAverageRevenue(
    adType: Long,
    gamePlacement: Long,
    mediationSource: Long,
    limit: Long,
    minImps: Long,
    useMultiplier: Long,
  ): Query<Double> = GetParameterizedAverageRevenueQuery(adType, gamePlacement, mediationSource,
      limit, minImps, useMultiplier) { cursor ->
    cursor.getDouble(0)!!
  }

  /**
   * Counts matching rows whose timeStamp is at or after the given value, using the same -1
   * wildcard on the three keys.
   */
  public fun getImpsCountSinceTimeStamp(
    adType: Long,
    gamePlacement: Long,
    mediationSource: Long,
    timeStamp: Long,
  ): Query<Long> = GetImpsCountSinceTimeStampQuery(adType, gamePlacement, mediationSource,
      timeStamp) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Adds one row, then notifies the table's listeners so every live query built here re-executes.
   * No de-duplication or size cap is applied here.
   */
  public fun insert(
    adType: Long,
    gamePlacement: Long,
    mediationSource: Long,
    revenue: Double,
    timeStamp: Long,
    multiplier: Double,
  ) {
    // The same integer identifier goes to execute and notifyQueries. The trailing 6 is the
    // parameter count and must equal the number of placeholders.
    driver.execute(363_280_960, """
        |INSERT INTO ImpressionLevelData (adType, gamePlacement, mediationSource, revenue, timeStamp, multiplier)
        |VALUES (?, ?, ?, ?, ?, ?)
        """.trimMargin(), 6) {
          // Bind indices are zero-based and follow the column list of the INSERT.
          bindLong(0, adType)
          bindLong(1, gamePlacement)
          bindLong(2, mediationSource)
          bindDouble(3, revenue)
          bindLong(4, timeStamp)
          bindDouble(5, multiplier)
        }
    notifyQueries(363_280_960) { emit ->
      emit("ImpressionLevelData")
    }
  }

  /**
   * Deletes every row matching the three keys whose timeStamp equals the oldest timeStamp among
   * those rows. If no row matches, MIN yields NULL, `timeStamp = NULL` is never true, and nothing is
   * deleted. There is no -1 wildcard here.
   */
  public fun checkImpressionLimit(
    adType: Long,
    gamePlacement: Long,
    mediationSource: Long,
  ): Unit {
    // The keys are bound in the outer WHERE and again in the subquery.
    driver.execute(1_098_713_169, """
        |DELETE FROM ImpressionLevelData
        |WHERE adType = ? AND gamePlacement = ? AND mediationSource = ?
        |AND timeStamp = (
        |    SELECT MIN(timeStamp) FROM ImpressionLevelData
        |    WHERE adType = ? AND gamePlacement = ? AND mediationSource = ?
        |    LIMIT 1
        |)
        """.trimMargin(), 6) {
          bindLong(0, adType)
          bindLong(1, gamePlacement)
          bindLong(2, mediationSource)
          bindLong(3, adType)
          bindLong(4, gamePlacement)
          bindLong(5, mediationSource)
        }
    // Listeners are notified every time, even when the subquery found no rows and nothing was
    // deleted.
    notifyQueries(1_098_713_169) { emit ->
      emit("ImpressionLevelData")
    }
  }

  /**
   * Being an inner class lets it use the outer driver. The key fields are captured at construction
   * and bound again on every execute, so a re-run after a table change reuses the same arguments.
   */
  private inner class GetImpressionQuery<out T : Any>(
    public val adType: Long,
    public val gamePlacement: Long,
    public val mediationSource: Long,
    public val timeStamp: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listeners are keyed on the table name that the write methods emit, which is what makes this
     * query refresh after insert or checkImpressionLimit.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("ImpressionLevelData", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("ImpressionLevelData", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(68_525_208, """
    |SELECT * FROM ImpressionLevelData
    |WHERE adType = ? AND gamePlacement = ? AND mediationSource = ? AND timeStamp = ? LIMIT 1
    """.trimMargin(), mapper, 4) {
      bindLong(0, adType)
      bindLong(1, gamePlacement)
      bindLong(2, mediationSource)
      bindLong(3, timeStamp)
    }

    override fun toString(): String = "ImpressionLevelData.sq:getImpression"
  }

  private inner class GetImpsCountSinceTimeStampQuery<out T : Any>(
    public val adType: Long,
    public val gamePlacement: Long,
    public val mediationSource: Long,
    public val timeStamp: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("ImpressionLevelData", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("ImpressionLevelData", listener = listener)
    }

    /**
     * Seven placeholders: each key is bound twice, once for the column comparison and once for the
     * -1 test, and timeStamp comes last. Reordering these binds would quietly send values to the
     * wrong filter.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1_440_260_597, """
    |SELECT COUNT(*) FROM ImpressionLevelData
    |WHERE (adType = ? OR ? = -1)
    |      AND (gamePlacement = ? OR ? = -1)
    |      AND (mediationSource = ? OR ? = -1)
    |      AND timeStamp >= ?
    """.trimMargin(), mapper, 7) {
      bindLong(0, adType)
      bindLong(1, adType)
      bindLong(2, gamePlacement)
      bindLong(3, gamePlacement)
      bindLong(4, mediationSource)
      bindLong(5, mediationSource)
      bindLong(6, timeStamp)
    }

    override fun toString(): String = "ImpressionLevelData.sq:getImpsCountSinceTimeStamp"
  }

  private inner class GetNImpressionRevenueAverageQuery<out T : Any>(
    public val adType: Long,
    public val gamePlacement: Long,
    public val mediationSource: Long,
    public val `value`: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("ImpressionLevelData", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("ImpressionLevelData", listener = listener)
    }

    /**
     * LIMIT applies inside the subquery after ordering by timeStamp descending, so only the newest
     * `value` rows are averaged. For example, value 3 over revenues 1, 2, 3, 4 in rising timeStamp
     * order averages 2, 3 and 4 to 3.0.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_412_819_735, """
    |SELECT AVG(revenue) AS average_revenue
    |FROM (
    |    SELECT revenue
    |    FROM ImpressionLevelData
    |    WHERE (adType = ? OR ? = -1)
    |      AND (gamePlacement = ? OR ? = -1)
    |      AND (mediationSource = ? OR ? = -1)
    |    ORDER BY timeStamp DESC
    |    LIMIT ?
    |)
    """.trimMargin(), mapper, 7) {
      // Index 6 feeds the LIMIT, after the three pairs of key bindings.
      bindLong(0, adType)
      bindLong(1, adType)
      bindLong(2, gamePlacement)
      bindLong(3, gamePlacement)
      bindLong(4, mediationSource)
      bindLong(5, mediationSource)
      bindLong(6, value)
    }

    override fun toString(): String = "ImpressionLevelData.sq:getNImpressionRevenueAverage"
  }

  private inner class GetNImpressionsOfTypeQuery<out T : Any>(
    public val adType: Long,
    public val gamePlacement: Long,
    public val mediationSource: Long,
    public val `value`: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("ImpressionLevelData", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("ImpressionLevelData", listener = listener)
    }

    /**
     * ORDER BY runs before LIMIT. When rows tie on timeStamp at the cut-off, the database decides
     * which of the tied rows are kept.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(221_974_172, """
    |SELECT * FROM ImpressionLevelData
    |    WHERE (adType = ? OR ? = -1)
    |    AND (gamePlacement = ? OR ? = -1)
    |    AND (mediationSource = ? OR ? = -1)
    |ORDER BY timeStamp DESC
    |LIMIT ?
    """.trimMargin(), mapper, 7) {
      bindLong(0, adType)
      bindLong(1, adType)
      bindLong(2, gamePlacement)
      bindLong(3, gamePlacement)
      bindLong(4, mediationSource)
      bindLong(5, mediationSource)
      bindLong(6, value)
    }

    override fun toString(): String = "ImpressionLevelData.sq:getNImpressionsOfType"
  }

  private inner class GetParameterizedAverageRevenueQuery<out T : Any>(
    public val adType: Long,
    public val gamePlacement: Long,
    public val mediationSource: Long,
    public val limit: Long,
    public val minImps: Long,
    public val useMultiplier: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("ImpressionLevelData", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("ImpressionLevelData", listener = listener)
    }

    /**
     * filtered_data holds at most the `limit` newest matching rows. With limit 10, minImps 5 and
     * only 3 matching rows, the CASE gives 0.0. With 6 rows of revenue 1 to 6 and useMultiplier 0,
     * it gives 3.5. With minImps 0 and no rows, the ELSE branch runs, AVG is NULL and COALESCE
     * turns it into 0.0.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1_686_681_001, """
    |WITH filtered_data AS (
    |    SELECT revenue, multiplier
    |    FROM ImpressionLevelData
    |    WHERE (adType = ? OR ? = -1)
    |      AND (gamePlacement = ? OR ? = -1)
    |      AND (mediationSource = ? OR ? = -1)
    |    ORDER BY timeStamp DESC
    |    LIMIT ?
    |)
    |SELECT
    |    COALESCE(
    |        (
    |            CASE
    |                WHEN (SELECT COUNT(*) FROM filtered_data) < ? THEN 0.0 * 1.0
    |                ELSE (
    |                    SELECT AVG(
    |                        CASE WHEN ? = 1
    |                             THEN revenue * multiplier
    |                             ELSE revenue
    |                        END
    |                    ) * 1.0
    |                    FROM filtered_data
    |                )
    |            END
    |        ), 0.0 * 1.0
    |    ) AS average_revenue
    """.trimMargin(), mapper, 9) {
      // Indices 6, 7 and 8 feed the LIMIT, the minImps comparison and the useMultiplier test, in
      // the order their placeholders appear in the SQL.
      bindLong(0, adType)
      bindLong(1, adType)
      bindLong(2, gamePlacement)
      bindLong(3, gamePlacement)
      bindLong(4, mediationSource)
      bindLong(5, mediationSource)
      bindLong(6, limit)
      bindLong(7, minImps)
      bindLong(8, useMultiplier)
    }

    override fun toString(): String = "ImpressionLevelData.sq:getParameterizedAverageRevenue"
  }

  private inner class GetQuery<out T : Any>(
    public val `value`: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("ImpressionLevelData", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("ImpressionLevelData", listener = listener)
    }

    /**
     * The single placeholder is the LIMIT. With no WHERE clause, rows from every key combination
     * are mixed.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1_777_769_775, """
    |SELECT * FROM ImpressionLevelData
    |ORDER BY timeStamp DESC
    |LIMIT ?
    """.trimMargin(), mapper, 1) {
      bindLong(0, value)
    }

    override fun toString(): String = "ImpressionLevelData.sq:get"
  }

  private inner class GetRecordCountQuery<out T : Any>(
    public val adType: Long,
    public val gamePlacement: Long,
    public val mediationSource: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("ImpressionLevelData", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("ImpressionLevelData", listener = listener)
    }

    /**
     * No ordering or LIMIT here: every row that passes the three -1-aware filters is counted.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-323_598_705, """
    |SELECT COUNT(*) AS record_count
    |FROM ImpressionLevelData
    |    WHERE (adType = ? OR ? = -1)
    |    AND (gamePlacement = ? OR ? = -1)
    |    AND (mediationSource = ? OR ? = -1)
    """.trimMargin(), mapper, 6) {
      bindLong(0, adType)
      bindLong(1, adType)
      bindLong(2, gamePlacement)
      bindLong(3, gamePlacement)
      bindLong(4, mediationSource)
      bindLong(5, mediationSource)
    }

    override fun toString(): String = "ImpressionLevelData.sq:getRecordCount"
  }
}
