package `in`.mellavo.admon.constants

/**
 * Id lists that tracking walks in a fixed order, and network-name tables.
 */
object MediationConstants {

    /**
     * Game placements with a tracking slot each (see MediationUtil.getNameForGamePlacement). 6,
     * audio, has no ad units and is reported apart.
     */
    val placementArray: List<Int> = listOf(1, 2, 3, 4, 5, 7)

    /**
     * Mediation ad types: 1 interstitial, 2 banner, 3 rewarded video, 4 app open.
     */
    val adTypeArray: List<Int> = listOf(1, 2, 3, 4)

    /**
     * Mediation sources in tracking order: MAX, IS, ADMOB, POSTBID, PREBID (as in the
     * init_callback status).
     */
    val mediationSourceArray: List<Int> = listOf(1, 4, 5, 3, 6)

    /**
     * Lower-case, letters-only network name to the network key of the runtime configs ("ap",
     * "am", "im", "bd" as the post-bid and network code use them; "gam" as the custom adapter
     * config does). The first key that matches wins, so the order is kept.
     */
    val NETWORK_NAMES_ABBREVIATIONS: Map<String, String> = linkedMapOf(
        "applovin" to "ap",
        "admob" to "am",
        "googleadmanager" to "gam",
        "inmobi" to "im",
        "bidmachine" to "bd"
    )

    /**
     * Custom adapter networks whose waterfall restarts on close instead of on display when the
     * runtime's restartOnClose is set: all of them, so the runtime alone decides.
     */
    fun getRestartOnCloseNetworks(): List<String> = listOf(
        "inmobi", "ironsource", "vungle", "gam", "fyber", "unity", "verve", "bidmachine", "chartboost"
    )
}
