/*
 * Ad unit subclass whose only addition is a JSON snapshot of its inherited AdUnit state. The
 * snapshot covers identity, placement, timestamps, retry, request and view counters, load state,
 * revenue and CPM bounds. The constructor values interpretedAdType and mediationSource are passed
 * to the base class but are not written to the JSON.
 */
package `in`.mellavo.admon.model.adUnitModel

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class AdUnitAo(name: String, mediationAdType: Int, interpretedAdType: Int, adUnitId: String, trackAdType: String, mediationSource: Int) :
    AdUnit(name, mediationAdType, interpretedAdType, adUnitId, trackAdType, mediationSource) {

    /**
     * Builds a new JsonObject on each call, so it captures field values at call time and does not
     * change afterwards.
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
            // The key is isLoaded while the property is loaded, so snapshot readers must use the
            // key name.
            put("isLoaded", loaded)
            put("revenue", revenue)
            put("cpmCeil", cpmCeil)
            put("cpmFloor", cpmFloor)
        }
    }


}
