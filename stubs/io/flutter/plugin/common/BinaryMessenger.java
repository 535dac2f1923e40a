// Stand-in for Flutter's messenger between the native side and Dart (io.flutter.plugin.common.BinaryMessenger).
// No Dart runs here: the messenger keeps what the native side sends on each channel, and the handler set for each
// method channel, so that a run can play Dart's part.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;
import java.util.List;

public interface BinaryMessenger {

    /** A message from the native side to Dart on the named channel. */
    void send(String channel, ByteBuffer message);

    /** The messages sent so far on the named channel, in order, as Dart receives them. */
    List<ByteBuffer> getSentMessages(String channel);

    /** The handler that answers Dart's method calls on the named channel; null removes it. */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    MethodChannel.MethodCallHandler getMethodCallHandler(String channel);
}
