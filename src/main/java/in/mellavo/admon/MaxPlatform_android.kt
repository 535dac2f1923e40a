package `in`.mellavo.admon

/**
 * Android platform. Each call creates a new AndroidMaxPlatform, so
 * instances do not share anything held in fields.
 */
fun getMaxPlatform(): MaxPlatform {
    return AndroidMaxPlatform()
}
