package in.mellavo.flutter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.fenrera.wordpal.pspn.XPromoUtil;
import com.unity3d.player.UnityPlayer;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StringCodec;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import in.mellavo.GameSpecific;
import library.SupportUserInfo;
import library.User;
import renlevia.Util;
import zalsalor.CUnityPlayerActivity;

/**
 * The game's part for the Flutter, privacy and cross-promo tests (its activity, the player file it writes and its
 * start-up calls) and Dart's part, on the engine that FlutterViewActivity shows.
 */
public final class FlutterHost {
    public static final String PLAYER = "refId:p7,name:Ann,email:ann@mail.example,created:1700000000,trackingRefId:t7,gi:h7,syncId:s7,";

    private FlutterHost() {
    }

    /** Launches the game and makes its start-up calls; statics that other tests left go first. */
    public static Activity startGame() throws Exception {
        synchronized (UnityPlayer.messages) {
            UnityPlayer.messages.clear();
        }
        Util.setContext(null);
        Activity activity = Robolectric.buildActivity(CUnityPlayerActivity.class).setup().get();
        write(activity, "playerInfo2.txt", PLAYER);
        User.setContext(activity);
        SupportUserInfo.setContext(activity);
        GameSpecific.setActivity(activity);
        XPromoUtil.setActivity(activity);
        FlutterBridge.setActivity(activity);
        return activity;
    }

    public static void write(Activity activity, String name, String content) throws Exception {
        Files.write(new File(activity.getFilesDir(), name).toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /** What Dart has received on the message channel, in order. */
    public static List<String> messages() {
        return new BasicMessageChannel<>(FlutterBridge.flutterEngine.getDartExecutor(), "in.mellavo.flutter.message",
                StringCodec.INSTANCE).getSentMessages();
    }

    public static String lastMessage() {
        List<String> all = messages();
        return all.get(all.size() - 1);
    }

    /** Dart's arguments: key, value, key, value... */
    public static Map<String, Object> args(Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) map.put((String) keyValues[i], keyValues[i + 1]);
        return map;
    }

    /** Dart calls method on the method channel. */
    public static MethodChannel.Reply dart(String method, Object arguments) {
        MethodChannel.Reply reply = new MethodChannel(FlutterBridge.flutterEngine.getDartExecutor(), "in.mellavo.flutter.method")
                .invokeFromDart(method, arguments);
        shadowOf(Looper.getMainLooper()).idle();
        return reply;
    }

    /** Android opens the screen the code asked for: the next started activity, which must be FlutterViewActivity. */
    public static FlutterViewActivity openFlutterScreen(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !FlutterViewActivity.class.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("FlutterViewActivity was not started: " + intent);
        }
        return Robolectric.buildActivity(FlutterViewActivity.class, intent).setup().get();
    }

    /** The text of the last message the game got on object.method, or null. */
    public static String unity(String object, String method) {
        synchronized (UnityPlayer.messages) {
            for (int i = UnityPlayer.messages.size() - 1; i >= 0; i--) {
                String[] m = UnityPlayer.messages.get(i);
                if (m[0].equals(object) && m[1].equals(method)) return m[2];
            }
        }
        return null;
    }

    /** Runs the main looper until done holds, for up to 10 s. */
    public static void waitUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }
}
