package co.mellavo.crux_sdk_android.interfaces

/**
 * Receives log events.
 */
interface IGameLogger {
    fun logException(level: Int, tag: String, msg: String)
}
