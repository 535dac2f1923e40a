/*
 * Banner ad unit that adds scheduling state and a post-impression CPM ceiling on top of the base
 * AdUnit, plus a JSON snapshot. Nothing in this class changes the two scheduling flags or the
 * ceiling; they start as false, false and "0.0". getJSONObject writes the same keys as the
 * AdUnitAo snapshot with the two scheduling flags added, and builds a fresh object on each call.
 */
package `in`.mellavo.admon.model.adUnitModel

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class AdUnitBanner(name : String, mediationAdType: Int, interpretedAdType: Int, adUnitId: String, trackAdType: String, mediationSource : Int) : AdUnit(name, mediationAdType, interpretedAdType, adUnitId, trackAdType, mediationSource) {

    var loadScheduled = false // whether a banner load is scheduled
    var showScheduled = false // maintain if show is scheduled when banner is not loaded
    /**
     * Held as a string, not a number, and left out of the JSON snapshot below.
     */
    var cpmCeilPostImpression = "0.0" // cpm ceiling after an impression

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
            // The key is isLoaded even though the property is named loaded.
            put("isLoaded", loaded)
            // These two scheduling flags are the only keys beyond those AdUnitAo writes.
            put("loadScheduled", loadScheduled)
            put("showScheduled", showScheduled)
            put("revenue", revenue)
            put("cpmCeil", cpmCeil)
            put("cpmFloor", cpmFloor)
        }
    }

}
