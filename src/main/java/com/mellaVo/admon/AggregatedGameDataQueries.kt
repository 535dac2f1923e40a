/*
 * Wraps the AggregatedGameData table in typed read queries and write statements over an SqlDriver.
 * Each read has a generic form that passes the selected columns to a caller's mapper, and a
 * shorthand form that builds AggregatedGameData or a single-value wrapper from them. Reads return
 * Query objects that run their SQL only when executed. The inner Query subclasses keep their bound
 * arguments, so each re-run uses the same values. Every write runs its statement and then calls
 * notifyQueries with the table name, which reaches the listeners the read queries registered under
 * that name, so observers re-query after inserts, updates and deletes.
 */
package com.mellaVo.admon

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Transaction support and notifyQueries come from TransacterImpl, and the driver given here is the
 * one every statement and listener below uses.
 */
class AggregatedGameDataQueries(
    driver: SqlDriver,
) : TransacterImpl(driver) {
    /**
     * Columns are read by position 0 to 4 from SELECT *, so this relies on the table's column
     * order being timestamp, type, count, clear time, balance. Each !! throws if that column holds
     * NULL.
     */
    public fun <T : Any> get(value: Long, mapper: (
        midNightTimeStamp: Long,
        puzzleType: String,
        puzzleCount: Long,
        puzzleClearTime: Long,
        walletBalance: Long,
    ) -> T): Query<T> = GetQuery(value) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!
    )
  }

    /**
     * Shorthand that passes the AggregatedGameData constructor as the mapper, so the same
     * positional column rules apply.
     */
    public fun get(value_: Long): Query<AggregatedGameData> = get(value_) { midNightTimeStamp,
            puzzleType, puzzleCount, puzzleClearTime, walletBalance ->
    AggregatedGameData(
      midNightTimeStamp,
      puzzleType,
      puzzleCount,
      puzzleClearTime,
      walletBalance
    )
  }

    public fun <T : Any> getData(
        midNightTimeStamp: Long,
        puzzleType: String,
        mapper: (
            midNightTimeStamp: Long,
            puzzleType: String,
            puzzleCount: Long,
            puzzleClearTime: Long,
            walletBalance: Long,
        ) -> T,
    ): Query<T> = GetDataQuery(midNightTimeStamp, puzzleType) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!
    )
  }

    public fun getData(midNightTimeStamp: Long, puzzleType: String): Query<AggregatedGameData>
            = getData(midNightTimeStamp, puzzleType) { midNightTimeStamp_, puzzleType_, puzzleCount,
            puzzleClearTime, walletBalance ->
    AggregatedGameData(
      midNightTimeStamp_,
      puzzleType_,
      puzzleCount,
      puzzleClearTime,
      walletBalance
    )
  }

    public fun <T : Any> getRecentData(midNightTimeStamp: Long, mapper: (
        midNightTimeStamp: Long,
        puzzleType: String,
        puzzleCount: Long,
        puzzleClearTime: Long,
        walletBalance: Long,
    ) -> T): Query<T> = GetRecentDataQuery(midNightTimeStamp) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!
    )
  }

    public fun getRecentData(midNightTimeStamp: Long): Query<AggregatedGameData> =
            getRecentData(midNightTimeStamp) { midNightTimeStamp_, puzzleType, puzzleCount,
            puzzleClearTime, walletBalance ->
    AggregatedGameData(
      midNightTimeStamp_,
      puzzleType,
      puzzleCount,
      puzzleClearTime,
      walletBalance
    )
  }

    /**
     * Built with the base Query factory rather than an inner class because it binds no arguments.
     * Listing the table name lets it refresh on the same notifications as the other reads. MAX
     * over zero rows still returns one row holding NULL, so the mapper gets null on an empty
     * table, which is why getLong(0) has no !! here.
     */
    public fun <T : Any> getMaxTimeStamp(mapper: (MAX: Long?) -> T): Query<T> = Query(767667277,
            arrayOf("AggregatedGameData"), driver, "AggregatedGameData.sq", "getMaxTimeStamp",
            "SELECT MAX(midNightTimeStamp) FROM AggregatedGameData") { cursor ->
    mapper(
      cursor.getLong(0)
    )
  }

    public fun getMaxTimeStamp(): Query<GetMaxTimeStamp> = getMaxTimeStamp { MAX ->
    GetMaxTimeStamp(
      MAX
    )
  }

    /**
     * Gives the largest stored timestamp other than the argument, or null when none exists. With
     * stored 100, 200 and 300, an argument of 300 gives 200, while 250 gives 300 because only an
     * exact match is excluded.
     */
    public fun <T : Any> getLastDauDayTimeStamp(midNightTimeStamp: Long, mapper: (MAX: Long?) -> T): Query<T> =
            GetLastDauDayTimeStampQuery(midNightTimeStamp) { cursor ->
    mapper(
      cursor.getLong(0)
    )
  }

    public fun getLastDauDayTimeStamp(midNightTimeStamp: Long): Query<GetLastDauDayTimeStamp> =
            getLastDauDayTimeStamp(midNightTimeStamp) { MAX ->
    GetLastDauDayTimeStamp(
      MAX
    )
  }

    /**
     * The first argument is the inclusive lower bound and the second the inclusive upper bound.
     * With stored 100, 200 and 300, arguments (150, 300) return the 200 and 300 rows, while (300,
     * 150) return nothing.
     */
    public fun <T : Any> getLatestNDaysData(
        midNightTimeStamp: Long,
        midNightTimeStamp_: Long,
        mapper: (
            midNightTimeStamp: Long,
            puzzleType: String,
            puzzleCount: Long,
            puzzleClearTime: Long,
            walletBalance: Long,
        ) -> T,
    ): Query<T> = GetLatestNDaysDataQuery(midNightTimeStamp, midNightTimeStamp_) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!
    )
  }

    public fun getLatestNDaysData(midNightTimeStamp: Long, midNightTimeStamp_: Long):
            Query<AggregatedGameData> = getLatestNDaysData(midNightTimeStamp, midNightTimeStamp_) {
            // The double underscore avoids clashing with both method parameters already named
            // midNightTimeStamp and midNightTimeStamp_.
            midNightTimeStamp__, puzzleType, puzzleCount, puzzleClearTime, walletBalance ->
    AggregatedGameData(
      midNightTimeStamp__,
      puzzleType,
      puzzleCount,
      puzzleClearTime,
      walletBalance
    )
  }

    public fun insert(
        midNightTimeStamp: Long,
        puzzleType: String,
        puzzleCount: Long,
        puzzleClearTime: Long,
        walletBalance: Long,
    ) {
    // trimMargin strips each line up to its leading '|', and 5 is the number of placeholders the
    // block below must fill.
    driver.execute(76023604, """
        |INSERT INTO AggregatedGameData (midNightTimeStamp, puzzleType, puzzleCount, puzzleClearTime, walletBalance)
        |VALUES (?, ?, ?, ?, ?)
        """.trimMargin(), 5) {
      // Bind indices count from zero and follow the placeholder order in the VALUES list.
      bindLong(0, midNightTimeStamp)
      bindString(1, puzzleType)
      bindLong(2, puzzleCount)
      bindLong(3, puzzleClearTime)
      bindLong(4, walletBalance)
    }
    // Runs after the statement so that listening queries re-read data that already includes the
    // new row.
    notifyQueries(76023604) { emit ->
      emit("AggregatedGameData")
    }
  }

    /**
     * The three deltas come first and the two match keys last, mirroring placeholder order. A row
     * with count 3 and puzzleCount 2 ends at 5, and negative deltas subtract. When no row matches
     * both keys, nothing changes and no row is created, so callers need insert for a new day and
     * type.
     */
    public fun incrementData(
        puzzleCount: Long,
        puzzleClearTime: Long,
        walletBalance: Long,
        midNightTimeStamp: Long,
        puzzleType: String,
    ) {
    driver.execute(-263558434, """
        |UPDATE AggregatedGameData
        |SET puzzleCount = puzzleCount + ?, puzzleClearTime = puzzleClearTime + ?, walletBalance = walletBalance + ?
        |WHERE midNightTimeStamp = ? AND puzzleType = ?
        """.trimMargin(), 5) {
      bindLong(0, puzzleCount)
      bindLong(1, puzzleClearTime)
      bindLong(2, walletBalance)
      bindLong(3, midNightTimeStamp)
      bindString(4, puzzleType)
    }
    // Notifies even when the WHERE matched no row.
    notifyQueries(-263558434) { emit ->
      emit("AggregatedGameData")
    }
  }

    public fun deletePreviousData(midNightTimeStamp: Long) {
    // The comparison is strict, so rows stamped exactly with the argument are kept and only older
    // ones go.
    driver.execute(968679559, """
        |DELETE FROM AggregatedGameData
        |WHERE midNightTimeStamp < ?
        """.trimMargin(), 1) {
      bindLong(0, midNightTimeStamp)
    }
    notifyQueries(968679559) { emit ->
      emit("AggregatedGameData")
    }
  }

    /**
     * Backs get, holding the row cap so every execution rebinds it.
     */
    private inner class GetQuery<out T : Any>(
        public val value: Long,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
    /**
     * Registering under the table name ties this query to the names emitted by notifyQueries in
     * the write methods.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("AggregatedGameData", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("AggregatedGameData", listener = listener)
    }

    /**
     * value is bound as the LIMIT, capping how many rows come back. With no ORDER BY, which rows
     * those are is left to the database.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
            driver.executeQuery(-1509026629, """
    |SELECT * FROM AggregatedGameData
    |LIMIT ?
    """.trimMargin(), mapper, 1) {
      bindLong(0, value)
    }

    /**
     * This label is what the query shows when printed or logged.
     */
    override fun toString(): String = "AggregatedGameData.sq:get"
  }

    private inner class GetDataQuery<out T : Any>(
        public val midNightTimeStamp: Long,
        public val puzzleType: String,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("AggregatedGameData", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("AggregatedGameData", listener = listener)
    }

    /**
     * Both conditions must hold, so rows need the exact timestamp and the exact puzzle type
     * string.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
            driver.executeQuery(323986181, """
    |SELECT * FROM AggregatedGameData
    |WHERE midNightTimeStamp = ? AND puzzleType = ?
    """.trimMargin(), mapper, 2) {
      bindLong(0, midNightTimeStamp)
      bindString(1, puzzleType)
    }

    override fun toString(): String = "AggregatedGameData.sq:getData"
  }

    private inner class GetRecentDataQuery<out T : Any>(
        public val midNightTimeStamp: Long,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("AggregatedGameData", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("AggregatedGameData", listener = listener)
    }

    /**
     * Rows come newest first, but rows sharing a timestamp have no defined order among themselves.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
            driver.executeQuery(423331776, """
    |SELECT * FROM AggregatedGameData
    |WHERE midNightTimeStamp >= ?
    |ORDER BY midNightTimeStamp DESC
    """.trimMargin(), mapper, 1) {
      bindLong(0, midNightTimeStamp)
    }

    override fun toString(): String = "AggregatedGameData.sq:getRecentData"
  }

    private inner class GetLastDauDayTimeStampQuery<out T : Any>(
        public val midNightTimeStamp: Long,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("AggregatedGameData", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("AggregatedGameData", listener = listener)
    }

    /**
     * Yields one row even when no timestamp qualifies, holding NULL, which the mapper receives as
     * null.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
            driver.executeQuery(36047425, """
    |SELECT MAX(midNightTimeStamp) FROM AggregatedGameData
    |WHERE midNightTimeStamp != ?
    """.trimMargin(), mapper, 1) {
      bindLong(0, midNightTimeStamp)
    }

    override fun toString(): String = "AggregatedGameData.sq:getLastDauDayTimeStamp"
  }

    private inner class GetLatestNDaysDataQuery<out T : Any>(
        public val midNightTimeStamp: Long,
        public val midNightTimeStamp_: Long,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("AggregatedGameData", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("AggregatedGameData", listener = listener)
    }

    /**
     * Unlike getRecentData there is no ORDER BY, so the order of rows in the range is not fixed.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
            driver.executeQuery(2123347245, """
    |SELECT * FROM AggregatedGameData
    |WHERE midNightTimeStamp >= ?
    |      AND midNightTimeStamp <= ?
    """.trimMargin(), mapper, 2) {
      // The lower bound fills the first placeholder and the upper bound the second, so swapping
      // the arguments empties the result.
      bindLong(0, midNightTimeStamp)
      bindLong(1, midNightTimeStamp_)
    }

    override fun toString(): String = "AggregatedGameData.sq:getLatestNDaysData"
  }
}
