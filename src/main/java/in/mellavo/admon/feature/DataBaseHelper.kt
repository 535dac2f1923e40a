/*
 * Keeps one DataBaseHelper that owns a key-value settings store and a SQL database, both built by
 * the platform functions createSettings and createDriver. The companion functions are the entry
 * points. Settings reads and writes go through getInstance and are skipped when the helper is not
 * initialized. The file and truncate calls go straight to the platform functions without an
 * instance. Except in truncateDatabase, failures are logged and turned into false, null or a
 * skipped write.
 */
package `in`.mellavo.admon.feature

import app.cash.sqldelight.db.SqlDriver

import com.russhwolf.settings.Settings

import `in`.mellavo.admon.MainAppDatabase
import `in`.mellavo.admon.util.Logger

class DataBaseHelper {
    companion object {
        /**
         * While this is null or not initialized, every getInstance call builds a new helper, for
         * example each call made before an activity is set.
         */
        private var instance: DataBaseHelper? = null

        /**
         * Built on first use. If init fails, the instance is built again on the next call, so
         * initialization is retried.
         */
        fun getInstance(): DataBaseHelper {
            if (instance?.isInitialized != true) {
                instance = DataBaseHelper()
            }
            return instance!!
        }

        fun saveToSettings(store: String, value: String) {
            try {
                getInstance().apply {
                    // The write is dropped silently when settings could not be built.
                    if (isInitialized) {
                        primitiveSettings.putString(store, value)
                    }
                }
            } catch (e: Exception) {
                Logger.e("Feature:", "HistoricalClient: saveToSettings: Exception: store:$store, data:$value", e)
            }
        }

        fun getFromSettings(store: String): String? {
            return try {
                // Gives null both when the helper is not initialized and when the key is absent.
                getInstance().takeIf { it.isInitialized }?.primitiveSettings?.getStringOrNull(store)
            } catch (e: Exception) {
                Logger.e("Feature:", "HistoricalClient: getFromSettings: Exception: store:$store", e)
                null
            }
        }

        fun truncateDatabase() {
            // Not wrapped in try, unlike the file functions, so any exception reaches the caller.
            truncateDatabaseNative()
        }

        fun saveToFile(fileName: String, content: String): Boolean {
            return try {
                saveToFileNative(fileName, content)
            } catch (e: Exception) {
                Logger.e("Feature:", "HistoricalClient: saveToFile: Exception: fileName:$fileName, Exception: $e", e)
                false
            }
        }

        fun getFromFile(fileName: String): String? {
            return try {
                getFromFileNative(fileName)
            } catch (e: Exception) {
                Logger.e("Feature:", "HistoricalClient: getFromFile: Exception: fileName:$fileName, Exception: $e", e)
                null
            }
        }
    }

    /**
     * Read these only after checking isInitialized, because reading an unset lateinit throws.
     */
    lateinit var database: MainAppDatabase
    lateinit var primitiveSettings: Settings
    var isInitialized = false
    /**
     * Kept in a field so it can be closed when setup is incomplete.
     */
    private var driver: SqlDriver? = null

    /**
     * isInitialized becomes true only when createSettings and createDriver both returned a value,
     * so the lateinit fields are set whenever it is true.
     */
    init {
        try {
            // Initialize primitiveSettings
            createSettings()?.let {
                primitiveSettings = it
            }

            // Initialize driver and database
            driver = createDriver()
            driver?.let {
                database = MainAppDatabase(it)
            }

            // Mark as initialized
            isInitialized = this::primitiveSettings.isInitialized && this::database.isInitialized
            if (!isInitialized) {
                // A driver opened without settings is closed, so the discarded helper does not
                // keep the database open.
                driver?.close()
            }
        } catch (e: Exception) {
            // An exception leaves isInitialized false, so the next getInstance call builds a fresh
            // helper.
            Logger.e("Feature:", "HistoricalClient: DataBaseHelper initialization", e)
        }
    }
}
