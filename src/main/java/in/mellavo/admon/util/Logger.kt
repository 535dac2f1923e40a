package `in`.mellavo.admon.util

import `in`.mellavo.admon.AdmonMediation

object Logger {
    // Logger filter constants
    const val ADMON_MEDIATION = "AdmonMediation:"
    const val MULTI_MEDIATION = "MultiMediation:"
    const val MEDIATION = "Mediation:"
    const val MAX = "Mediation: Max:"
    const val MAX_FEATURE = "Mediation: Max: Feature:"
    const val FEATURE = "Feature:"
    const val CONFIG = "Config:"
    const val AUDIO = "Audio:"
    const val AUDIO_FEATURE = "Audio: Feature:"
    const val UTIL = "Util:"
    const val DATA = "Data:"
    const val TRACKING = "Tracking:"
    const val CUSTOM_ADAPTER = "customAdapter: "
    const val HEALTH_CONFIG = "Health: Config:"
    const val HEALTH_FEATURE = "Health: Feature:"
    const val HEALTH_MEDIATION = "Health: Mediation:"
    const val DEBUGGING = "Debug:"
    const val POSTBID = "PostBid:" // Postbid logger

    /**
     * Every level logs under this single tag, so levels and filters are only distinguishable by
     * the message text ("Admon: WARN: Util: ...").
     */
    private const val TAG = "Admon"


    enum class LogLevel {
        DEBUG, WARN, ERROR
    }

    /**
     * Debug logging method. Logs a debug message with a specified filter.
     *
     * @param filter A string representing the filter for the log message.
     * @param message A string message to be logged.
     */
    fun d(filter: String, message: String) {
        // Special case for DEBUGGING filter
        if (filter == DEBUGGING && !AdmonMediation.getInstance().getAdmonConfig().testMode()) {
            // Outside test mode, messages with the DEBUGGING filter are dropped at every level.
            // For errors this includes the exception report.
            return
        }

        AdmonMediation.getInstance().getUtilPlatform().log(LogLevel.DEBUG, TAG, "Admon: $filter $message")
    }

    /**
     * Warning logging method. Logs a warning message with a specified filter.
     *
     * @param filter A string representing the filter for the log message.
     * @param message A string message to be logged.
     */
    fun w(filter: String, message: String) {
        // Special case for DEBUGGING filter
        if (filter == DEBUGGING && !AdmonMediation.getInstance().getAdmonConfig().testMode()) {
            return
        }

        AdmonMediation.getInstance().getUtilPlatform().log(LogLevel.WARN, TAG, "Admon: WARN: $filter $message")
    }

    /**
     * Error logging method. Logs an error message with a specified filter and uses a default exception.
     *
     * @param filter A string representing the filter for the log message.
     * @param message A string message to be logged.
     */
    fun e(filter: String, message: String) {
        // Special case for DEBUGGING filter
        if (filter == DEBUGGING && !AdmonMediation.getInstance().getAdmonConfig().testMode()) {
            return
        }

        AdmonMediation.getInstance().getUtilPlatform().log(LogLevel.ERROR, TAG, "Admon: ERR: $filter $message")

        // Create exception from message and log it
        val exception = Exception(message)
        AdmonMediation.getInstance().getAdmonConfig().logException(exception)
    }

    /**
     * Error logging method. Logs an error message with a specified filter and an exception.
     *
     * @param filter A string representing the filter for the log message.
     * @param message A string message to be logged.
     * @param exception The exception to be logged.
     */
    fun e(filter: String, message: String, exception: Exception) {
        // Special case for DEBUGGING filter
        if (filter == DEBUGGING && !AdmonMediation.getInstance().getAdmonConfig().testMode()) {
            // The same suppression applies here, so an explicitly passed exception is never
            // reported for DEBUGGING outside test mode.
            return
        }

        AdmonMediation.getInstance().getUtilPlatform().log(
            LogLevel.ERROR,
            TAG,
            "Admon: ERR: $filter $message. Reason - ${exception.message}"
        )

        // Pass the exception on to the config's exception logger
        AdmonMediation.getInstance().getAdmonConfig().logException(exception)
    }
}
