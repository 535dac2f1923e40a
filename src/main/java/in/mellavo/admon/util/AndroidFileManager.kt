package `in`.mellavo.admon.util

import `in`.mellavo.admon.AdmonMediationSettings

import java.io.File

/**
 * Admon data files on Android, kept in the "admon" folder under the app's files directory.
 */
object AndroidFileManager {
    /**
     * Null while no activity is set.
     */
    val admonDirectory: File?
        get() = AdmonMediationSettings.instance.activity?.let { File(it.filesDir, "admon") }

    /**
     * A missing file, or no activity yet, reads as "".
     */
    fun readFile(source: String): String {
        val file = File(admonDirectory ?: return "", source)
        return if (file.exists()) file.readText() else ""
    }

    /**
     * Throws when no activity is set; callers log the failure and keep their data.
     */
    fun writeFile(destination: String, content: String) {
        val directory = admonDirectory ?: throw IllegalStateException("No activity to write $destination")
        directory.mkdirs()
        File(directory, destination).writeText(content)
    }
}
