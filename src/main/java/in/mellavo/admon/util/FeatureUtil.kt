package `in`.mellavo.admon.util

import `in`.mellavo.admon.AdmonMediation

object FeatureUtil {
    fun isUserCalendarDayEligible(diff: Int): Boolean {
        return AdmonMediation.instance.applicationData.calendarDay >= diff
    }

    fun isUserPayerFlagEligible(payerFlag: List<Int>): Boolean {
        return if (MediationUtil.isValidList(payerFlag) && payerFlag.size >= 2) {
            // Index 0 applies to payers and index 1 to non-payers; only a value of 1 makes that
            // group eligible.
            if (AdmonMediation.instance.applicationData.payerStatus) payerFlag[0] == 1
            else payerFlag[1] == 1
        } else false
    }

    fun isPayerEligibleDiffEligible(payerEligibleDiff: List<Int>): Boolean {
        if (MediationUtil.isValidList(payerEligibleDiff) && payerEligibleDiff.size >= 2) {
            val index = if (AdmonMediation.instance.applicationData.payerStatus) 0 else 1
            // A negative entry blocks that group. With [3, -1], payers qualify from calendar day 3
            // and non-payers never do.
            return if (payerEligibleDiff[index] >= 0) isUserCalendarDayEligible(payerEligibleDiff[index])
            else false
        }
        return false
    }

    fun isUserVariantEligible(mediationAdType: Int, eligibleVariants: List<Int>): Boolean {
        // Ad types: 1 = interstitial, 2 = banner, 3 = video
        val currentVariant = when (mediationAdType) {
            // Any other ad type maps to variant 0, so it matches only lists that contain 0.
            1 -> AdmonMediation.instance.mediation.mediationConfig.interstitialVariant
            2 -> AdmonMediation.instance.mediation.mediationConfig.bannerVariant
            3 -> AdmonMediation.instance.mediation.mediationConfig.videoVariant
            else -> 0
        }
        return eligibleVariants.contains(currentVariant)
    }

    fun isUserPuzzleNumEligible(minEligiblePuzzle: Int): Boolean =
        AdmonMediation.instance.applicationData.puzzle >= minEligiblePuzzle

    /**
     * Determines the cohort bucket index for the user's current calendar day
     *
     * @param cohortBuckets List of cohort transition points (calendar days)
     * @return The index of the highest bucket whose start the user has reached, or 0
     */
    fun getCohortBucketIndex(cohortBuckets: List<Int>): Int {
        val calendarDay = AdmonMediation.instance.applicationData.calendarDay
        // Find the appropriate bucket index
        var bucketIndex = 0

        // If the list is empty, return the first bucket
        if (cohortBuckets.isEmpty()) return bucketIndex

        // Determine the appropriate bucket for the user
        for (i in cohortBuckets.indices.reversed()) {
            // Scanning from the end returns the highest start reached. With buckets [0, 7, 30] and
            // day 10 the index is 1, and a day below every start gives 0.
            if (calendarDay >= cohortBuckets[i]) {
                bucketIndex = i
                break
            }
        }
        return bucketIndex
    }

    /**
     * Parses a string of underscore-separated integers (e.g., "0_100_500")
     * and validates them.
     *
     * @param data The string list to parse.
     * @param minValue The lowest acceptable integer value (e.g., -1, or 0).
     * @param requireStrictlyAscending If true, requires strict ascending order and allows -1 only as the sole element.
     * @param logPrefix A string for better error logging.
     * @return List<Int> of results if all checks pass, otherwise null.
     */
    fun parseAndValidateIntList(
        data: String,
        minValue: Int,
        requireStrictlyAscending: Boolean,
        logPrefix: String
    ): List<Int>? {
        // An empty string splits into one empty part, which fails toInt, so the result is null.
        val parts = data.split("_")
        val resultList = mutableListOf<Int>()

        // 1. PARSING AND BASIC VALIDATION
        for (part in parts) {
            try {
                val value = part.trim().toInt()
                // Value range check
                if (value < minValue) {
                    Logger.d("Mediation: Max: Feature:", "FeatureUtil: $logPrefix: invalid value (< $minValue): $value")
                    return null
                }
                resultList.add(value)
            } catch (e: NumberFormatException) {
                // Error handling for incorrect format
                Logger.d("Mediation: Max: Feature:", "FeatureUtil: $logPrefix: invalid format: $part")
                return null
            }
        }

        // 2. ADVANCED LOGIC VALIDATION (Sorting and Duplicate Checks)
        if (requireStrictlyAscending) {
            val sortedList = resultList.sorted()

            // Strict order needs both checks: "0_100_500" passes, while "100_0" and "0_0" are
            // rejected.
            val isSorted = resultList == sortedList
            val hasDuplicates = resultList.size != resultList.toSet().size

            // -1 is allowed only when it is the single element of the list.
            val hasNegativeOneWithOthers = sortedList.size > 1 && sortedList[0] == -1

            if (!isSorted || hasDuplicates || hasNegativeOneWithOthers) {
                Logger.d(
                    "Mediation: Max: Feature:",
                    "FeatureUtil: $logPrefix: not sorted in strictly ascending order or -1 is present when bucket size > 1: $resultList"
                )
                return null
            }
        }

        return resultList
    }
}
