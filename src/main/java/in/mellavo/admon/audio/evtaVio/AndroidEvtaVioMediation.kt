/*
 * Wraps one EvtavioPlugin audio ad instance in a singleton for the mediation layer. initialize
 * must run first, because it creates the plugin and every other method dereferences it with !!,
 * which throws NullPointerException before then. Every method also reads the activity from
 * AdmonMediationSettings with !!, so that activity must be set. show builds a banner layout and
 * asks the plugin to request and play an ad into it. The pause, resume, stop and availability
 * methods forward to the plugin, and its results and playback events come back through the
 * callbacks to evtaVioController.
 */
package `in`.mellavo.admon.audio.evtaVio

import android.content.Context
import android.view.ContextThemeWrapper
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import com.evtavio.sdk.data.responses.ADAvailability
import com.evtavio.sdk.data.responses.AudioAd
import com.evtavio.sdk.enums.BannerSize
import com.evtavio.sdk.enums.LanguageType
import com.evtavio.sdk.enums.PauseAdEnum
import com.evtavio.sdk.enums.Placement
import com.evtavio.sdk.plugin.AdsCallBack
import com.evtavio.sdk.plugin.EvtavioPlugin
import com.google.android.material.R
import com.google.android.material.imageview.ShapeableImageView
import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.util.Logger

object AndroidEvtaVioMediation {
    private var evtaVioPlugin: EvtavioPlugin? = null

    fun initialize(key: String, consent: Boolean) {
        evtaVioPlugin = EvtavioPlugin()
        // Test ads are forced whenever admonConfig reports test mode.
        evtaVioPlugin!!.forceTestAds = AdmonMediation.instance.admonConfig.testMode()
        evtaVioPlugin!!.initCallbacks(setupCallbacksForAdLifecycle())
        val appID = AdmonMediation.instance.admonConfig.applicationId()
        evtaVioPlugin!!.init(
            key,
            appID,
            AdmonMediationSettings.instance.activity!!,
            true,
            LanguageType.JAVA
        )
        evtaVioPlugin!!.setGdpr(consent, "")
    }

    fun show(uiVariant: Int): Boolean {
        val activity = AdmonMediationSettings.instance.activity!!
        val text = TextView(activity)
        val cta = TextView(activity)
        val progressBar = ProgressBar(activity)
        // Wrapping the activity in a Material Components theme gives this ShapeableImageView that
        // theme's attributes, whatever theme the activity itself uses.
        val icon = ShapeableImageView(ContextThemeWrapper(activity, R.style.Theme_MaterialComponents_Light))
        val placement = Placement.SKIPPABLE
        val size = BannerSize.MEDIUM_RECTANGLE
        // A variant with no UI config makes show return false before anything is posted to the UI
        // thread.
        val uiConfig = AdmonMediation.instance.admonConfig.getEvtaVioUIConfig(uiVariant)
            ?: return false
        // The result only reports whether the block was handed to runOnUiThread, and true does not
        // mean an ad played. When show runs off the UI thread the block runs later, so its
        // exceptions are not caught here.
        return try {
            activity.runOnUiThread(Runnable {
                val baseView = activity.layoutInflater.inflate(uiConfig.evtaVioBannerUi, null)
                // MATCH_PARENT both ways, so the banner covers the whole content area. Each call adds
                // another view, and nothing in this file removes it.
                activity.addContentView(baseView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                // The lookups run after addContentView. They search only the banner just
                // inflated, so earlier banners in the activity are not matched.
                val skipBtn = baseView.findViewById<TextView>(uiConfig.adSkip)
                val adTimer = baseView.findViewById<TextView>(uiConfig.adTimerRectangle)
                val imageMedium = baseView.findViewById<ShapeableImageView>(uiConfig.adRectangle)
                // text, cta, progressBar and icon are the views created above, not part of the
                // inflated banner. The !! on the three lookups throws if the layout lacks one of
                // the configured ids.
                evtaVioPlugin!!.getRequestAndPlayAd(
                    activity, text, cta, adTimer!!, progressBar, skipBtn!!,
                    icon, imageMedium!!, placement, size
                )
            })
            true
        } catch (e: Exception) {
            Logger.e("Audio:", "EvtaVio: exception in showAd:", e)
            false
        }
    }

    /**
     * Nothing is returned here; the answer arrives later through onAdAvailabilityRequestCompleted.
     */
    fun updateAvailability() {
        evtaVioPlugin!!.getJavaAdAvailability(AdmonMediationSettings.instance.activity!!)
    }

    fun forceCloseAd() {
        val activity = AdmonMediationSettings.instance.activity!!
        // stopAd is posted to the UI thread, while pauseAd and resumeAd call the plugin on the
        // caller's thread.
        activity.runOnUiThread { evtaVioPlugin!!.stopAd() }
    }

    fun resumeAd() {
        // Uses the same order as pauseAd: the lifecycle call first, then the ad.
        evtaVioPlugin!!.resumeLifeCycle(AdmonMediationSettings.instance.activity!!)
        evtaVioPlugin!!.resumePausedAd(AdmonMediationSettings.instance.activity!!)
    }

    fun pauseAd() {
        evtaVioPlugin!!.pauseLifeCycle()
        evtaVioPlugin!!.pauseAd(AdmonMediationSettings.instance.activity!!)
    }

    /**
     * Each callback looks up evtaVioController through AdmonMediation.instance at call time
     * rather than holding a reference.
     */
    private fun setupCallbacksForAdLifecycle(): AdsCallBack {
        return object : AdsCallBack {
            override fun error(error: String) {
                AdmonMediation.instance.audioMediation.audioController.evtaVioController.onError(error)
            }

            override fun onAdAvailabilityRequestCompleted(result: ADAvailability) {
                AdmonMediation.instance.audioMediation.audioController.evtaVioController.onAdAvailabilityRequestCompleted(
                    result.adsAvailable,
                    result.estimatedCpm
                )
            }

            override fun onAdPlaybackCompleted() {
                AdmonMediation.instance.audioMediation.audioController.evtaVioController.onAdPlaybackCompleted()
            }

            override fun onAdPlaybackPaused(pauseReason: PauseAdEnum) {
                // The pause reason is forwarded as its enum constant name.
                AdmonMediation.instance.audioMediation.audioController.evtaVioController.onAdPlaybackPaused(pauseReason.name)
            }

            override fun onAdPlaybackResumed() {
                AdmonMediation.instance.audioMediation.audioController.evtaVioController.onAdPlaybackResumed()
            }

            override fun onAdPlaybackSkipped() {
                AdmonMediation.instance.audioMediation.audioController.evtaVioController.onAdPlaybackSkipped()
            }

            override fun onAdPlaybackStarted(audioAd: AudioAd) {
                AdmonMediation.instance.audioMediation.audioController.evtaVioController.onAdPlaybackStarted(
                    audioAd.duration,
                    audioAd.estimatedCpm,
                    audioAd.estimatedRevenue
                )
            }

            override fun onAdPlaybackStopped() {
                AdmonMediation.instance.audioMediation.audioController.evtaVioController.onAdPlaybackStopped()
            }

            override fun onAdRequestCompleted(
                context: Context,
                result: AudioAd
            ) {
                // Only the estimated CPM is forwarded; the context is not used.
                AdmonMediation.instance.audioMediation.audioController.evtaVioController.onAdRequestCompleted(
                    result.estimatedCpm
                )
            }

            override fun onAdRequestFailed(error: String) {
                AdmonMediation.instance.audioMediation.audioController.evtaVioController.onAdRequestFailed(error)
            }

            override fun onAdRequestStarted() {
                AdmonMediation.instance.audioMediation.audioController.evtaVioController.onAdRequestStarted()
            }
        }
    }
}
