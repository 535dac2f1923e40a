/*
 * Holds three independent groups of force-close settings (interstitial, rewarded video and
 * mid-interstitial), each filled from a colon-separated runtime string. Each load method splits
 * its input on ":", turns the numeric fields into integer lists split on "_", lowercases the
 * network field, and overwrites only its own group's fields. A load returns false on too few
 * fields or on any parse exception. Fields assigned before the failing step keep their new values,
 * so a failed load can leave a group partly updated. The groups can be loaded in any order, and
 * toString joins all three groups with "&&".
 */
package `in`.mellavo.admon.feature.forceClose

import `in`.mellavo.admon.util.Logger

class ForceCloseRuntime {

    // switch:payer:cohorts:timer:networks:forceCloseRvInIt:forceCloseRvInItTime
    var itSwitch = false
    /**
     * Until a successful load replaces it, the payer list defaults to 0 and 1, while the other
     * list fields start empty.
     */
    var itPayerFlag: List<Int> = mutableListOf(0,1)
    var itCohortBucket = listOf<Int>()
    var itForceCloseTime = listOf<Int>()
    /**
     * Holds the network field lowercased by loadItRuntime, and stays empty until then.
     */
    var itEnabledNetworks = ""
    var forceCloseRvInIt = false
    var forceCloseRvInItTime = listOf<Int>()

    // 0:1:0_1:3_5_9:admob
    var rvSwitch = false
    var rvPayerFlag: List<Int> = mutableListOf(0,1)
    var rvCohortBucket = listOf<Int>()
    var rvForceCloseTime = listOf<Int>()
    var rvEnabledNetworks = ""

    // switch:payer:cohorts:timer:networks:showRvAsMidPuzzleAd:forceCloseRvInMidItTime
    var midItSwitch = false
    var midItPayerFlag: List<Int> = mutableListOf(0,1)
    var midItCohortBucket = listOf<Int>()
    var midItForceCloseTime = listOf<Int>()
    var midItEnabledNetworks = ""
    var showRvAsMidPuzzleAd = false
    var forceCloseRvInMidItTime = listOf<Int>()


    /**
     * Needs at least seven fields, and any extra fields are ignored. For example,
     * "1:0_1:2:3_5_9:AdMob:0:5" gives switch true, payer [0, 1], cohorts [2], times [3, 5, 9],
     * networks "admob", forceCloseRvInIt false and rv time [5].
     */
    fun loadItRuntime(runtimeData: String): Boolean{

        try {
            val rd = runtimeData.split(":")
            // A short input returns false before any field is changed and without logging.
            if(rd.size < 7) return false

            // Only the exact text "1" enables the switch, so "true", " 1" or "01" all give false.
            this.itSwitch = (rd[0] == "1")
            // An empty or non-numeric segment, such as "" or "a", makes toInt throw, and the catch
            // below turns that into false.
            this.itPayerFlag = rd[1].split("_").map { it.toInt() }
            this.itCohortBucket = rd[2].split("_").map { it.toInt() }
            this.itForceCloseTime = rd[3].split("_").map { it.toInt() }
            this.itEnabledNetworks = rd[4].lowercase()
            this.forceCloseRvInIt = (rd[5] == "1")
            this.forceCloseRvInItTime = rd[6].split("_").map { it.toInt() }

            Logger.d("Feature:", "ForceClose: interstitial: itSwitch: $itSwitch")
            Logger.d("Feature:", "ForceClose: interstitial: itPayerFlag: $itPayerFlag")
            Logger.d("Feature:", "ForceClose: interstitial: itCohortBucket: $itCohortBucket")
            Logger.d("Feature:", "ForceClose: interstitial: itForceCloseTime: $itForceCloseTime")
            Logger.d("Feature:", "ForceClose: interstitial: itEnabledNetworks: $itEnabledNetworks")
            Logger.d("Feature:", "ForceClose: interstitial: forceCloseRvInIt: $forceCloseRvInIt")
            Logger.d("Feature:", "ForceClose: interstitial: forceCloseRvInItTime: $forceCloseRvInItTime")
        }catch (e: Exception){
            Logger.e("Feature:", "ForceClose: Could not parse IT runtime", e)
            return false
        }

        return true
    }


    /**
     * Uses the same layout as the interstitial string but stops at the network field, so five
     * fields are enough.
     */
    fun loadRvRuntime(runtimeData: String): Boolean{

        try {
            val rd = runtimeData.split(":")
            if(rd.size < 5) return false

            this.rvSwitch = (rd[0] == "1")
            this.rvPayerFlag = rd[1].split("_").map { it.toInt() }
            this.rvCohortBucket = rd[2].split("_").map { it.toInt() }
            this.rvForceCloseTime = rd[3].split("_").map { it.toInt() }
            this.rvEnabledNetworks = rd[4].lowercase()

            Logger.d("Feature:", "ForceClose: video: rvSwitch: $rvSwitch")
            Logger.d("Feature:", "ForceClose: video: rvPayerFlag: $rvPayerFlag")
            Logger.d("Feature:", "ForceClose: video: rvCohortBucket: $rvCohortBucket")
            Logger.d("Feature:", "ForceClose: video: rvForceCloseTime: $rvForceCloseTime")
            Logger.d("Feature:", "ForceClose: video: rvEnabledNetworks: $rvEnabledNetworks")
        }catch (e: Exception){
            Logger.e("Feature:", "ForceCloseAds: Could not parse RV runtime", e)
            return false
        }

        return true
    }

    /**
     * Uses the interstitial layout, where the sixth field decides whether a rewarded video is
     * shown as the mid-puzzle ad and the seventh gives its timer list.
     */
    fun loadMidItRuntime(runtimeData: String): Boolean{

        try {
            val rd = runtimeData.split(":")
            if(rd.size < 7) return false

            this.midItSwitch = (rd[0] == "1")
            this.midItPayerFlag = rd[1].split("_").map { it.toInt() }
            this.midItCohortBucket = rd[2].split("_").map { it.toInt() }
            this.midItForceCloseTime = rd[3].split("_").map { it.toInt() }
            this.midItEnabledNetworks = rd[4].lowercase()
            this.showRvAsMidPuzzleAd = (rd[5] == "1")
            this.forceCloseRvInMidItTime = rd[6].split("_").map { it.toInt() }

            Logger.d("Feature:", "ForceClose: midIt: midItSwitch: $midItSwitch")
            Logger.d("Feature:", "ForceClose: midIt: midItPayerFlag: $midItPayerFlag")
            Logger.d("Feature:", "ForceClose: midIt: midItCohortBucket: $midItCohortBucket")
            Logger.d("Feature:", "ForceClose: midIt: midItForceCloseTime: $midItForceCloseTime")
            Logger.d("Feature:", "ForceClose: midIt: midItEnabledNetworks: $midItEnabledNetworks")
            Logger.d("Feature:", "ForceClose: midIt: showRvAsMidPuzzleAd: $showRvAsMidPuzzleAd")
            Logger.d("Feature:", "ForceClose: midIt: forceCloseRvInMidItTime: $forceCloseRvInMidItTime")
        }catch (e: Exception){
            Logger.e("Feature:", "ForceCloseAds: Could not parse mid It runtime", e)
            return false
        }

        return true
    }

    /**
     * Lists print in Kotlin's "[0, 1]" form and booleans as "true" or "false", so this output
     * cannot be passed back into the load methods. Defaults print as "false:[0,
     * 1]:[]:[]::false:[]" for the interstitial group.
     */
    override fun toString(): String {

        return this.itSwitch.toString() + ":" +  this.itPayerFlag +
                ":" + this.itCohortBucket + ":" + this.itForceCloseTime +
                ":" + this.itEnabledNetworks + ":" + this.forceCloseRvInIt + ":" + this.forceCloseRvInItTime +

                "&&" + this.rvSwitch.toString() + ":" +
                this.rvPayerFlag + ":" + this.rvCohortBucket + ":" +
                this.rvForceCloseTime + ":" + this.rvEnabledNetworks +

                "&&" + this.midItSwitch.toString() + ":" +  this.midItPayerFlag +
                ":" + this.midItCohortBucket + ":" + this.midItForceCloseTime +
                ":" + this.midItEnabledNetworks + ":" + this.showRvAsMidPuzzleAd +
                ":" + this.forceCloseRvInMidItTime
    }
}
