package `in`.mellavo.admon.constants

/**
 * Post-bid ad units and network placement ids.
 */
object PostBidConstants {

    /**
     * Ad unit names: "PB" is the post-bid mediation code (MediationUtil), and "IT" / "RV" give the
     * ad type, as in the "MXIT0" / "AMRV0" names of the other sources.
     */
    const val PB_INTERSTITIAL_AD_UNIT_NAME = "PBIT0"
    const val PB_REWARDED_AD_UNIT_NAME = "PBRV0"

    /**
     * Placement ids per network, keyed "<gameId>_<0 Android, 1 iOS>", each mapping ad type (1
     * interstitial, 3 rewarded) to the network's placement id; InMobi ids are numbers. A game
     * without an entry gets no post-bid load from that network. The ids are placeholders.
     */
    val PB_ADMOB_PLACEMENT_ID: Map<String, MutableMap<Int, String>> = mapOf(
        "10_0" to mutableMapOf(1 to "YOUR_ADMOB_PB_INTERSTITIAL_AD_UNIT_ID", 3 to "YOUR_ADMOB_PB_REWARDED_AD_UNIT_ID")
    )
    val PB_INMOBI_PLACEMENT_ID: Map<String, MutableMap<Int, String>> = mapOf(
        "10_0" to mutableMapOf(1 to "1000000000001", 3 to "1000000000003")
    )
    val PB_BIDMACHINE_PLACEMENT_ID: Map<String, MutableMap<Int, String>> = mapOf(
        "10_0" to mutableMapOf(1 to "YOUR_BIDMACHINE_PB_INTERSTITIAL_PLACEMENT_ID", 3 to "YOUR_BIDMACHINE_PB_REWARDED_PLACEMENT_ID")
    )
}
