/*
 * Serializable tracking state holding queued metadata, two sync timestamps, an index, and a list
 * of recent events with a count.
 */
package `in`.mellavo.admon.util.tracking.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so missing fields decode to empty lists or zero.
 */
@Serializable
internal data class TrackingDataStore(
    val pendingTracking: MutableList<TrackingMetadata> = mutableListOf(),
    val lastSync: Long = 0L,
    val localLastSync: Long = 0L,
    val trackingIndex: Int = 0,
    val lastNTracking: MutableList<TrackingEvent> = mutableListOf(),
    val lastNTrackingCount: Int = 0
)
