package `in`.mellavo.admon.util

/**
 * Device state for the shared code; on Android it is AndroidDeviceUtil, which the util platform
 * also forwards to.
 */
typealias DeviceUtil = AndroidDeviceUtil

/**
 * Available device memory in MB, as DeviceUtil.getAvailableMemory.
 */
fun getAvailableMemory(): Long = DeviceUtil.getAvailableMemory()
