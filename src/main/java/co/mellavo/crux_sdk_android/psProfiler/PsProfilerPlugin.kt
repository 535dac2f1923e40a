/*
 * Records a load start time in seconds and reports device and process memory figures as JSON
 * inside CruxNativeResponse objects. getLoadStartTimestamp answers with a failed, empty response
 * until registerLoadTimestamp has run. getMemoryInfo works on a background coroutine. It hands its
 * result, or a failed, empty response on any exception, to the callbacks set by
 * initialiseCallbacks. With no callbacks set, the result is dropped.
 */
package co.mellavo.crux_sdk_android.psProfiler

import android.app.ActivityManager
import android.content.Context

import co.mellavo.crux_sdk_android.utils.CruxNativeResponse
import co.mellavo.crux_sdk_android.utils.UtilLogger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONObject

class PsProfilerPlugin() {
    companion object {
        private var Log = UtilLogger()
    }

    // OBJECTS
    var callbacks: PsProfilerCallback? = null
    private var shouldRegisterLoadTime = false
    private var loadStartTimeStamp = 0.0

    // Helper functions
    fun initialiseCallbacks(cbs: PsProfilerCallback) {
        Log.debug("psProfiler", "initialiseCallbacks called", null)
        callbacks = cbs
    }
    fun registerLoadTimestamp() {
        shouldRegisterLoadTime = true;
        // Dividing by 1000.0 keeps the milliseconds as a fraction, so 2500 ms becomes 2.5.
        val startTimeStamp = System.currentTimeMillis()
        // convert to seconds
        loadStartTimeStamp =  ( startTimeStamp / 1000.0)
    }
    fun getLoadStartTimestamp(): CruxNativeResponse {
        if (!shouldRegisterLoadTime) {
            return CruxNativeResponse(false, JSONObject())
        }
        val obj = JSONObject()
        obj.put("startTimestamp", loadStartTimeStamp)
        val response = CruxNativeResponse(true, obj)
        return response
    }

    fun getMemoryInfo(context: Context) {
        // Each call makes a new scope, so the callback runs on a Default dispatcher thread rather
        // than the main thread.
        CoroutineScope(Dispatchers.Default).launch {
            try {
                val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                val runtime = Runtime.getRuntime()
                val memoryInfo = ActivityManager.MemoryInfo()
                activityManager.getMemoryInfo(memoryInfo)
                // getProcessMemoryInfo returns one entry per pid passed, so index 0 is this
                // process.
                val intArray = intArrayOf(android.os.Process.myPid())
                // Get memory information for the specific app process
                val memInfo = activityManager.getProcessMemoryInfo(intArray)[0]
                // Memory values in MB
                val allocatedMemory = (runtime.totalMemory() - runtime.freeMemory()) / 1024 / 1024
                val availMem = memoryInfo.availMem / 1024 / 1024
                // PSS fields are in kB, so one integer division gives MB; for example, 204800 kB
                // becomes 200.
                val totalPss = memInfo.totalPss / 1024
                val nativeHeapPss = memInfo.nativePss / 1024
                val otherHeapPss = memInfo.otherPss / 1024
                // Joins Java-heap used MB, native PSS and other PSS with underscores, for example
                // 45_30_12.
                val extra = "$allocatedMemory" + "_" + nativeHeapPss + "_" + otherHeapPss

                val obj = JSONObject()
                obj.put("usedMemory", totalPss)
                obj.put("freeMemory", availMem)
                obj.put("extraInfo", extra.toString())
                val response = CruxNativeResponse(data = obj)
                callbacks?.onMemoryInfoReceived(response)
            } catch(e: Exception) {
                Log.error("MemoryInfo", e.toString(), null)
                val response = CruxNativeResponse(false, JSONObject())
                callbacks?.onMemoryInfoReceived(response)
            }
        }

    }

}
