/*
 * Parses a colon-separated runtime string into a map from key to value, where the keys come from
 * GameSpecificUtil.adInfraVideoRuntimeKey split the same way. Positions 0 and 1 hold the
 * underscore-separated payer and non-payer cohort buckets. Each later position holds either one
 * value or one value per cohort, and in the latter case the entry at this user's cohort index is
 * chosen. validListData tracks whether each per-cohort list matched its cohort size, and it
 * becomes the load result.
 */
package `in`.mellavo.admon.feature.video.adSurfacingVideo

import `in`.mellavo.admon.util.FeatureUtil
import `in`.mellavo.admon.util.GameSpecificUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

internal class AdSurfacingVideoRuntime {

    /**
     * The indices default to 0, so without cohort setup every list resolves to its first entry.
     */
    private var cohortIndexPayer = 0
    private var cohortIndexNonPayer = 0

    private var cohortSizePayer = 0
    private var cohortSizeNonPayer = 0

    /**
     * Once this is false it is never set back to true, and runtimeMap is never cleared, so both
     * persist across further loadRuntime calls on the same instance.
     */
    private var validListData = true

    var runtimeMap = mutableMapOf<String, String>()

    fun loadRuntime(runtimeData: String): Boolean {
        Logger.d("Feature:", "AdSurfacing: Video: loadRuntime: runtimeData - $runtimeData")
        try {
            if (!MediationUtil.isValidString(runtimeData)) {
                return false
            }
            val runtimeValues = runtimeData.split(":")
            val runtimeKeys = GameSpecificUtil.adInfraVideoRuntimeKey().split(":")
            // Extra values beyond the key count are ignored, while too few values fail the load.
            if (runtimeValues.size < runtimeKeys.size) return false
            val cohortApply = GameSpecificUtil.adInfraVideoCohort()
            // Cohorts are set up only when the flag is "1". Otherwise both sizes stay 0, so any
            // multi-value entry compares 0 with its length and sets validListData to false.
            if (cohortApply == "1") initialiseCohortBuckets(runtimeValues)
            // Entries 0 and 1 hold the cohort buckets; feature values start at index 2
            for (i in 2 until runtimeKeys.size) {
                val key = runtimeKeys[i]
                val runtime = runtimeValues[i]
                val runtimeValue = getRuntimeValue(runtime, key)
                runtimeMap[key] = runtimeValue
                Logger.d( "Feature:", "AdSurfacing: Video: $key $runtimeValue")
            }
        } catch (ex: Exception) {
            Logger.e("Feature:", "AdSurfacing: Video: error while reading runtime values ", ex)
            return false
        }
        return validListData
    }

    private fun initialiseCohortBuckets(info: List<String>) {
        // A non-integer bucket makes toInt throw, and loadRuntime catches this and returns false.
        val cohortBucketPayer = info[0].split("_").map { it.toInt() }
        val cohortBucketNonPayer = info[1].split("_").map { it.toInt() }
        cohortSizePayer = cohortBucketPayer.size
        cohortSizeNonPayer = cohortBucketNonPayer.size
        cohortIndexPayer = FeatureUtil.getCohortBucketIndex(cohortBucketPayer)
        cohortIndexNonPayer = FeatureUtil.getCohortBucketIndex(cohortBucketNonPayer)
        Logger.d( "Feature:", "AdSurfacing: Video: cohortBucketPayer $cohortBucketPayer cohortIndex $cohortIndexPayer")
        Logger.d( "Feature:", "AdSurfacing: Video: cohortBucketPayer $cohortBucketNonPayer cohortIndex $cohortIndexNonPayer")
    }

    private fun getRuntimeValue(runtime: String, key: String): String {
        // Keys starting with "p" use the payer cohort, and all other keys use the non-payer
        // cohort.
        val isPayerRuntime = key.startsWith("p")
        val rtArray = runtime.split("_")
        val cohortSize = if (isPayerRuntime) cohortSizePayer else cohortSizeNonPayer
        val cohortIndex = if (isPayerRuntime) cohortIndexPayer else cohortIndexNonPayer
        // Example: payer buckets "10_20_70" give size 3, so with index 1 the value "5_10_15"
        // returns "10". The value "5_10" clears validListData but still returns "10". With index
        // 2, the same "5_10" throws, and loadRuntime catches it and returns false.
        if (rtArray.size > 1 && validListData) {
            validListData = cohortSize == rtArray.size
            return rtArray[cohortIndex]
        }
        // A single value applies to every cohort, and after validListData turns false, lists also
        // fall back to their first entry.
        return rtArray[0]
    }

    override fun toString(): String {
        return runtimeMap.toString()
    }
}
