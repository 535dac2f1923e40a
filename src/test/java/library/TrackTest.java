/*
 * Sends one counter through Track to the tracking server and checks the posted data. It then polls
 * the log under Constants.TAG until Track's reply handler logs that it saved the sync. The
 * tracking and gps ids come from the player file written first.
 */
package library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import renlevia.Constants;
import stubserver.StubServer;

/** A tracking counter goes to the tracking server, and the server's reply comes back to Track.respHandler. */
@RunWith(RobolectricTestRunner.class)
public class TrackTest extends LibraryRun {

    @Test
    public void counterReachesTheTrackingServerAndItsReplyTheHandler() throws Exception {
        // Supplies tracking id t9 and gps id gps1, which the posted data must carry.
        gameWrites("playerInfo2.txt", "refId:p1,trackingRefId:t9,gpsid:gps1,");
        User.setContext(activity);
        Track.setContext(activity);

        Track.trackCounterImmediate("local", "sent", "g 1", "D1", "player", "text", "1700000000123", "", "");

        // The counter's fields are joined by colons after the tracking id; the space in "g 1" is
        // sent as "g-1".
        StubServer.Request request = serverGets("track.gameserver.example", "t9:local:sent:g-1:D1:player:text:1700000000123:", 10);
        assertEquals("POST", request.method);
        assertEquals("/tracking/rest", request.path);
        // The form's data field is JSON with controller track, action sync and the details under
        // d.
        JSONObject data = new JSONObject(request.form("data"));
        assertEquals("track", data.getString("c"));
        assertEquals("sync", data.getString("a"));
        JSONObject d = data.getJSONObject("d");
        assertEquals("t9", d.getString("rid"));
        assertEquals("gps1", d.getString("gps"));
        assertEquals("10", d.getString("gid"));

        // The tid the request carried is the id that the handler's log line must name.
        String handled = "Tracking sync saved 1 for id " + d.getString("tid");
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // ShadowLog keeps the log, so the handler's line is visible once the looper has
            // delivered the reply.
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Constants.TAG)) {
                if (item.msg.equals(handled)) return;
            }
            Thread.sleep(20);
        }
        // Reached only when no matching line appears within 10 s.
        fail("Track.respHandler got no reply: " + handled);
    }
}
