/*
 * Holds an ordered list of AppOpenConfigUnit entries built from a JSON array and answers lookups
 * by position. parseJson fills the list, and each getter then reads one field of the unit at the
 * given index, returning a fallback value when the index is past the end.
 */
package `in`.mellavo.admon.mediation.config.model.adConfig

import `in`.mellavo.admon.util.MediationUtil
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonObject

class AppOpenConfig {
    /**
     * Positions follow the order of objects in the parsed array; repeated parseJson calls append
     * rather than replace, so entries from a later call come after the earlier ones.
     */
    private val config: MutableList<AppOpenConfigUnit> = mutableListOf()

    fun parseJson(configArray: JsonArray) {
        if (MediationUtil.isValidJSONArray(configArray)) {
            val configLength = configArray.size

            for (i in 0 until configLength) {
                val configDataJsonObj = configArray[i].jsonObject
                val configDataUnit = AppOpenConfigUnit()
                configDataUnit.parseJson(configDataJsonObj)

                this.config.add(configDataUnit)
            }
        }
    }

    fun getOrder(index: Int): String? {
        // Only indexes at or past the end are caught here; a negative index reaches the list
        // access and throws IndexOutOfBoundsException.
        if (this.config.size <= index)
            return ""

        return this.config[index].order
    }

    fun getBuildNum(index: Int): Int {
        if (this.config.size <= index)
            return -1

        return this.config[index].buildNum
    }

    fun getDefaultConfig(index: Int): List<String>? {
        if (this.config.size <= index)
            return null

        return this.config[index].d
    }

    fun getBaseDefaultConfig(index: Int): List<String>? {
        if (this.config.size <= index)
            return null

        return this.config[index].bd
    }
}
