// Stand-in for the Flutter engine's Dart executor (io.flutter.embedding.engine.dart.DartExecutor), also the engine's
// messenger. No Dart runs here: it records the entrypoint it was asked to run, keeps each message the native side sends
// per channel, and the method-call handler set per channel, for a run to play Dart's part.
package io.flutter.embedding.engine.dart;

import android.util.Log;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DartExecutor implements BinaryMessenger {
    private static final String TAG = "DartExecutor";

    private volatile DartEntrypoint entrypoint;
    private final Map<String, List<ByteBuffer>> sentMessages = new HashMap<>();
    private final Map<String, MethodChannel.MethodCallHandler> methodCallHandlers = new ConcurrentHashMap<>();

    /** Runs the entrypoint once; a second request while Dart runs is ignored, as the engine does. */
    public void executeDartEntrypoint(DartEntrypoint dartEntrypoint) {
        if (entrypoint != null) {
            Log.w(TAG, "Attempted to run a DartExecutor that is already running.");
            return;
        }
        entrypoint = dartEntrypoint;
        Log.i(TAG, "Executing Dart entrypoint: " + dartEntrypoint.dartEntrypointFunctionName);
    }

    public boolean isExecutingDart() {
        return entrypoint != null;
    }

    @Override
    public void send(String channel, ByteBuffer message) {
        synchronized (sentMessages) {
            List<ByteBuffer> messages = sentMessages.get(channel);
            if (messages == null) {
                messages = new ArrayList<>();
                sentMessages.put(channel, messages);
            }
            messages.add(message);
        }
    }

    @Override
    public List<ByteBuffer> getSentMessages(String channel) {
        synchronized (sentMessages) {
            List<ByteBuffer> messages = sentMessages.get(channel);
            return messages == null ? new ArrayList<>() : new ArrayList<>(messages);
        }
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            methodCallHandlers.remove(channel);
        } else {
            methodCallHandlers.put(channel, handler);
        }
    }

    @Override
    public MethodChannel.MethodCallHandler getMethodCallHandler(String channel) {
        return methodCallHandlers.get(channel);
    }

    public static class DartEntrypoint {
        public final String dartEntrypointFunctionName;

        public DartEntrypoint(String dartEntrypointFunctionName) {
            this.dartEntrypointFunctionName = dartEntrypointFunctionName;
        }

        /** The app's main() function. */
        public static DartEntrypoint createDefault() {
            return new DartEntrypoint("main");
        }
    }
}
