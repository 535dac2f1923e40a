// Stand-in for the EvtaVio SDK's host callbacks (com.evtavio.sdk.plugin.AdsCallBack).
package com.evtavio.sdk.plugin

import android.content.Context
import com.evtavio.sdk.data.responses.ADAvailability
import com.evtavio.sdk.data.responses.AudioAd
import com.evtavio.sdk.enums.PauseAdEnum

interface AdsCallBack {
    fun error(error: String)

    fun onAdAvailabilityRequestCompleted(result: ADAvailability)

    fun onAdRequestStarted()

    fun onAdRequestCompleted(context: Context, result: AudioAd)

    fun onAdRequestFailed(error: String)

    fun onAdPlaybackStarted(audioAd: AudioAd)

    fun onAdPlaybackPaused(pauseReason: PauseAdEnum)

    fun onAdPlaybackResumed()

    fun onAdPlaybackSkipped()

    fun onAdPlaybackStopped()

    fun onAdPlaybackCompleted()
}
