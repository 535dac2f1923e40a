package co.mellavo.crux_sdk_android.configProvider

import co.mellavo.crux_sdk_android.interfaces.IGameLogger

public class GameLogger {
    companion object {


        /**
         * Single process-wide slot: setLogger replaces any earlier logger, and getLogger returns
         * null until one is set or after reset.
         */
        private var gameLogger: IGameLogger? = null

        /** Sets the logger implementation */
        @JvmStatic
        fun setLogger(logger: IGameLogger) {
            gameLogger = logger
        }

        /** Returns the logger, if set */
        @JvmStatic
        fun getLogger(): IGameLogger? {
            return gameLogger
        }

        /** Clears the logger */
        @JvmStatic
        fun reset() {
            gameLogger = null
        }
    }
}
