// Stand-in for Flutter's message codec (io.flutter.plugin.common.MessageCodec): turns a message into the bytes sent
// to Dart and back.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

public interface MessageCodec<T> {
    ByteBuffer encodeMessage(T message);

    T decodeMessage(ByteBuffer message);
}
