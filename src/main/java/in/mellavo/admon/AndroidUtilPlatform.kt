/*
 * Implements UtilPlatform on Android. Logging goes to android.util.Log, time comes from Calendar,
 * and the build number comes from PackageManager. File, device and network calls are passed on
 * unchanged to AndroidFileManager, AndroidDeviceUtil and AndroidDownloadManager. The class holds
 * no fields, so each call stands alone. Only getBuildNumber depends on shared state: it reads the
 * activity from AdmonMediationSettings.instance, which must be set before it is called.
 */
package `in`.mellavo.admon

import android.content.pm.PackageManager
import android.util.Log

import `in`.mellavo.admon.util.AndroidDeviceUtil
import `in`.mellavo.admon.util.AndroidDownloadManager
import `in`.mellavo.admon.util.AndroidFileManager
import `in`.mellavo.admon.util.DownloadManagerCallback
import `in`.mellavo.admon.util.Logger

import java.util.Calendar
import java.util.Formatter
import java.util.Locale

class AndroidUtilPlatform : UtilPlatform {

    override fun log(logLevel: Logger.LogLevel, tag: String, message: String) {
        // Each Logger level goes to the matching Log priority, and the Int that Log returns is
        // discarded.
        when (logLevel) {
            Logger.LogLevel.DEBUG -> Log.d(tag, message)
            Logger.LogLevel.WARN -> Log.w(tag, message)
            Logger.LogLevel.ERROR -> Log.e(tag, message)
        }
    }

    /**
     * Returns milliseconds since the epoch, which does not depend on the time zone.
     */
    override fun getTimestampNativeMs(): Long {
        return Calendar.getInstance().getTimeInMillis()
    }

    /**
     * Gives the default zone's offset from UTC in milliseconds at the current instant, with
     * daylight saving included. For a zone at UTC+5:30 it returns 19800000. The getter recomputes
     * the value on each read, so it follows zone changes.
     */
    override val localTimeOffset: Long get() {
        val calendar = Calendar.getInstance()
        val currentTimeStamp = calendar.getTimeInMillis()
        return calendar.getTimeZone().getOffset(currentTimeStamp).toLong()
    }

    /**
     * The `!!` throws NullPointerException when no activity is set. getPackageInfo throws
     * NameNotFoundException if the package name is not found.
     */
    @Throws(PackageManager.NameNotFoundException::class)
    override fun getBuildNumber(): Int {
        val context = AdmonMediationSettings.instance.activity
        return context!!.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode
    }

    /**
     * Locale.US keeps the decimal separator a dot on every device, so 3.14159 with "%.2f" gives
     * "3.14". toString must come before close, because a closed Formatter throws
     * FormatterClosedException.
     */
    override fun formatStringDouble(value: Double, format: String): String {
        val formatter = Formatter(Locale.US)
        formatter.format(format, value)
        val s = formatter.toString()
        formatter.close()
        return s
    }

    override fun readFile(source: String): String {
        return AndroidFileManager.readFile(source)
    }

    override fun writeFile(destination: String, content: String) {
        AndroidFileManager.writeFile(destination, content)
    }

    /**
     * The device queries from here on return AndroidDeviceUtil's values as they are, with its
     * units and its failure behaviour.
     */
    override fun getTotalMemory(): Long {
        return AndroidDeviceUtil.getTotalMemory()
    }

    override fun getAvailableMemory(): Long {
        return AndroidDeviceUtil.getAvailableMemory()
    }

    override fun getMemoryUsedByApplication(): Long {
        return AndroidDeviceUtil.getMemoryUsedByApplication()
    }

    override fun getRemainingMemoryForApplication(): Long {
        return AndroidDeviceUtil.getRemainingMemoryForApplication()
    }

    override fun getBatteryPercentage(): Float {
        return AndroidDeviceUtil.getBatteryPercentage()
    }

    override fun isBatteryGettingCharged(): Boolean {
        return AndroidDeviceUtil.isBatteryGettingCharged()
    }

    override fun isOnline(): Boolean {
        return AndroidDeviceUtil.isOnline()
    }

    override fun isAirplaneModeOn(): Boolean {
        return AndroidDeviceUtil.isAirplaneModeOn()
    }

    override fun getDeviceVolumePercentage(): Int {
        return AndroidDeviceUtil.getDeviceVolumePercentage()
    }

    override fun getNetworkType(): String {
        return AndroidDeviceUtil.getNetworkType()
    }

    override fun getNetworkConnectionSpeed(): Int {
        return AndroidDeviceUtil.getNetworkConnectionSpeed()
    }

    /**
     * Results arrive through the callback, not as a return value.
     */
    override fun downloadFile(source: String, callback: DownloadManagerCallback) {
        AndroidDownloadManager.downloadFile(source, callback)
    }

    override fun sendRequest(
        url: String,
        controller: String,
        action: String,
        data: Map<String, String>,
        userHashParams: String,
        callback: DownloadManagerCallback
    ) {
        AndroidDownloadManager.sendRequest(url, controller, action, data, userHashParams, callback)
    }

    override fun sendInsecureRequest(
        url: String,
        controller: String,
        action: String,
        data: Map<String, String>,
        userHashParams: String,
        callback: DownloadManagerCallback
    ) {
        // Takes the same arguments as sendRequest but goes to a separate AndroidDownloadManager
        // entry point.
        AndroidDownloadManager.sendInsecureRequest(
            url,
            controller,
            action,
            data,
            userHashParams,
            callback
        )
    }

    /**
     * These fixed answers let shared code branch on the platform.
     */
    override fun isAndroid(): Boolean {
        return true
    }

    override fun isIOS(): Boolean {
        return false
    }
}
