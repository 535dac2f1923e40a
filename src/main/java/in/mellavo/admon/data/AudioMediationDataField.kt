/*
 * Holds the two audio counters and converts them to and from a flat JSON object; toJson always
 * writes both keys, so parseJson on its output restores both.
 */
package `in`.mellavo.admon.data

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class AudioMediationDataField {
    var audioAdPuzzleGap: Int = 0
    var numAudioSeenOnAPuzzle: Int = 0

    /**
     * An absent key keeps the current value; a present key whose value is null or not an integer,
     * such as "3.5" or "x", sets 0.
     */
    fun parseJson(data: JsonObject) {
        if (data.containsKey("numAudioSeenOnAPuzzle")) {
            this.numAudioSeenOnAPuzzle = data["numAudioSeenOnAPuzzle"]?.jsonPrimitive?.intOrNull ?: 0
        }
        if (data.containsKey("audioAdPuzzleGap")) {
            this.audioAdPuzzleGap = data["audioAdPuzzleGap"]?.jsonPrimitive?.intOrNull ?: 0
        }
    }

    fun toJson(): JsonObject {
        return buildJsonObject {
            put("numAudioSeenOnAPuzzle", this@AudioMediationDataField.numAudioSeenOnAPuzzle)
            put("audioAdPuzzleGap", this@AudioMediationDataField.audioAdPuzzleGap)
        }
    }

}
