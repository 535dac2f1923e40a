/*
 * Decides, once per session, whether the confirmed-click banner feature applies and how. Two
 * runtime config strings are joined and parsed into ConfirmedClickModel. Eligibility is checked
 * against calendar day and recent banner impressions. The click-through rate is then compared with
 * per-network thresholds to pick either an alternate ad unit or an unclickable-banner overlay.
 * initialize must run before the query methods, because it sets the rate, thresholdExhausted and
 * trackingFlag they read. loadData and saveData carry the tracking fraction and flag between
 * sessions, and events are tracked only while trackingFlag is 1.
 */
package `in`.mellavo.admon.mediation.max.feature.banner.confirmedClick

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.constants.MediationConstants
import `in`.mellavo.admon.model.FeatureInterface
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import `in`.mellavo.admon.util.tracking.TrackingManager

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class ConfirmedClickController: FeatureInterface {

    private  val confirmedClickModel: ConfirmedClickModel
    var isFeatureEnabled: Boolean = false
        private set
    private  var initDone: Boolean = false
    private var trackingFraction: Double = 0.0
    /**
     * -1 means no sampling decision exists yet; 1 means tracking events fire; 0 means they do not.
     */
    private var trackingFlag: Int = -1
    private var impressionCount: Int = 0
    private var clickThroughRate:Double = 0.0
    /**
     * Set when the rate strictly exceeds any network threshold. It activates the alternate ad unit
     * and blocks the overlay.
     */
    private  var thresholdExhausted = false

    init {
        confirmedClickModel = ConfirmedClickModel()
    }

    override suspend fun initialize() {
        if(initDone){
            return
        }
        Logger.d("Feature:", "ConfirmedClick: initialize")
        // Set before the runtime load, so a failed load is not retried by later calls.
        initDone = true
        val  isRuntimeLoaded = loadRuntime()
        if(!isRuntimeLoaded){
            return
        }
        updateEligibility()
        // Values are computed only for eligible users. Otherwise the rate stays 0.0 and
        // thresholdExhausted stays false, so no alternate unit is used.
        if(isFeatureEnabled()){
            updateValues()
        }
        if(isAlternateAdUnitActive()){
            if(shouldFireTracking()){
                val newthresholdString = confirmedClickModel.impsDay.joinToString(separator = "@") + "@" + confirmedClickModel.networkThreshold.entries.joinToString(separator = "@") { "${it.key}_${it.value}" }
                TrackingManager.getInstance().track(
                    "ad_tracking_max",
                    "confirmed_click",
                    "alt_adunit_init",
                    clickThroughRate.toString(),
                    impressionCount.toString(),
                    newthresholdString,
                    getAlternateAdUnit()
                )
            }
        }

    }

    override fun loadRuntime():Boolean{
        Logger.d("Feature:", "ConfirmedClick: loadRuntime")
        val set1 = AdmonMediation.getInstance().getAdmonConfig().getRuntime("admon_confirmed_click_set1")
        val set2 = AdmonMediation.getInstance().getAdmonConfig().getRuntime("admon_confirmed_click_set2")
        if(!MediationUtil.isValidString(set1) || !MediationUtil.isValidString(set2)){
            return false
        }
        // Both sets must be valid strings; the model parses the "##"-joined string and reports
        // success.
        val runtimeString = "$set1##$set2"
        return confirmedClickModel.loadRuntime(runtimeString)
    }

    override suspend fun updateEligibility() {
        Logger.d("Feature:", "ConfirmedClick: updateEligibility")
        val calendarDay = AdmonMediation.getInstance().getApplicationData().getCalendarDay()
        //min diff check
        if(confirmedClickModel.minDiff ==-1 || calendarDay<confirmedClickModel.minDiff){
            Logger.d("Feature:", "ConfirmedClick: updateEligibility: min diff not satisfied")
            return
        }
        val impsDay = confirmedClickModel.impsDay
        // impsDay[0] is the minimum impression count and impsDay[1] is the window length in days,
        // which must be at least 1.
        if(impsDay.size <2 || impsDay[1] <1){
            return
        }
        //last n day banner impressions check
        val nthDay = impsDay[1]
        // Example: nthDay 7 starts the window at midnight six days back, and it ends at the
        // timestamp from getLocalMidnightTimestamp.
        val from = MediationUtil.getDMinusNthDayMidnightTimestamp((nthDay - 1).toLong())
        val to = MediationUtil.getLocalMidnightTimestamp()
        val historicalClient = AdmonMediation.getInstance().getFeatureController().getHistoricalClient()
        val numberOfImpressions = historicalClient.getImpsCountLastNDays(2,  from, to)
        val minimumImpressions = impsDay[0]
        if(numberOfImpressions<minimumImpressions){
            Logger.d("Feature:", "ConfirmedClick: updateEligibility: minimum banner impressions not met")
            return
        }
        isFeatureEnabled = true
        Logger.d("Feature:", "ConfirmedClick: updateEligibility: feature enabled")
    }

    private  suspend fun updateValues(){
        val impsDay = confirmedClickModel.impsDay
        if(impsDay.size <2 || impsDay[1] <1){
            return
        }
        val nthDay = impsDay[1]
        val from = MediationUtil.getDMinusNthDayMidnightTimestamp((nthDay - 1).toLong())
        val to = MediationUtil.getLocalMidnightTimestamp()
        val historicalClient = AdmonMediation.getInstance().getFeatureController().getHistoricalClient()
        val impressionCount = historicalClient.getImpsCountLastNDays(2, from, to)
        val clickCount = historicalClient.getClickCountLastNDays(2, from, to)
        this.impressionCount = impressionCount
        // Rate is a percentage. Example: 3 clicks over 200 impressions gives 1.5.
        this.clickThroughRate = (clickCount.toDouble() * 100) / impressionCount
        Logger.d("Feature:", "ConfirmedClick: updateValues: imps - $impressionCount clicks - $clickCount")
        Logger.d("Feature:", "ConfirmedClick: updateValues: ctr: $clickThroughRate")
        val thresholdMap = confirmedClickModel.networkThreshold
        // Comparison is strict, and the loop stops at the first network whose threshold is
        // exceeded.
        for ((key, value) in thresholdMap) {
            if(clickThroughRate>value){
                thresholdExhausted = true
                Logger.d("Feature:", "ConfirmedClick: updateValues: threshold exhausted for $key - $value")
                break
            }
        }
        //update tracking flag
        if(trackingFlag!=-1 && confirmedClickModel.trackingFraction==trackingFraction){
            return
        }
        trackingFraction = confirmedClickModel.trackingFraction
        // A random integer from 0 to 100 divided by 100 gives 0.00 to 1.00 in steps of 0.01.
        // Example: with fraction 0.25, the values 0 to 25 pass, which is 26 of 101.
        val randomNumber = ((0..100).random())/100.0
        var flag = randomNumber<= trackingFraction && trackingFraction>0
        Logger.d("Feature:", "ConfirmedClick: updateEligibilityForTracking: updated flag - $flag")
        trackingFlag = if(flag) 1 else 0
        if(shouldFireTracking()){
            TrackingManager.getInstance().track(
                "ad_tracking_max",
                "confirmed_click",
                "session_start",
                clickThroughRate.toString(),
                "", "banner",
                ""
            )
        }
    }

    /**
     * The JVM name avoids a clash with the generated getter of the isFeatureEnabled property.
     */
    @JvmName("isFeatureEnabledOf") fun isFeatureEnabled() = isFeatureEnabled
    /**
     * Active only when some threshold was exceeded and the model supplies a non-empty unit id.
     */
    fun isAlternateAdUnitActive(): Boolean{
        if(!thresholdExhausted){
            return false
        }
       return confirmedClickModel.alternateAdUnit.isNotEmpty()
    }
    fun getAlternateAdUnit(): String{
        if(!isAlternateAdUnitActive()){
            return ""
        }
        Logger.d("Feature:", "ConfirmedClick: getAlternateAdUnit ${confirmedClickModel.alternateAdUnit}")
        return confirmedClickModel.alternateAdUnit
    }

    fun isBannerOverlayActive(networkName: String,adUnitId:String): Boolean{
        // The alternate ad unit takes precedence, so the overlay is never shown while it is
        // active.
        if(isAlternateAdUnitActive()){
            return false
        }
        if(confirmedClickModel.bannerUnClickable ==0){
            return false
        }
        //get name of network from networkName
        val sanitizedNetworkName = MediationUtil.sanitizeData(networkName.lowercase())
        var name = ""
        // Matches by substring in either direction, and the first matching key in map iteration
        // order wins.
        for (key in MediationConstants.NETWORK_NAMES_ABBREVIATIONS.keys) {
            if (key.contains(sanitizedNetworkName) || sanitizedNetworkName.contains(key)) {
                name = MediationConstants.NETWORK_NAMES_ABBREVIATIONS[key]?:name
                break
            }
        }
        // Networks with no abbreviation match never get the overlay.
        if(name.isEmpty()){
            return false;
        }
        Logger.d("Feature:", "ConfirmedClick: isBannerOverlayActive network name - $name")
        val thresholdMap = confirmedClickModel.networkThreshold
        if(thresholdMap.containsKey(name)){
            val threshold = thresholdMap[name]
            // This check uses >= while updateValues uses >. Example: with a threshold of 2.0 and a
            // rate of exactly 2.0, the overlay is shown but the alternate unit stays inactive.
            if(clickThroughRate>= (threshold ?:0.0)){
                Logger.d("Feature:", "ConfirmedClick: isBannerOverlayActive overlay enabled")
                if(shouldFireTracking()){
                    val newthresholdString = confirmedClickModel.impsDay.joinToString(separator = "@") + "@" + confirmedClickModel.networkThreshold.entries.joinToString(separator = "@") { "${it.key}_${it.value}" }
                    TrackingManager.getInstance().track(
                        "ad_tracking_max",
                        "confirmed_click",
                        "bn_unclickable",
                        clickThroughRate.toString(),
                        impressionCount.toString(),
                        newthresholdString,
                        adUnitId
                    )
                }
                return true
            }
        }
        return false
    }

    fun loadData(jsonString: String?) {
        if(!MediationUtil.isValidString(jsonString)){
            return
        }
        // The validity check above guards the parse; the empty fallback only satisfies
        // nullability.
        val json: JsonObject = Json.parseToJsonElement(jsonString ?: "").jsonObject
        //get tracking fraction
        trackingFraction = json["trackingFraction"]?.jsonPrimitive?.double ?: 0.0
        //get tracking flag
        trackingFlag = json["trackingFlag"]?.jsonPrimitive?.int ?: -1
        Logger.d("Feature:", "ConfirmedClick: last session data fraction - $trackingFraction flag - $trackingFlag")
    }

    /**
     * Only the fraction and flag are persisted, in the same keys loadData reads.
     */
    fun saveData(): String {
        val jsonObject = buildJsonObject {
            put("trackingFraction", JsonPrimitive(trackingFraction))
            put("trackingFlag", JsonPrimitive(trackingFlag))
        }
        return jsonObject.toString()
    }

    fun shouldFireTracking(): Boolean{
        return trackingFlag==1
    }

}
