/*
 * Holds one mediated ad's unit, network, placement and creative identifiers, plus its revenue, in
 * serializable form.
 */
package `in`.mellavo.admon.mediation.max

import kotlinx.serialization.Serializable

/**
 * Only revenue can change after creation; format label, waterfall, encrypted CPM and creative id
 * may be null.
 */
@Serializable
data class MaxAdInfo(
    val formatLabel: String?,
    val adUnitId: String,
    val networkName: String,
    val networkPlacement: String,
    val placement: String,
    val waterfallName: String?,
    val encryptedCpm: String?,
    val adReviewCreativeId: String?,
    var revenue: Double
)
