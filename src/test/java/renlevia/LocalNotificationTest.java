/*
 * Tests that RenleViaManager's local-notification calls create the right AlarmManager entries,
 * saved preferences, posted notifications and Unity messages. Each test schedules through the
 * public static methods or through files written with gameWrites, fires alarms by id, and reads
 * the result back through shadow alarm and notification helpers from GameRun. Whether the game is
 * visible decides what a fired alarm does: after hideGame it posts a notification, while a
 * restarted and resumed game gets the data through the TriggerLocalNotifAndDismiss callback
 * instead. The boot tests clear alarms and static state before broadcasting BOOT_COMPLETED, to
 * show what is rebuilt from saved data alone.
 */
package renlevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.TimeZone;

import stubserver.StubServer;

/** Local notifications scheduled by the game, fired by alarms, restored at boot. */
@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest extends GameRun {

    /**
     * Profile id of a bot opponent, spliced into the bot-move entry written to botNotifInfo.txt in
     * the boot test.
     */
    private static final String BOT = "BOT_PROFILE_friendly_12";

    /**
     * Every saved notification value these tests read lives in the "palprefs" preferences, opened
     * in private mode (0).
     */
    private SharedPreferences prefs() {
        return app.getSharedPreferences("palprefs", 0);
    }

    /**
     * Runs after each test because the daily-check test changes the JVM default zone; passing null
     * makes later lookups fall back to the system zone.
     */
    @After
    public void deviceTimeZone() {
        TimeZone.setDefault(null);
    }

    @Test
    public void gameSetsStoresAndCancelsAlarms() {
        // Absolute trigger time in epoch seconds, one hour ahead; the structured payload carries
        // seconds, so the alarm is expected at at * 1000 ms.
        long at = nowSeconds() + 3600;
        // A repeat of -1 makes a one-shot alarm, which is checked below as interval 0.
        RenleViaManager.SetRepeatingNotification(structured(7, -1, at, "Quests", "A quest ends soon", "QUEST_REMINDER"));
        // A repeat of 60 gives an interval of 60 * 60000 = 3,600,000 ms, so the structured repeat
        // value is read as minutes.
        RenleViaManager.SetRepeatingNotification(structured(8, 60, at, "Hourly", "Come back", "RETURN"));
        // Captured just before the relative-delay call so the trigger can be bounded: a 60000 ms
        // delay must land between before + 60000 and before + 70000.
        long before = System.currentTimeMillis();
        RenleViaManager.SetNotification(9, 60000, "Level", "Level 3 is open", "", 1, 1, 1, "app_icon", "icon_notif", -1,
                "com.fenrera.wordpal", "{\"notifType\":\"LEVEL_UNLOCK\"}", Constants.NOTIF_CHANNEL_6);
        // Same arguments as the one-shot call above plus an explicit interval; ClearAllNotifs
        // later leaves this alarm in place.
        RenleViaManager.SetRepeatingNotification(10, 60000, "Daily", "Daily quest", "", AlarmManager.INTERVAL_DAY, 1, 1, 1,
                "app_icon", "icon_notif", -1, "com.fenrera.wordpal", "{\"notifType\":\"DAILY_QUEST_REMINDER\"}", Constants.NOTIF_CHANNEL_6);

        assertEquals(at * 1000, alarm(7).triggerAtTime);
        assertEquals(0, alarm(7).interval);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm(7).type);
        assertEquals("Quests", alarmIntent(7).getStringExtra("title"));
        assertEquals("{\"notifType\":\"QUEST_REMINDER\"}", alarmIntent(7).getStringExtra("dataString"));
        assertEquals(60 * 60000, alarm(8).interval);
        assertTrue(alarm(9).triggerAtTime >= before + 60000 && alarm(9).triggerAtTime < before + 70000);
        assertEquals(0, alarm(9).interval);
        assertEquals("Level 3 is open", alarmIntent(9).getStringExtra("message"));
        assertEquals(AlarmManager.INTERVAL_DAY, alarm(10).interval);
        // Structured notifications are kept as JSON under a key built from the package name; the
        // boot test depends on these saved entries.
        String saved = prefs().getString("com.fenrera.wordpal.notificationData", "");
        assertTrue(saved, saved.contains("\"7\"") && saved.contains("\"8\"") && saved.contains("A quest ends soon"));

        // CancelNotification removes one alarm by id and leaves the others alone.
        RenleViaManager.CancelNotification(9);
        assertNull(alarm(9));
        // ClearAllNotifs removes the structured alarms 7 and 8 and empties the saved JSON to "{}",
        // but alarm 10, set through the unstructured repeating call, survives.
        RenleViaManager.ClearAllNotifs();
        assertNull(alarm(7));
        assertNull(alarm(8));
        assertNotNull(alarm(10));
        assertEquals("{}", prefs().getString("com.fenrera.wordpal.notificationData", ""));

        // The forfeit progress counter is stored under the game id itself, here g7; the reset
        // writes 0 rather than removing the key, since a read with default -1 returns 0.
        prefs().edit().putInt("g7", 2).commit();
        RenleViaManager.ResetForfeitNotifProgress("g7");
        // The chat mute variant is saved under chatMuteVariant; the mute test in
        // PushAndBotRequestTest sets it through the same call.
        RenleViaManager.StoreChatMuteVariant(1);
        assertEquals(0, prefs().getInt("g7", -1));
        assertEquals(1, prefs().getInt("chatMuteVariant", -1));
    }

    @Test
    public void gameSchedulesTheBatchItWroteToFile() throws Exception {
        // Alarm 3 exists beforehand so the batch's notifsToBeCancelled list has something to
        // remove.
        RenleViaManager.SetNotification(3, 60000, "Old", "Old one", "", 1, 1, 1, "app_icon", "icon_notif", -1,
                "com.fenrera.wordpal", "{\"notifType\":\"X\"}", Constants.NOTIF_CHANNEL_6);
        long at = nowSeconds() + 7200;
        // The batch file holds three arrays: ids to cancel, structured payloads, and unstructured
        // entries whose fields mirror the SetNotification arguments; entry 22 repeats every
        // 86,400,000 ms, one day.
        gameWrites("nativeScheduleNotifInfo.dat", "{\"notifsToBeCancelled\":[3],"
                + "\"structuredNotifsToBeScheduled\":[" + structured(20, -1, at, "Sprint", "Word Sprint starts", "WS_START") + "],"
                + "\"unStructuredNotifsToBeScheduled\":["
                + "{\"Id\":21,\"DelayInMs\":5000,\"RepeatIntervalInMs\":-1,\"Title\":\"Berserk\",\"Message\":\"Berserk mode ends\",\"Ticker\":\"\","
                + "\"Sound\":1,\"Vibrate\":1,\"Lights\":1,\"LargeIconResource\":\"app_icon\",\"SmallIconResource\":\"icon_notif\",\"BgColor\":-1,"
                + "\"Bundle\":\"com.fenrera.wordpal\",\"DataString\":\"{\\\"notifType\\\":\\\"BERSERK_REMINDER\\\"}\",\"ChannelId\":\"wordwars_channel_6\"},"
                + "{\"Id\":22,\"DelayInMs\":5000,\"RepeatIntervalInMs\":86400000,\"Title\":\"Daily\",\"Message\":\"Daily quest\",\"Ticker\":\"\","
                + "\"Sound\":1,\"Vibrate\":1,\"Lights\":1,\"LargeIconResource\":\"app_icon\",\"SmallIconResource\":\"icon_notif\",\"BgColor\":-1,"
                + "\"Bundle\":\"com.fenrera.wordpal\",\"DataString\":\"{\\\"notifType\\\":\\\"DAILY_QUEST_REMINDER\\\"}\",\"ChannelId\":\"wordwars_channel_6\"}]}");

        // One call reads the file written above and applies the cancellations and both kinds of
        // scheduling.
        RenleViaManager.ScheduleNotifications();

        assertNull(alarm(3));
        assertEquals(at * 1000, alarm(20).triggerAtTime);
        assertEquals("Word Sprint starts", alarmIntent(20).getStringExtra("message"));
        assertEquals(0, alarm(21).interval);
        assertEquals("{\"notifType\":\"BERSERK_REMINDER\"}", alarmIntent(21).getStringExtra("dataString"));
        assertEquals(86400000, alarm(22).interval);
        // Structured entries scheduled from the batch are saved just like those set directly.
        assertTrue(prefs().getString("com.fenrera.wordpal.notificationData", "").contains("\"20\""));
    }

    @Test
    public void alarmPostsTheTextNotificationOrTellsTheVisibleGame() {
        // loggedEvents is read by index, so the count taken before firing marks where this alarm's
        // event lands.
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(app);
        int events = analytics.loggedEvents.size();
        RenleViaManager.SetRepeatingNotification(structured(7, -1, nowSeconds() + 600, "We miss you", "Your friends are playing", "COMEBACK"));
        // With the game hidden, the fired alarm posts a notification instead of messaging Unity.
        hideGame();

        fire(7);

        // The expected string lists the title and message, each followed by '|'.
        Notification n = shownAs(6);
        assertEquals("We miss you|Your friends are playing|", shown(n));
        assertEquals(Constants.NOTIF_CHANNEL_6, n.getChannelId());
        assertNotNull(notificationManager().getNotificationChannel(n.getChannelId()));
        // Tapping opens the Unity activity, and the alarm's data string travels as the info extra.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("zalsalor.CUnityPlayerActivity", tap.getComponent().getClassName());
        assertEquals("{\"notifType\":\"COMEBACK\"}", tap.getStringExtra("info"));
        // The alarm logs a notif_turn analytics event; since the game was hidden, Unity receives
        // nothing.
        assertEquals("notif_turn", analytics.loggedEvents.get(events).first);
        assertNull(unityGot("NativeCallbackManager", "TriggerLocalNotifAndDismiss"));

        // Once restarted and resumed the game is visible, so the next alarm hands its data string
        // to Unity through TriggerLocalNotifAndDismiss.
        game.restart().resume();
        RenleViaManager.SetRepeatingNotification(structured(8, -1, nowSeconds() + 600, "Again", "Play again", "COMEBACK"));
        fire(8);
        assertEquals("{\"notifType\":\"COMEBACK\"}", unityGot("NativeCallbackManager", "TriggerLocalNotifAndDismiss"));
    }

    @Test
    public void typedAlarmsPostTheirOwnLayouts() {
        // Hidden, so each typed alarm below posts a notification whose layout depends on
        // notifType.
        hideGame();

        // oppRefId uses the %BOT% prefix; the expected text spells the word letter by letter,
        // "cat" as C|A|T, then the score 12.
        gameSchedules(31, "Word Pal", "Your turn! New move from Robo", "friendly_12",
                "{\"notifType\":\"BOT_MOVE_NOTIF\",\"word\":\"cat\",\"score\":\"12\",\"gameId\":\"g1\",\"oppRefId\":\"%BOT%\"}");
        fire(31);
        assertTrue(shown(shownAs(1)), shown(shownAs(1)).matches(".*Your turn! New move from Robo\\|.*\\|C\\|A\\|T\\|12\\|"));

        // A WS_START alarm posts on channel 6 with two null leading fields and the title twice,
        // and copies its notifType into the tap intent.
        gameSchedules(32, "Word Sprint is live", "Climb the board now", "app_icon", "{\"notifType\":\"WS_START\",\"EVENT_ID_FOR_NOTIFS\":\"ev4\"}");
        fire(32);
        assertEquals("null|null|Word Sprint is live|Word Sprint is live|Climb the board now|", shown(shownAs(6)));
        assertEquals("WS_START", shadowOf(shownAs(6).contentIntent).getSavedIntent().getStringExtra("notifType"));

        // With dailyNotif false, the reward alarm tags its tap intent with trackO
        // "daily_reward_2".
        gameSchedules(33, "Reward", "Your weekly reward is waiting", "app_icon", "{\"notifType\":\"DAILY_LOGIN_REWARD\",\"dailyNotif\":\"false\"}");
        fire(33);
        assertTrue(shown(shownAs(6)).contains("Your weekly reward is waiting"));
        assertEquals("daily_reward_2", shadowOf(shownAs(6).contentIntent).getSavedIntent().getStringExtra("trackO"));

        // With an empty message, QUEST_REMINDER_VAR1 for day D3 takes its title from the first
        // entry of QUEST_NOTIF_D3_TITLES and records "0:1:0" under
        // QUEST_REMINDER_NOTIF_SET_TO_SHOW.
        gameSchedules(34, "Quest", "", "app_icon", "{\"notifType\":\"QUEST_REMINDER_VAR1\",\"day\":\"D3\"}");
        fire(34);
        assertTrue(shown(shownAs(6)).startsWith(Constants.QUEST_NOTIF_D3_TITLES[0] + "|"));
        assertEquals("0:1:0", prefs().getString("QUEST_REMINDER_NOTIF_SET_TO_SHOW", ""));

        // With the game visible again, the bot-move alarm's full data string goes to Unity and the
        // posted count stays unchanged.
        game.restart().resume();
        int shownBefore = posted().size();
        String data = "{\"notifType\":\"BOT_MOVE_NOTIF\",\"word\":\"dog\",\"score\":\"7\",\"gameId\":\"g2\"}";
        gameSchedules(35, "Word Pal", "Your turn! New move from Robo", "friendly_12", data);
        fire(35);
        assertEquals(data, unityGot("NativeCallbackManager", "TriggerLocalNotifAndDismiss"));
        assertEquals(shownBefore, posted().size());
    }

    @Test
    public void dailyCheckShowsTheWordOfTheDayThenTheForfeitReminder() throws Exception {
        // Local noon, so the run does not cross midnight between the day written here and the day the code reads.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 12 - System.currentTimeMillis() / 3600000 % 24)));
        // Read after the zone change so the word-of-the-day key matches the date the code
        // computes.
        String today = Util.GetDateString();
        // The tracking id t1 given here reappears in the tracking entry checked at the end.
        gameWrites("playerInfo2.txt", "refId:r1,name:Pat Doe,syncId:s1,trackingRefId:t1,");
        gameWrites("wotd.txt", "{\"" + today + "\":{\"wd\":\"zesty\"}}");
        // botNotifInfo.txt maps epoch-second times to data strings: the forfeit reminder is a
        // minute overdue, and the D1 entry is a day ahead and not yet due.
        gameWrites("botNotifInfo.txt", "{\"" + (nowSeconds() - 60) + "\":\"{\\\"notifType\\\":\\\"FORFEIT_REMINDER_2\\\",\\\"gameId\\\":\\\"g7\\\",\\\"message\\\":\\\"Sam\\\"}\","
                + "\"" + (nowSeconds() + 86400) + "\":\"{\\\"notifType\\\":\\\"D1_NOTIF\\\",\\\"message\\\":\\\"Come back tomorrow\\\"}\"}");
        // Alarm 0, with empty texts and data, is the daily check and repeats every day.
        RenleViaManager.SetRepeatingNotification(0, 1000, "", "", "", AlarmManager.INTERVAL_DAY, 1, 1, 1, "app_icon", "app_icon", -1,
                "com.fenrera.wordpal", "", Constants.NOTIF_CHANNEL_6);
        hideGame();

        // On the first firing, today's word from wotd.txt takes priority.
        fire(0);

        // The layout expected on channel 4 spells "zesty" as Z|E|S|T|Y twice, around a fixed
        // heading and a View label.
        assertEquals("null|null|Here is today's word of the day|Z|E|S|T|Y|Here is today's word of the day|View|Z|E|S|T|Y|", shown(shownAs(4)));
        // Saving today's date marks the word of the day as shown, so the second firing moves on to
        // the forfeit reminder.
        assertEquals(today, prefs().getString("WORD_OF_THE_DAY_NOTIF", ""));
        // After firing, alarm 0 is moved more than 14,000,000 ms (about 3.9 hours) past now.
        assertTrue(alarm(0).triggerAtTime > System.currentTimeMillis() + 14000000L);

        // The stub server starts only now, so the tracking request from the reminder is the one
        // captured.
        StubServer.start();
        fire(0);

        // The overdue forfeit reminder for g7 is shown with the opponent name taken from its
        // message field.
        assertEquals("|Last 24 hours remain before you lose against Sam. Play now!|", shown(shownAs(6)));
        // Showing it leaves the g7 counter at 3; there are only two posts in total, so the future
        // D1 entry was not shown.
        assertEquals(3, prefs().getInt("g7", 0));
        assertEquals(2, posted().size());
        // Tracking is sent asynchronously, hence the wait for an entry built from t1 and the
        // forfeit reminder.
        waitFor(() -> tracked("t1:local:sent::auto_forfeit:player:notif2:"));
    }

    /**
     * Scans every stub-server request to the tracking host for a form field "data" that contains
     * entry.
     */
    private static boolean tracked(String entry) {
        for (StubServer.Request r : StubServer.received()) {
            if (r.host.equals("track.gameserver.example") && r.form("data") != null && r.form("data").contains(entry)) return true;
        }
        return false;
    }

    @Test
    public void bootRestoresSavedDailyAndBotMoveAlarms() throws Exception {
        long at = nowSeconds() + 3600;
        RenleViaManager.SetRepeatingNotification(structured(7, -1, at, "Quests", "A quest ends soon", "QUEST_REMINDER"));
        // Alarm 8 is set and then cancelled so the restore can be seen to skip it.
        RenleViaManager.SetRepeatingNotification(structured(8, -1, at, "Gone", "Cancelled one", "QUEST_REMINDER"));
        RenleViaManager.CancelNotification(8);
        // Two '|'-separated chunks: a bot move due in two hours and one that fell due two hours
        // ago.
        gameWrites("botNotifInfo.txt", "{\"" + (nowSeconds() + 7200) + "\":\"{\\\"notifType\\\":\\\"BOT_MOVE_NOTIF\\\",\\\"oppName\\\":\\\"Robo\\\","
                + "\\\"oppFbId\\\":\\\"" + BOT + "\\\",\\\"word\\\":\\\"cat\\\",\\\"score\\\":\\\"12\\\",\\\"gameId\\\":\\\"g1\\\"}\"}"
                + "|{\"" + (nowSeconds() - 7200) + "\":\"{\\\"notifType\\\":\\\"BOT_MOVE_NOTIF\\\",\\\"oppName\\\":\\\"Old\\\","
                + "\\\"oppFbId\\\":\\\"" + BOT + "\\\",\\\"word\\\":\\\"dog\\\",\\\"score\\\":\\\"5\\\",\\\"gameId\\\":\\\"g0\\\"}\"}");

        // The phone restarts: the game's process and every alarm are gone.
        game.pause().stop().destroy();
        // Clearing the shadow alarms and the static activity and context references leaves only
        // saved preferences and files, as after a reboot.
        ShadowAlarmManager.reset();
        UnityPlayer.currentActivity = null;
        RenleViaManager.currentActivity = null;
        Util.setContext(null);
        // The boot receiver runs only when the main looper is idled on the next line.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        // Restored alarm 7 keeps its original absolute trigger time.
        assertEquals(at * 1000, alarm(7).triggerAtTime);
        assertNull(alarm(8));
        // Boot also schedules daily alarms under ids -6, -14 and 0; alarm -6 carries the
        // WORD_OF_THE_DAY_NOTIF data.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm(-6).interval);
        assertEquals("{\"notifType\":\"WORD_OF_THE_DAY_NOTIF\"}", alarmIntent(-6).getStringExtra("dataString"));
        assertEquals(AlarmManager.INTERVAL_DAY, alarm(-14).interval);
        assertEquals(AlarmManager.INTERVAL_DAY, alarm(0).interval);
        // The future bot move becomes alarm 1; the absence of alarm 2 shows the past entry was
        // skipped.
        assertEquals("Your turn! New move from Robo", alarmIntent(1).getStringExtra("message"));
        assertNull(alarm(2));

        // Firing the restored alarm posts the same bot-move layout as one the game scheduled
        // itself.
        fire(1);

        assertTrue(shown(shownAs(1)), shown(shownAs(1)).matches(".*Your turn! New move from Robo\\|.*\\|C\\|A\\|T\\|12\\|"));
    }

    @Test
    public void emptyOrBrokenJsonSchedulesNothing() {
        // An empty string and a truncated object are both rejected without an exception, and no
        // prefs entry is written, so the default "" comes back.
        RenleViaManager.SetRepeatingNotification("");
        RenleViaManager.SetRepeatingNotification("{\"Id\":5,\"Texts\":");
        RenleViaManager.ScheduleNotifications();

        assertTrue(alarmManager().getScheduledAlarms().isEmpty());
        assertEquals("", prefs().getString("com.fenrera.wordpal.notificationData", ""));
    }

    @Test
    public void pastOneShotClearsTheEarlierAlarmAndIsNotRestoredAtBoot() {
        RenleViaManager.SetRepeatingNotification(structured(7, -1, nowSeconds() + 3600, "Soon", "Later today", "QUEST_REMINDER"));
        // A one-shot with the same id whose time has passed replaces the pending one and leaves no
        // alarm at all.
        RenleViaManager.SetRepeatingNotification(structured(7, -1, nowSeconds() - 60, "Past", "Already over", "QUEST_REMINDER"));
        assertNull(alarm(7));

        // A repeating alarm whose start is a minute past is moved to a time after now rather than
        // dropped.
        RenleViaManager.SetRepeatingNotification(structured(8, 60, nowSeconds() - 60, "Hourly", "Come back", "RETURN"));
        assertTrue(alarm(8).triggerAtTime > System.currentTimeMillis());
        // Hours past, it moves to its next slot after now too.
        RenleViaManager.SetRepeatingNotification(structured(9, 60, nowSeconds() - 3 * 3600 - 60, "Hourly", "Come back", "RETURN"));
        assertTrue(alarm(9).triggerAtTime > System.currentTimeMillis());

        // Only the alarms are cleared here; after the boot broadcast the expired one-shot 7 stays
        // absent while repeating alarm 8 comes back.
        ShadowAlarmManager.reset();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(alarm(7));
        assertNotNull(alarm(8));
    }

    @Test
    public void nothingIsPostedWhileNotificationsAreOff() throws Exception {
        // With notifications disabled, neither the fired alarm nor the push posts anything, and
        // the hidden game gets no Unity message.
        shadowOf(notificationManager()).setNotificationsEnabled(false);
        hideGame();
        RenleViaManager.SetRepeatingNotification(structured(7, -1, nowSeconds() + 600, "We miss you", "Come back", "COMEBACK"));

        fire(7);
        push("friendData", "{\"message\":\"Kim is now your friend\"}");

        assertTrue(posted().isEmpty());
        assertNull(unityGot("NativeCallbackManager", "TriggerLocalNotifAndDismiss"));
    }
}
