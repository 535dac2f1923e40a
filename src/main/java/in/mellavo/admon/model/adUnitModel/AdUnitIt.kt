/*
 * Extends AdUnit with a request bucket and an APS-bids flag, and builds a JSON snapshot of the
 * unit's inherited tracking state. The object is marked @Serializable for kotlinx.serialization,
 * and getJSONObject reads the fields at the moment it is called.
 */
package `in`.mellavo.admon.model.adUnitModel

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

@Serializable
class AdUnitIt : AdUnit {

    /**
     * Starts false, and nothing in this class changes it.
     */
    var apsBidsSet: Boolean = false
    /**
     * Starts at -1, and the public constructor sets -1 again, so other values arrive only through
     * setRequestBucket.
     */
    var requestBucket: Int = -1
    internal fun getRequestBucket() = requestBucket
    internal fun setRequestBucket(value: Int) { requestBucket = value }

    private constructor() : super()

    constructor(name: String, mediationAdType: Int, interpretedAdType: Int, adUnitId: String, trackAdType: String,mediationSource: Int) : super(
        name,
        mediationAdType,
        interpretedAdType,
        adUnitId,
        trackAdType,
        mediationSource
    ) {
        this.requestBucket = -1
    }

    /**
     * Builds a new object on each call, so later changes to the unit are not reflected in earlier
     * results; apsBidsSet and requestBucket are left out, and loaded is written under the key
     * isLoaded.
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
            put("isLoaded", loaded)
            put("revenue", revenue)
            put("cpmCeil", cpmCeil)
            put("cpmFloor", cpmFloor)
        }
    }
}
