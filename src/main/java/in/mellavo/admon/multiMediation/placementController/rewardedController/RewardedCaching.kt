package `in`.mellavo.admon.multiMediation.placementController.rewardedController

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.util.Logger

/**
 * Controls reward runtimes and handles all operations with runtimes
 * eg. create an instance of the same and then call loadRewardedCaching
 */
class RewardedCaching {
    private val rewardedCachingRuntimes = RewardedCachingRuntimes()
    var rewardedCachingEnabled = false
    private var reloadBucketCapIndex = -1

    fun loadRewardedCaching(rewardedVariant: Int): Boolean {
        Logger.d("MultiMediation:", "rewardedCaching: loading runtimes")

        // Read rewarded runtimes and load them.
        val runTimeRewardedSet1 = AdmonMediation.getInstance().admonConfig
            .getRuntime("admon_multi_w2e_set1")

        val runTimeRewardedSet2 = AdmonMediation.getInstance().admonConfig
            .getRuntime("admon_multi_w2e_set2")

        val runTimeRewardedSet3 = AdmonMediation.getInstance().admonConfig
            .getRuntime("admon_multi_w2e_set3")

        // The three runtime sets are joined with '#' into one string for loadRuntimes, e.g.
        // "A#B#C".
        val runTimeRewarded =
            "$runTimeRewardedSet1#$runTimeRewardedSet2#$runTimeRewardedSet3"

        // Check rewarded Caching runtimes.
        if(rewardedCachingRuntimes.loadRuntimes(runTimeRewarded, rewardedVariant)){
            // Check user eligibility.
            Logger.d("MultiMediation:", "rewardedCaching: runtime loading success, checking eligibility")
            if(checkEligibility()) {
                Logger.d("MultiMediation:", "rewardedCaching: userEligible")
                // This is only ever set to true here. A failed load or an ineligible user leaves
                // the previous value.
                rewardedCachingEnabled = true
                return true
            }else{
                Logger.d("MultiMediation:", "rewardedCaching: user not eligible")
            }
        }
        return false
    }

    private fun checkEligibility() : Boolean{

        val payerStatus = AdmonMediation.getInstance().applicationData.payerStatus
        val calendarDay = AdmonMediation.getInstance().applicationData.calendarDay

        // A min diff of -1 for the user's payer group turns caching off for that group.
        if((payerStatus && rewardedCachingRuntimes.payerMinDiff == -1)
            || (!payerStatus && rewardedCachingRuntimes.nonPayerMinDiff == -1)){
            return false
        }

        // Payers are checked against payerMinDiff and non-payers against nonPayerMinDiff. For
        // example, a non-payer with nonPayerMinDiff 3 is eligible from calendarDay 3 but not on
        // day 2.
        return (!payerStatus || calendarDay >= rewardedCachingRuntimes.payerMinDiff)
                && (payerStatus || calendarDay >= rewardedCachingRuntimes.nonPayerMinDiff)

    }

    val adUnitsToInit: MutableList<String>
        get() = rewardedCachingRuntimes.adUnitsToInit

    val timeToInitialize: Int
        get() = rewardedCachingRuntimes.timeToInitialize




    /**
     * Returns the index of the last bucket threshold not above loadedCount. With adLoadedBucket
     * [0, 5, 10], a count of 3 gives 0, 5 gives 1 and 12 gives 2. A count below the first
     * threshold, or an empty bucket list, gives -1.
     */
    private fun calculateFinalIndexForLoadCount(loadedCount: Int): Int{

        // Check the Bucket index.
        var indexToExamine = -1
        var index = 0
        for (loadCountCheck in rewardedCachingRuntimes.adLoadedBucket) {
            if (loadedCount < loadCountCheck) {
                indexToExamine = index
                break
            }
            index++
        }

        /* Select last one when we hit the highest bucket.*/
        if(indexToExamine == -1){
            indexToExamine = rewardedCachingRuntimes.adLoadedBucket.size - 1
        }else{
            indexToExamine--
        }
        return indexToExamine
    }

    /**
     * @param loadedCount  loadCount of the current video
     * @return Bucket Floor Multiplier if present else (0.0, 0.0)
     */
    fun getBucketFloorMultiplier(loadedCount : Int): Pair<Double, Double> {

        try{
            val indexToExamine = calculateFinalIndexForLoadCount(loadedCount)

            // Get the reload cap of the bucket.
            if (indexToExamine != -1 && indexToExamine < rewardedCachingRuntimes.bucketFloorMultiplier.size) {

                // Get the multiplier and return the values.
                val multiplier = rewardedCachingRuntimes.bucketFloorMultiplier[indexToExamine].split("_")
                // Each entry must have the form "x_y", e.g. "1.2_0.8" gives (1.2, 0.8). Any other
                // shape, or a non-numeric part, gives (0.0, 0.0).
                if(multiplier.size != 2){
                    return Pair(0.0,0.0)
                }else{
                    return Pair(multiplier[0].toDouble(), multiplier[1].toDouble())
                }
            }

        }catch(e: java.lang.Exception){
            Logger.e("MultiMediation:", "rewardedCaching: getBucketFloorMultiplier: exception in reloadCapIndex", e)
        }
        return Pair(0.0,0.0)
    }

    /**
     * @param reloadBucketCapIndex Used for determening the multiplier
     * @return Admob Floor Fix Multiplier if present else 1.0
     */
    fun getAdmobFloorFixMultiplier(reloadBucketCapIndex: Int): Double {
        return try {
            // An index past the end gives 1.0. A negative index or a non-numeric entry throws, is
            // caught, and also gives 1.0.
            if (rewardedCachingRuntimes.admobFloorFixMultiplier.size <= reloadBucketCapIndex) {
                1.0
            } else {
                rewardedCachingRuntimes.admobFloorFixMultiplier[reloadBucketCapIndex].toDouble()
            }
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
            1.0
        }
    }

    val admobDefaultShowMultiplier: Double
        get() = rewardedCachingRuntimes.admobDefaultShowMultiplier

    /**
     * @param loadedCount  loadCount of the current video
     * @return Bucket reLoad Cap value and index, (-1, -1) if not present
     */
    fun getBucketReloadCapValueIndex(loadedCount: Int) : Pair<Int,Int>{

        try{
            val indexToExamine = calculateFinalIndexForLoadCount(loadedCount)

            // Get the reload cap of the bucket.
            if (indexToExamine != -1 && indexToExamine < rewardedCachingRuntimes.bucketReloadCap.size) {
                // The cap uses the same bucket index as the floor multipliers. A non-integer cap
                // throws and yields (-1, -1).
                return Pair(rewardedCachingRuntimes.bucketReloadCap[indexToExamine].toInt(), indexToExamine)
            }

        }catch(e: java.lang.Exception){
            Logger.e("MultiMediation:", "rewardedCaching: getBucketReloadCapValueIndex: exception in reloadCapIndex",e)
        }
        return Pair(-1,-1)
    }

    val immediateReloadSwitch : Boolean
        get() = rewardedCachingRuntimes.immediateReloadSwitch
}
