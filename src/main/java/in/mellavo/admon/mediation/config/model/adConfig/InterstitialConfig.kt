/*
 * Collects interstitial entries from a JSON array in array order and exposes them by index.
 * parseJson turns each object into an InterstitialConfigUnit and appends it, so calling it twice
 * makes the list longer instead of replacing it. Each list lookup picks one of eight grouped
 * fields on the unit and then either its it or its rvb list, giving sixteen list getters that
 * share the same range check.
 */
package `in`.mellavo.admon.mediation.config.model.adConfig

import `in`.mellavo.admon.util.MediationUtil
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonObject

class InterstitialConfig {
    private val config: MutableList<InterstitialConfigUnit> = mutableListOf()

    fun parseJson(configArray: JsonArray) {
        // Only arrays accepted by MediationUtil.isValidJSONArray are read; a non-object element
        // makes jsonObject throw, and units appended before it stay in the list.
        if (MediationUtil.isValidJSONArray(configArray)) {
            val configLength = configArray.size

            for (i in 0 until configLength) {
                val configDataJsonObj = configArray[i].jsonObject
                val configDataUnit = InterstitialConfigUnit()
                configDataUnit.parseJson(configDataJsonObj)

                this.config.add(configDataUnit)
            }
        }
    }

    fun getOrder(index: Int): String? {
        // This check catches only indexes at or past the end; a negative index goes on to the list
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

    fun getItBaseDefaultConfig(index: Int): List<String>? {
        if (this.config.size <= index)
            return null

        // bd is nullable, so the safe call yields null when the group is absent, the same value
        // returned for an out-of-range index; a caller reading null cannot tell which case
        // happened.
        return this.config[index].bd?.it
    }

    fun getRvbBaseDefaultConfig(index: Int): List<String>? {
        if (this.config.size <= index)
            return null

        return this.config[index].bd?.rvb
    }

    fun getItBaseDefaultDTConfig(index: Int): List<String>? {
        if (this.config.size <= index)
            return null

        return this.config[index].bdDt?.it
    }

    fun getRvbBaseDefaultDTConfig(index: Int): List<String>? {
        if (this.config.size <= index)
            return null

        return this.config[index].bdDt?.rvb
    }

    fun getItDefaultConfig(index: Int): List<String>? {
        if (this.config.size <= index)
            return null

        return this.config[index].d?.it
    }

    fun getRvbDefaultConfig(index: Int): List<String>? {
        if (this.config.size <= index)
            return null

        return this.config[index].d?.rvb
    }

    fun getItDefaultDTConfig(index: Int): List<String>? {
        if (this.config.size <= index)
            return null

        return this.config[index].dDt?.it
    }

    fun getRvbDefaultDTConfig(index: Int): List<String>? {
        if (this.config.size <= index)
            return null

        return this.config[index].dDt?.rvb
    }

    fun getItPriceCeilingConfig(index: Int): List<String>? {
        if (this.config.size <= index)
            return null

        // With three parsed units, index 1 returns the it list of the second unit's pc group,
        // while index 3 returns null from the range check.
        return this.config[index].pc?.it
    }

    fun getRvbPriceCeilingConfig(index: Int): List<String>? {
        if (this.config.size <= index)
            return null

        return this.config[index].pc?.rvb
    }

    fun getItPriceCeilingDTConfig(index: Int): List<String>? {
        if (this.config.size <= index)
            return null

        return this.config[index].pcDt?.it
    }

    fun getRvbPriceCeilingDTConfig(index: Int): List<String>? {
        if (this.config.size <= index)
            return null

        return this.config[index].pcDt?.rvb
    }

    fun getItEarlyCohortConfig(index: Int): List<String>? {
        if (this.config.size <= index)
            return null

        return this.config[index].ec?.it
    }

    fun getRvbEarlyCohortConfig(index: Int): List<String>? {
        if (this.config.size <= index)
            return null

        return this.config[index].ec?.rvb
    }

    fun getItEarlyCohortDTConfig(index: Int): List<String>? {
        if (this.config.size <= index)
            return null

        return this.config[index].ecDt?.it
    }

    fun getRvbEarlyCohortDTConfig(index: Int): List<String>? {
        if (this.config.size <= index)
            return null

        // This follows the same pattern for the rvb list of ecDt, so a null result here also has
        // the same two possible causes.
        return this.config[index].ecDt?.rvb
    }
}
