package library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;

import renlevia.Constants;
import stubserver.StubServer;
import zalsalor.CUnityPlayerActivity;

/** G1: a game server request goes out through Volley to the stand-in server and its reply reaches Unity. */
@RunWith(RobolectricTestRunner.class)
public class ControllerTest {

    private static final String GAME_SERVER = "https://prod.gameserver.example/wars/rest";

    private Activity activity;

    @Before
    public void start() throws Exception {
        StubServer.start();
        // The game's activity, as Unity runs it: Unity makes the Controller with it.
        activity = Robolectric.buildActivity(CUnityPlayerActivity.class).setup().get();
    }

    @Test
    public void replyOfTheGameServerReachesUnity() throws Exception {
        int sentBefore = StubServer.received().size();
        int messagesBefore = messageCount();
        String data = "{\"c\":\"game\",\"a\":\"heartbeat\",\"d\":{\"gid\":\"10\",\"pid\":\"p1\"}}";
        HashMap<String, String> map = new HashMap<>();
        map.put("data", data);

        new Controller(GAME_SERVER, activity)
                .sendHttpRequest("game", "heartbeat", map, true, "{\"requestId\":7}");

        // Unity gets the reply twice: with the request when it is parsed, then merged into info.
        JSONObject parsed = new JSONObject(waitForMessage("HandleRequestAndResultDataFromAndroid", messagesBefore));
        JSONObject result = new JSONObject(waitForMessage("HandleResultFromAndroid", messagesBefore));

        List<StubServer.Request> received = StubServer.received();
        assertEquals(sentBefore + 1, received.size());
        StubServer.Request request = received.get(sentBefore);
        assertEquals("prod.gameserver.example", request.host);
        assertEquals("POST", request.method);
        assertEquals("/wars/rest", request.path);
        assertTrue(request.headers.get("Content-Type").get(0).startsWith("application/x-www-form-urlencoded"));
        assertEquals(data, request.form("data"));

        assertEquals(200, parsed.getInt("responseCode"));
        assertFalse(parsed.getBoolean("isHttpError"));
        assertEquals("game", parsed.getString("c"));
        assertEquals("heartbeat", parsed.getString("a"));
        assertEquals(GAME_SERVER, parsed.getString("reqUrl"));
        assertEquals(data, parsed.getString("requestData"));

        assertEquals(7, result.getInt("requestId"));
        assertEquals("game", result.getString("c"));
        assertEquals("heartbeat", result.getString("a"));
        assertEquals(GAME_SERVER, result.getString("reqUrl"));
        JSONObject reply = new JSONObject(result.getString("response"));
        assertTrue(reply.getBoolean("s"));
        assertEquals("game", reply.getString("c"));
        assertEquals("heartbeat", reply.getString("a"));
        assertEquals("p1", reply.getJSONObject("d").getString("pid"));
        assertEquals(reply.toString(), new JSONObject(parsed.getString("response")).toString());
    }

    @Test
    public void refusedHeartbeatIsReportedToUnityAndResetsTheInterval() throws Exception {
        SharedPreferences prefs = activity.getSharedPreferences(Constants.PREF, 0);
        prefs.edit().putLong(Constants.PREF_HEARTBEAT, 60).commit();
        int messagesBefore = messageCount();
        HashMap<String, String> map = new HashMap<>();
        map.put("data", "not json");

        new Controller(GAME_SERVER, activity)
                .sendHttpRequest("game", "heartbeat", map, true, "{}");

        JSONObject error = new JSONObject(waitForMessage("HandleRequestAndResultDataFromAndroid", messagesBefore));
        assertEquals(400, error.getInt("responseCode"));
        assertTrue(error.getBoolean("isHttpError"));
        assertFalse(error.getBoolean("isNetworkError"));
        assertEquals("not json", error.getString("requestData"));
        assertEquals(Constants.HEARTBEAT_INTERVAL, prefs.getLong(Constants.PREF_HEARTBEAT, 0));
    }

    private static int messageCount() {
        synchronized (UnityPlayer.messages) {
            return UnityPlayer.messages.size();
        }
    }

    /** Runs the main looper, where Volley delivers, until ConnectionController.method arrives after index from. */
    private static String waitForMessage(String method, int from) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (UnityPlayer.messages) {
                for (int i = from; i < UnityPlayer.messages.size(); i++) {
                    String[] m = UnityPlayer.messages.get(i);
                    if (m[0].equals("ConnectionController") && m[1].equals(method)) return m[2];
                }
            }
            Thread.sleep(20);
        }
        assertNotNull("Unity got no ConnectionController." + method, null);
        return null;
    }
}
