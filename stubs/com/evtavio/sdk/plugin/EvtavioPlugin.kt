// Stand-in for the EvtaVio audio-ad SDK's plugin (com.evtavio.sdk.plugin.EvtavioPlugin). Called members only; a
// plain ad service, its state shared by all instances and its callbacks (UtilPlayer.callbacks) run on the main
// thread. An ad request fails through ErrorManager when no API key is set, else it answers an ad of
// UtilPlayer.maxDurationAD seconds and plays it: a countdown in the game's views, skip once allowed, pause and
// resume (app lifecycle, low volume via the volume watcher AndroidEvtavioApi), then completed, skipped or stopped,
// after which the ad layout is taken off the screen. Playback events go to the EvtaVio server through
// SendPlaybackEvents; a tap on the ad image opens its clickthrough through RedirectTokenClickthrough.
package com.evtavio.sdk.plugin

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.evtavio.sdk.data.requests.EventDevice
import com.evtavio.sdk.data.requests.Session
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.UUID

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
        EvtavioInstance.init(apiKey, appId, languageType)
        Util.debugLogs("Evtavio", "init: app $appId, test ads $forceTestAds")
    }

    fun setGdpr(consent: Boolean, consentString: String) {
        EvtavioInstance.setGdpr(consent, consentString)
    }

    fun getJavaAdAvailability(activity: Activity) {
        onMain {
            val available = EvtavioInstance.getApiKey().isNotEmpty() && playback == null && !UtilPlayer.isRequestInProgress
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
            if (UtilPlayer.isRequestInProgress || playback != null) {
                notifyAdRequestFailed("REQUEST_IN_PROGRESS")
                return@onMain
            }
            UtilPlayer.isRequestInProgress = true
            notifyCallbacks { it.onAdRequestStarted() }
            if (EvtavioInstance.getApiKey().isEmpty()) {
                ErrorManager().handleAdErrors(ApiStatusCodes.INCORRECT_API, "No API key")
                return@onMain
            }
            val ad = AudioAd(UUID.randomUUID().toString(), UtilPlayer.maxDurationAD.toFloat(), null, null)
            mainHandler.post {
                UtilPlayer.isRequestInProgress = false
                notifyCallbacks { it.onAdRequestCompleted(activity, ad) }
                start(Playback(activity, ad, placement, text, adTimer, progressBar, skipButton, image))
            }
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
        onMain {
            val current = playback ?: return@onMain
            sendEvent(current, UtilPlayer.skipTrackingEvent)
            finish(current) { it.onAdPlaybackSkipped() }
        }
    }

    fun stopAd() {
        onMain {
            val current = playback ?: return@onMain
            finish(current) { it.onAdPlaybackStopped() }
        }
    }

    fun notifyAdRequestFailed(error: String) {
        UtilPlayer.isRequestInProgress = false
        notifyCallbacks { it.onAdRequestFailed(error) }
    }

    fun error(error: String) {
        notifyCallbacks { it.error(error) }
    }

    /** The ad now playing and the game's views that show it. */
    private class Playback(
        val activity: Activity,
        val ad: AudioAd,
        val placement: Placement,
        val unmutePrompt: TextView,
        val adTimer: TextView,
        val progressBar: ProgressBar,
        val skipButton: TextView,
        val image: ImageView,
    ) {
        val durationMs = ((ad.duration ?: 0f) * UtilPlayer.milliToSeconds).toLong()
        var positionMs = 0L
        var paused = false
    }

    companion object {
        private val mainHandler by lazy { Handler(Looper.getMainLooper()) }
        private var playback: Playback? = null
        private var volumeWatcher: AndroidEvtavioApi? = null
        private var volumeWatcherContext: Context? = null

        private fun start(current: Playback) {
            playback = current
            EvtavioInstance.adType = current.placement
            Util.list.clear()
            Util.list.add(current.unmutePrompt)
            UtilPlayer.toggleUnMutePrompt(View.GONE)
            // One volume watcher for the application.
            val context = current.activity.applicationContext
            val watcher = volumeWatcher?.takeIf { volumeWatcherContext === context } ?: AndroidEvtavioApi().also {
                it.start(context)
                volumeWatcher = it
                volumeWatcherContext = context
            }
            watcher.requestAudioFocus()
            current.progressBar.max = UtilPlayer.progressbarMaxValueForSkip
            current.skipButton.setOnClickListener {
                if (playback === current && skipAllowed(current)) {
                    EvtavioPlugin().skipAd()
                }
            }
            current.image.setOnClickListener {
                val adId = current.ad.id ?: return@setOnClickListener
                CoroutineScope(Dispatchers.IO).launch {
                    RedirectTokenClickthrough().openRedirectClickthrough(ControllerInternalNetwork(), adId, current.activity)
                }
            }
            render(current)
            notifyCallbacks { it.onAdPlaybackStarted(current.ad) }
            sendEvent(current, UtilPlayer.startTrackingEvent)
            sendEvent(current, UtilPlayer.impressionTrackingEvent)
            mainHandler.postDelayed(tick, UtilPlayer.milliToSeconds)
        }

        private fun pause(reason: PauseAdEnum) {
            val current = playback ?: return
            if (current.paused) return
            current.paused = true
            mainHandler.removeCallbacks(tick)
            if (reason == PauseAdEnum.PhoneVolumeLowered) {
                UtilPlayer.toggleUnMutePrompt(View.VISIBLE)
            }
            notifyCallbacks { it.onAdPlaybackPaused(reason) }
            sendEvent(current, UtilPlayer.pauseTrackingEvent)
        }

        private fun resume() {
            val current = playback ?: return
            if (!current.paused || UtilPlayer.isLifeCyclePaused) return
            current.paused = false
            UtilPlayer.toggleUnMutePrompt(View.GONE)
            notifyCallbacks { it.onAdPlaybackResumed() }
            sendEvent(current, UtilPlayer.resumeTrackingEvent)
            mainHandler.postDelayed(tick, UtilPlayer.milliToSeconds)
        }

        private fun finish(current: Playback, outcome: (AdsCallBack) -> Unit) {
            mainHandler.removeCallbacks(tick)
            playback = null
            volumeWatcher?.abandonAudioFocus()
            UtilPlayer.toggleUnMutePrompt(View.GONE)
            current.skipButton.setOnClickListener(null)
            current.image.setOnClickListener(null)
            removeAdLayout(current.skipButton)
            notifyCallbacks(outcome)
        }

        private val tick: Runnable = object : Runnable {
            override fun run() {
                val current = playback ?: return
                if (current.paused) return
                current.positionMs += UtilPlayer.milliToSeconds
                if (current.positionMs >= current.durationMs) {
                    finish(current) { it.onAdPlaybackCompleted() }
                    return
                }
                render(current)
                mainHandler.postDelayed(this, UtilPlayer.milliToSeconds)
            }
        }

        private fun skipAllowed(current: Playback): Boolean =
            current.placement == Placement.SKIPPABLE &&
                UtilPlayer.progressbarInput(current.positionMs, current.durationMs, current.placement) <= 0

        /** Seconds left in the ad on the timer; the progress bar counts down to the skip. */
        private fun render(current: Playback) {
            val secondsLeft = (current.durationMs - current.positionMs) / Util.milliSecondsDivisor
            current.adTimer.text = secondsLeft.toString()
            val toSkip = UtilPlayer.progressbarInput(current.positionMs, current.durationMs, current.placement)
            current.progressBar.progress = toSkip.coerceAtLeast(0)
            current.skipButton.isEnabled = skipAllowed(current)
        }

        /** Takes the ad layout that holds the view off the activity's content view. */
        private fun removeAdLayout(view: View) {
            var child: View = view
            var parent = child.parent
            while (parent is ViewGroup) {
                if (parent.id == android.R.id.content) {
                    parent.removeView(child)
                    return
                }
                child = parent
                parent = child.parent
            }
        }

        private fun sendEvent(current: Playback, eventType: String) {
            val adId = current.ad.id ?: return
            val session = Session(EvtavioInstance.sessionId, EvtavioInstance.appId)
            val device = EventDevice("android", Build.VERSION.RELEASE ?: "", Util.getPreviousVolume())
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val response = SendPlaybackEvents().sendPlaybackEvents(adId, session, eventType, device)
                    if (!response.isSuccessful) {
                        ErrorManager().handleErrors(response.code(), response.message())
                    }
                } catch (e: Exception) {
                    ErrorManager().handleErrors(0, e.toString())
                }
            }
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
