/*
 * Holds post-bid tuning settings for one ad type and fills them from a colon-separated runtime
 * string. A caller builds an instance, calls loadRuntimes with the raw string, a payer flag and
 * the ad type, and then reads the public fields. Any field whose segment is skipped keeps its
 * default. loadRuntimes returns false on a short, malformed or rejected string, and toString
 * renders the current values as "@"-separated key=value pairs.
 */
package `in`.mellavo.admon.adSources.postbid

import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import java.util.Locale

class PostBidRuntimes {

    /**
     * Set only from segment 0; it stays -1 when that segment is skipped.
     */
    var userMinDiff: Int = -1
    /**
     * Stays null until segment 1 is parsed, so readers must handle null.
     */
    var eligibleNetworks: MutableList<String>? = null
    var historicImps: Int = 25
    var requestInterval: Int = 15
    var countries: List<String> = mutableListOf()
    var sessionStartRequestCpmMultiplier: Double = 1.1
    var requestCpmMultiplier1: Double = 1.0
    var requestCpmMultiplier2: Double = 1.05
    var reloadCpmMultiplier1: Double = 0.9
    var reloadCpmMultiplier2: Double = 0.95
    var initDelay: Int = 0
    var admobRequestFloorMultiplier: Double = 1.0
    var admobLoadedRevenueMultiplier: Double = 1.0
    var showOnlyAdmob: Boolean = false
    var admobMinMemory: Int = 20000

    /**
     * Segments 0–8 are positional and must all be present, though each may be skipped. Segments
     * 9–12 are optional extras read only when the string is long enough. Fields assigned before a
     * failing segment keep their new values, because nothing is rolled back.
     */
    fun loadRuntimes(runtimeData: String, isPayer: Boolean, adType: Int): Boolean {
        Logger.d("PostBid:", "$adType: loading runtimes: $runtimeData")

        // ad type 3 gets a longer default request interval
        if (adType == 3) {
            // Set before parsing, so a usable segment 3 still overrides this value.
            requestInterval = 30
        }

        try {
            if (!MediationUtil.isValidString(runtimeData)) {
                return false
            }

            val dataSplit = runtimeData.split(":")

            // For example, "a:b:c" has 3 segments and is rejected before any field changes.
            if (dataSplit.size < 9) {
                return false
            }

            if (MediationUtil.isValidString(dataSplit[0])) {
                val userDefSplit = dataSplit[0].split("_").toMutableList()
                if (userDefSplit.size != 2) {
                    return false
                }
                // The segment holds a payer value and a non-payer value in that order. For
                // example, "5_10" gives 5 for a payer and 10 otherwise.
                userMinDiff = if (isPayer) userDefSplit[0].toInt() else userDefSplit[1].toInt()
            }

            if (MediationUtil.isValidString(dataSplit[1])) {
                eligibleNetworks = dataSplit[1].split("_").toMutableList()
                // A lone "-1" rejects the whole load, but eligibleNetworks has already been set to
                // ["-1"] at this point.
                if (eligibleNetworks!!.size == 1 && eligibleNetworks!![0] == "-1") {
                    return false
                }
            }

            if (MediationUtil.isValidString(dataSplit[2])) {
                historicImps = dataSplit[2].toInt()
            }

            if (MediationUtil.isValidString(dataSplit[3])) {
                requestInterval = dataSplit[3].toInt()
            }

            if (MediationUtil.isValidString(dataSplit[4])) {
                // Lowercased with Locale.ROOT so the result does not depend on the device locale.
                // For example, "US_IN" becomes ["us", "in"].
                countries = dataSplit[4].lowercase(Locale.ROOT).split("_")
            }

            if (MediationUtil.isValidString(dataSplit[5])) {
                sessionStartRequestCpmMultiplier = dataSplit[5].toDouble()
            }

            if (MediationUtil.isValidString(dataSplit[6])) {
                // Expects exactly two "_"-separated numbers, such as "1.0_1.05". One value or
                // three values makes the load fail.
                val depthSplit = dataSplit[6].split("_")
                if (depthSplit.size != 2) {
                    return false
                }
                requestCpmMultiplier1 = depthSplit[0].toDouble()
                requestCpmMultiplier2 = depthSplit[1].toDouble()
            }

            if (MediationUtil.isValidString(dataSplit[7])) {
                val depthSplit = dataSplit[7].split("_")
                if (depthSplit.size != 2) {
                    return false
                }
                reloadCpmMultiplier1 = depthSplit[0].toDouble()
                reloadCpmMultiplier2 = depthSplit[1].toDouble()
            }

            if (MediationUtil.isValidString(dataSplit[8])) {
                // A non-numeric value here throws NumberFormatException, which the catch below
                // turns into a false return.
                initDelay = dataSplit[8].toInt()
            }

            if (dataSplit.size >= 10 && MediationUtil.isValidString(dataSplit[9])) {
                // Unlike the required segments, a bad number here falls back to 1.0 instead of
                // failing the load.
                admobRequestFloorMultiplier = dataSplit[9].toDoubleOrNull()?:1.0
            }

            if (dataSplit.size >= 11 && MediationUtil.isValidString(dataSplit[10])) {
                admobLoadedRevenueMultiplier = dataSplit[10].toDoubleOrNull()?:1.0
            }

            if (dataSplit.size >= 12 && MediationUtil.isValidString(dataSplit[11])) {
                // Only the exact text "1" yields true. Any other usable value sets the flag to
                // false.
                showOnlyAdmob = dataSplit[11] == "1"
            }

            if (dataSplit.size >= 13 && MediationUtil.isValidString(dataSplit[12])) {
                // Uses toInt, so a bad value in this optional segment still fails the whole load.
                admobMinMemory = dataSplit[12].toInt()
            }

            Logger.d("PostBid:", "$adType: Runtimes: eligibleNetworks: $eligibleNetworks")
            Logger.d("PostBid:", "$adType: Runtimes: historicImps: $historicImps")
            Logger.d("PostBid:", "$adType: Runtimes: requestInterval: $requestInterval")
            Logger.d("PostBid:", "$adType: Runtimes: countries: $countries")
            Logger.d("PostBid:", "$adType: Runtimes: requestCpmMultiplier1: $requestCpmMultiplier1")
            Logger.d("PostBid:", "$adType: Runtimes: requestCpmMultiplier2: $requestCpmMultiplier2")
            Logger.d("PostBid:", "$adType: Runtimes: reloadCpmMultiplier1: $reloadCpmMultiplier1")
            Logger.d("PostBid:", "$adType: Runtimes: reloadCpmMultiplier2: $reloadCpmMultiplier2")
            Logger.d("PostBid:", "$adType: Runtimes: initDelay: $initDelay")
            Logger.d("PostBid:", "$adType: Runtimes: admobRequestFloorMultiplier $admobRequestFloorMultiplier")
            Logger.d("PostBid:", "$adType: Runtimes: admobLodedRevenueMultiplier $admobLoadedRevenueMultiplier")
            Logger.d("PostBid:", "$adType: Runtimes: showOnlyAdmob $showOnlyAdmob")
            Logger.d("PostBid:", "$adType: Runtimes: admobMinMemory $admobMinMemory")
        } catch (e: Exception) {
            Logger.e("PostBid:", "$adType: Runtimes: error ", e)
            return false
        }

        return true
    }

    override fun toString(): String {
        // Lists are joined with "_", mirroring the input format. A null eligibleNetworks prints as
        // "null".
        return "userMinDiff=$userMinDiff@eligibleNetworks=${eligibleNetworks?.joinToString("_")}@historicImps=$historicImps" +
                "@requestInterval=$requestInterval@countries=${countries.joinToString("_")}@sessionStartRequestCpmMultiplier=$sessionStartRequestCpmMultiplier@requestCpmMultiplier1=$requestCpmMultiplier1" +
                "@requestCpmMultiplier2=$requestCpmMultiplier2@reloadCpmMultiplier1=$reloadCpmMultiplier1@reloadCpmMultiplier2=$reloadCpmMultiplier2" +
                "@initDelay=$initDelay@admobRequestFloorMultiplier=$admobRequestFloorMultiplier@admobLoadedRevenueMultiplier=$admobLoadedRevenueMultiplier" +
                "@showOnlyAdmob=$showOnlyAdmob@admobMinMemory=$admobMinMemory"
    }
}
