/*
 * Parses a runtime string such as "al|im:1" into a list of network codes and an integer flag. It
 * reports success or failure as a boolean.
 */
package `in`.mellavo.admon.feature.uidIntegration

import `in`.mellavo.admon.util.Logger

class UIDIntegrationRuntime {

    //  Runtime variable
    var eligibleNetworks: List<String> = emptyList()
    private var latFlag = 0

    fun loadRuntime(runtimeData: String): Boolean {
        Logger.d("Feature:", "UIDIntegration: loadRuntime: runtimeData - $runtimeData")
        try {
            //  Format: network codes separated by "|", then ":" and the LAT flag
            val runtimeSplit = runtimeData.split(":")
            // Parts after the second are ignored. A string with no colon fails.
            if(runtimeSplit.size < 2)
                return false

            // For "al|im:1", eligibleNetworks becomes [al, im] and latFlag becomes 1.
            eligibleNetworks = runtimeSplit[0].split("|")
            // A flag that is not a number throws here after eligibleNetworks has already been
            // replaced. The exception is caught, so the method returns false.
            latFlag = runtimeSplit[1].toInt()
            Logger.d("Feature:", "UIDIntegration: Runtime: eligibleVariants $eligibleNetworks")
            Logger.d("Feature:", "UIDIntegration: Runtime: latFlag $latFlag")

        } catch (ex: Exception) {
            Logger.e("Feature:", "UIDIntegration: Could not parse runtime of UIDIntegration", ex)
            return false
        }

        return true
    }
    override fun toString() =  "$eligibleNetworks:$latFlag"
}
