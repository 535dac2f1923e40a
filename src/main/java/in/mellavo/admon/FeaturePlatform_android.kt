package `in`.mellavo.admon

/**
 * Android actual for the shared declaration. Each call creates a new AndroidFeaturePlatform.
 */
actual fun getFeaturePlatform(): FeaturePlatform {
    return AndroidFeaturePlatform()
}
