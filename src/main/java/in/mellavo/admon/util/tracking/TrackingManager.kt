package `in`.mellavo.admon.util.tracking

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import `in`.mellavo.admon.util.tracking.model.TrackingEvent

/**
 * Main tracking manager for analytics events.
 * Handles tracking events, persistence, and server synchronization.
 */
class TrackingManager private constructor() {
    
    companion object {
        /**
         * Singleton instance of the TrackingManager.
         */
        val instance: TrackingManager by lazy { TrackingManager() }
        internal fun getInstance() = instance
    }
    
    private lateinit var trackingDataManager: TrackingDataManager
    private lateinit var trackingSyncManager: TrackingSyncManager
    private var versionCode: String = "0"
    @Volatile
    private var initDone = false
    private val criticalTracking = mutableListOf<String>()
    
    /**
     * Initializes the TrackingManager.
     */
    suspend fun initialize() {
        // A repeated call is a no-op, so the managers are not recreated and the sync scheduler is
        // not started twice.
        if (initDone) {
            Logger.d("Util:", "Tracking: Already initialized")
            return
        }
        
        Logger.d("Util:", "Tracking: Initializing")
        
        // Initialize managers
        trackingDataManager = TrackingDataManager()
        trackingSyncManager = TrackingSyncManager(trackingDataManager)
        
        // Load existing data
        trackingDataManager.loadData()
        
        // Get version code
        versionCode = AdmonMediation.instance.applicationData.buildNumber.toString()
        
        // Set before replaying the queue so the track() calls inside go straight to saving. If
        // this were still false they would be queued again, then dropped by the clear() after the
        // replay.
        initDone = true
        
        // Process any critical tracking that was added before initialization
        processCriticalTracking()
        
        // Start sync scheduler
        startSyncScheduler()
        
        Logger.d("Util:", "Tracking: Initialization complete")
    }
    
    /**
     * Processes critical tracking events that were queued before initialization.
     */
    private fun processCriticalTracking() {
        for (criticalEvent in synchronized(criticalTracking) { criticalTracking.toList() }) {
            // Rebuilds the nine fields by position from the ':'-joined string made in track().
            // Parts past the ninth are ignored, and fewer than nine drops the event with a
            // warning.
            val parts = criticalEvent.split(":")
            if (parts.size >= 9) {
                track(
                    k = parts[0],
                    p = parts[1],
                    c = parts[2],
                    o = parts[3],
                    f = parts[4],
                    g = parts[5],
                    s = parts[6],
                    co = parts[7],
                    oid = parts[8]
                )
            } else {
                Logger.w("Util:", "Tracking: Invalid critical tracking format: $criticalEvent")
            }
        }
        // Emptied after the replay so a later replay cannot send these events twice.
        synchronized(criticalTracking) { criticalTracking.clear() }
    }
    
    /**
     * Starts the periodic sync scheduler (every 180 seconds).
     */
    private fun startSyncScheduler() {
        // Runs every 180000 ms, which is 180 seconds. Failures are logged and not rethrown.
        ExecutorUtil.scheduleRoutineTask({
            trackingSyncManager.syncPendingTracking()
        }, 180000L) { e ->
            Logger.e("Util:", "Tracking: Scheduled sync failed", e)
        }
    }
    
    /**
     * Tracks an event with the given parameters.
     * Events tracked before initialization are queued and sent once initialized.
     */
    fun track(
        k: String,
        p: String,
        c: String,
        o: String,
        f: String,
        g: String,
        s: String,
        co: String = "",
        oid: String = ""
    ) {
        synchronized(criticalTracking) {
            if (!initDone) {
                // Queue critical events if not initialized
                criticalTracking.add(listOf(k, p, c, o, f, g, s, co, oid).joinToString(":") { sanitizeTrackingField(it) })
                Logger.d("Util:", "Tracking: Queuing tracking event (not initialized): $k")
                return
            }
        }
        
        Logger.d("Util:", "Tracking: Sending tracking: k=$k p=$p c=$c o=$o f=$f g=$g s=$s")
        
        // Create and save tracking event, then save data
        val trackingEvent = createTrackingEvent(k, p, c, o, f, g, s, co, oid)
        
        // Save tracking event on background thread
        ExecutorUtil.launchDefault({
            // Data is written to storage only when addTracking reports that the event was
            // accepted.
            if (trackingDataManager.addTracking(trackingEvent)) {
                trackingDataManager.saveData()
            }
        }) { e ->
            Logger.e("Util:", "Tracking: Failed to save tracking data", e)
        }
    }
    
    /**
     * Creates a tracking event with sanitized fields.
     */
    private fun createTrackingEvent(
        k: String,
        p: String,
        c: String,
        o: String,
        f: String,
        g: String,
        s: String,
        co: String,
        oid: String
    ): TrackingEvent {
        // Replace invalid characters with '-'
        val sanitizedK = sanitizeTrackingField(k)
        val sanitizedP = sanitizeTrackingField(p)
        val sanitizedC = sanitizeTrackingField(c)
        val sanitizedO = sanitizeTrackingField(o)
        val sanitizedF = sanitizeTrackingField(f)
        val sanitizedG = sanitizeTrackingField(g)
        val sanitizedS = sanitizeTrackingField(s)
        val sanitizedCo = sanitizeTrackingField(co)
        val sanitizedOid = sanitizeTrackingField(oid)
        
        val timestamp = MediationUtil.currentTimestamp
        val trackingId = AdmonMediation.instance.admonConfig.trackingId()
        
        // Update version code if needed
        if (versionCode == "0") {
            versionCode = AdmonMediation.instance.applicationData.buildNumber.toString()
        }
        
        return TrackingEvent(
            sanitizedK,
            sanitizedP,
            sanitizedC,
            sanitizedO,
            sanitizedF,
            sanitizedG,
            sanitizedS,
            versionCode,
            timestamp,
            trackingId,
            0,
            sanitizedCo,
            sanitizedOid
        )
    }
    
    // Replaces every character outside [a-zA-Z0-9_.@~] with '-'. '~' is kept: unified tracking
    // writes it for ':' and the sync keeps it.
    private fun sanitizeTrackingField(field: String): String {
        // For example, "user id:42/x" becomes "user-id-42-x".
        return field.replace("[^a-zA-Z0-9_.@~]".toRegex(), "-")
    }
    
    /**
     * Forces immediate synchronization to server.
     */
    suspend fun forceSyncToServer() {
        // Unlike track(), a sync requested before initialization is dropped, not queued.
        if (!initDone) {
            Logger.w("Util:", "Tracking: Cannot force sync - not initialized")
            return
        }
        
        Logger.d("Util:", "Tracking: Force sync triggered")
        trackingSyncManager.forceSyncToServer()
    }
}
