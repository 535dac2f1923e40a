/*
 * Parses a "rate:switch" runtime string into two integers and serializes them back in the same
 * format for the health check.
 */
package `in`.mellavo.admon.feature.memoryTracking

import `in`.mellavo.admon.util.Logger

class MemoryTrackingRuntime {
    var underSamplingRate = 5
    var viewSwitch = 0

    fun loadRuntime(runtimeData : String) : Boolean {
        Logger.d("Feature:", "MemoryTracking: loadRuntime: runtimeData - $runtimeData")
        try {
            val tokens = runtimeData.split(':')
            // Extra tokens are ignored, and "10:1" yields rate 10 and view switch 1. If the second
            // token fails to parse, the new rate is kept but false is returned.
            if(tokens.size < 2) return false
            underSamplingRate = Integer.parseInt(tokens[0])
            viewSwitch = Integer.parseInt(tokens[1])
            Logger.d("Feature:", "MemoryTracking: underSamplingRate $underSamplingRate")
            Logger.d("Feature:", "MemoryTracking: viewSwitch $viewSwitch")
            return true
        } catch (e: Exception) {
            Logger.e("Feature:", "MemoryTracking: Could not parse runtime", e)
            return false
        }
    }

    override fun toString(): String {
        return "$underSamplingRate:$viewSwitch"
    }
}
