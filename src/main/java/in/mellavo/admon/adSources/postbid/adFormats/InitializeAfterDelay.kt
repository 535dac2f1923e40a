package `in`.mellavo.admon.adSources.postbid.adFormats

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.feature.DataBaseHelper
import `in`.mellavo.admon.util.Logger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

suspend fun PbAdModel.initializeAfterDelay(scope: CoroutineScope) {
    // Wait for the configured init delay, then initialize networks
    val initDelay = this@initializeAfterDelay.runtimes!!.initDelay * 1000L
    // initDelay is in seconds: 3 becomes 3000 ms.
    delay(initDelay)

    // Restore the saved request id for this ad type. A missing or empty value keeps the current
    // id.
    val requestIdForType = DataBaseHelper.getFromSettings("PB_RID_$mediationAdType")
    if (requestIdForType.isNullOrEmpty().not()) {
        this@initializeAfterDelay.requestId = requestIdForType!!.toInt()
    }
    // The first session of the day restarts the counter at 1, overriding any saved id.
    if (AdmonMediation.instance.getApplicationData().sessionNumOfTheDay == 1) {
        this@initializeAfterDelay.requestId = 1
    }

    initializeNetworks()

    this@initializeAfterDelay.networkInitCompleted = true
    Logger.d("PostBid:", "$mediationAdType: Network Initialization complete.")

    // one time delayed initial job. Start a fresh session request
    this@initializeAfterDelay.initialRequestWaitJob = scope.launch {
        delay(5000)// Wait for some time and sent request to networks
        // Only sends when isSessionFirstRequest is still true after the wait.
        if (this@initializeAfterDelay.isSessionFirstRequest.not()) return@launch
        this@initializeAfterDelay.sendingFreshRequest = true
        checkAndSendPostBidRequest() // Send Request now
        Logger.d("PostBid:", "$mediationAdType: Initial request sending to network complete.")
    }
}
