/*
 * Parses a ':'-separated config string into lists describing no-ads packs plus a popup switch
 * list. loadRuntimes splits and converts each section, then passes to checkAndSortRuntimes, which
 * checks that the four pack lists line up and reorders them together by position. Only a true
 * result means both steps passed.
 */
package `in`.mellavo.admon.feature.noAdsPricing

import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

class NoAdsPricingRuntime {
    /**
     * The pack lists are parallel: index i in pos, duration, coins and price describes one pack,
     * and after a successful load they are ordered by ascending pos.
     */
    var noAdsPackPos: List<Int> = listOf()
        private set
    var noAdsPackDuration: List<Int> = listOf()
        private set
    var noAdsPackCoins: List<Int> = listOf()
        private set
    var noAdsPackPrice: List<Double> = listOf()
        private set
    /**
     * Not checked against the pack count, and never reordered by sorting.
     */
    var noAdsPopupSwitch: List<Int> = listOf()
        private set

    data class NoAdsPackData(
        val pos: Int,
        val duration: Int,
        val coins: Int,
        val price: Double
    )

    // Expects five ':'-separated sections (pos, duration, coins, price, popup switch), each a '_'-separated list
    fun loadRuntimes(runtimeString: String): Boolean {
        if (!MediationUtil.isValidString(runtimeString)) {
            return false
        }
        try {
            val data = runtimeString.split(":")
            // Sections past the fifth are ignored; an empty section such as "" fails toInt and
            // ends in the catch below.
            if (data.size < 5) {
                Logger.d("Feature:", "noAdsPricing: runtime length less "+data.size)
                return false
            }
            noAdsPackPos = data[0].split("_").map { it.toInt() }
            noAdsPackDuration = data[1].split("_").map { it.toInt() }
            noAdsPackCoins = data[2].split("_").map { it.toInt() }
            noAdsPackPrice = data[3].split("_").map { it.toDouble() }
            noAdsPopupSwitch = data[4].split("_").map { it.toInt() }
            Logger.d("Feature:","noAdsPricing: noAdsPackPos: $noAdsPackPos")
            Logger.d("Feature:","noAdsPricing: noAdsPackDuration $noAdsPackDuration")
            Logger.d("Feature:","noAdsPricing: noAdsPackCoins $noAdsPackCoins")
            Logger.d("Feature:","noAdsPricing: noAdsPackPrice $noAdsPackPrice")
            Logger.d("Feature:","noAdsPricing: noAdsPopupSwitch $noAdsPopupSwitch")
            return checkAndSortRuntimes()
        } catch (e: Exception) {
            Logger.e("Feature:","noAdsPricing: exception in parsing runtimes $e")
            return false
        }
    }

    /**
     * Rejects mismatched lengths or any -1 entry, then sorts whole packs; pos "3_1" with duration
     * "30_7" becomes pos [1, 3] and duration [7, 30]. sortedBy is stable, so equal positions keep
     * their input order.
     */
    private fun checkAndSortRuntimes(): Boolean {
        val length = noAdsPackPos.size
        if (noAdsPackDuration.size != length || noAdsPackCoins.size != length || noAdsPackPrice.size != length) {
            return false
        }
        if (noAdsPackPos.contains(-1)) {
            return false
        }
        if (noAdsPackDuration.contains(-1)) {
            return false
        }
        if (noAdsPackCoins.contains(-1)) {
            return false
        }
        if (noAdsPackPrice.contains(-1.0)) {
            return false
        }
        try {
            val combinedList = MutableList(length) { index ->
                NoAdsPackData(noAdsPackPos[index], noAdsPackDuration[index], noAdsPackCoins[index], noAdsPackPrice[index])
            }.sortedBy { it.pos }

            noAdsPackPos = combinedList.map { it.pos }
            noAdsPackDuration = combinedList.map { it.duration }
            noAdsPackCoins = combinedList.map { it.coins }
            noAdsPackPrice = combinedList.map { it.price }
            return true
        } catch (e: Exception) {
            Logger.e("Feature:","noAdsPricing: exception while parsing runtimes $e")
            return false
        }
    }

    override fun toString(): String {
        // Lists print as "[1, 3]", so this text suits logging but cannot be fed back into
        // loadRuntimes.
        return "$noAdsPackPos:$noAdsPackDuration:$noAdsPackCoins:$noAdsPackPrice:$noAdsPopupSwitch"
    }
}
