/*
 * info, debug and error differ only in the priority they pass to log.
 */
package co.mellavo.crux_sdk_android.utils

import android.util.Log

import co.mellavo.crux_sdk_android.configProvider.GameLogger

/**
 * Logs to logcat and hands the same line to the game's logger (GameLogger), when one is set.
 */
class UtilLogger {
    companion object {
        private const val DEFAULT_TAG = "crux"
    }

    fun info(tag: String? = null, message: String, throwable: Throwable? = null) {
        log(Log.INFO, tag, message, throwable)
    }

    fun debug(tag: String? = null, message: String, throwable: Throwable? = null) {
        log(Log.DEBUG, tag, message, throwable)
    }

    fun error(tag: String? = null, message: String, throwable: Throwable? = null) {
        log(Log.ERROR, tag, message, throwable)
    }

    private fun log(level: Int, tag: String?, message: String, throwable: Throwable?) {
        // A null tag becomes "crux" for both outputs.
        val t = tag ?: DEFAULT_TAG
        // Logcat gets the full stack trace after the message; the game logger below gets only
        // "message: throwable", at every level including info and debug.
        Log.println(level, t, if (throwable != null) message + "\n" + Log.getStackTraceString(throwable) else message)
        GameLogger.getLogger()?.logException(level, t, if (throwable != null) "$message: $throwable" else message)
    }
}
