/*
 * Decides when queued tracking events should be pushed to the server, packs one batch of them into
 * a single delimited string, and posts it with request parameters taken from the mediation config.
 * syncPendingTracking checks the tracking id, connectivity and three timestamps, then calls
 * batchAndSendTracking, which pulls a batch from TrackingDataManager, builds the string and
 * payload, and sends the request. A successful reply is handed to handleSyncResponse, which
 * records the server's sync time, removes acknowledged entries and saves. The instance keeps a
 * skipped-call counter and the last sync start time across calls.
 */
package `in`.mellavo.admon.util.tracking

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.constants.TrackConstants
import `in`.mellavo.admon.util.DeviceUtil
import `in`.mellavo.admon.util.DownloadManager
import `in`.mellavo.admon.util.DownloadManagerCallback
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import `in`.mellavo.admon.util.tracking.model.TrackingEvent
import `in`.mellavo.admon.util.tracking.model.TrackingMetadata
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Manages synchronization of tracking events to the server.
 * Handles sync logic, batching, and response handling.
 */
class TrackingSyncManager(private val trackingDataManager: TrackingDataManager) {
    
    /**
     * Counts consecutive calls that did not start a sync, whether skipped early or gated out
     * below; it is reset to 0 whenever a sync starts, and once it exceeds 18 the timing check is
     * bypassed.
     */
    private var syncMethodFailedCalls = 0
    /**
     * Start time of the last sync begun by this instance, in MediationUtil.currentTimestamp units;
     * at 0 the first call's syncTimeDiff is large, so this instance's own throttle does not block
     * it.
     */
    private var lastSyncStart: Long = 0
    
    /**
     * fromServerAck and force both bypass the timing gate, and force also bypasses the tracking id
     * and connectivity check, but no sync starts unless the pending count is above 0.
     */
    suspend fun syncPendingTracking(fromServerAck: Boolean = false, force: Boolean = false) {
        val trackingId = AdmonMediation.instance.admonConfig.trackingId()
        val isOnline = DeviceUtil.isOnline()
        
        // Without force, an empty tracking id or being offline still increments the counter, so
        // the call after 18 such skips passes the timing gate once conditions allow.
        if ((trackingId.isEmpty() || !isOnline) && !force) {
            syncMethodFailedCalls++
            Logger.d("Util:", "Tracking: TrackingSyncManager: Sync skipped - trackingId=$trackingId, online=$isOnline")
            return
        }
        
        val now = MediationUtil.currentTimestamp
        val serverSyncTimeDiff = now - trackingDataManager.lastSync
        val localSyncTimeDiff = now - trackingDataManager.localLastSync
        val syncTimeDiff = now - lastSyncStart
        
        var timingCheck = true
        // Sync is blocked when both server and local sync are recent and the local time is not
        // ahead of now, or when this instance started a sync within the interval. If the interval
        // were 60 with now 1000, lastSync 970, localLastSync 980 and lastSyncStart 900, the diffs
        // are 30, 20 and 100, so the first clause blocks; with localLastSync 1050 it fails, and
        // 100 > 60 allows the sync.
        if ((serverSyncTimeDiff <= TrackConstants.TRACK_SYNC_INTERVAL && localSyncTimeDiff <= TrackConstants.TRACK_SYNC_INTERVAL && 
             trackingDataManager.localLastSync <= now) || syncTimeDiff <= TrackConstants.TRACK_SYNC_INTERVAL) {
            timingCheck = false
        }
        
        val pendingCount = trackingDataManager.getPendingCount()
        
        if (pendingCount > 0 && (timingCheck || fromServerAck || force || syncMethodFailedCalls > 18)) {
            Logger.d("Util:", "Tracking: TrackingSyncManager: Starting sync. Pending count: $pendingCount")
            syncMethodFailedCalls = 0
            // Set before the request is sent, so further calls within the interval are throttled
            // even if this request fails.
            lastSyncStart = now
            batchAndSendTracking()
        } else {
            syncMethodFailedCalls++
        }
    }
    
    /**
     * Takes up to MAX_TRACKING_ONE_SHOT entries; the first entry alone supplies the tid, rid and b
     * request parameters for the whole batch.
     */
    private suspend fun batchAndSendTracking() {
        val batch = trackingDataManager.getPendingTrackingLocked(TrackConstants.MAX_TRACKING_ONE_SHOT)
        
        if (batch.isEmpty()) {
            Logger.d("Util:", "Tracking: TrackingSyncManager: No pending tracking to sync")
            return
        }
        
        val trackingData = buildTrackingDataString(batch)
        val trackId = batch[0].trackId
        
        val params = buildRequestPayload(trackingData, trackId, batch[0].trackingEvent)
        
        DownloadManager.sendInsecureRequest(
            "https://track.adsync.example/tracking/rest",
            "track",
            "sync",
            params,
            AdmonMediation.instance.admonConfig.userHashParams(),
            object : DownloadManagerCallback {
                override fun onSuccess(convertedData: String) {
                    // handleSyncResponse is a suspend function, so it runs inside a block launched
                    // through ExecutorUtil.launchDefault; exceptions escaping it reach onError and
                    // are only logged.
                    ExecutorUtil.launchDefault(
                        block = {
                            handleSyncResponse(convertedData, trackId)
                        },
                        onError = { e ->
                            Logger.e("Util:", "Tracking: TrackingSyncManager: Failed to handle sync response", e)
                        }
                    )
                }
                
                // Only logs; no queue change is made here, and lastSyncStart has already advanced,
                // so an unforced retry waits for the interval.
                override fun onFailure(error: String?) {
                    // Add comprehensive context for network failures
                    val isAppPaused = AdmonMediation.instance.applicationData.getAppPause()
                    val pauseTime = AdmonMediation.instance.applicationData.getAppPauseTime()
                    // 0 when the app is not paused or no pause time was recorded.
                    val timeSincePause = if (isAppPaused && pauseTime > 0) {
                        (MediationUtil.currentTimestamp - pauseTime)
                    } else {
                        0L
                    }
                    Logger.w("Util:", "Tracking: TrackingSyncManager: Sync failed - $error | isPaused=$isAppPaused, " +
                            "timeSincePause=${timeSincePause}s")
                }
            }
        )
    }
    
    /**
     * Each event becomes twelve fields joined by ':' and ended by ':^', so two events give
     * "rid:k:…:co:^rid:k:…:co:^"; an empty rid is replaced by the configured tracking id.
     */
    private fun buildTrackingDataString(batch: List<TrackingMetadata>): String {
        val trackingBuilder = StringBuilder()
        
        for (entry in batch) {
            val event = entry.trackingEvent
            
            val rid = event.rid.ifEmpty { AdmonMediation.instance.admonConfig.trackingId() }
            
            trackingBuilder.append(rid)
            trackingBuilder.append(":")
            trackingBuilder.append(event.k)
            trackingBuilder.append(":")
            trackingBuilder.append(event.p)
            trackingBuilder.append(":")
            trackingBuilder.append(event.c)
            trackingBuilder.append(":")
            trackingBuilder.append(event.o)
            trackingBuilder.append(":")
            trackingBuilder.append(event.f)
            trackingBuilder.append(":")
            trackingBuilder.append(event.g)
            trackingBuilder.append(":")
            trackingBuilder.append(event.s)
            trackingBuilder.append(":")
            trackingBuilder.append(event.b)
            trackingBuilder.append(":")
            trackingBuilder.append(event.cc)
            trackingBuilder.append(":")
            trackingBuilder.append(event.oid)
            trackingBuilder.append(":")
            trackingBuilder.append(event.co)
            trackingBuilder.append(":^")
        }
        
        // Sanitizing runs after the delimiters are appended, which works because ':' and '^' are
        // both in the kept set.
        return sanitizeTrackingData(trackingBuilder.toString())
    }
    
    /**
     * linkedMapOf keeps insertion order, so parameters are serialized in the order listed; "or" is
     * always "0".
     */
    private fun buildRequestPayload(trackingData: String, trackId: Int, firstEvent: TrackingEvent): MutableMap<String, String> {
        return linkedMapOf(
            "rid" to firstEvent.rid.ifEmpty { AdmonMediation.instance.admonConfig.trackingId() },
            "gps" to AdmonMediation.instance.admonConfig.syncId(),
            "gid" to AdmonMediation.instance.admonConfig.gameId().toString(),
            "cli" to MediationUtil.getTrackingClient().toString(),
            "or" to "0",
            "b" to firstEvent.b,
            "cc_tz" to MediationUtil.getTimezoneOffset().toString(),
            "tr" to trackingData,
            "tid" to trackId.toString()
        )
    }
    
    private fun sanitizeTrackingData(input: String): String {
        // Keep alphanumerics, underscore, colon, caret, dot, tilde and @
        // Replace all other characters with hyphens
        val pattern = "[^a-zA-Z0-9_:^.~@]"
        // Each disallowed character is replaced individually, so "a b/c" becomes "a-b-c".
        return input.replace(Regex(pattern), "-")
    }
    
    /**
     * Only an "s" value of "true", case-insensitive, counts as success; a missing "d" object
     * changes nothing, and non-numeric counts or a non-object reply throw into the catch below,
     * leaving the queue untouched.
     */
    private suspend fun handleSyncResponse(responseData: String, trackId: Int) {
        try {
            val json = Json.parseToJsonElement(responseData).jsonObject
            
            val success = json["s"]?.jsonPrimitive?.content?.toBoolean() ?: false
            val action = json["a"]?.jsonPrimitive?.content ?: ""
            
            // Only log action if it's not the default "sync" action
            if (action.isNotEmpty() && action != "sync") {
                Logger.d("Util:", "Tracking: TrackingSyncManager: Response action: $action")
            }
            
            val data = json["d"]?.jsonObject
            
            if (data != null) {
                val savedCount = data["savedCount"]?.jsonPrimitive?.content?.toInt() ?: 0
                val responseTrackId = data["trackId"]?.jsonPrimitive?.content?.toInt() ?: 0
                val lastSync = data["lastSync"]?.jsonPrimitive?.content?.toLong() ?: 0
                
                Logger.d("Util:", "Tracking: TrackingSyncManager: Sync response - success=$success, " +
                        "savedCount=$savedCount, trackId=$responseTrackId")
                
                // Update last sync time
                trackingDataManager.updateLastSync(lastSync, MediationUtil.currentTimestamp)
                
                // Remove synced tracking from queue
                if (success) {
                    // The server decides how many entries to drop, via savedCount and its returned
                    // trackId.
                    trackingDataManager.removeTracking(savedCount, responseTrackId)
                } else {
                    Logger.w("Util:", "Tracking: TrackingSyncManager: Server reported failure, removing 1 entry")
                    // A failing reply still drops exactly one entry per response.
                    trackingDataManager.removeTracking(1, responseTrackId)
                }
                
                // Save updated data
                trackingDataManager.saveData()
            } else {
                Logger.w("Util:", "Tracking: TrackingSyncManager: No data in response")
            }
        } catch (e: Exception) {
            Logger.e("Util:", "Tracking: TrackingSyncManager: Failed to parse sync response", e)
        }
    }
    
    /**
     * Bypasses the connectivity, tracking id and timing checks, but sends nothing when no events
     * are pending.
     */
    suspend fun forceSyncToServer() {
        Logger.d("Util:", "Tracking: TrackingSyncManager: Force sync triggered")
        syncPendingTracking(force = true)
    }
}
