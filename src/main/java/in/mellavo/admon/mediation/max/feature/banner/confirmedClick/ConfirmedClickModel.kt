/*
 * Parses a "##"-separated runtime string and fills the confirmed-click settings from the first
 * entry whose variant list contains the user's banner variant. The fields keep their defaults
 * until loadRuntime reaches a matching entry, and only this class can change them through that
 * call.
 */
package `in`.mellavo.admon.mediation.max.feature.banner.confirmedClick

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

class ConfirmedClickModel {

    var minDiff = 0
        private set
    var impsDay: List<Int> = listOf(50, 7)
        private set
    var networkThreshold: Map<String, Double> = HashMap()
        private set
    var bannerUnClickable = 0
        private set
    var alternateAdUnit = ""
        private set
    var trackingFraction = 1.0
        private set
    private var runtimeId = -1

    /**
     * Returns true only when an entry matched; an invalid string, a short entry, a parse exception
     * or no matching variant all give false.
     */
    fun loadRuntime(runtimeString: String): Boolean {
        try {
            if (MediationUtil.isValidString(runtimeString)) {
                val runtimeList: List<String> = runtimeString.split("##")
                for ((index, runtime) in runtimeList.withIndex()) {
                    val runTimeData = runtime.split(":")
                    // A short entry aborts the whole load, even if a later entry would have
                    // matched.
                    if (runTimeData.size < 7) {
                        return false
                    }
                    val variantList = runTimeData[0].split("_").map { it.toInt() }.toMutableList()
                    if (variantList.contains(AdmonMediation.instance.mediation.mediationData.userConfig.bannerVariant)) {
                        runtimeId = index
                        val payerOrNonPayer = if (AdmonMediation.instance.applicationData.payerStatus) 0 else 1
                        // Field 1 holds a payer_nonpayer pair; for "10_20" a payer gets 10 and a
                        // non-payer gets 20.
                        minDiff = runTimeData[1].split("_").map { it.toInt() }.toMutableList()[payerOrNonPayer]
                        impsDay = runTimeData[2].split("@").map { it.toInt() }
                        networkThreshold = runTimeData[3].split("@").associate {
                            val (network, threshold) = it.split("_")
                            network to threshold.toDouble()
                        }
                        bannerUnClickable = runTimeData[4].toInt()
                        val customData = runTimeData[5].split("@")
                        // Only a custom field of the form "1@unitId" sets the alternate unit; any
                        // other value leaves it as it was.
                        if (customData.size > 1 && customData[0]=="1") {
                            alternateAdUnit = customData[1]
                        }
                        trackingFraction = runTimeData[6].toDouble()

                        Logger.d(FEATURE_LOG_TAG, "ConfirmedClick: minDiff: $minDiff")
                        Logger.d(FEATURE_LOG_TAG, "ConfirmedClick: impsDay: $impsDay")
                        Logger.d(FEATURE_LOG_TAG, "ConfirmedClick: networkThreshold: $networkThreshold")
                        Logger.d(FEATURE_LOG_TAG, "ConfirmedClick: bannerUnClickable: $bannerUnClickable")
                        Logger.d(FEATURE_LOG_TAG, "ConfirmedClick: alternateAdUnit: $alternateAdUnit")
                        Logger.d(FEATURE_LOG_TAG, "ConfirmedClick: trackingFraction: $trackingFraction")

                        break
                    }
                }
            } else {
                return false
            }
        } catch (exception: Exception) {
            Logger.e(FEATURE_LOG_TAG, "ConfirmedClick: exception in loading runtime", exception)
            return false
        }
        if (runtimeId == -1) { // runtime is loaded but no variant matched
            return false
        }
        return true
    }

    private companion object {
        const val FEATURE_LOG_TAG = "Feature:"
    }

}
