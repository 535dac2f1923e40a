/*
 * Keeps the banner entries parsed from a JSON array in array order and serves per-index lookups
 * over them. parseJson converts each object into a BannerConfigUnit and appends it, and every
 * getter then reads one field of the unit at the given position. Out-of-range lookups return a
 * fallback instead of throwing: an empty string for the order, -1 for the build number, and null
 * for each of the eight list variants.
 */
package `in`.mellavo.admon.mediation.config.model.adConfig

import `in`.mellavo.admon.util.MediationUtil
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonObject

class BannerConfig {
    private val config: MutableList<BannerConfigUnit> = mutableListOf()

    fun parseJson(configArray: JsonArray) {
        // Nothing is added unless MediationUtil.isValidJSONArray accepts the array; a non-object
        // element makes jsonObject throw, and units added before it stay in the list.
        if (MediationUtil.isValidJSONArray(configArray)) {
            val configLength = configArray.size

            for (i in 0 until configLength) {
                val configDataJsonObj = configArray[i].jsonObject
                val configDataUnit = BannerConfigUnit()
                configDataUnit.parseJson(configDataJsonObj)

                this.config.add(configDataUnit)
            }
        }
    }

    fun getOrder(index: Int): String? {
        if (this.config.size <= index)
            // With two parsed units, index 2 gives "", whereas a unit that has no order gives
            // null, so a caller can tell the two cases apart.
            return ""

        return this.config[index].order
    }

    fun getBuildNum(index: Int): Int {
        if (this.config.size <= index)
            return -1

        return this.config[index].buildNum
    }

    fun getBaseDefaultConfig(index: Int): List<String>? {
        if (this.config.size <= index)
            return null

        return this.config[index].bd
    }

    fun getBaseDefaultDTConfig(index: Int): List<String>? {
        if (this.config.size <= index)
            return null

        return this.config[index].bdDt
    }

    fun getDefaultConfig(index: Int): List<String>? {
        if (this.config.size <= index)
            return null

        return this.config[index].d
    }

    fun getDefaultDTConfig(index: Int): List<String>? {
        if (this.config.size <= index)
            return null

        return this.config[index].dDt
    }

    fun getPriceCeilingConfig(index: Int): List<String>? {
        if (this.config.size <= index)
            return null

        return this.config[index].pc
    }

    fun getPriceCeilingDTConfig(index: Int): List<String>? {
        if (this.config.size <= index)
            return null

        return this.config[index].pcDt
    }

    fun getEarlyCohortConfig(index: Int): List<String>? {
        if (this.config.size <= index)
            return null

        return this.config[index].ec
    }

    fun getEarlyCohortDTConfig(index: Int): List<String>? {
        if (this.config.size <= index)
            return null

        return this.config[index].ecDt
    }
}
