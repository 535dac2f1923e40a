/*
 * Groups the app's session, ad, banner, crash and puzzle state in one mutable object and
 * round-trips part of it through a JSON object. parseJson copies recognized keys into this object
 * and into the nested AdDataField, BannerTrackingField and CrashDataField instances, and toJson
 * writes the same keys back out. toJson saves the current session's ad counters under the
 * prevSession keys, so a save followed by a later load moves this session's totals into the
 * previous-session fields.
 */
package `in`.mellavo.admon.data

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

class ApplicationDataField {

    var buildNumber = 0
    var clientId = 0
    var calendarDay = 0
    var sessionNumOfTheDay = 0
    var totalSoftLaunchInADay = 0
    var firstSessionOfDay = false
    var payerStatus = false
    var lastPurchaseDay = 0
    var popup = false

    var appPause = false
    var appPauseTime = 0L
    /**
     * parseJson and toJson read and write through whichever nested instances these properties hold
     * at the time of the call, so reassigning one after parsing drops the values that were loaded
     * into it.
     */
    var adDataField = AdDataField()
    var screen = ""
    var adAppPauseStatus = ""
    var bannerTrackingField = BannerTrackingField()
    var crashDataField = CrashDataField()
    var appSoundStatus =false
    var puzzleDataField = PuzzleDataField()


    /**
     * Applies each recognized key only when it is present, so absent keys keep their current
     * values. A present key whose value is JSON null or does not parse falls back to 0, 0L or an
     * empty string, or to -1 for bannerRequestTrackingFlag and phaseLogicToRun. For example,
     * "capRVCount": "abc" yields 0, while the string "7" still yields 7 because the numeric
     * accessors parse the primitive's content. A value that is an object or array makes
     * jsonPrimitive throw.
     */
    fun parseJson(data: JsonObject) {

        if (data.containsKey("calendarDay")) {
            this.calendarDay = data["calendarDay"]?.jsonPrimitive?.intOrNull?:0
        }

        if (data.containsKey("sessionNumOfTheDay")) {
            this.sessionNumOfTheDay = data["sessionNumOfTheDay"]?.jsonPrimitive?.intOrNull?:0
        }

        if (data.containsKey("totalSoftLaunchInADay")) {
            this.totalSoftLaunchInADay = data["totalSoftLaunchInADay"]?.jsonPrimitive?.intOrNull?:0
        }

        // The stored key names "lastRVCloseTime" and "lastITCloseTime" differ from the property
        // names, so any rename must change parseJson and toJson together.
        if (data.containsKey("lastRVCloseTime")) {
            this.adDataField.lastRewardedVideoCloseTime = data["lastRVCloseTime"]?.jsonPrimitive?.longOrNull?:0L
        }

        if (data.containsKey("lastITCloseTime")) {
            this.adDataField.lastInterstitialCloseTime = data["lastITCloseTime"]?.jsonPrimitive?.longOrNull?:0L
        }
        if (data.containsKey("lastAudioViewTime")) {
            this.adDataField.lastAudioViewTime = data["lastAudioViewTime"]?.jsonPrimitive?.longOrNull?:0L
        }

        if (data.containsKey("capRVCount")) {
            this.adDataField.capRVCount = data["capRVCount"]?.jsonPrimitive?.intOrNull?:0
        }

        // For example, saving with sessionCoinGranted = 3 and loading later sets
        // prevSessionCoinGranted to 3, while sessionCoinGranted keeps whatever value it already
        // had.
        if (data.containsKey("prevSessionCoinGranted")) {
            this.adDataField.prevSessionCoinGranted = data["prevSessionCoinGranted"]?.jsonPrimitive?.intOrNull?:0
        }

        if (data.containsKey("prevSessionRVCapHit")) {
            this.adDataField.prevSessionRVCapHit = data["prevSessionRVCapHit"]?.jsonPrimitive?.intOrNull?:0
        }

        if (data.containsKey("prevSessionRVWatched")) {
            this.adDataField.prevSessionRVWatched = data["prevSessionRVWatched"]?.jsonPrimitive?.intOrNull?:0
        }

        if (data.containsKey("lastAdViewName")) {
            this.adDataField.lastAdViewName = data["lastAdViewName"]?.jsonPrimitive?.contentOrNull?:""
        }

        if (data.containsKey("lastAdViewTime")) {
            this.adDataField.lastAdViewTime = data["lastAdViewTime"]?.jsonPrimitive?.longOrNull?:0L
        }
        if (data.containsKey("bannerRequestTrackingFlag")) {
            this.bannerTrackingField.bannerRequestTrackingFlag = data["bannerRequestTrackingFlag"]?.jsonPrimitive?.intOrNull?:-1
        }

        if (data.containsKey("bannerRequestTrackingFraction")) {
            this.bannerTrackingField.bannerRequestTrackingFraction = data["bannerRequestTrackingFraction"]?.jsonPrimitive?.doubleOrNull?:0.0
        }
        if (data.containsKey("currentPhase")) {
            this.crashDataField.currentPhase = data["currentPhase"]?.jsonPrimitive?.intOrNull?:0
        }
        if (data.containsKey("previousPhase")) {
            this.crashDataField.previousPhase = data["previousPhase"]?.jsonPrimitive?.intOrNull?:0
        }

        if (data.containsKey("phaseLogicToRun")) {
            this.crashDataField.phaseLogicToRun = data["phaseLogicToRun"]?.jsonPrimitive?.intOrNull?:-1
        }

    }

    /**
     * Writes exactly the keys that parseJson reads, so toJson followed by parseJson restores these
     * fields, except that the session counters come back as prevSession values. Properties not
     * written here, such as buildNumber, payerStatus or screen, are not saved.
     */
    fun toJson(): JsonObject {
        return buildJsonObject {
            put("calendarDay", calendarDay)
            put("sessionNumOfTheDay", sessionNumOfTheDay)
            put("totalSoftLaunchInADay", totalSoftLaunchInADay)
            put("lastITCloseTime", adDataField.lastInterstitialCloseTime)
            put("lastRVCloseTime", adDataField.lastRewardedVideoCloseTime)
            put("lastAudioViewTime", adDataField. lastAudioViewTime)
            put("capRVCount", adDataField.capRVCount)
            put("prevSessionCoinGranted", adDataField.sessionCoinGranted)
            put("prevSessionRVCapHit", adDataField.sessionRVCapHit)
            put("prevSessionRVWatched", adDataField.sessionRVWatched)
            put("lastAdViewName", adDataField.lastAdViewName)
            put("lastAdViewTime", adDataField.lastAdViewTime)
            put("bannerRequestTrackingFlag", bannerTrackingField.bannerRequestTrackingFlag)
            put("bannerRequestTrackingFraction", bannerTrackingField.bannerRequestTrackingFraction)
            put("currentPhase",crashDataField.currentPhase)
            put("previousPhase",crashDataField.previousPhase)
            put("phaseLogicToRun",crashDataField.phaseLogicToRun)
        }
    }

}
