// Stand-in for the Flutter engine (io.flutter.embedding.engine.FlutterEngine). No Dart runs here; the engine holds
// its Dart executor, which is also the messenger its channels use.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public FlutterEngine(Context context) {
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
