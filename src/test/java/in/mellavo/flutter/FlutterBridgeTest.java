/*
 * Checks, under Robolectric, the bridge between the game activity and one shared Flutter engine.
 * Each test starts the game through FlutterHost and then either drives FlutterBridge from the Java
 * side or sends a Dart method call through the host. It then checks the reply's result or status,
 * the messages sent towards Dart, the calls forwarded to Unity objects, files written to the
 * activity's folder, activities started and requests that reached the stub server.
 */
package in.mellavo.flutter;

import static in.mellavo.flutter.FlutterHost.args;
import static in.mellavo.flutter.FlutterHost.dart;
import static in.mellavo.flutter.FlutterHost.lastMessage;
import static in.mellavo.flutter.FlutterHost.messages;
import static in.mellavo.flutter.FlutterHost.unity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import library.SupportUserInfo;
import stubserver.StubServer;
import zalsalor.CUnityPlayerActivity;

/** The shared engine, its channels, and Dart's calls with their replies and effects. */
@RunWith(RobolectricTestRunner.class)
public class FlutterBridgeTest {

    private Activity activity;

    @Before
    public void start() throws Exception {
        activity = FlutterHost.startGame();
    }

    @Test
    public void engineIsCachedConfigSentAndTheScreenShowsRoutesOnIt() throws Exception {
        // The bridge's static engine and the cached one must be the same instance, not merely
        // equal engines.
        assertSame(FlutterBridge.flutterEngine, FlutterEngineCache.getInstance().get("ps_flutter_engine"));
        assertTrue(FlutterBridge.flutterEngine.getDartExecutor().isExecutingDart());
        // The engine starts once a process, at the first game start (of any of these tests): the config went first.
        JSONObject config = new JSONObject(messages().get(0));
        assertEquals("config", config.getString("route"));
        assertEquals("10", config.getString("g"));
        assertEquals("p7", config.getString("pi"));
        assertEquals("ann@mail.example", config.getString("email"));
        assertEquals("1700000000", config.getString("createdAt"));
        assertEquals("t7", config.getString("tr"));
        assertEquals("h7", config.getString("gi"));

        // The game's activity comes again: the channels stay on the one engine the screen shows.
        Activity again = Robolectric.buildActivity(CUnityPlayerActivity.class).setup().get();
        FlutterBridge.setActivity(again);
        FlutterBridge.sendStateToFlutterModule("pspn", "refresh");
        // The exact string compare depends on the key order route, then action.
        assertEquals("{\"route\":\"pspn\",\"action\":\"refresh\"}", lastMessage());

        FlutterBridge.sendDataToFlutterModule("{\"route\":\"quests\"}", true);
        // The count is taken after the send with true. Opening the screen then adds exactly one
        // message, the quests route.
        int before = messages().size();
        FlutterViewActivity screen = FlutterHost.openFlutterScreen(again);
        assertSame(FlutterBridge.flutterEngine, screen.provideFlutterEngine(screen));
        assertEquals(before + 1, messages().size());
        assertEquals("{\"route\":\"quests\"}", lastMessage());
    }

    @Test
    public void dartCallsGetTheirRepliesAndEffects() throws Exception {
        StubServer.start();
        // Requests already received are skipped, so only what this test's tracking call sends is
        // inspected.
        int sent = StubServer.received().size();

        assertEquals(1, dart("updateNameEmail", args("name", "Bo", "email", "bo@mail.example")).result);
        assertEquals("cn:Bo,ce:bo@mail.example,", read("supportUserInfo.dat"));

        assertEquals(1, dart("sendTrackingFlutter", args("k", "quests", "p", "open", "c", "daily", "o", "o1", "f", "f1", "g", "g1")).result);
        FlutterHost.waitUntil(() -> StubServer.received().size() > sent);
        StubServer.Request track = StubServer.received().get(sent);
        assertEquals("track.gameserver.example", track.host);
        String tr = new JSONObject(track.form("data")).getJSONObject("d").getString("tr");
        // The entry starts with t7, the tr value from the config, followed by k, p, c, o, f and g
        // in call order, and must end with "::1:^".
        assertTrue(tr, tr.startsWith("t7:quests:open:daily:o1:f1:g1::") && tr.endsWith("::1:^"));

        assertEquals(true, dart("mopub", args("a", "updateMopubConsentStatus", "optedOut", "false", "optReason", "pa")).result);
        // optedOut "false" reaches Unity as "true", joined to the reason by '$'.
        assertEquals("true$pa", unity("NativeCallbackManager", "UpdateUserConsent"));
        assertEquals(1, dart("data_privacy", "{\"dnsmpi\":1}").result);
        assertEquals("{\"dnsmpi\":1}", unity("NativeCallbackManager", "SendDataToCCPAv3"));

        MethodChannel.Reply toast = dart("showNativeToast", args("msg", "hi"));
        assertEquals(MethodChannel.Reply.SUCCESS, toast.status);
        assertNull(dart("initializeCustomView", null).result);
        FlutterHost.openFlutterScreen(activity);
        // Once initializeCustomView has been called, opening the screen leaves an empty string as
        // the last message.
        assertEquals("", lastMessage());
    }

    @Test
    public void pspnCallsGetTheirRepliesAndEffects() throws Exception {
        // A fake sibling package plus a launcher intent that resolves to it lets the package
        // manager answer both the installed check and the launch.
        PackageInfo sibling = new PackageInfo();
        sibling.packageName = "in.mellavo.wordtrip";
        shadowOf(activity.getPackageManager()).installPackage(sibling);
        Intent siblingLaunch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("in.mellavo.wordtrip");
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(siblingLaunch, resolve("in.mellavo.wordtrip", "Main"));

        // The list is split on '^', and one installed entry is enough for true.
        assertEquals(true, dart("areAnyOfTheAppsAvailable", args("listOfApps", "in.x.none^in.mellavo.wordtrip")).result);
        assertEquals(false, dart("areAnyOfTheAppsAvailable", args("listOfApps", "in.x.none")).result);
        // Bundle ids and game ids pair up by position: wordtrip is second in its list, so game id
        // "9" is returned.
        assertEquals(Arrays.asList("9"), dart("getInstalledApps", args("bundleIds", "in.x.none,in.mellavo.wordtrip", "gameIds", "3,9")).result);
        assertEquals(MethodChannel.Reply.SUCCESS, dart("updateQuestNotifs", null).status);

        MethodChannel.Reply interacted = dart("onPspnModuleInteracted", args("method", "HandleQuestClaim", "args", "{\"q\":2}"));
        // The method name picks the Unity method on PspnFlutterBridge, and the args string is
        // passed through unchanged.
        assertEquals("{\"q\":2}", unity("PspnFlutterBridge", "HandleQuestClaim"));
        assertEquals(MethodChannel.Reply.SUCCESS, interacted.status);

        assertNull(dart("launchAnotherApp", args("bundleId", "in.mellavo.wordtrip")).result);
        assertEquals("in.mellavo.wordtrip", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
        dart("launchAnotherApp", args("bundleId", "in.x.none"));
        // A package with no launcher starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());

        assertNull(dart("launchUrl", args("url", "https://help.example/faq")).result);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://help.example/faq"), view.getData());

        // A method name the bridge does not handle answers NOT_IMPLEMENTED rather than ERROR.
        assertEquals(MethodChannel.Reply.NOT_IMPLEMENTED, dart("noSuchMethod", null).status);
    }

    @Test
    public void callsWithoutWhatTheyNeedAnswerFalseOrError() throws Exception {
        // An unknown mopub action answers false, not an error.
        assertEquals(false, dart("mopub", args("a", "otherAction")).result);
        assertEquals(MethodChannel.Reply.ERROR, dart("data_privacy", null).status);
        // With the user context cleared, updateNameEmail can't write and the reply carries the
        // error message.
        SupportUserInfo.setContext(null);
        MethodChannel.Reply reply = dart("updateNameEmail", args("name", "Bo", "email", "bo@mail.example"));
        assertEquals(MethodChannel.Reply.ERROR, reply.status);
        assertTrue(reply.errorMessage.startsWith("User context must be initialized"));
    }

    private String read(String name) throws Exception {
        // Reads from the root of the files folder, where supportUserInfo.dat is written, not from
        // files/admon.
        return new String(Files.readAllBytes(new File(activity.getFilesDir(), name).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Package and class name are enough for the started intent's component to name the package.
     */
    private static ResolveInfo resolve(String pkg, String name) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = name;
        return info;
    }
}
