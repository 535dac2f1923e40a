/*
 * Reads live device state (memory, battery, connectivity, volume and screen size) through the
 * activity held by the AdmonMediationSettings singleton. Nothing is cached: each call queries the
 * system services again. Every function except getRemainingMemoryForApplication dereferences that
 * activity with !!, so the activity must be set before any call or a NullPointerException follows.
 * The internal properties recompute their value on every access by calling the matching function.
 */
package `in`.mellavo.admon.util

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.provider.Settings
import android.util.DisplayMetrics
import `in`.mellavo.admon.AdmonMediationSettings
import kotlin.math.sqrt

object AndroidDeviceUtil {
    internal val availableMemory: Long get() = getAvailableMemory()
    internal val deviceVolumePercentage: Int get() = getDeviceVolumePercentage()
    internal val isOnline: Boolean get() = isOnline()
    internal val isTablet: Boolean get() = isTablet()

    fun getTotalMemory(): Long {
        val activity = AdmonMediationSettings.getInstance().activity!!
        val manager = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val info = ActivityManager.MemoryInfo()
        manager.getMemoryInfo(info)
        // 1048576 is 1024 × 1024, so bytes become MB with truncation; for example, 3,900,000,000
        // bytes gives 3719.
        return info.totalMem / 1048576L
    }
    fun getAvailableMemory(): Long {
        val activity = AdmonMediationSettings.getInstance().activity!!
        val activityManager = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memoryInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memoryInfo)
        return memoryInfo.availMem / 1048576L
    }
    fun getMemoryUsedByApplication(): Long {
        val activity = AdmonMediationSettings.getInstance().activity!!
        val activityManager = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memoryInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memoryInfo)

        // Calculate the total available memory and subtract it from the total memory to get the used memory
        val totalMem = memoryInfo.totalMem
        val availMem = memoryInfo.availMem
        // MemoryInfo describes memory for the whole device, so this is used memory across all
        // processes and not only this app.
        val usedMemory = totalMem - availMem
        // Convert to MB
        return usedMemory / 1048576L
    }
    fun getRemainingMemoryForApplication(): Long {
        val runtime = Runtime.getRuntime()
        // Convert to MB
        return runtime.maxMemory() / 1048576L - runtime.totalMemory() / 1048576L + runtime.freeMemory() / 1048576L
    }
    fun getBatteryPercentage(): Float {
        val batteryStatus: Intent?
        val filter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        val activity = AdmonMediationSettings.getInstance().activity!!
        // Passing a null receiver returns the last sticky battery broadcast without registering
        // anything, so there is nothing to unregister.
        batteryStatus = activity.registerReceiver(null, filter)
        if (batteryStatus == null) {
            return 0.0f
        }

        val level: Int = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale: Int = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1)

        // The level is converted to Float first, so the division is not integer division: level 45
        // with scale 50 gives 90.0.
        return level.toFloat() / scale * 100
    }
    fun isBatteryGettingCharged(): Boolean {
        val batteryStatus: Intent?
        val filter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        val activity = AdmonMediationSettings.getInstance().activity!!
        batteryStatus = activity.registerReceiver(null, filter)

        // A missing broadcast or status becomes -1, which matches neither constant, so the result
        // is false.
        val status: Int = batteryStatus?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        // A full battery counts as charging here.
        return status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL
    }
    fun isOnline(): Boolean {
        val activity = AdmonMediationSettings.getInstance().activity!!
        val connMgr = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Returns true whenever a default network exists, without checking whether that network
        // has internet capability.
        return connMgr.activeNetwork != null
    }
    fun isAirplaneModeOn(): Boolean {
        val activity = AdmonMediationSettings.getInstance().activity!!
        // The fallback 0 means airplane mode is treated as off when the setting is absent.
        return Settings.Global.getInt(
            activity.contentResolver,
            Settings.Global.AIRPLANE_MODE_ON,
            0
        ) != 0
    }
    fun getDeviceVolumePercentage(): Int {
        val activity = AdmonMediationSettings.getInstance().activity!!
        val audioManager = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        val currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        // The value is multiplied before dividing so integer math keeps precision: volume 7 of a
        // maximum of 15 gives 700 / 15 = 46.
        return currentVolume * 100 / maxVolume
    }
    fun isTablet(): Boolean {
        val displayMetrics = DisplayMetrics()
        val activity = AdmonMediationSettings.getInstance().activity!!
        val windowManager = activity.windowManager
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        // Pixels divided by densityDpi gives approximate inches, because densityDpi is a bucketed
        // density and not the exact panel DPI. For example, 1200 × 1920 pixels at 240 dpi gives 5
        // × 8 inches.
        val widthInches = displayMetrics.widthPixels.toDouble() / displayMetrics.densityDpi
        val heightInches = displayMetrics.heightPixels.toDouble() / displayMetrics.densityDpi
        val diagonalInches = sqrt(widthInches * widthInches + heightInches * heightInches)
        // In the 5 × 8 example the diagonal is sqrt(89) ≈ 9.43, which is at least 7, so the device
        // counts as a tablet.
        return diagonalInches >= 7
    }
    fun getScreenHeight(): Int {
        val activity = AdmonMediationSettings.getInstance().activity!!
        val displayMetrics = activity.resources.displayMetrics
        return displayMetrics.heightPixels
    }
    fun getScreenWidth(): Int {
        val activity = AdmonMediationSettings.getInstance().activity!!
        val displayMetrics = activity.resources.displayMetrics
        return displayMetrics.widthPixels
    }
    fun getNetworkType(): String {
        // This default is returned when there is no active network or it reports no capabilities.
        var networkType: String = "no_internet"
        val activity = AdmonMediationSettings.getInstance().activity!!
        val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork
        val networkCapabilities = cm.getNetworkCapabilities(network)
        if (networkCapabilities != null) {
            val isWiFi = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
            val isCellular = networkCapabilities.hasTransport(
                NetworkCapabilities.TRANSPORT_CELLULAR
            )
            // Wi-Fi takes priority when both transports are present. Any other transport, such as
            // Ethernet, leaves the value at no_internet.
            if (isWiFi) {
                networkType = "wifi"
            }
            else if (isCellular) {
                networkType = "mobile_data"
            }
        }
        return networkType
    }
    fun getNetworkConnectionSpeed(): Int {
        val activity = AdmonMediationSettings.getInstance().activity!!
        val connectivityManager = activity.getSystemService(
            Context.CONNECTIVITY_SERVICE
        ) as ConnectivityManager
        val bandwidthMbps: Long
        val networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
        // Bandwidth is only read when the network has internet capability. Otherwise the result is
        // 0.
        bandwidthMbps = if (networkCapabilities != null && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            // If the device is connected to the internet, get the link bandwidth in Mbps
            (networkCapabilities.linkDownstreamBandwidthKbps / 1000).toLong()
        }
        else {
            // If the device is not connected to the internet, return 0 as the link bandwidth
            0
        }
        return bandwidthMbps.toInt()
    }
}
