/*
 * Keeps an ordered list of VideoConfigUnit entries built from a JSON array and gives per-index
 * getters for their order, build number and segment lists. parseJson must run first; until then
 * every getter takes its out-of-range branch.
 */
package `in`.mellavo.admon.mediation.config.model.adConfig

import `in`.mellavo.admon.util.MediationUtil
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonObject

class VideoConfig {
    private val config = ArrayList<VideoConfigUnit>()

    fun parseJson(configArray: JsonArray) {
        // Each call appends, so parsing two arrays of three elements gives indices 0 to 5. An
        // element that is not a JSON object makes jsonObject throw after the earlier elements were
        // already added.
        if (MediationUtil.isValidJSONArray(configArray)) {
            for (i in 0 until configArray.size) {
                val configDataJsonObj = configArray[i].jsonObject
                val configDataUnit = VideoConfigUnit()
                configDataUnit.parseJson(configDataJsonObj)
                this.config.add(configDataUnit)
            }
        }
    }

    fun getOrder(index: Int): String? {
        // An index at or past the end gives an empty string, while a unit with no order gives
        // null.
        if (config.size <= index) return ""

        return config[index].order
    }

    fun getBuildNum(index: Int): Int {
        if (config.size <= index) return -1

        return config[index].buildNum
    }

    fun getBaseDefaultConfig(index: Int): List<String>? {
        return if (config.size <= index) null else config[index].bd
    }

    fun getBaseDefaultDTConfig(index: Int): List<String>? {
        return if (config.size <= index) null else config[index].bdDt
    }

    fun getDefaultConfig(index: Int): List<String>? {
        return if (config.size <= index) null else config[index].d
    }

    fun getDefaultDTConfig(index: Int): List<String>? {
        return if (config.size <= index) null else config[index].dDt
    }

    fun getEarlyCohortConfig(index: Int): List<String>? {
        return if (config.size <= index) null else config[index].ec
    }

    fun getEarlyCohortDTConfig(index: Int): List<String>? {
        return if (config.size <= index) null else config[index].ecDt
    }
}
