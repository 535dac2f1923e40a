/*
 * Holds one lazily created, lock-guarded ConfigProvider whose SDKConfig receives the
 * GlobalSettings passed to initialiseSDKConfig. That call must come before the first read of
 * instance, because the constructor copies g only once. A later call leaves an already built
 * config untouched.
 */
package co.mellavo.crux_sdk_android.configProvider

import co.mellavo.crux_sdk_android.utils.UtilLogger

class ConfigProvider {

    // MARK: - Crux VARIABLES
    var config: SDKConfig = SDKConfig(null)

    companion object {
        var Log = UtilLogger()
        var g: GlobalSettings? = null
            set(value) {
                field = value
            }
        private var shared: ConfigProvider? = null

        val instance: ConfigProvider
            get() = synchronized(this) {
                if (shared == null) {
                    shared = ConfigProvider()
                }
                shared!!
            }
        fun initialiseSDKConfig(g: GlobalSettings) {
            this.g = g
            Log.info(null, "initialiseSDKConfig Done", null)
        }
    }

    // MARK: - Methods
    init {
        // Without settings the error is only logged, and config keeps its null-built value.
        if (g == null) {
            Log.error(
                null, "You must call initialiseSDKConfig before accessing ConfigProvider.shared",
                null
            )
        } else {
            config.g = g!!
        }
    }
}
