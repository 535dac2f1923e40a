package `in`.mellavo.admon

/**
 * Android platform. Each call creates a new AndroidFeaturePlatform.
 */
fun getFeaturePlatform(): FeaturePlatform {
    return AndroidFeaturePlatform()
}
