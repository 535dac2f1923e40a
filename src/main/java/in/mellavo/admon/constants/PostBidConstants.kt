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
     * without an entry gets no post-bid load from that network.
     */
    val PB_ADMOB_PLACEMENT_ID: Map<String, MutableMap<Int, String>> = HashMap()
    val PB_INMOBI_PLACEMENT_ID: Map<String, MutableMap<Int, String>> = HashMap()
    val PB_BIDMACHINE_PLACEMENT_ID: Map<String, MutableMap<Int, String>> = HashMap()
}
