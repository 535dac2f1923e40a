package `in`.mellavo.admon.multiMediation.adTypeModels

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.model.adUnitModel.AdUnitBanner
import `in`.mellavo.admon.multiMediation.MultiMediationDecisionMaker
import `in`.mellavo.admon.multiMediation.placementController.bannerController.BannerCaching
import `in`.mellavo.admon.multiMediation.placementController.bannerController.BannerPriceCeiling
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * PcbCalculation - Standalone price ceiling & floor calculation service
 * 
 * Calculates price ceilings and floors for banner ad units based on:
 * - Database-driven percentile calculations
 * - User historic CPM averages
 * - Bucket-based multiplier selection
 */
class PcbCalculation(
    private val decisionMaker: MultiMediationDecisionMaker
) {

    /**
     * Calculate price ceiling and floor values for an Ad Unit.
     * On any error, no ceiling and no floor are applied.
     */
    suspend fun calculateAndSetCeilFloor(adUnit: AdUnitBanner, bannerCaching: BannerCaching) {
        // Any failure along the way leaves the unit with no ceiling and no floor, never with a
        // partial setting.
        try {
            // Step 1: Validate and get revenue data
            val revenueData = getRevenueAvgPercentile(bannerCaching)
            if (revenueData == null) {
                applyNoCeilFloor(adUnit)
                return
            }

            // Step 2: Determine bucket and multipliers
            val pcbRuntimes = bannerCaching.bannerCachingRuntimes.pcbRuntimes
            // The bucket is chosen from the number of entries in sortedAdUnitNames.
            val bucketIndex = getBucketIndex(decisionMaker.bannerController.sortedAdUnitNames.size, pcbRuntimes.adLoadBucket)
            
            // Step 3: Calculate final ceil/floor values
            val calculationResult = calculateFinalCeilFloorValues(revenueData, bucketIndex, pcbRuntimes)
            // Null means the multipliers were missing, out of range for this bucket, or malformed.
            if (calculationResult == null) {
                applyNoCeilFloor(adUnit)
                return
            }

            // Step 4: Apply calculated values to AdUnit
            setCeil(adUnit, calculationResult.ceilType, calculationResult.effectiveCeilMultiplier, 
                   calculationResult.finalCeil, MediationUtil.toNonScientificString(revenueData.userHistoricAvg))
            setFloor(adUnit, calculationResult.floorType, calculationResult.effectiveFloorMultiplier, 
                    calculationResult.finalFloor, MediationUtil.toNonScientificString(revenueData.userHistoricAvg))

        } catch (e: Exception) {
            Logger.e("MultiMediation:", "pcbCalculation: error in calculateAndSetCeilFloor", e)
            applyNoCeilFloor(adUnit)
        }
    }

    /**
     * Set ceiling values on an Ad Unit
     */
    private fun setCeil(adUnit: AdUnitBanner, ceilType: String, multiplier: Double, ceil: Double, averageCpm: String) {
        adUnit.ceilType = ceilType
        adUnit.cpmCeilMultiplier = MediationUtil.toNonScientificString(multiplier)
        adUnit.cpmCeil = MediationUtil.toNonScientificString(ceil)
        // setFloor writes the same average, so calling both setters leaves this field consistent.
        adUnit.userAvgCpmAtRequest = averageCpm
    }

    /**
     * Set floor values on an Ad Unit
     */
    private fun setFloor(adUnit: AdUnitBanner, floorType: String, multiplier: Double, floor: Double, averageCpm: String) {
        adUnit.floorType = floorType
        adUnit.cpmFloorMultiplier = MediationUtil.toNonScientificString(multiplier)
        adUnit.cpmFloor = MediationUtil.toNonScientificString(floor)
        adUnit.userAvgCpmAtRequest = averageCpm
    }

    /**
     * Apply default no-ceiling/no-floor configuration
     */
    private fun applyNoCeilFloor(adUnit: AdUnitBanner) {
        // Used for every early exit, so all failure paths leave the unit in the same state.
        adUnit.setNoFloor(0.0)
        adUnit.setNoCeil()
    }

    
    /**
     * Get recent revenue data from database and calculate percentile-based CPM values
     */
    private suspend fun getRevenueAvgPercentile(bannerCaching: BannerCaching): RevenuePercentileData? {
        // Fetch recent revenue impressions from database
        val revenueValues = fetchRevenueData(bannerCaching)
        if (revenueValues == null) {
            Logger.d("MultiMediation:", "pcbCalculation: could not fetch revenue data or required imps not available, not setting ceil/floor")
            return null
        }

        // Calculate average historic CPM from fetched data
        val userHistoricAvg = calculateAvgHistoricCpm(revenueValues)
        // 0.0 (empty list) and -1.0 (exception) are the sentinels from calculateAvgHistoricCpm. A
        // real average of exactly zero is also rejected here.
        if (userHistoricAvg == -1.0 || userHistoricAvg == 0.0) {
            Logger.d("MultiMediation:", "pcbCalculation: insufficient data for historic average, not setting ceil/floor")
            return null
        }
        
        // Calculate percentile-based CPM values
        val (avgCeilPercentileCpm, avgFloorPercentileCpm) = calculateCeilFloorPercentileCpm(revenueValues)

        return RevenuePercentileData(userHistoricAvg, avgCeilPercentileCpm, avgFloorPercentileCpm)
    }

    /**
     * Calculate final ceiling and floor values using the provided multipliers
     */
    private fun calculateFinalCeilFloorValues(
        revenuePercentileData: RevenuePercentileData,
        bucketIndex: Int,
        pcbRuntimes: BannerPriceCeiling
    ): CalculationResult? {
        // Guards the index lookups below, because the multiplier lists may be shorter than the
        // bucket list.
        if (pcbRuntimes.ceilMultipliers.isEmpty() || pcbRuntimes.floorMultipliers.isEmpty() ||
            bucketIndex >= pcbRuntimes.ceilMultipliers.size || bucketIndex >= pcbRuntimes.floorMultipliers.size) {
            Logger.d("MultiMediation:", "pcbCalculation: no multipliers available")
            return null
        }

        // Calculate final ceil and floor values
        val currCeilMultiplier = pcbRuntimes.ceilMultipliers[bucketIndex].split("_")
        val currFloorMultiplier = pcbRuntimes.floorMultipliers[bucketIndex].split("_")

        // Splitting on "_" must give exactly two parts. Values with extra underscores, or with
        // none, are rejected.
        if (currCeilMultiplier.size == 2 && currFloorMultiplier.size == 2) {
            return calculateMultiplierBasedValues(revenuePercentileData, currCeilMultiplier, currFloorMultiplier, pcbRuntimes)
        } else {
            Logger.d("MultiMediation:", "pcbCalculation: invalid multiplier format")
            return null
        }
    }

    /**
     * Calculate ceiling and floor values from the "multiplier1_multiplier2" pairs,
     * choosing the larger ceiling and the smaller floor
     */
    private fun calculateMultiplierBasedValues(
        revenuePercentileData: RevenuePercentileData,
        currCeilMultiplier: List<String>,
        currFloorMultiplier: List<String>,
        pcbRuntimes: BannerPriceCeiling
    ): CalculationResult {
        
        // An unparseable half falls back to 1.0, so that term becomes the unscaled average.
        val ceilMultiplier1 = currCeilMultiplier[0].toDoubleOrNull() ?: 1.0
        val ceilMultiplier2 = currCeilMultiplier[1].toDoubleOrNull() ?: 1.0
        val floorMultiplier1 = currFloorMultiplier[0].toDoubleOrNull() ?: 1.0
        val floorMultiplier2 = currFloorMultiplier[1].toDoubleOrNull() ?: 1.0

        // Calculate ceiling values
        val calculatedCeil1 = revenuePercentileData.userHistoricAvg * ceilMultiplier1
        val calculatedCeil2 = revenuePercentileData.avgCeilPercentileCpm * ceilMultiplier2
        // Worked example: userAvg 2.0, ceil percentile 3.0 and "1.5_1.2" give 3.0 and 3.6, so the
        // ceiling is 3.6 (ceil_multiplier_2). With floor percentile 0.5 and "0.8_1.0" the floor
        // candidates are 1.6 and 0.5, so the floor is 0.5.
        val respectedCpmCeil = max(calculatedCeil1, calculatedCeil2)
        
        // Calculate floor values  
        val calculatedFloor1 = revenuePercentileData.userHistoricAvg * floorMultiplier1
        val calculatedFloor2 = revenuePercentileData.avgFloorPercentileCpm * floorMultiplier2
        val respectedCpmFloor = min(calculatedFloor1, calculatedFloor2)

        Logger.d("MultiMediation:", "pcbCalculation: ceil calculations - userAvg*${ceilMultiplier1}=${calculatedCeil1}, percentileAvg*${ceilMultiplier2}=${calculatedCeil2}, max=${respectedCpmCeil}")
        Logger.d("MultiMediation:", "pcbCalculation: floor calculations - userAvg*${floorMultiplier1}=${calculatedFloor1}, floorPercentileAvg*${floorMultiplier2}=${calculatedFloor2}, min=${respectedCpmFloor}")

        // Apply floor/ceiling limits and determine type and multiplier used
        var ceilType: String
        var ceilMultiplierUsed: Double
        // The ceiling is never below minCpmCeil. When the result equals minCpmCeil, including an
        // exact tie with the computed ceiling, it is tagged min_ceil with multiplier 0.0.
        val finalCeil: Double = max(respectedCpmCeil, pcbRuntimes.minCpmCeil).also { 
            when (it) {
                pcbRuntimes.minCpmCeil -> {
                    ceilType = "min_ceil"
                    ceilMultiplierUsed = 0.0
                }
                else -> {
                    when {
                        // On a tie the first multiplier is reported.
                        calculatedCeil1 >= calculatedCeil2 -> {
                            ceilType = "ceil_multiplier_1"
                            ceilMultiplierUsed = ceilMultiplier1
                        }
                        else -> {
                            ceilType = "ceil_multiplier_2"
                            ceilMultiplierUsed = ceilMultiplier2
                        }
                    }
                }
            }
        }

        var floorType: String
        var floorMultiplierUsed: Double
        // The floor is never above maxCpmFloor. When the result equals maxCpmFloor it is tagged
        // max_floor with multiplier 0.0.
        val finalFloor: Double = min(respectedCpmFloor, pcbRuntimes.maxCpmFloor).also {
            when (it) {
                pcbRuntimes.maxCpmFloor -> {
                    floorType = "max_floor"
                    floorMultiplierUsed = 0.0
                }
                else -> {
                    when {
                        calculatedFloor1 <= calculatedFloor2 -> {
                            floorType = "floor_multiplier_1"
                            floorMultiplierUsed = floorMultiplier1
                        }
                        else -> {
                            floorType = "floor_multiplier_2"
                            floorMultiplierUsed = floorMultiplier2
                        }
                    }
                }
            }
        }

        return CalculationResult(
            finalCeil, finalFloor, ceilType, floorType,
            ceilMultiplierUsed, floorMultiplierUsed,
            calculatedCeil1, calculatedCeil2, calculatedFloor1, calculatedFloor2
        )
    }

    /**
     * Fetch recent banner revenue data from database
     */
    private suspend fun fetchRevenueData(bannerCaching: BannerCaching, mediationSource: Int = -1): List<Double>? {
        return try {
            val pcbRuntimes = bannerCaching.bannerCachingRuntimes.pcbRuntimes
            
            // Get impression count for bucket from config
            val requiredImpressions = getImpressionCountForBucket(pcbRuntimes)
            if (requiredImpressions == -1) {
                Logger.d("MultiMediation:", "pcbCalculation: impression bucket configuration invalid")
                // This return leaves fetchRevenueData with null, not just the try block.
                return null
            }

            Logger.d("MultiMediation:", "pcbCalculation: fetching ${requiredImpressions} impressions from database")
            
            // Query database for recent banner impressions (ad type 2)
            val revenueClient = AdmonMediation.getInstance().featureController.historicalClient
            // Ad type 2 selects banner impressions. Most recent requiredImpressions entries are
            // requested.
            val revenueImpressions = revenueClient.getRevenueLatestNImps(
                2,
                requiredImpressions,
                -1,
                mediationSource
            )

            // Validate sufficient data
            if (revenueImpressions.size < requiredImpressions) {
                Logger.d("MultiMediation:", "pcbCalculation: insufficient impressions - got ${revenueImpressions.size}, needed ${requiredImpressions}")
                return null
            }
            
            revenueImpressions 
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "pcbCalculation: error fetching revenue data", e)
            null
        }
    }

    /**
     * Calculate average historic CPM from database-fetched revenue data
     */
    private fun calculateAvgHistoricCpm(revenueValues: List<Double>): Double {
        return try {
            if (revenueValues.isEmpty()) {
                return 0.0
            }
            
            // Simple average of revenue values, scaled to CPM
            val totalRevenue = revenueValues.sum()
            // Mean revenue scaled to CPM. For example, 0.001 and 0.003 give 4.0 / 2 = 2.0.
            val averageRevenue = totalRevenue * 1000 / revenueValues.size
            
            Logger.d("MultiMediation:", "pcbCalculation: historic average CPM: ${averageRevenue} (from ${revenueValues.size} impressions)")
            return averageRevenue
            
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "pcbCalculation: error calculating historic CPM", e)
            return -1.0
        }
    }

    /**
     * Calculate ceil and floor percentile CPM values using average of 3 percentiles each
     * Ceil: average of 80th, 85th, 90th percentiles
     * Floor: average of 9th, 10th, 11th percentiles
     */
    private fun calculateCeilFloorPercentileCpm(revenueValues: List<Double>): Pair<Double, Double> {
        return try {
            // Per-impression revenue values are multiplied by 1000 to get CPM
            val sortedValues = revenueValues.sorted()
            
            // Calculate ceil percentiles: 80th, 85th, 90th and average
            val p80 = calculatePercentile(sortedValues, 80.0)
            val p85 = calculatePercentile(sortedValues, 85.0)
            val p90 = calculatePercentile(sortedValues, 90.0)
            // The percentiles are taken on raw revenue and only the averages are scaled by 1000,
            // so the units match userHistoricAvg.
            val avgCeilPercentile = (p80 + p85 + p90) / 3.0 * 1000.0
            
            // Calculate floor percentiles: 9th, 10th, 11th and average
            val p9 = calculatePercentile(sortedValues, 9.0)
            val p10 = calculatePercentile(sortedValues, 10.0)
            val p11 = calculatePercentile(sortedValues, 11.0)
            val avgFloorPercentile = (p9 + p10 + p11) / 3.0 * 1000.0
            
            Logger.d("MultiMediation:", "pcbCalculation: ceil percentiles - 80th: ${p80 * 1000.0}, 85th: ${p85 * 1000.0}, 90th: ${p90 * 1000.0}, avg: ${avgCeilPercentile}")
            Logger.d("MultiMediation:", "pcbCalculation: floor percentiles - 9th: ${p9 * 1000.0}, 10th: ${p10 * 1000.0}, 11th: ${p11 * 1000.0}, avg: ${avgFloorPercentile}")
            
            Pair(avgCeilPercentile, avgFloorPercentile)
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "pcbCalculation: error calculating percentiles", e)
            Pair(-1.0, -1.0)
        }
    }

    /**
     * Calculate percentile value from sorted list
     */
    private fun calculatePercentile(sortedValues: List<Double>, percentile: Double): Double {
        return try {
            if (sortedValues.isEmpty()) {
                return 0.0
            }

            // Index is floor(p/100 * n), read one position lower so it stays in range for p up to
            // 100. With 20 values, p=80 gives index 16 and returns sortedValues[15]; p=9 gives
            // index 1 and returns sortedValues[0]. Index 0 is read as is.
            val index = floor(percentile / 100.0 * sortedValues.size).toInt()
            return if (index == 0) {
                sortedValues[index]
            } else {
                sortedValues[index - 1]
            }
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "exception in adJsonDownloader", e)
            return 0.0
        }
    }

    /**
     * Calculate and return the bucket index for the current number of loaded ads
     */
    private fun getBucketIndex(numLoadedAds: Int, adLoadBucket: List<Int>): Int {
        // Start from the top and move down until we find the appropriate bucket
        var bucketIdx = adLoadBucket.size - 1

        // Walks down to the highest bucket whose threshold is at or below numLoadedAds, so
        // adLoadBucket must be ascending. With [0, 3, 6] and 4 loaded ads the result is 1; with 7
        // it is 2.
        while (bucketIdx >= 0 && numLoadedAds < adLoadBucket[bucketIdx]) {
            bucketIdx--
        }

        // Ensure bucketIdx is within valid range
        if (bucketIdx < 0) {
            // A count below every threshold, or an empty adLoadBucket, falls back to bucket 0. The
            // caller still checks this index against the multiplier lists.
            bucketIdx = 0
        }
        
        Logger.d("MultiMediation:", "pcbCalculation: numLoadedAds ${numLoadedAds} falls in bucket ${bucketIdx}")
        return bucketIdx
    }

    /**
     * Get the number of impressions to fetch based on today's banner impression count and bannerImpsForBucket mapping
     */
    private suspend fun getImpressionCountForBucket(pcbRuntimes: BannerPriceCeiling): Int {
        return try {
            // Get today's banner impressions using BannerAdModel
            val todaysImpressions = decisionMaker.bannerAdModel.getTodayBannerImpressions()
            if (todaysImpressions == -1) {
                Logger.d("MultiMediation:", "pcbCalculation: Banner impressions not initialized")
                return -1
            }
            
            Logger.d("MultiMediation:", "pcbCalculation: Today's impressions: ${todaysImpressions}")
            
            var requiredImpressions = -1

            // Iterate through bannerImpsForBucket entries ("threshold_count")
            for (entry in pcbRuntimes.bannerImpsForBucket) {
                val parts = entry.split("_")
                if (parts.size == 2) {
                    val impThreshold = parts[0].toIntOrNull()
                    val impCount = parts[1].toIntOrNull()

                    if (impThreshold != null && impCount != null) {
                        if (todaysImpressions >= impThreshold) {
                            requiredImpressions = impCount
                        } else {
                            break
                        }
                    }
                }
            }

            Logger.d("MultiMediation:", "pcbCalculation: Using ${requiredImpressions} historical impressions for bucket")
            // Stays -1 when no entry matched, which fetchRevenueData treats as an invalid
            // configuration.
            return requiredImpressions
            
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "pcbCalculation: Error getting impression count", e)
            return -1
        }
    }
}
