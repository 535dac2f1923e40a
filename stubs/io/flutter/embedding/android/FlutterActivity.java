// Stand-in for Flutter's host activity (io.flutter.embedding.android.FlutterActivity): a plain Activity that on
// create takes the engine the subclass provides (or starts its own running main()) and lets the subclass configure
// it. No Dart UI is drawn here.
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FlutterEngine flutterEngine = provideFlutterEngine(this);
        if (flutterEngine == null) {
            flutterEngine = new FlutterEngine(this);
            flutterEngine.getDartExecutor().executeDartEntrypoint(DartExecutor.DartEntrypoint.createDefault());
        }
        configureFlutterEngine(flutterEngine);
    }

    /** The engine to show; null lets the activity start its own. */
    public FlutterEngine provideFlutterEngine(Context context) {
        return null;
    }

    /** Called once the engine is attached, for the subclass to set it up. */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }
}
