package `in`.mellavo.admon

/**
 * Android platform. AndroidUtilPlatform has no fields, so a new instance
 * per call holds no separate state.
 */
fun getUtilPlatform(): UtilPlatform {
    return AndroidUtilPlatform()
}
