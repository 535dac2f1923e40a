/*
 * Sends Controller's POST, GET and download calls through Volley to StubServer hosts, then checks
 * what reached UnityPlayer.messages and what the server received. Each test uses the activity that
 * LibraryRun starts and polls with unityGets and serverGets, which idle the main looper where
 * Volley delivers. Successful calls are checked from both sides: the request the server saw and
 * the JSON Unity got back. Failed calls are checked for the error fields Unity gets, and for what
 * the code leaves out.
 */
package library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.BitmapFactory;

import com.android.volley.RequestQueue;
import com.unity3d.player.UnityPlayer;

import in.mellavo.admon.unity.UnityGame;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;

import renlevia.Constants;
import stubserver.StubServer;

/** Game server requests and downloads go out through Volley to the stand-in server and reach Unity. */
@RunWith(RobolectricTestRunner.class)
public class ControllerTest extends LibraryRun {

    /**
     * Passed as the Controller's URL; the request is expected to reach host
     * prod.gameserver.example at path /wars/rest.
     */
    private static final String GAME_SERVER = "https://prod.gameserver.example/wars/rest";
    /**
     * Base URL for files that StubServer.putFile serves by host and path, such as
     * cdn.gameserver.example plus g2/words.json.
     */
    private static final String CDN = "https://cdn.gameserver.example/";

    @Test
    public void replyOfTheGameServerReachesUnity() throws Exception {
        String data = "{\"c\":\"game\",\"a\":\"heartbeat\",\"d\":{\"gid\":\"10\",\"pid\":\"p1\"}}";
        HashMap<String, String> map = new HashMap<>();
        map.put("data", data);

        // The last argument is JSON that comes back to Unity: requestId 7 here is read from
        // HandleResultFromAndroid's JSON below.
        new Controller(GAME_SERVER, activity)
                .sendHttpRequest("game", "heartbeat", map, true, "{\"requestId\":7}");

        // Unity gets the reply twice: with the request when it is parsed, then merged into info.
        JSONObject parsed = new JSONObject(unityGets("ConnectionController", "HandleRequestAndResultDataFromAndroid"));
        // Both messages are awaited before the server is checked, so the request has surely been
        // sent by then.
        JSONObject result = new JSONObject(unityGets("ConnectionController", "HandleResultFromAndroid"));

        // The body is form-encoded, so the quoted text is found in the decoded data field, which
        // serverGets also searches.
        StubServer.Request request = serverGets("prod.gameserver.example", "\"pid\":\"p1\"", 10);
        assertEquals("POST", request.method);
        assertEquals("/wars/rest", request.path);
        assertTrue(request.headers.get("Content-Type").get(0).startsWith("application/x-www-form-urlencoded"));
        assertEquals(data, request.form("data"));

        // The reply parsed with the request carries the HTTP status and error flag; a 200 must not
        // count as an HTTP error.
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
        // Both responses pass through JSONObject before comparison, so the two messages need only
        // hold the same JSON, not the same text.
        assertEquals(reply.toString(), new JSONObject(parsed.getString("response")).toString());
    }

    @Test
    public void refusedHeartbeatIsReportedToUnityAndResetsTheInterval() throws Exception {
        // The interval is set to 60 first, so a reset to Constants.HEARTBEAT_INTERVAL is visible
        // afterwards.
        SharedPreferences prefs = activity.getSharedPreferences(Constants.PREF, 0);
        prefs.edit().putLong(Constants.PREF_HEARTBEAT, 60).commit();
        HashMap<String, String> map = new HashMap<>();
        // Data that is not JSON gets a 400 from the server, which is the refusal this test needs.
        map.put("data", "not json");

        new Controller(GAME_SERVER, activity)
                .sendHttpRequest("game", "heartbeat", map, true, "{}");

        JSONObject error = new JSONObject(unityGets("ConnectionController", "HandleRequestAndResultDataFromAndroid"));
        assertEquals(400, error.getInt("responseCode"));
        assertTrue(error.getBoolean("isHttpError"));
        assertFalse(error.getBoolean("isNetworkError"));
        assertEquals("not json", error.getString("requestData"));
        // After the refused heartbeat the stored interval is back at Constants.HEARTBEAT_INTERVAL
        // instead of 60.
        assertEquals(Constants.HEARTBEAT_INTERVAL, prefs.getLong(Constants.PREF_HEARTBEAT, 0));
    }

    @Test
    public void downloadsAreSavedAndReportedToUnity() throws Exception {
        // A real 3 by 2 PNG, so that the saved file can be decoded and its width checked as 3.
        StubServer.putFile("cdn.gameserver.example", "g2/badge42.png", png(3, 2));
        StubServer.putFile("cdn.gameserver.example", "g2/words.json", "[\"cat\",\"dog\"]".getBytes());
        // This text must reach Unity unchanged as encryptedString; nothing here reads or decodes
        // it.
        StubServer.putFile("cdn.gameserver.example", "g2/list7.txt", "U2FsdGVkX1+abc".getBytes());
        Controller controller = new Controller(activity);

        controller.downloadImage(CDN + "g2/badge42.png", "{\"type\":\"badge\",\"badgeId\":\"42\"}");
        controller.sendFileDownloadRequest(CDN + "g2/words.json", "lists", "words", "{\"fileName\":\"words.json\"}");
        controller.sendHttpGetRequest(CDN + "g2/words.json", "lists", "peek", "i1");
        // This Controller takes the URL in its constructor; the three strings come back as
        // currentTs 1700000000, lt 7 and objectListIndex 2.
        new Controller(CDN + "g2/list7.txt", activity).sendHttpGetRequest("1700000000", "7", "2");

        JSONObject image = new JSONObject(unityGets("ConnectionController", "HandleImageDownloadResult"));
        // The file is named from the info's badgeId: badgeId 42 gives 42.png, not the URL's
        // badge42.png.
        assertEquals("42.png", image.getString("fileName"));
        assertTrue(image.getBoolean("nativeDownload"));
        File saved = new File(activity.getFilesDir(), "42.png");
        assertEquals(3, BitmapFactory.decodeFile(saved.getPath()).getWidth());

        // The file download is saved under the info's fileName, and Unity gets that name with the
        // controller and action it was sent with.
        JSONObject file = new JSONObject(unityGets("ConnectionController", "HandleFileDownloadResult"));
        assertEquals("words.json", file.getString("fileName"));
        assertEquals("lists", file.getString("controller"));
        assertEquals("words", file.getString("action"));
        assertEquals("[\"cat\",\"dog\"]", new String(Files.readAllBytes(new File(activity.getFilesDir(), "words.json").toPath())));

        // A plain GET hands the body back as response, along with the action and the info string
        // it was given.
        JSONObject get = new JSONObject(unityGets("ConnectionController", "HandleGetResultFromAndroid"));
        assertEquals("peek", get.getString("action"));
        assertEquals("i1", get.getString("info"));
        assertEquals("[\"cat\",\"dog\"]", get.getString("response"));

        JSONObject list = new JSONObject(unityGets("ConnectionController", "HandleEncryptedResultFromAndroid"));
        assertEquals("U2FsdGVkX1+abc", list.getString("encryptedString"));
        assertEquals("1700000000", list.getString("currentTs"));
        assertEquals("7", list.getString("lt"));
        assertEquals("2", list.getString("objectListIndex"));
        assertEquals(CDN + "g2/list7.txt", list.getString("url"));
    }

    @Test
    public void failedDownloadsReachUnityAsTheCodeReportsThem() throws Exception {
        String info = "{\"type\":\"avatar\"}";
        Controller controller = new Controller(activity);
        AtomicBoolean missingFileDone = new AtomicBoolean();
        // No Unity message marks the missing file's end, so a finished listener on the private
        // Volley queue flags it instead.
        Field queue = Controller.class.getDeclaredField("queue");
        queue.setAccessible(true);
        ((RequestQueue) queue.get(controller)).addRequestFinishedListener(r -> {
            // Only the missing.json request sets the flag; the other two failures are awaited
            // through their Unity messages.
            if (r.getUrl().endsWith("missing.json")) missingFileDone.set(true);
        });

        controller.sendFileDownloadRequest(CDN + "g2/missing.json", "lists", "words", "{\"fileName\":\"missing.json\"}");
        controller.downloadImage(CDN + "g2/missing.png", info);
        new Controller(CDN + "g2/missing.txt", activity).sendHttpGetRequest("1700000001", "7", "3");

        // Unity gets the image's info back unchanged, without a file name.
        assertEquals(info, unityGets("ConnectionController", "HandleImageDownloadResult"));
        // A missing encrypted list reaches Unity as a 404 HTTP error that is not a network error,
        // with the URL and timestamp it was requested with.
        JSONObject error = new JSONObject(unityGets("ConnectionController", "HandleEncryptedResultErrorFromAndroid"));
        assertEquals(404, error.getInt("responseCode"));
        assertTrue(error.getBoolean("isHttpError"));
        assertFalse(error.getBoolean("isNetworkError"));
        assertEquals(CDN + "g2/missing.txt", error.getString("url"));
        assertEquals("1700000001", error.getString("currentTs"));
        // A missing file is not saved and, as the code has it, not reported, once Volley has delivered its 404.
        UnityGame.await(missingFileDone::get);
        // This is checked only after Volley has finished the request, so an absent file cannot be
        // a download still in flight.
        assertFalse(new File(activity.getFilesDir(), "missing.json").exists());
        // The list is locked, as the other readers of UnityPlayer.messages lock it, while the test
        // scans it for any file-download result.
        synchronized (UnityPlayer.messages) {
            for (String[] m : UnityPlayer.messages) assertFalse(m[1].equals("HandleFileDownloadResult"));
        }
    }

    /**
     * Draws a blank ARGB image with ImageIO on the JVM and returns its PNG bytes.
     */
    private static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", out);
        return out.toByteArray();
    }
}
