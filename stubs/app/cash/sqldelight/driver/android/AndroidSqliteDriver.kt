// Stand-in for SQLDelight's Android driver (app.cash.sqldelight.driver.android.AndroidSqliteDriver), which is
// served only as an AAR: the runtime's SqlDriver on android.database.sqlite. The named database is opened on first
// use through a SQLiteOpenHelper that creates or migrates it with the given schema; binder indexes are 0-based;
// query listeners are notified per table key. No transactions: the project opens none.
package app.cash.sqldelight.driver.android

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteCursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.database.sqlite.SQLiteProgram
import app.cash.sqldelight.Query
import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement
import app.cash.sqldelight.db.SqlSchema

class AndroidSqliteDriver private constructor(
    private val openHelper: SQLiteOpenHelper?,
    private var openedDatabase: SQLiteDatabase?,
) : SqlDriver {

    /**
     * Lacks the library constructor's optional open-helper factory, callback, cache size and
     * cursor window size arguments.
     */
    constructor(
        schema: SqlSchema<QueryResult.Value<Unit>>,
        context: Context,
        name: String?,
    ) : this(SchemaOpenHelper(schema, context, name), null)

    private val listeners = linkedMapOf<String, MutableSet<Query.Listener>>()

    private val database: SQLiteDatabase
        get() = openedDatabase ?: synchronized(this) {
            openedDatabase ?: openHelper!!.writableDatabase.also { openedDatabase = it }
        }

    /**
     * identifier and parameters are ignored, and each call compiles and closes its own statement,
     * while the library's driver caches compiled statements by identifier.
     */
    override fun execute(
        identifier: Int?,
        sql: String,
        parameters: Int,
        binders: (SqlPreparedStatement.() -> Unit)?,
    ): QueryResult<Long> {
        val statement = database.compileStatement(sql)
        return try {
            if (binders != null) {
                ProgramBinder(statement).binders()
            }
            QueryResult.Value(statement.executeUpdateDelete().toLong())
        } finally {
            statement.close()
        }
    }

    override fun <R> executeQuery(
        identifier: Int?,
        sql: String,
        mapper: (SqlCursor) -> QueryResult<R>,
        parameters: Int,
        binders: (SqlPreparedStatement.() -> Unit)?,
    ): QueryResult<R> {
        val cursor = database.rawQueryWithFactory(
            { _, driver, editTable, query ->
                if (binders != null) {
                    ProgramBinder(query).binders()
                }
                SQLiteCursor(driver, editTable, query)
            },
            sql,
            null,
            "",
        )
        return cursor.use { mapper(AndroidCursor(it)) }
    }

    /**
     * Throws, unlike the library's driver, which begins a database transaction and returns it.
     */
    override fun newTransaction(): QueryResult<Transacter.Transaction> =
        throw UnsupportedOperationException("No transactions in this stand-in")

    /**
     * Always null here, since none is ever opened; the library's driver returns the calling
     * thread's transaction in progress.
     */
    override fun currentTransaction(): Transacter.Transaction? = null

    override fun addListener(vararg queryKeys: String, listener: Query.Listener) {
        synchronized(listeners) {
            queryKeys.forEach { key -> listeners.getOrPut(key) { linkedSetOf() }.add(listener) }
        }
    }

    override fun removeListener(vararg queryKeys: String, listener: Query.Listener) {
        synchronized(listeners) {
            queryKeys.forEach { key -> listeners[key]?.remove(listener) }
        }
    }

    override fun notifyListeners(vararg queryKeys: String) {
        val toNotify = linkedSetOf<Query.Listener>()
        synchronized(listeners) {
            queryKeys.forEach { key -> listeners[key]?.let(toNotify::addAll) }
        }
        toNotify.forEach(Query.Listener::queryResultsChanged)
    }

    override fun close() {
        if (openHelper != null) {
            openHelper.close()
        } else {
            openedDatabase?.close()
        }
    }

    /** Creates the database with the schema, or migrates it from the version on disk. */
    private class SchemaOpenHelper(
        private val schema: SqlSchema<QueryResult.Value<Unit>>,
        context: Context,
        name: String?,
    ) : SQLiteOpenHelper(context, name, null, schema.version.toInt()) {
        override fun onCreate(db: SQLiteDatabase) {
            schema.create(AndroidSqliteDriver(null, db))
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            schema.migrate(AndroidSqliteDriver(null, db), oldVersion.toLong(), newVersion.toLong())
        }
    }

    /** SQLDelight's 0-based binder indexes on SQLite's 1-based ones. */
    private class ProgramBinder(private val program: SQLiteProgram) : SqlPreparedStatement {
        override fun bindBytes(index: Int, bytes: ByteArray?) {
            if (bytes == null) program.bindNull(index + 1) else program.bindBlob(index + 1, bytes)
        }

        override fun bindLong(index: Int, long: Long?) {
            if (long == null) program.bindNull(index + 1) else program.bindLong(index + 1, long)
        }

        override fun bindDouble(index: Int, double: Double?) {
            if (double == null) program.bindNull(index + 1) else program.bindDouble(index + 1, double)
        }

        override fun bindString(index: Int, string: String?) {
            if (string == null) program.bindNull(index + 1) else program.bindString(index + 1, string)
        }

        override fun bindBoolean(index: Int, boolean: Boolean?) {
            if (boolean == null) program.bindNull(index + 1) else program.bindLong(index + 1, if (boolean) 1L else 0L)
        }
    }

    private class AndroidCursor(private val cursor: Cursor) : SqlCursor {
        override fun next(): QueryResult<Boolean> = QueryResult.Value(cursor.moveToNext())

        override fun getString(index: Int): String? = if (cursor.isNull(index)) null else cursor.getString(index)

        override fun getLong(index: Int): Long? = if (cursor.isNull(index)) null else cursor.getLong(index)

        override fun getBytes(index: Int): ByteArray? = if (cursor.isNull(index)) null else cursor.getBlob(index)

        override fun getDouble(index: Int): Double? = if (cursor.isNull(index)) null else cursor.getDouble(index)

        override fun getBoolean(index: Int): Boolean? = if (cursor.isNull(index)) null else cursor.getLong(index) == 1L
    }
}
