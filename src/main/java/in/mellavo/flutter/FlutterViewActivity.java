/*
 * Full-screen Flutter activity that reuses the engine built by FlutterBridge instead of creating
 * its own. startActivity stores the data in a static field and starts the activity. When the
 * engine is configured for it, that stored string is sent over FlutterBridge's message channel.
 * Immersive mode is applied again whenever the window gains focus.
 */
package in.mellavo.flutter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.safedk.android.utils.Logger;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

public class FlutterViewActivity extends FlutterActivity {
    public static String FLUTTER_THEME = "green";
    /**
     * Holds the data from the latest startActivity call. A second launch before the first screen
     * configures its engine overwrites it.
     */
    static private String params;
    public static boolean isFlutterActivityOpened = false;

    @Override
    public FlutterEngine provideFlutterEngine(Context context) {
        Log.i(FlutterBridge.TAG, "About to send to flutter provideFlutterEngine - ");
        // Handing back the shared engine keeps this screen on the engine whose channels
        // FlutterBridge opened.
        return FlutterBridge.flutterEngine;
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        Log.i(FlutterBridge.TAG, "About to send to flutter 1 - ");
        // Sends the stored params each time FlutterActivity configures an engine for this screen.
        FlutterBridge.sendDataToFlutterModule(params, false);
    }

    public static void startActivity(Context context, String data) {
        // params is stored before the start request, so it is ready when the new activity
        // configures its engine.
        params = data;
        safedk_Context_startActivity(context,
                new Intent(context, FlutterViewActivity.class));

        // The flag is set when the start is requested, not when the screen appears.
        isFlutterActivityOpened = true;
        Log.i(FlutterBridge.TAG, "About to send to flutter - ");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i(FlutterBridge.TAG, "About to send to flutter start - ");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(FlutterBridge.TAG, "About to send to flutter resume - ");

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The flags are applied again each time focus returns, for example after a dialog closes.
        if (hasFocus) {
            hideSystemUI();

        }
    }

    private void hideSystemUI() {
        // Enables sticky immersive mode.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        // Set the content to appear under the system bars so that the
                        // content doesn't resize when the system bars hide and show.
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        // Hide navigation bar
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        // Hide status bar
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    public static void safedk_Context_startActivity(Context p0, Intent p1) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        // Logs a fixed debug line. With a null intent it returns without starting anything;
        // otherwise it starts the activity from the given context.
        if (p1 == null) {
            return;
        }
        p0.startActivity(p1);
    }
}
