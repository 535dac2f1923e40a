/*
 * Provides the Android versions of the platform functions DataBaseHelper calls. Each one reads the
 * activity from AdmonMediationSettings and returns null, returns false or does nothing when no
 * activity is set.
 */
package `in`.mellavo.admon.feature

import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.android.AndroidSqliteDriver

import com.russhwolf.settings.Settings
import com.russhwolf.settings.SharedPreferencesSettings

import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.MainAppDatabase

import java.io.File

/**
 * Platform code for DataBaseHelper. Returns null when no activity is set. The file name must match
 * truncateDatabaseNative.
 */
fun createDriver(): SqlDriver? {
    // Each call returns a new driver on the same database file.
    AdmonMediationSettings.getInstance().activity?.let { activity ->
        return AndroidSqliteDriver(
            schema = MainAppDatabase.Schema,
            context = activity,
            name = "admonData.db",
        )
    } ?: run {
        return null
    }
}

fun createSettings(): Settings? {
    // Mode 0 is the private mode, and the preferences file is named "admon".
    AdmonMediationSettings.getInstance().activity?.let { activity ->
        return SharedPreferencesSettings(activity.getSharedPreferences("admon", 0))
    } ?: run {
        return null
    }
}

fun truncateDatabaseNative() {
    // Deletes the whole database file. Nothing happens when there is no activity.
    AdmonMediationSettings.getInstance().activity?.let { activity ->
        activity.deleteDatabase("admonData.db")
    }
}

fun saveToFileNative(fileName: String, content: String): Boolean {
    return try {
        // Writes to the app's internal files directory and replaces any existing content. Gives
        // false when no activity is set or the write throws.
        AdmonMediationSettings.getInstance().activity?.let { activity ->
            val file = File(activity.filesDir, fileName)
            file.writeText(content)
            true
        } ?: false
    } catch (e: Exception) {
        false
    }
}

fun getFromFileNative(fileName: String): String? {
    return try {
        AdmonMediationSettings.getInstance().activity?.let { activity ->
            val file = File(activity.filesDir, fileName)
            // A missing file gives null, and so do a missing activity and a read error.
            if (file.exists()) file.readText() else null
        }
    } catch (e: Exception) {
        null
    }
}
