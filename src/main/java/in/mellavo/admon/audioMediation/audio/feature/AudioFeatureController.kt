/*
 * Groups two audio features and initialises them in order: surfacing first, and the mediated layer
 * only when surfacing reports itself enabled. Session data and both eligibility checks read
 * straight from the matching feature.
 */
package `in`.mellavo.admon.audioMediation.audio.feature

import `in`.mellavo.admon.audioMediation.audio.feature.audioMediatedLayer.AudioMediatedLayer
import `in`.mellavo.admon.audioMediation.audio.feature.audioSurfacing.AudioSurfacing
import kotlinx.serialization.json.JsonObject

class AudioFeatureController {

    val audioSurfacing = AudioSurfacing()
    val audioMediatedLayer = AudioMediatedLayer()

    suspend fun initialize() {
        audioSurfacing.initialize()

        // Returning early leaves the mediated layer uninitialised, so its eligibility reflects its
        // default.
        if (!audioSurfacing.featureEnabled)
            return

        audioMediatedLayer.initialize()
    }

    fun getSessionData(data: JsonObject): JsonObject {
        return audioSurfacing.getSessionData(data)
    }

    fun getAudioSurfacingEligibility(): Boolean {
        return audioSurfacing.featureEnabled
    }

    fun getAudioMediatedLayerEligibility(): Boolean {
        return audioMediatedLayer.featureEnabled
    }
}
