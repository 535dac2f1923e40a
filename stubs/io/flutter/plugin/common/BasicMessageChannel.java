// Stand-in for Flutter's message channel (io.flutter.plugin.common.BasicMessageChannel): send encodes the message
// with the channel's codec and hands it to the messenger, which keeps it for Dart. getSentMessages reads back, decoded,
// what Dart would have received on this channel.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public final class BasicMessageChannel<T> {
    private final BinaryMessenger messenger;
    private final String name;
    private final MessageCodec<T> codec;

    public BasicMessageChannel(BinaryMessenger messenger, String name, MessageCodec<T> codec) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
    }

    public void send(T message) {
        messenger.send(name, codec.encodeMessage(message));
    }

    /** Dart's side: every message sent on this channel of this messenger so far, in order. */
    public List<T> getSentMessages() {
        List<T> messages = new ArrayList<>();
        for (ByteBuffer message : messenger.getSentMessages(name)) {
            messages.add(codec.decodeMessage(message));
        }
        return messages;
    }
}
