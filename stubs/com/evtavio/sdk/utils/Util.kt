// Stand-in for the EvtaVio SDK's shared settings and helpers (com.evtavio.sdk.utils.Util): the server address,
// logging, the last volume reading of the volume watcher and the unmute-prompt views (list[0] is the prompt).
package com.evtavio.sdk.utils

import android.util.Log
import android.view.View

object Util {
    const val BASE_URL = "https://api.evtavio.example/"
    const val ERROR_LOG = "EvtavioError"
    const val milliSecondsDivisor = 1000L

    /** Device volume ratio (0..1) below which the current ad is paused or skipped; 0 means no threshold. */
    var volumeThresholdForCurrentAd = 0f

    val list: MutableList<View> = mutableListOf()

    internal var logsEnabled = false

    private var previousVolumeValue = 0f

    fun setMaxVolume(maxVolume: Int) {
    }

    fun getPreviousVolume(): Float = previousVolumeValue

    fun setPreviousVolume(volume: Float) {
        previousVolumeValue = volume
    }

    fun setCurrentVolume(volume: Float) {
    }

    fun debugLogs(tag: String, message: String) {
        if (logsEnabled) {
            Log.d(tag, message)
        }
    }
}
