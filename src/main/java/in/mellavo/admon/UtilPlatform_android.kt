package `in`.mellavo.admon

/**
 * Android actual for the shared declaration. AndroidUtilPlatform has no fields, so a new instance
 * per call holds no separate state.
 */
actual fun getUtilPlatform(): UtilPlatform {
    return AndroidUtilPlatform()
}
