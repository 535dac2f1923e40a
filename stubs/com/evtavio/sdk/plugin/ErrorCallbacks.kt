// Part of the EvtaVio SDK stand-in (com.evtavio.sdk.plugin): what ErrorManager runs on the main thread after it
// has reported a failed ad request; each logs the reason.
package com.evtavio.sdk.plugin

import com.evtavio.sdk.utils.Util

internal fun onFrequencyCapReached() = logRequestFailure("frequency cap reached")

internal fun onNoAdAvailable() = logRequestFailure("no ad available")

internal fun onIncorrectApi() = logRequestFailure("incorrect API key")

internal fun onInvalidRequestBody() = logRequestFailure("invalid request body")

internal fun onAdNotFound() = logRequestFailure("ad not found")

private fun logRequestFailure(reason: String) {
    Util.debugLogs(Util.ERROR_LOG, "Ad request failed: $reason")
}
