/*
 * Decides whether banner caching is turned on for the current user and supplies refresh and reload
 * timings for each ad unit. loadBannerCaching must run first: it joins three remote-config runtime
 * strings with "#" and passes them to BannerCachingRuntimes. If parsing succeeds, it checks the
 * user's calendar day against the payer or non-payer threshold. When the user qualifies, it sets
 * bannerCachingEnabled and then works out price-ceiling eligibility. getRefreshReloadForAdUnit and
 * the read-only accessors below only read the parsed runtimes, so before a load they see the
 * runtime defaults.
 */
package `in`.mellavo.admon.multiMediation.placementController.bannerController

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.util.Logger

class BannerCaching {
    val bannerCachingRuntimes: BannerCachingRuntimes = BannerCachingRuntimes()
    var bannerCachingEnabled = false
    var isPcbEligible = false
    /**
     * The JvmName keeps this function's JVM signature from clashing with the getter that the
     * property of the same name generates.
     */
    @JvmName("isPcbEligibleOf") fun isPcbEligible(): Boolean = isPcbEligible

    fun loadBannerCaching(bannerVariant: Int): Boolean {
        val TAG = "MultiMediation:"
        Logger.d(TAG, "bannerCaching: loading runtimes")

        val runtimeSet1 = AdmonMediation.getInstance().getAdmonConfig().getRuntime("admon_multi_banner_set1")
        val runtimeSet2 = AdmonMediation.getInstance().getAdmonConfig().getRuntime("admon_multi_banner_set2")
        val runtimeSet3 = AdmonMediation.getInstance().getAdmonConfig().getRuntime("admon_multi_banner_set3")
        // The "#" separator matches the split in loadRuntimes, and an empty config set becomes an
        // empty segment that the parser skips.
        if(bannerCachingRuntimes.loadRuntimes(runtimeSet1+"#"+runtimeSet2+"#"+runtimeSet3, bannerVariant)) {
            Logger.d("Mediation:", "bannerCaching: runtime loading success, checking eligibility")
            if(checkEligibility()) { // checks eligibility for payer/day count
                Logger.d("Mediation:", "bannerCaching: userEligible, marking feature on,")
                bannerCachingEnabled = true
                // Price-ceiling eligibility is only evaluated for users who passed the caching
                // check, and a failure inside it leaves isPcbEligible false without changing this
                // true result.
                checkPCBEligibility()
                    return true
            } else {
                Logger.d("Mediation:", "bannerCaching:user not eligible")
            }
        }
        return false
    }

    private fun checkPCBEligibility() {
        val TAG = "MultiMediation:"
        try {
            val userDay = AdmonMediation.getInstance().applicationData.getCalendarDay()
            val pcbMinDiff = bannerCachingRuntimes.pcbRuntimes.minDiff

            Logger.d(TAG, "bannerCaching: checkPCBEligibility: userCalendarDay: $userDay, pcbMinDiff: $pcbMinDiff")

            // For example, the default minDiff of 2 rejects calendar day 1 and accepts day 2
            // onward.
            isPcbEligible = pcbMinDiff <= userDay
            Logger.d(TAG, "bannerCaching: checkPCBEligibility: isEligible: $isPcbEligible")
        } catch (e : Exception) {
            Logger.e("MultiMediation:", "bannerCaching: checkPCBEligibility: error checking eligibility", e)
        }
    }

    // checks eligibility based on calendar day and payer/non-payer status
    private fun checkEligibility(): Boolean {
        val userPayerStatus = AdmonMediation.getInstance().getApplicationData().getPayerStatus()
        val userCalendarDay = AdmonMediation.getInstance().getApplicationData().getCalendarDay()
        // A threshold of -1 switches the feature off for that whole group (payer or non-payer),
        // whatever the calendar day.
        if((userPayerStatus && bannerCachingRuntimes.payerMinDiff == -1) || (!userPayerStatus && bannerCachingRuntimes.nonPayerMinDiff == -1)) {
            return false
        }

        // For example, a payer with payerMinDiff 3 fails on day 2 and passes on day 3, and the
        // default of 0 lets any non-negative day through.
        if((userPayerStatus && userCalendarDay < bannerCachingRuntimes.payerMinDiff) || (!userPayerStatus && userCalendarDay < bannerCachingRuntimes.nonPayerMinDiff)) {
            return false
        }
        return true
    }

    fun getRefreshReloadForAdUnit(adUnit: AdUnit): Pair<Int, Int> {
        try {


            // A network-specific override takes precedence over the per-unit lists, unless its
            // refresh value is -1, in which case lookup falls through to the unit's position.
            if(bannerCachingRuntimes.networksToConsider.containsKey(adUnit.getLoadedNetwork() ))
            {
                val runtimes = bannerCachingRuntimes.networksToConsider.get(adUnit.loadedNetwork)
                if(runtimes != null && runtimes.first.toInt() != -1)
                    return runtimes
            }


            // The position of the unit's name indexes the parallel refresh and reload lists: with
            // units [a, b], refresh [30, 60] and reload [10, 20], unit b yields (60, 20).
            val indexOfAdUnit = bannerCachingRuntimes.adUnitsToInit.indexOf(adUnit.getName())


            // (-1, -1) signals that no timing is known. It is returned for an unlisted unit, for
            // an index past either list, and for any parse error such as a non-numeric entry.
            if(indexOfAdUnit == -1)
                return Pair(-1, -1)

            if(indexOfAdUnit < bannerCachingRuntimes.refreshInterval.size && indexOfAdUnit < bannerCachingRuntimes.reloadInterval.size)
                return Pair(bannerCachingRuntimes.refreshInterval[indexOfAdUnit].toInt(), bannerCachingRuntimes.reloadInterval[indexOfAdUnit].toInt())
        }
        catch (e:Exception)
        {
            Logger.e("MultiMediation:", "exception in banner caching", e)

            return Pair(-1, -1)
        }

        return Pair(-1, -1)
    }

    /**
     * The returned list is the runtimes' own mutable list, so edits made through it change what
     * the runtimes hold.
     */
    val adUnitsToInit: MutableList<String>
        get() = bannerCachingRuntimes.adUnitsToInit

    val timeToInitialize: Int
        get() = bannerCachingRuntimes.timeToInitialize

    val earliestLoadedShowFlag: Boolean
        get() = bannerCachingRuntimes.showEarliestLoadedFlag


}
