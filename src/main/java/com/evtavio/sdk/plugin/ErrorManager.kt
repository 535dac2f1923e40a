/*
 * Turns error codes from the ad API into outcomes: handleAdErrors reports one of five known codes
 * to the plugin as a failed ad request and then schedules a matching handler on the main thread,
 * while handleErrors only writes the code and any message to the error log.
 */
package com.evtavio.sdk.plugin

import com.evtavio.sdk.utils.ApiStatusCodes
import com.evtavio.sdk.utils.Util
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ErrorManager {

    /**
     * Each ErrorManager builds its own plugin instance, and every ad failure notification from
     * this class goes through it.
     */
    var plugin: EvtavioPlugin = EvtavioPlugin()

    // Handle ad error
    fun handleAdErrors(errorCode: Int, errorMessage: String?) {
        // A code that matches none of the five constants falls through without notifying or
        // logging anything.
        when (errorCode) {
            ApiStatusCodes.FREQUENCY_CAP_REACHED -> {
                plugin.notifyAdRequestFailed(
                    "FREQUENCY_CAP_REACHED"
                )
                // The handler is launched in a fresh main-dispatcher scope, so it runs
                // asynchronously after the failure notification has been sent, not inline.
                CoroutineScope(Dispatchers.Main).launch {
                    onFrequencyCapReached()
                }
            }

            ApiStatusCodes.NO_AD_AVAILABLE -> {
                plugin.notifyAdRequestFailed(
                    "NO_AD_AVAILABLE"
                )
                CoroutineScope(Dispatchers.Main).launch {
                    onNoAdAvailable()
                }
            }

            ApiStatusCodes.INCORRECT_API -> {
                plugin.notifyAdRequestFailed(
                    "INCORRECT_API"
                )
                CoroutineScope(Dispatchers.Main).launch {
                    onIncorrectApi()
                }
            }

            ApiStatusCodes.INVALID_REQUEST_BODY -> {
                plugin.notifyAdRequestFailed(
                    "INVALID_REQUEST_BODY"
                )
                CoroutineScope(Dispatchers.Main).launch {
                    onInvalidRequestBody()
                }
            }

            ApiStatusCodes.AD_NOT_FOUND -> {
                plugin.notifyAdRequestFailed(
                    "AD_NOT_FOUND"
                )
                CoroutineScope(Dispatchers.Main).launch {
                    onAdNotFound()
                }
            }
        }
    }

    //errors message
    fun handleErrors(errorCode: Int, errorMessage: String?) {
        // Null and empty messages both take the shorter form, e.g. code 404 with a null message
        // logs just "404".
        if (!errorMessage.isNullOrEmpty()) {
            Util.debugLogs(
                Util.ERROR_LOG,
                "$errorCode - $errorMessage"
            )
        } else {
            Util.debugLogs(
                Util.ERROR_LOG,
                "$errorCode"
            )
        }
    }
}
