/*
 * Lets callers receive the memory readings that PsProfilerPlugin delivers, including failure
 * responses.
 */
package co.mellavo.crux_sdk_android.psProfiler

import co.mellavo.crux_sdk_android.utils.CruxNativeResponse

abstract class PsProfilerCallback {
    abstract fun onMemoryInfoReceived(response: CruxNativeResponse)
}
