/*
 * Reads the music-stream volume as a fraction of its maximum whenever a system setting changes,
 * and uses it to skip, pause or resume the current ad. start caches the AudioManager, stores the
 * maximum in Util and registers the observer whose callback compares the old and new fractions
 * against Util's threshold. It also creates the focus listener, which only logs, and must run
 * before requestAudioFocus.
 */
package com.evtavio.sdk.plugin.volumeManager

import android.content.Context
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Handler
import android.provider.Settings
import android.view.View

import com.evtavio.sdk.enums.PauseAdEnum
import com.evtavio.sdk.enums.Placement
import com.evtavio.sdk.init.EvtavioInstance
import com.evtavio.sdk.plugin.EvtavioPlugin
import com.evtavio.sdk.utils.Util

@Suppress("DEPRECATION")
class AndroidEvtavioApi : OnSettingChangeCallback {
    private var audioManager: AudioManager? = null
    private var hasAudioFocus: Boolean = false
    private val TAG = "Evtavio"
    private var setup = false
    private var SET_VOL_SHOW_UI_FLAG = 0

    private val VOL_CHANGE_CALLBACK_MESSAGE = "VolumeChanged"

    private val LOST_AUDIO_FOCUS_CALLBACK_MESSAGE = "AudioFocusLost"

    private var changeListener: AudioManager.OnAudioFocusChangeListener? = null

    private var settingObserver: SettingObserver? = null

    /**
     * Built on first use from changeListener; touching it before start fails the non-null
     * assertion.
     */
    private val request by lazy {
        AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            .setOnAudioFocusChangeListener(changeListener!!)
            .build()
    }
    fun start(context: Context) {
        audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Unregistering the earlier observer first keeps repeated start calls from stacking
        // observers that would each fire callback.
        settingObserver?.let { context.contentResolver.unregisterContentObserver(it) }
        settingObserver = SettingObserver(
            context,
            Handler(),
        )
        // Watches every system setting and its descendants, so callback also runs on changes
        // unrelated to volume; the unchanged-volume check below filters those out.
        context.contentResolver
            .registerContentObserver(
                Settings.System.CONTENT_URI,
                true,
                settingObserver!!
            )

        // Store the stream's maximum volume
        val maxVolume = audioManager!!.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        Util.setMaxVolume(maxVolume)

        changeListener =
            AudioManager.OnAudioFocusChangeListener { focusChange -> onAudioFocusChange(focusChange) }
         setup = true
    }

    override fun callback(context: Context) {
        if (audioManager == null) {
            audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        }
        // Read before getVolume, which overwrites the stored previous volume with the current
        // fraction.
        val previousVolume = Util.getPreviousVolume()
        val currentVolume = getVolume()
        val plugin= EvtavioPlugin()
        // Skippable ads are skipped on every callback below the threshold, even when the volume
        // did not change.
        if(EvtavioInstance.adType==Placement.SKIPPABLE && currentVolume < Util.volumeThresholdForCurrentAd){
             plugin.skipAd()
        }
         Util.setCurrentVolume(currentVolume)
        if(previousVolume==currentVolume){
         return
        }
        // With no view in Util.list yet, lowering does nothing and only a rise past the
        // threshold resumes.
        if (currentVolume < Util.volumeThresholdForCurrentAd && Util.list.getOrNull(0)?.visibility == View.GONE) {
            if(EvtavioInstance.adType==Placement.SKIPPABLE){
                // Already skipped above, as the volume is below the threshold.

            }
            else{
            plugin.pauseAd(PauseAdEnum.PhoneVolumeLowered)

            }
        } else if ((previousVolume < Util.volumeThresholdForCurrentAd || Util.list.getOrNull(0)?.visibility == View.VISIBLE) && currentVolume >= Util.volumeThresholdForCurrentAd) {
            plugin.resumeAdInternal(context)
        }
    }

    private fun getDeviceVolume(): Int {
        return audioManager!!.getStreamVolume(AudioManager.STREAM_MUSIC)
    }

    fun getMaxVolume(): Int {
        return audioManager!!.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
    }

    fun getVolume(): Float {
        try {
            // Stores device volume over maximum, so 6 of 15 gives 0.4; if reading fails, the last
            // stored value is returned unchanged.
            Util.setPreviousVolume(getDeviceVolume().toFloat() / getMaxVolume().toFloat())
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return Util.getPreviousVolume()
    }

    fun requestAudioFocus() {
        hasAudioFocus = true
        audioManager!!.requestAudioFocus(request)
    }

    fun abandonAudioFocus() {
        hasAudioFocus = false
        if (request == null) {
            return
        }
        audioManager!!.abandonAudioFocusRequest(request)
    }

   private fun onAudioFocusChange(focusChange: Int) {
        // Audio focus changed
         if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
           Util.debugLogs("AudioManager","Audio focus gain")
          }
        if (hasAudioFocus && (focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)) {
            Util.debugLogs("AudioManager","Audio focus changed")
        }
    }
}
