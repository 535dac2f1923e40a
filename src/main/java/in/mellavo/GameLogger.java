/*
 * Satisfies the SDK's IGameLogger by discarding every logged exception.
 */
package in.mellavo;

import co.mellavo.crux_sdk_android.interfaces.IGameLogger;

public class GameLogger implements IGameLogger {
    @Override
    public void logException(int level, String tag, String msg) {
    }
}
