/*
 * Serializable pairing of a TrackingEvent with its integer trackId.
 */
package `in`.mellavo.admon.util.tracking.model

import kotlinx.serialization.Serializable

@Serializable
data class TrackingMetadata(
    val trackingEvent: TrackingEvent,
    val trackId: Int
)
