/*
 * Audio-ad callbacks for load, display and close events, runtime updates and start and end toaster
 * requests; each method has an empty default body.
 */
package `in`.mellavo.admon.unity.callbacks

interface UnityAudioMediationListeners {
    fun onAudioAdLoaded() {
    }
    fun onAudioAdDisplayed() {
    }
    fun onAudioAdClosed() {
    }

    fun updateAudioAdsGameSideRuntime(str: String) {
    }
    fun showAudioAdToasterOnStart(audioCountdownTime: Int, logoPosition: Int) {
    }
    fun showAudioAdToasterOnEnd(logoPosition: Int) {
    }
}
