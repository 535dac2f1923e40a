/*
 * Extends AdUnit with one extra flag, apsBidsSet, and can turn the unit's state into a kotlinx
 * JsonObject. Instances come from the public constructor or from getNewInstance, which passes its
 * arguments on unchanged.
 */
package `in`.mellavo.admon.model.adUnitModel

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

@Serializable
class AdUnitRv : AdUnit {
    /**
     * Starts false for every new instance; within this class it is read only when building the
     * JSON.
     */
    var apsBidsSet = false

    private constructor() : super()

    constructor(
        name: String,
        mediationAdType: Int,
        interpretedAdType: Int,
        adUnitId: String,
        trackAdType: String,
        mediationSource: Int
    ) : super(name, mediationAdType, interpretedAdType, adUnitId, trackAdType, mediationSource)

    companion object {
        // Same as calling the public constructor, with the same argument order.
        fun getNewInstance(
            name: String, mediationAdType: Int, interpretedAdType: Int, adUnitId: String,
            trackAdType: String, mediationSource: Int
        ) = AdUnitRv(name, mediationAdType, interpretedAdType, adUnitId, trackAdType, mediationSource)
    }

    /**
     * Builds a new JsonObject on each call from the current field values, so it reflects state at
     * call time.
     */
    fun getJSONObject(): JsonObject {
        return buildJsonObject {
            put("name", name)
            put("mediationAdType", mediationAdType)
            put("gamePlacement", gamePlacement)
            put("adUnitId", adUnitId)
            put("trackAdType", trackAdType)
            put("requestTimeStamp", requestTimeStamp)
            put("loadTimeStamp", loadTimeStamp)
            put("viewTimeStamp", viewTimeStamp)
            put("retryCount", retryCount)
            put("requestCount", requestCount)
            put("viewCount", viewCount)
            put("loadInProgress", loadInProgress)
            // The JSON key is isLoaded, but the value comes from the loaded property.
            put("isLoaded", loaded)
            put("revenue", revenue)
            put("cpmCeil", cpmCeil)
            put("cpmFloor", cpmFloor)
            put("apsBidsSet", apsBidsSet)
        }
    }
}
