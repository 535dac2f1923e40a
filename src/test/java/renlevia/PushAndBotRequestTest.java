/*
 * Tests notifications built from server data: bot requests triggered by alarms, push messages, and
 * contact pictures fetched from a StubServer. Each test writes the game's files, schedules or
 * pushes a payload, then checks the stub server's request log, the posted notifications and the
 * saved preferences. Network work runs asynchronously, so results are awaited with waitFor before
 * the assertions. A visible game receives pushes through Unity's NotifClickReceiver; after
 * hideGame the same payloads become notifications.
 */
package renlevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

import stubserver.StubServer;

/** Bot requests from alarms, push messages, and the pictures they fetch from the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PushAndBotRequestTest extends GameRun {

    /**
     * Bot profile id sent as oppFbId in the bot payloads.
     */
    private static final String BOT = "BOT_PROFILE_friendly_12";
    /**
     * Base URL that the bot alarm entries point to; the stub server records the POSTs under its
     * host and path.
     */
    private static final String BOT_SERVER = "https://prod.gameserver.example/wars/bot/";

    /**
     * Reads a drawable from the project so the stub server has real image bytes to serve.
     */
    private static byte[] picture() throws Exception {
        return Files.readAllBytes(Paths.get("src/main/res/drawable/bot.png"));
    }

    /**
     * True once any recorded request matches the method, host and path exactly, query included.
     */
    private static boolean serverGot(String method, String host, String path) {
        for (StubServer.Request r : StubServer.received()) {
            if (r.method.equals(method) && r.host.equals(host) && r.path.equals(path)) return true;
        }
        return false;
    }

    @Test
    public void botAlarmsSendTheirRequestsAndPostInvitesChatsAndHelpRequests() throws Exception {
        // Started first, because the bot alarms send their requests as soon as they fire.
        StubServer.start();
        // The picture is served at /tmp/p7_3.jpg, the path fetched later for the entry with refid
        // p7 and picture id 3.
        StubServer.putFile("cdn.wordgame.example", "/tmp/p7_3.jpg", picture());
        // botNotifInfo.txt holds '|'-separated objects: the mpbot settings and count, the start
        // URL under MPGAME_0, the invite data under MPGAME_INFO_1, and the help URL under MCBOT_0.
        gameWrites("botNotifInfo.txt", "{\"mpbotCheckTime\":\"100\",\"maxmpbotGames\":\"3\",\"mpbotGames\":\"0\"}"
                + "|{\"MPGAME_0\":\"" + BOT_SERVER + "start?u=s1\"}"
                + "|{\"MPGAME_INFO_1\":\"{\\\"oppName\\\":\\\"Robo\\\",\\\"oppFbId\\\":\\\"" + BOT + "\\\",\\\"gameId\\\":\\\"g2\\\","
                + "\\\"word\\\":\\\"cat\\\",\\\"score\\\":\\\"12\\\"}\"}"
                + "|{\"MCBOT_0\":\"" + BOT_SERVER + "help?u=s1\"}");
        gameWrites("msgCenterBotNotif.txt", "{\"data\":[{\"refid\":\"p7\",\"oppFbId\":\"\",\"oppName\":\"Kim Lee\",\"oppPicId\":\"3\"}]}");
        hideGame();

        // MP_BOT_GAME_START is fired twice; between them the two firings POST the start URL and
        // post the invite from MPGAME_INFO_1, leaving mpBotGameRequestIndex and mpbotGames at 2.
        gameSchedules(-1, "", "", "app_icon", "{\"notifType\":\"MP_BOT_GAME_START\"}");
        fire(-1);
        gameSchedules(-1, "", "", "app_icon", "{\"notifType\":\"MP_BOT_GAME_START\"}");
        fire(-1);
        // A chat alarm's data field is the URL it POSTs to.
        gameSchedules(41, "", "", "app_icon", "{\"notifType\":\"chat\",\"data\":\"" + BOT_SERVER + "chat?u=s1\"}");
        fire(41);
        // BOT_MSG_CENTER_REQUEST POSTs the MCBOT_0 help URL and moves mpBotMsgCenterRequestIndex
        // to 1.
        gameSchedules(42, "", "", "app_icon", "{\"notifType\":\"BOT_MSG_CENTER_REQUEST\"}");
        fire(42);
        // All three POSTs are sent asynchronously, so the test waits until each appears.
        waitFor(() -> serverGot("POST", "prod.gameserver.example", "/wars/bot/start?u=s1")
                && serverGot("POST", "prod.gameserver.example", "/wars/bot/chat?u=s1")
                && serverGot("POST", "prod.gameserver.example", "/wars/bot/help?u=s1"));
        assertTrue(shown(shownAs(6)), shown(shownAs(6)).matches(".*Robo invited you to play\\.\\|.*\\|C\\|A\\|T\\|12\\|"));
        SharedPreferences prefs = app.getSharedPreferences("palprefs", 0);
        assertEquals(2, prefs.getInt("mpBotGameRequestIndex", 0));
        // mpbotGames is read back as a long.
        assertEquals(2, prefs.getLong("mpbotGames", 0));
        assertEquals(1, prefs.getInt("mpBotMsgCenterRequestIndex", 0));

        // chat_v2 carries the chat as nested JSON; the name is cut to its first word, "Robo Bot"
        // to "Robo", and the "Robo: " prefix is stripped from the message, leaving "Hello!".
        gameSchedules(43, "", "", "app_icon", "{\"notifType\":\"chat_v2\",\"data\":\"{\\\"oppName\\\":\\\"Robo Bot\\\","
                + "\\\"oppFbId\\\":\\\"" + BOT + "\\\",\\\"refId\\\":\\\"%BOT%r9\\\",\\\"message\\\":\\\"Robo: Hello!\\\"}\"}");
        fire(43);
        assertTrue(shown(shownAs(3)), shown(shownAs(3)).matches(".*Robo sent you a message\\|.*\\|Hello!\\|"));

        // The V2 message-center request builds its notification from msgCenterBotNotif.txt after
        // downloading the picture, so it appears later on channel 5, with the first word of the
        // name, a large icon, and msgCenterBotIndex set to 1.
        gameSchedules(44, "", "", "app_icon", "{\"notifType\":\"BOT_MSG_CENTER_REQUEST_V2\"}");
        fire(44);
        waitFor(() -> shownAs(5) != null);
        assertEquals("WordWars|Kim needs your help. Check now!|", shown(shownAs(5)));
        assertNotNull(shownAs(5).getLargeIcon());
        assertTrue(serverGot("GET", "cdn.wordgame.example", "/tmp/p7_3.jpg"));
        assertEquals(1, prefs.getInt("msgCenterBotIndex", 0));
    }

    @Test
    public void pushGoesToTheVisibleGameOrBecomesANotification() throws Exception {
        // A tracking id unique to this run, so the Crashlytics user id check cannot pass on a
        // value left over from another test.
        String trackingId = "t" + System.nanoTime();
        gameWrites("playerInfo2.txt", "refId:r1,name:Pat,syncId:s1,trackingRefId:" + trackingId + ",");
        // The game's start-up call for its library comes first.
        library.User.setContext(activity);
        // SetTrackingIdInFirebase copies trackingRefId from playerInfo2.txt into the Crashlytics
        // user id.
        MellaVoMessaging.SetTrackingIdInFirebase();
        assertEquals(trackingId, FirebaseCrashlytics.getInstance().userId);

        // A turn push: pm and opm are nested JSON for the player and the bot opponent, and the
        // opponent's sl "10,25" yields the 25 shown as the score.
        String turn = "{\"b\":true,\"tc\":3,\"LastWordPlayed\":\"CAT\",\"pid\":\"s1\",\"oid\":\"%BOT%r9\",\"id\":\"g5\",\"gt\":\"mp\","
                + "\"pm\":\"{\\\"nm\\\":\\\"Pat\\\",\\\"fid\\\":\\\"\\\",\\\"sl\\\":\\\"4,9\\\"}\","
                + "\"opm\":\"{\\\"nm\\\":\\\"Robo Bot\\\",\\\"fid\\\":\\\"" + BOT + "\\\",\\\"sl\\\":\\\"10,25\\\"}\"}";
        // Visible game: the raw payload reaches Unity wrapped under gameData, nothing is posted,
        // and firebaseInfo.dat stays empty.
        push("gameData", turn);
        assertEquals(turn, new JSONObject(unityGot("NotifClickReceiver", "NotifClickReceiver")).getString("gameData"));
        assertTrue(posted().isEmpty());
        assertEquals("", gameFile("firebaseInfo.dat"));

        hideGame();
        // Hidden game: the same push posts a channel 1 notification whose tap intent opens game
        // g5, and the opponent's name is saved to firebaseInfo.dat.
        push("gameData", turn);
        Notification n = shownAs(1);
        assertTrue(shown(n), shown(n).matches(".*Your move with Robo\\|.*\\|C\\|A\\|T\\|25\\|"));
        assertEquals("g5", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("gameToLaunch"));
        assertTrue(gameFile("firebaseInfo.dat").contains("Robo Bot"));

        StubServer.start();
        StubServer.putFile("cdn.example", "/tmp/p7_3.jpg", picture());
        // A chat push with a picture id downloads the image before posting, hence the wait.
        push("chatData", "{\"oppName\":\"Kim Lee\",\"oppFbId\":\"\",\"refId\":\"p7\",\"message\":\"Kim: good game\",\"oppPicId\":\"3\"}");
        waitFor(() -> shownAs(3) != null);
        assertTrue(shown(shownAs(3)), shown(shownAs(3)).matches(".*Kim sent you a message\\|.*\\|good game\\|"));
        assertTrue(serverGot("GET", "cdn.example", "/tmp/p7_3.jpg"));

        // A friend push posts on channel 5 and opens the friends screen on tap.
        push("friendData", "{\"message\":\"Kim is now your friend\"}");
        assertEquals("New Friend!|Kim is now your friend|", shown(shownAs(5)));
        Intent tap = shadowOf(shownAs(5).contentIntent).getSavedIntent();
        assertEquals("friendsScreen", tap.getStringExtra("SHOW_SCREEN"));

        // A nudge from a player without a name.
        push("nudgeData", "{\"oppName\":\"\",\"oppFbId\":\"\",\"refId\":\"p7\",\"gameId\":\"g5\"}");
        // anyMatch over every post, because only the text identifies the nudge; an empty name
        // gives the generic opponent wording.
        assertTrue(posted().stream().anyMatch(p -> shown(p).contains("|Opponent nudged you! Play your turn|")));
    }

    @Test
    public void resignPushIsTrackedFromItsNotificationBody() throws Exception {
        StubServer.start();
        String trackingId = "t" + System.nanoTime();
        gameWrites("playerInfo2.txt", "refId:r1,name:Pat,syncId:s1,trackingRefId:" + trackingId + ",");
        library.User.setContext(activity);
        // Expected tracking entry for a resign push: the tracking id, then source push and event
        // resign.
        String entry = trackingId + ":push:sent::resign::text:";

        // Only the body that says resigned is tracked; the other body adds no push entry, so both
        // counts come out at exactly 1.
        pushWithNotification("Lee played a word!", "noop", "1");
        pushWithNotification("Lee resigned the game!", "noop", "1");
        // Waits for the first match, then checks that no second entry was sent.
        waitFor(() -> tracked(entry) > 0);
        assertEquals(1, tracked(entry));
        assertEquals(1, tracked(trackingId + ":push:"));
    }

    /**
     * Counts tracking-host requests whose data form field contains text.
     */
    private static long tracked(String text) {
        return StubServer.received().stream().filter(r -> r.host.equals("track.gameserver.example")
                && r.form("data") != null && r.form("data").contains(text)).count();
    }

    @Test
    public void chatOfAMutedOpponentIsDroppedWhileMutingIsOn() throws Exception {
        // gameInfo3.dat lists p5 and the bot ref under mpl, the opponents that muting applies to
        // here.
        gameWrites("gameInfo3.dat", "{\"mpl\":\"p5,%BOT%r9\"}");
        String chat = "{\"oppName\":\"Lee\",\"oppFbId\":\"\",\"refId\":\"p5\",\"message\":\"Lee: hi there\"}";
        hideGame();
        // Variant 1 turns muting on: neither the chat push from p5 nor the bot chat_v2 alarm posts
        // anything.
        RenleViaManager.StoreChatMuteVariant(1);

        push("chatData", chat);
        gameSchedules(43, "", "", "app_icon", "{\"notifType\":\"chat_v2\",\"data\":\"{\\\"oppName\\\":\\\"Robo Bot\\\","
                + "\\\"oppFbId\\\":\\\"" + BOT + "\\\",\\\"refId\\\":\\\"%BOT%r9\\\",\\\"message\\\":\\\"Robo: Hello!\\\"}\"}");
        fire(43);
        assertTrue(posted().isEmpty());

        // Variant 0 turns muting off, and the same chat push is then posted.
        RenleViaManager.StoreChatMuteVariant(0);
        push("chatData", chat);
        assertTrue(shown(shownAs(3)), shown(shownAs(3)).matches(".*Lee sent you a message\\|.*\\|hi there\\|"));
    }
}
