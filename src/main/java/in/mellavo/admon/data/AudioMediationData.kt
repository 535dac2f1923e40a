/*
 * Keeps the two audio-ad puzzle counters for one game in an AudioMediationDataField and saves them
 * as JSON in a file named after the configured gameId. Building an instance reads the file right
 * away, so AdmonMediation's config must be reachable first. Property writes stay in memory until
 * saveData() runs.
 */
package `in`.mellavo.admon.data

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.util.FileManager
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

class AudioMediationData {
    /**
     * Keeps its defaults, both 0, whenever loading fails or the payload is rejected.
     */
    private var audioMediationDataField = AudioMediationDataField()

    init {
        Logger.d("Data:", "AudioMediationData: trying to load data")
        loadData()
    }

    /**
     * The inner catch logs payloads that are not a JSON object, since jsonObject throws for those;
     * the outer catch handles failures reading the file or building its name.
     */
    private fun loadData() {
        Logger.d("Data:", "AudioMediationData: loadData")

        try {
            val payload: String = FileManager.readFile(this.dataFileName)
            
            Logger.d("Data:", "AudioMediationData: loadData: loaded - $payload")

            if (MediationUtil.isValidString(payload)) {
                try {
                    audioMediationDataField.parseJson(Json.Default.parseToJsonElement(payload).jsonObject)
                } catch (e: Exception) {
                    Logger.e("Data:", "AudioMediationData: Could not parse data of loadData $payload", e)
                }
            }
        } catch (e: Exception) {
            Logger.e("Data:", "AudioMediationData: Could not parse data of loadData", e)
        }
    }

    /**
     * Overwrites the file only when isValidJSONObject accepts the JSON; errors are logged, not
     * thrown to the caller.
     */
    fun saveData() {
        Logger.d("Data:", "AudioMediationData: saveRuntime")
        try {
            val jsonObject = audioMediationDataField.toJson()
            if (MediationUtil.isValidJSONObject(jsonObject)) {
                FileManager.writeFile(this.dataFileName, jsonObject.toString())
            }
        } catch (e: Exception) {
            Logger.e("Data:", "AudioMediationData: Could not parse data of saveData", e)
        }
    }

    private val dataFileName: String
        get() = "${AdmonMediation.getInstance().getAdmonConfig().gameId()}-AudioMediationData.json"

    // --- audio
    var audioAdPuzzleGap: Int
        get() = audioMediationDataField.audioAdPuzzleGap
        set(audioAdPuzzleGap) {
            audioMediationDataField.audioAdPuzzleGap = audioAdPuzzleGap
        }

    var numAudioSeenOnAPuzzle: Int
        get() = audioMediationDataField.numAudioSeenOnAPuzzle
        set(numAudioSeenOnAPuzzle) {
            audioMediationDataField.numAudioSeenOnAPuzzle = numAudioSeenOnAPuzzle
        }
}
