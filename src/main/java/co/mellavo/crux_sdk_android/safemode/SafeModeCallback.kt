package co.mellavo.crux_sdk_android.safemode

/**
 * Receives SafeModePlugin's events: the pause before a restart, and the result of an update check.
 */
interface SafeModeCallback {
    fun onTriggerPause()
    fun onUpdateAvailable()
    fun onNoUpdateAvailable()
}
