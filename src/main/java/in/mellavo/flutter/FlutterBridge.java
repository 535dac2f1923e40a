/*
 * Owns one process-wide Flutter engine and the two platform channels that link native Android code
 * to the Dart module. setActivity must run first: it stores the activity, creates the engine once,
 * starts the default Dart entrypoint, caches the engine under FLUTTER_ENGINE_ID and then opens the
 * channels. Outgoing strings, mostly JSON with a "route" key, go over the string message channel.
 * Incoming method calls are dispatched by name to native helpers, and names not matched here are
 * passed on to PSPNFlutterBridge. All state is static, so every caller shares the same engine,
 * activity and channels.
 */
package in.mellavo.flutter;

import android.app.Activity;
import android.util.Log;

import com.fenrera.wordpal.PrivacyPolicy;

import in.mellavo.common.PSPrivacy;
import co.mellavo.crux_sdk_android.compliance.CompliancePlugin;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StringCodec;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import library.SupportUserInfo;
import library.Track;
import library.User;

import org.json.JSONObject;

public class FlutterBridge {
    /**
     * Key under which Initialize puts the engine into FlutterEngineCache and initializeChannels
     * reads it back, so both must use this same value.
     */
    static final String FLUTTER_ENGINE_ID = "ps_flutter_engine";
    /**
     * Set once by setActivity and handed to FlutterViewActivity through provideFlutterEngine, so
     * the screen runs on the engine the channels were opened on.
     */
    public static FlutterEngine flutterEngine;

    // Message/method channel ids.
    private static final String FLUTTER_MESSAGE_CHANNEL = "in.mellavo.flutter.message";
    private static final String FLUTTER_METHOD_CHANNEL = "in.mellavo.flutter.method";

    //Created channels
    private static MethodChannel _methodChannel;
    private static BasicMessageChannel<String> _messageChannel;

    //activity
    public static Activity activity;

    //flags
    private static boolean _isInternetConnected = true;
    /**
     * Guards every outgoing send. It turns true only near the end of initializeChannels and stays
     * false if setActivity was never called.
     */
    private static Boolean _channelsInitialized = false;

    public static final String TAG = "FlutterBridge";

    /**
     * The first call builds the engine and caches it; a later call only takes the new activity, so
     * that the channels stay on the engine FlutterViewActivity shows.
     */
    public static void setActivity(Activity newActivity) {
        Log.i(TAG, "flutter - engine is initialized from Java");
        // The activity is replaced before the early return, so later launches and UI-thread posts
        // use the newest activity even when the engine already exists.
        activity = newActivity;

        if (flutterEngine != null)
            return;
        flutterEngine = new FlutterEngine(activity);
        //Start executing Dart code in the FlutterEngine.
        Initialize();
    }

    private static void Initialize() {
        // Dart starts before the engine is cached. initializeChannels then reads the engine back
        // from the cache, so the put must come before that call.
        flutterEngine.getDartExecutor()
                .executeDartEntrypoint(
                        DartExecutor.DartEntrypoint.createDefault());

        // Cache the FlutterEngine
        FlutterEngineCache
                .getInstance()
                .put(FLUTTER_ENGINE_ID, flutterEngine);

        //Once cached initialize channels
        initializeChannels();
    }


    public static void sendDataToFlutterModule(final String data, boolean launchFlutterActivity) {
        // Before the channels exist the data is dropped with no log and no error, even when a
        // launch was asked for.
        if (!_channelsInitialized) {
            return;
        }

        // Launching hands the data to FlutterViewActivity, which stores it and sends it back
        // through this method once its engine is configured.
        if (launchFlutterActivity) {
            FlutterViewActivity.startActivity(activity, data);
        } else {
            // The send is posted to the main thread, as Flutter platform channels require, so
            // callers may use this method from any thread.
            activity.runOnUiThread(() -> _messageChannel.send(data));
        }
    }

    public static void sendDataToFlutterModule(final String data, boolean launchFlutterActivity, boolean forceFlutterView) {
        sendDataToFlutterModule(data,launchFlutterActivity);
    }

    /**
     * Builds a JSON object with the keys route and action and sends it without opening the Flutter
     * screen; it is dropped if the channels are not ready.
     */
    public static void sendStateToFlutterModule(String route, String action) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("route", route);
            obj.put("action", action);
        } catch (Exception e) {
        }
        sendDataToFlutterModule(obj.toString(), false);
    }

    /**
     * Returns false if no engine exists yet and true once the channels exist. A repeat call
     * returns true without rebuilding the handler or resending the config message.
     */
    private static Boolean initializeChannels() {
        if(flutterEngine==null)
        {
            Log.e(TAG, "Channels being initialized before FlutterEngine, ensure FlutterBridge.setActivity is called first");
            return false;
        }
        Log.i(TAG, "Attempting to initialize flutter channels");
        if (_channelsInitialized) {
            return true;
        }
        FlutterEngineCache engineCache = FlutterEngineCache.getInstance();

        FlutterEngine flutterEngine = engineCache.get(FlutterBridge.FLUTTER_ENGINE_ID);
        // Assign method and message channels
        DartExecutor executor = flutterEngine.getDartExecutor();
        _methodChannel = new MethodChannel(executor, FLUTTER_METHOD_CHANNEL);
        _messageChannel = new BasicMessageChannel<>(executor, FLUTTER_MESSAGE_CHANNEL, StringCodec.INSTANCE);

        // Branches with a try block turn a thrown exception into an error reply with code
        // "Exception" and the exception message, so the Dart call still gets an answer.
        _methodChannel.setMethodCallHandler((call, result) -> {
            String method = call.method;
            Log.i(TAG, "On method call triggered:" + method);
            switch (method) {
                case "initializeCustomView":
                    // Opens the Flutter screen with an empty string, which FlutterViewActivity
                    // later sends over the message channel when it configures the engine.
                    FlutterViewActivity.startActivity(FlutterBridge.activity, "");
                    result.success(null);
                    break;
                case "updateNameEmail":
                    String name = call.argument("name");
                    String email = call.argument("email");
                    try {
                        SupportUserInfo.get();
                        SupportUserInfo.updateNameEmail(name, email);
                        result.success(1);
                    } catch (Exception e) {
                        result.error("Exception", e.getMessage(), null);
                    }
                    break;
                case "updateAgeRange":
                    String min = call.argument("cmin");
                    String max = call.argument("cmax");
                    try {
                        PrivacyPolicy.updateAgeRange(min, max);
                        result.success(1);
                    } catch (Exception e) {
                        result.error("Exception", e.getMessage(), null);
                    }
                    break;
                case "acceptPrivacyPolicy":
                    try {
                        PrivacyPolicy.acceptPrivacyPolicy();
                        result.success(1);
                    } catch (Exception e) {
                        result.error("Exception", e.getMessage(), null);
                    }
                    break;
                case "updateChosenCountry":
                    String countryCode = call.argument("cc");
                    try {
                        PrivacyPolicy.updateChosenCountry(countryCode);
                        result.success(1);
                    } catch (Exception e) {
                        result.error("Exception", e.getMessage(), null);
                    }
                    break;

                case "openPrivacySettings":
                    TryShowCMPSecondScreen(result);
                    break;

                case "sendTrackingFlutter":
                    String k = call.argument("k");
                    String p = call.argument("p");
                    String c = call.argument("c");
                    String o = call.argument("o");
                    String f = call.argument("f");
                    String g = call.argument("g");
                    try {
                        Track.trackCounterImmediate(k, p, c, o, f, g, "", "1", "");
                        result.success(1);
                    } catch (Exception e) {
                        result.error("Exception", e.getMessage(), null);
                    }
                    break;

                case "mopub":
                    boolean isMopub = PSPrivacy.handleMoPubDartCall(call);
                    Log.i(TAG, "Handling dart call for mopub:" +isMopub);
                    result.success(isMopub);
                    break;

                case "data_privacy":
                    try{
                        // The whole arguments object is passed in its toString form. With no
                        // arguments this throws, and the catch sends an error reply.
                        PSPrivacy.sendDataPrivacyStatesToGame(call.arguments.toString());
                        result.success(1);
                    }catch (Exception e)
                    {
                        result.error("Exception", e.getMessage(), null);
                    }
                    break;

                case "showNativeToast": {
                    String msg = call.argument("msg");
                    result.success(null);
                    break;
                }
                default:
                    //If not handled by this, check if it is handled by PSPN channel.
                    boolean pspnHandlerResponse = PSPNFlutterBridge.handleDartCall(call,result);
                    if(!pspnHandlerResponse)
                        result.notImplemented();
                    break;
                    }
        });

        //Channels initialized successfully :)
        _channelsInitialized = true;

        // The flag is set before this config message because sendDataToFlutterModule drops
        // everything while it is false. The message carries route "config", the fixed g and c
        // values and the current user's fields, each made a string by concatenation with "".
        String route = "config";
        JSONObject obj = new JSONObject();
        try {
            User user = User.get();
            obj.put("route", route);
            obj.put("g", "" + 10);
            obj.put("c", "" + 0);
            obj.put("pi", "" + user.getPsId());
            obj.put("email", "" + user.getEmail());
            obj.put("createdAt", "" + user.getCreated());
            obj.put("tr", "" + user.getTrackingId());
            obj.put("gi", "" + user.getGameUserInfoHash());
        } catch (Exception e) {
        }
        // If User.get or any put throws, the catch leaves the object holding the keys put so far,
        // and that partial object is still sent.
        sendDataToFlutterModule(obj.toString(), false);

        return true;
    }

    /**
     * Closes the Flutter app, then shows the consent second layer 100 ms later on a one-off
     * scheduler thread. Calling shutdown right after schedule still lets the delayed task run and
     * then ends the thread. The success reply goes out once the task is scheduled, before the
     * screen appears. Errors thrown inside the delayed task are not seen by this catch.
     */
    private static void TryShowCMPSecondScreen(MethodChannel.Result result)
    {
        try{
            //Close the flutter app first.
            SupportUserInfo.closeFlutterApp();

            //Show CMP second screen after small duration.
            ScheduledExecutorService service = Executors.newSingleThreadScheduledExecutor();
            service.schedule(() -> new CompliancePlugin().showCMPSecondLayer(activity), 100, TimeUnit.MILLISECONDS);
            service.shutdown();

            result.success(1);

        }catch (Exception e)
        {
            Log.e(TAG,"Failed to show privacy settings!",e);
            result.error("Exception", e.getMessage(), null);
        }
    }
}
