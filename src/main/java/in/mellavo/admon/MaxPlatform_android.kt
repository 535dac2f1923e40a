package `in`.mellavo.admon

/**
 * Android actual for the shared declaration. Each call creates a new AndroidMaxPlatform, so
 * instances do not share anything held in fields.
 */
actual fun getMaxPlatform(): MaxPlatform {
    return AndroidMaxPlatform()
}
