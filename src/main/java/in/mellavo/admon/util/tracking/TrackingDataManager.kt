package `in`.mellavo.admon.util.tracking

import `in`.mellavo.admon.constants.TrackConstants
import `in`.mellavo.admon.util.FileManager
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.tracking.model.TrackingDataStore
import `in`.mellavo.admon.util.tracking.model.TrackingEvent
import `in`.mellavo.admon.util.tracking.model.TrackingMetadata

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

/**
 * Manages tracking data persistence and retrieval with file-based storage
 */
class TrackingDataManager {
    private var trackingDataStore = TrackingDataStore()
    private val saveMutex = Mutex()
    private val dataMutex = Mutex()
    /**
     * This is volatile because saveData reads it under saveMutex only. The failure path in
     * saveData also sets it without holding dataMutex.
     */
    @Volatile
    private var isDirty = false

    // Duplicate detection
    private val recentTrackingCache = mutableListOf<String>()
    /**
     * These counters are only written in this class. They record skipped duplicates per event k
     * and in total.
     */
    private val dupTrackingMap = mutableMapOf<String, Int>()
    private var dupTrackingCount = 0

    /**
     * Loads tracking data from storage
     */
    fun loadData(): Boolean {
        return try {
            val jsonData = FileManager.readFile("tracking_data.bin")
            // Empty file content means nothing was saved yet. The store is reset and false is
            // returned.
            if (jsonData.isEmpty()) {
                Logger.d(Logger.UTIL, "${Logger.TRACKING} TrackingDataManager: No persisted tracking data found")
                trackingDataStore = TrackingDataStore()
                return false
            }

            trackingDataStore = Json.decodeFromString<TrackingDataStore>(jsonData)
            Logger.d(Logger.UTIL, "${Logger.TRACKING} TrackingDataManager: Loaded ${trackingDataStore.pendingTracking.size} pending tracking events")
            true

        } catch (e: Exception) {
            Logger.e(Logger.UTIL, "${Logger.TRACKING} TrackingDataManager: Failed to load tracking data", e)
            // A parse failure also resets to an empty store. The unreadable file is then replaced
            // on the next successful save.
            trackingDataStore = TrackingDataStore()
            false
        }
    }

    /**
     * Saves tracking data to storage if dirty.
     *
     * Uses two mutexes:
     * - dataMutex protects trackingDataStore and isDirty reads/writes.
     * - saveMutex serializes concurrent saves so we never have two
     *   saveData() calls writing the JSON file simultaneously.
     *
     * We hold dataMutex only long enough to capture a defensive copy
     * of the store (list `.toMutableList()`), and then release it
     * before doing the JSON + file IO so writes from addTracking()
     * can proceed in parallel without blocking on disk.
     */
    suspend fun saveData() {
        saveMutex.withLock {
            // Returning here leaves the withLock block, so saveMutex is released.
            if (!isDirty) return

            try {
                // Take a snapshot of the store under dataMutex so subsequent
                // mutations (via addTracking/removeTracking) do not race with
                // serialization.
                val snapshot: TrackingDataStore = dataMutex.withLock {
                    // The flag is cleared under the same lock as the snapshot. Any add or remove
                    // after the snapshot sets it again, so the next save picks up that change.
                    isDirty = false
                    // copy() would share the same list objects, so both lists are copied
                    // explicitly. Otherwise they would be mutated during encoding.
                    trackingDataStore.copy(
                        pendingTracking = trackingDataStore.pendingTracking.toMutableList(),
                        lastNTracking = trackingDataStore.lastNTracking.toMutableList(),
                    )
                }

                val jsonData = Json.encodeToString(TrackingDataStore.serializer(), snapshot)
                FileManager.writeFile("tracking_data.bin", jsonData)
                Logger.d(Logger.UTIL, "${Logger.TRACKING} TrackingDataManager: Saved ${snapshot.pendingTracking.size} pending tracking events")

            } catch (e: Exception) {
                Logger.e(Logger.UTIL, "${Logger.TRACKING} TrackingDataManager: Failed to save tracking data", e)
                // Mark dirty again so we retry later.
                isDirty = true
            }
        }
    }

    /**
     * Marks the data as dirty for saving.
     */
    private fun markDirty() {
        isDirty = true
    }

    /**
     * Adds a tracking event with duplicate checking.
     *
     * Concurrency: guarded by [dataMutex] so the dedup cache
     * (`recentTrackingCache`, `dupTrackingMap`), `trackingIndex`, and
     * `pendingTracking` list stay consistent under concurrent adds.
     */
    suspend fun addTracking(event: TrackingEvent): Boolean {
        return dataMutex.withLock {
            // Duplicate detection using the comparison string of the event
            val jsonString = event.toComparisonString()

            // Check if this is the same as the most recent tracking (all params same)
            if (recentTrackingCache.isNotEmpty() && recentTrackingCache.last() == jsonString) {
                // skip and increase duplicate count for this k
                dupTrackingMap[event.k] = (dupTrackingMap[event.k] ?: 0) + 1
                dupTrackingCount++

                Logger.d(Logger.UTIL, "${Logger.TRACKING} TrackingDataManager: Duplicate tracking detected: ${event.k}")
                // Only the single most recent event is compared. A repeat separated by any other
                // event is accepted. A skipped duplicate gets no trackId and is not queued.
                return@withLock false
            }

            // Add to cache for comparison
            recentTrackingCache.add(jsonString)

            // Keep only the last 100 items
            if (recentTrackingCache.size > TrackConstants.MAX_TRACKING_CACHE_SIZE) {
                // Drops the oldest entry, so the cache never holds more than 100 strings.
                recentTrackingCache.removeAt(0)
            }

            // Create tracking metadata with index
            val trackId = getNextTrackingIndex()
            val trackingMetadata = TrackingMetadata(event, trackId)

            // Add to pending tracking
            trackingDataStore.pendingTracking.add(trackingMetadata)

            // Add to last N tracking
            addToLastNTracking(event)

            markDirty()
            return@withLock true
        }
    }

    /**
     * Adds tracking event to last N tracking array.
     * Note: lastNTracking is a rolling buffer of up to 500 entries.
     * When it reaches 500, the next write overwrites index
     * (lastNTrackingCount % 500). After a wrap, entries are no longer
     * in chronological order.
     */
    private fun addToLastNTracking(trackingEvent: TrackingEvent) {
        val store = trackingDataStore
        // A buffer over 500 entries is cleared, and the count restarts at 0 with this one event
        // stored.
        if (store.lastNTracking.size > 500) {
            // Oversized buffer: start over with just this event
            store.lastNTracking.clear()
            store.lastNTracking.add(trackingEvent)
            trackingDataStore = store.copy(
                lastNTracking = store.lastNTracking,
                lastNTrackingCount = 0,
            )
            return
        }

        // Ensure we have space - if we're at 500, use circular buffer behavior
        if (store.lastNTracking.size == 500) {
            // Replace element at lastNTrackingCount % 500
            store.lastNTracking[store.lastNTrackingCount % 500] = trackingEvent
        } else {
            // Still filling up the buffer
            store.lastNTracking.add(trackingEvent)
        }

        // Example: with size 500 and count 500, index 0 is overwritten and count becomes 501. The
        // next write goes to index 1.
        trackingDataStore = store.copy(
            lastNTracking = store.lastNTracking,
            lastNTrackingCount = store.lastNTrackingCount + 1,
        )
    }

    /**
     * Gets the next tracking index.
     *
     * The index wraps around at 10,000,000.
     */
    private fun getNextTrackingIndex(): Int {
        // Example: 9,999,999 wraps to 0, so trackIds are not strictly increasing over time.
        val nextIndex = (trackingDataStore.trackingIndex + 1) % TrackConstants.TRACK_MOD_VAL
        trackingDataStore = trackingDataStore.copy(trackingIndex = nextIndex)
        return nextIndex
    }

    /**
     * Gets pending tracking events up to the specified count
     */
    fun getPendingTracking(maxCount: Int): List<TrackingMetadata> {
        // maxCount must be zero or more, because a negative value reaches take() and throws.
        val count = minOf(maxCount, trackingDataStore.pendingTracking.size)
        return trackingDataStore.pendingTracking.take(count)
    }

    /**
     * getPendingTracking under dataMutex, for the sync that runs beside addTracking and
     * removeTracking
     */
    suspend fun getPendingTrackingLocked(maxCount: Int): List<TrackingMetadata> {
        return dataMutex.withLock { getPendingTracking(maxCount) }
    }

    /**
     * Gets the number of pending tracking events
     */
    fun getPendingCount(): Int {
        return trackingDataStore.pendingTracking.size
    }

    /**
     * Removes successfully sent tracking events.
     * Events are only removed if the first pending trackId matches
     * [trackId]. The mutation is guarded by dataMutex.
     */
    suspend fun removeTracking(savedCount: Int, trackId: Int) {
        dataMutex.withLock {
            if (trackingDataStore.pendingTracking.isEmpty()) return@withLock

            // Verify we're removing the right events (check the first trackId)
            val firstTrackId = trackingDataStore.pendingTracking[0].trackId
            // If the head of the queue no longer carries the trackId the caller captured, nothing
            // is removed. This keeps unsent events in place.
            if (firstTrackId != trackId) {
                Logger.w(Logger.UTIL, "${Logger.TRACKING} TrackingDataManager: TrackId mismatch. Expected $trackId, got $firstTrackId")
                return@withLock
            }

            // Remove the first 'savedCount' items
            val removeCount = minOf(savedCount, trackingDataStore.pendingTracking.size)
            repeat(removeCount) {
                if (trackingDataStore.pendingTracking.isNotEmpty()) {
                    trackingDataStore.pendingTracking.removeAt(0)
                }
            }

            markDirty()
            Logger.d(Logger.UTIL, "${Logger.TRACKING} TrackingDataManager: Removed $removeCount tracking events. ${trackingDataStore.pendingTracking.size} remaining")
        }
    }

    /**
     * Updates the last sync timestamp
     */
    suspend fun updateLastSync(serverLastSync: Long, localLastSync: Long) {
        dataMutex.withLock {
            trackingDataStore = trackingDataStore.copy(
                lastSync = serverLastSync,
                localLastSync = localLastSync
            )
            markDirty()
        }
    }

    /**
     * Gets the last sync timestamp from server
     */
    val lastSync: Long get() {
        return trackingDataStore.lastSync
    }

    /**
     * Gets the last sync timestamp from local device
     */
    val localLastSync: Long get() {
        return trackingDataStore.localLastSync
    }

}
