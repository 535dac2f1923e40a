/*
 * Declares the services that shared code needs from the platform: identity checks, logging, clock
 * and time-zone offset, build number, and number formatting. It also covers file I/O, memory,
 * battery, volume and network state, and HTTP downloads and requests. The network calls return
 * nothing and report through a DownloadManagerCallback.
 */
package `in`.mellavo.admon

import android.content.pm.PackageManager

import `in`.mellavo.admon.util.DownloadManagerCallback
import `in`.mellavo.admon.util.Logger

interface UtilPlatform {
    fun isAndroid(): Boolean
    fun isIOS(): Boolean

    fun log(logLevel: Logger.LogLevel, tag: String, message: String)
    fun getTimestampNativeMs(): Long
    /**
     * This is declared as a val, yet AndroidUtilPlatform recomputes it on each read, as
     * milliseconds from UTC.
     */
    val localTimeOffset: Long
    /**
     * Only getBuildNumber declares a checked exception, so callers reaching it from Kotlin get no
     * compile-time reminder to handle it.
     */
    @Throws(PackageManager.NameNotFoundException::class)
    fun getBuildNumber(): Int

    fun formatStringDouble(value: Double, format: String): String
    fun readFile(source: String): String
    fun writeFile(destination: String, content: String)
    fun getTotalMemory(): Long

    fun getAvailableMemory(): Long

    fun getMemoryUsedByApplication(): Long

    fun getRemainingMemoryForApplication(): Long

    fun getBatteryPercentage(): Float

    fun isBatteryGettingCharged(): Boolean

    fun isOnline(): Boolean

    fun isAirplaneModeOn(): Boolean

    fun getDeviceVolumePercentage(): Int

    fun getNetworkType(): String

    fun getNetworkConnectionSpeed(): Int

    fun downloadFile(
        source: String,
        callback: DownloadManagerCallback
    )

    fun sendRequest(
        url: String, controller: String, action: String,
        data: Map<String, String>, userHashParams: String,
        callback: DownloadManagerCallback
    )

    fun sendInsecureRequest(
        url: String, controller: String, action: String,
        data: Map<String, String>, userHashParams: String,
        callback: DownloadManagerCallback
    )
}
