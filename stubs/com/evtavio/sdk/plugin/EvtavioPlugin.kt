// Stand-in for the EvtaVio audio-ad SDK's plugin (com.evtavio.sdk.plugin.EvtavioPlugin). Called members only; a
// plain ad service, its state shared by all instances and its callbacks (UtilPlayer.callbacks) run on the main
// thread. An ad request fails through ErrorManager when no API key is set, else it answers an ad of
// UtilPlayer.maxDurationAD seconds, which starts and is completed when that time has run, unless it is skipped or
// stopped first. A pause holds the ad's time until it is resumed (not while the app's lifecycle is paused).
// The volume watcher (AndroidEvtavioApi) starts with the first ad; of the game's views only the unmute prompt is used.
package com.evtavio.sdk.plugin

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.evtavio.sdk.data.responses.ADAvailability
import com.evtavio.sdk.data.responses.AudioAd
import com.evtavio.sdk.enums.BannerSize
import com.evtavio.sdk.enums.LanguageType
import com.evtavio.sdk.enums.PauseAdEnum
import com.evtavio.sdk.enums.Placement
import com.evtavio.sdk.init.EvtavioInstance
import com.evtavio.sdk.plugin.volumeManager.AndroidEvtavioApi
import com.evtavio.sdk.utils.ApiStatusCodes
import com.evtavio.sdk.utils.Util
import com.evtavio.sdk.utils.UtilPlayer

class EvtavioPlugin {
    var forceTestAds: Boolean = false

    /** The host's callbacks replace those of an earlier init. */
    fun initCallbacks(callBack: AdsCallBack) {
        synchronized(UtilPlayer.callbacks) {
            UtilPlayer.callbacks.clear()
            UtilPlayer.callbacks.add(callBack)
        }
    }

    fun init(apiKey: String, appId: String, activity: Activity, enableLogs: Boolean, languageType: LanguageType) {
        Util.logsEnabled = enableLogs
        EvtavioInstance.init(apiKey)
    }

    fun setGdpr(consent: Boolean, consentString: String) {
    }

    fun getJavaAdAvailability(activity: Activity) {
        onMain {
            val available = EvtavioInstance.getApiKey().isNotEmpty() && playing == null
            notifyCallbacks { it.onAdAvailabilityRequestCompleted(ADAvailability(available, null)) }
        }
    }

    fun getRequestAndPlayAd(
        activity: Activity,
        text: TextView,
        cta: TextView,
        adTimer: TextView,
        progressBar: ProgressBar,
        skipButton: TextView,
        icon: ImageView,
        image: ImageView,
        placement: Placement,
        bannerSize: BannerSize,
    ) {
        onMain {
            notifyCallbacks { it.onAdRequestStarted() }
            if (EvtavioInstance.getApiKey().isEmpty()) {
                ErrorManager().handleAdErrors(ApiStatusCodes.INCORRECT_API, "No API key")
                return@onMain
            }
            val ad = AudioAd(null, UtilPlayer.maxDurationAD.toFloat(), null, null)
            notifyCallbacks { it.onAdRequestCompleted(activity, ad) }
            EvtavioInstance.adType = placement
            // The volume watcher, one for the application, with the ad's unmute prompt.
            Util.list.clear()
            Util.list.add(text)
            if (volumeWatcherContext !== activity.applicationContext) {
                AndroidEvtavioApi().start(activity.applicationContext)
                volumeWatcherContext = activity.applicationContext
            }
            playing = Playing(UtilPlayer.maxDurationAD * UtilPlayer.milliToSeconds)
            mainHandler.removeCallbacks(complete)
            mainHandler.postDelayed(complete, UtilPlayer.maxDurationAD * UtilPlayer.milliToSeconds)
            notifyCallbacks { it.onAdPlaybackStarted(ad) }
        }
    }

    fun pauseLifeCycle() {
        UtilPlayer.isLifeCyclePaused = true
    }

    fun resumeLifeCycle(activity: Activity) {
        UtilPlayer.isLifeCyclePaused = false
    }

    fun pauseAd(activity: Activity) {
        onMain { pause(PauseAdEnum.AppInBackground) }
    }

    fun pauseAd(reason: PauseAdEnum) {
        onMain { pause(reason) }
    }

    fun resumePausedAd(activity: Activity) {
        onMain { resume() }
    }

    fun resumeAdInternal(context: Context) {
        onMain { resume() }
    }

    fun skipAd() {
        onMain { finish { it.onAdPlaybackSkipped() } }
    }

    fun stopAd() {
        onMain { finish { it.onAdPlaybackStopped() } }
    }

    fun notifyAdRequestFailed(error: String) {
        notifyCallbacks { it.onAdRequestFailed(error) }
    }

    fun error(error: String) {
        notifyCallbacks { it.error(error) }
    }

    /** The ad now playing: the time it has left from resumedAt, or from its pause. */
    private class Playing(var leftMs: Long) {
        var resumedAt = SystemClock.uptimeMillis()
        var paused = false
    }

    companion object {
        private val mainHandler by lazy { Handler(Looper.getMainLooper()) }
        private var playing: Playing? = null
        private var volumeWatcherContext: Context? = null
        private val complete = Runnable { finish { it.onAdPlaybackCompleted() } }

        private fun pause(reason: PauseAdEnum) {
            val current = playing ?: return
            if (current.paused) return
            current.paused = true
            current.leftMs -= SystemClock.uptimeMillis() - current.resumedAt
            mainHandler.removeCallbacks(complete)
            notifyCallbacks { it.onAdPlaybackPaused(reason) }
        }

        private fun resume() {
            val current = playing ?: return
            if (!current.paused || UtilPlayer.isLifeCyclePaused) return
            current.paused = false
            current.resumedAt = SystemClock.uptimeMillis()
            notifyCallbacks { it.onAdPlaybackResumed() }
            mainHandler.postDelayed(complete, current.leftMs)
        }

        private fun finish(outcome: (AdsCallBack) -> Unit) {
            playing ?: return
            playing = null
            mainHandler.removeCallbacks(complete)
            notifyCallbacks(outcome)
        }

        private fun notifyCallbacks(action: (AdsCallBack) -> Unit) {
            onMain {
                val callbacks = synchronized(UtilPlayer.callbacks) { UtilPlayer.callbacks.toList() }
                callbacks.forEach(action)
            }
        }

        private fun onMain(block: () -> Unit) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                block()
            } else {
                mainHandler.post(block)
            }
        }
    }
}
