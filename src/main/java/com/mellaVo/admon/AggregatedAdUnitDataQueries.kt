/*
 * Wraps a SQL driver with typed read and write statements over the AdUnitData table, which holds
 * one set of counters per ad unit and midnight timestamp. Each read method builds a Query object
 * whose private inner class keeps the arguments, runs its SELECT when executed, and maps each row
 * by column position, either through a caller-supplied lambda or into AdUnitData. Each write
 * method runs its statement and then notifies the AdUnitData table, which re-triggers any listener
 * a Query registered on that same table name. A day's row must be created with insert before
 * incrementData can change it.
 */
package com.mellaVo.admon

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

class AggregatedAdUnitDataQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Returns up to value rows, unfiltered and in no stated order. The cursor reads columns 0 to 4
   * by position from SELECT *, so this relies on the table's column order, and each !! throws if a
   * column holds NULL.
   */
  fun <T : Any> get(value: Long, mapper: (
    adUnitName: String,
    midNightTimeStamp: Long,
    requestCount: Long,
    loadCount: Long,
    loadFailCount: Long,
  ) -> T): Query<T> = GetQuery(value) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!
    )
  }

  /**
   * Gives the same rows as the generic get, packed into AdUnitData; for example, get(3) on a
   * ten-row table yields three rows.
   */
  fun get(value_: Long): Query<AdUnitData> = get(value_) { adUnitName, midNightTimeStamp, requestCount, loadCount, loadFailCount ->
    AdUnitData(
      adUnitName,
      midNightTimeStamp,
      requestCount,
      loadCount,
      loadFailCount
    )
  }

  /**
   * Matches one ad unit on one exact midnight timestamp. getData and selectByAdUnitAndDay run
   * identical SQL, so a change to one does not reach the other.
   */
  fun <T : Any> getData(
    adUnitName: String,
    midNightTimeStamp: Long,
    mapper: (
      adUnitName: String,
      midNightTimeStamp: Long,
      requestCount: Long,
      loadCount: Long,
      loadFailCount: Long,
    ) -> T,
  ): Query<T> = GetDataQuery(adUnitName, midNightTimeStamp) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!
    )
  }

  fun getData(adUnitName: String, midNightTimeStamp: Long): Query<AdUnitData> =
      getData(adUnitName, midNightTimeStamp) { adUnitName_, midNightTimeStamp_, requestCount, loadCount, loadFailCount ->
    AdUnitData(
      adUnitName_,
      midNightTimeStamp_,
      requestCount,
      loadCount,
      loadFailCount
    )
  }

  /**
   * Returns every stored day for one ad unit, matched by exact string equality.
   */
  fun <T : Any> selectByAdUnit(adUnitName: String, mapper: (
    adUnitName: String,
    midNightTimeStamp: Long,
    requestCount: Long,
    loadCount: Long,
    loadFailCount: Long,
  ) -> T): Query<T> = SelectByAdUnitQuery(adUnitName) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!
    )
  }

  fun selectByAdUnit(adUnitName: String): Query<AdUnitData> = selectByAdUnit(adUnitName) { adUnitName_, midNightTimeStamp, requestCount, loadCount, loadFailCount ->
    AdUnitData(
      adUnitName_,
      midNightTimeStamp,
      requestCount,
      loadCount,
      loadFailCount
    )
  }

  /**
   * Both bounds are inclusive: with 100 and 300, rows at 100, 200 and 300 come back, and a first
   * bound greater than the second gives an empty result.
   */
  fun <T : Any> selectByDateRange(
    midNightTimeStamp: Long,
    midNightTimeStamp_: Long,
    mapper: (
      adUnitName: String,
      midNightTimeStamp: Long,
      requestCount: Long,
      loadCount: Long,
      loadFailCount: Long,
    ) -> T,
  ): Query<T> = SelectByDateRangeQuery(midNightTimeStamp, midNightTimeStamp_) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!
    )
  }

  fun selectByDateRange(midNightTimeStamp: Long, midNightTimeStamp_: Long): Query<AdUnitData>
      = selectByDateRange(midNightTimeStamp, midNightTimeStamp_) { adUnitName, midNightTimeStamp__, requestCount, loadCount, loadFailCount ->
    AdUnitData(
      adUnitName,
      midNightTimeStamp__,
      requestCount,
      loadCount,
      loadFailCount
    )
  }

  fun <T : Any> selectByAdUnitAndDay(
    adUnitName: String,
    midNightTimeStamp: Long,
    mapper: (
      adUnitName: String,
      midNightTimeStamp: Long,
      requestCount: Long,
      loadCount: Long,
      loadFailCount: Long,
    ) -> T,
  ): Query<T> = SelectByAdUnitAndDayQuery(adUnitName, midNightTimeStamp) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!
    )
  }

  fun selectByAdUnitAndDay(adUnitName: String, midNightTimeStamp: Long): Query<AdUnitData> =
      selectByAdUnitAndDay(adUnitName, midNightTimeStamp) { adUnitName_, midNightTimeStamp_, requestCount, loadCount, loadFailCount ->
    AdUnitData(
      adUnitName_,
      midNightTimeStamp_,
      requestCount,
      loadCount,
      loadFailCount
    )
  }

  /**
   * Values go in without column names, so the five arguments must follow the table's column order.
   */
  fun insert(
    adUnitName: String,
    midNightTimeStamp: Long,
    requestCount: Long,
    loadCount: Long,
    loadFailCount: Long,
  ) {
    driver.execute(2015474313, """
        |INSERT INTO AdUnitData
        |VALUES (?, ?, ?, ?, ?)
        """.trimMargin(), 5) {
          bindString(0, adUnitName)
          bindLong(1, midNightTimeStamp)
          bindLong(2, requestCount)
          bindLong(3, loadCount)
          bindLong(4, loadFailCount)
        }
    // Notifying the AdUnitData table makes each live Query listening on that name re-run, so
    // observers see the new row.
    notifyQueries(2015474313) { emit ->
      emit("AdUnitData")
    }
  }

  /**
   * Adds the three deltas to the row keyed by adUnitName and midNightTimeStamp. The deltas come
   * first because the SQL binds them before the WHERE keys. A row holding 5, 3, 1 becomes 6, 3, 2
   * after a call with 1, 0, 1. When no row matches, the UPDATE changes nothing and reports no
   * error.
   */
  fun incrementData(
    requestCount: Long,
    loadCount: Long,
    loadFailCount: Long,
    adUnitName: String,
    midNightTimeStamp: Long,
  ) {
    driver.execute(-716290583, """
        |UPDATE AdUnitData
        |SET 
        |    requestCount = requestCount + ?,
        |    loadCount = loadCount + ?,
        |    loadFailCount = loadFailCount + ?
        |WHERE adUnitName = ?
        |AND midNightTimeStamp = ?
        """.trimMargin(), 5) {
          bindLong(0, requestCount)
          bindLong(1, loadCount)
          bindLong(2, loadFailCount)
          bindString(3, adUnitName)
          bindLong(4, midNightTimeStamp)
        }
    notifyQueries(-716290583) { emit ->
      emit("AdUnitData")
    }
  }

  /**
   * Removes rows strictly older than the given midnight, so rows for that day stay: with 200, rows
   * at 100 go and rows at 200 remain.
   */
  fun deletePreviousData(midNightTimeStamp: Long) {
    driver.execute(-961596324, """
        |DELETE FROM AdUnitData
        |WHERE midNightTimeStamp < ?
        """.trimMargin(), 1) {
          bindLong(0, midNightTimeStamp)
        }
    notifyQueries(-961596324) { emit ->
      emit("AdUnitData")
    }
  }

  /**
   * Each query class keeps its arguments as fields and binds them again on every execute, so a
   * re-run after a table notification reuses the same arguments.
   */
  private inner class GetQuery<out T : Any>(
    public val value: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listeners are keyed by table name, which is how notifications from insert, incrementData and
     * deletePreviousData reach this query.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("AdUnitData", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("AdUnitData", listener = listener)
    }

    /**
     * Uses LIMIT without ORDER BY, so the database decides which rows fill the limit.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-2039795322, """SELECT * FROM AdUnitData
    |LIMIT ?""".trimMargin(), mapper, 1) {
      bindLong(0, value)
    }

    /**
     * Labels this statement by its source file and name when the query is printed.
     */
    override fun toString(): String = "AggregatedAdUnitData.sq:get"
  }

  private inner class GetDataQuery<out T : Any>(
    public val adUnitName: String,
    public val midNightTimeStamp: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("AdUnitData", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("AdUnitData", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(317416016, """
    |SELECT *
    |FROM AdUnitData
    |WHERE adUnitName = ?
    |AND midNightTimeStamp = ?
    """.trimMargin(), mapper, 2) {
      bindString(0, adUnitName)
      bindLong(1, midNightTimeStamp)
    }

    override fun toString(): String = "AggregatedAdUnitData.sq:getData"
  }

  private inner class SelectByAdUnitQuery<out T : Any>(
    public val adUnitName: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("AdUnitData", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("AdUnitData", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-599218070, """
    |SELECT *
    |FROM AdUnitData
    |WHERE adUnitName = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, adUnitName)
    }

    override fun toString(): String = "AggregatedAdUnitData.sq:selectByAdUnit"
  }

  private inner class SelectByDateRangeQuery<out T : Any>(
    public val midNightTimeStamp: Long,
    public val midNightTimeStamp_: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("AdUnitData", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("AdUnitData", listener = listener)
    }

    /**
     * Bind order follows the SQL: index 0 is the lower bound and index 1 the upper.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-2018851028, """
    |SELECT *
    |FROM AdUnitData
    |WHERE midNightTimeStamp >= ?
    |AND midNightTimeStamp <= ?
    """.trimMargin(), mapper, 2) {
      bindLong(0, midNightTimeStamp)
      bindLong(1, midNightTimeStamp_)
    }

    override fun toString(): String = "AggregatedAdUnitData.sq:selectByDateRange"
  }

  private inner class SelectByAdUnitAndDayQuery<out T : Any>(
    public val adUnitName: String,
    public val midNightTimeStamp: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("AdUnitData", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("AdUnitData", listener = listener)
    }

    /**
     * Runs the same statement text as GetDataQuery but is a separate class.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-106509489, """
    |SELECT *
    |FROM AdUnitData
    |WHERE adUnitName = ?
    |AND midNightTimeStamp = ?
    """.trimMargin(), mapper, 2) {
      bindString(0, adUnitName)
      bindLong(1, midNightTimeStamp)
    }

    override fun toString(): String = "AggregatedAdUnitData.sq:selectByAdUnitAndDay"
  }
}
