package renlevia;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.BooleanSupplier;

import in.mellavo.GameSpecific;
import library.Game;
import library.Track;
import library.User;
import zalsalor.CUnityPlayerActivity;

/**
 * The game as a new user starts it: Android launches the manifest's launcher activity and the game makes its
 * start-up calls for notifications. Helpers play the rest of Android's part (alarms, pushes, files the game writes).
 */
public abstract class GameRun {

    protected ActivityController<CUnityPlayerActivity> game;
    protected CUnityPlayerActivity activity;
    protected Application app;

    @Before
    public void startGame() {
        // A fresh process: statics that earlier tests left behind go.
        synchronized (UnityPlayer.messages) {
            UnityPlayer.messages.clear();
        }
        Util.setContext(null);
        RenleViaManager.currentActivity = null;

        game = Robolectric.buildActivity(CUnityPlayerActivity.class).setup();
        activity = game.get();
        app = activity.getApplication();

        GameSpecific.setActivity(activity);
        RenleViaManager.Initialize();
        NotificationChannelManager.Initialize();
        NotificationPermission.init();
    }

    @After
    public void endProcess() {
        // Receivers and services leave their contexts in the statics; the next test is another process.
        Util.setContext(null);
        User.setContext(null);
        Game.setContext(null);
        Track.setContext(null);
        RenleViaManager.currentActivity = null;
    }

    /** The player leaves the game: Unity's activity is no longer in the foreground. */
    protected void hideGame() {
        game.pause().stop();
    }

    /** A file the game writes into its files folder. */
    protected void gameWrites(String name, String text) throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), name))) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    protected String gameFile(String name) throws Exception {
        return Util.ReadFileContents(app, name, false);
    }

    protected ShadowAlarmManager alarmManager() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** The alarm set for the notification id, or null. */
    protected ShadowAlarmManager.ScheduledAlarm alarm(int id) {
        for (ShadowAlarmManager.ScheduledAlarm a : alarmManager().getScheduledAlarms()) {
            if (a.operation != null && shadowOf(a.operation).getSavedIntent().getIntExtra("id", -100) == id) return a;
        }
        return null;
    }

    protected Intent alarmIntent(int id) {
        return shadowOf(alarm(id).operation).getSavedIntent();
    }

    /** The alarm goes off: Android delivers its broadcast to the receiver the manifest declares. */
    protected void fire(int id) {
        alarmManager().fireAlarm(alarm(id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** FCM delivers a push message to the messaging service the manifest declares. */
    protected void push(String... keyValues) throws Exception {
        pushWithNotification(null, keyValues);
    }

    /** As push, with the notification part's body that the server adds (null for none). */
    protected void pushWithNotification(String notificationBody, String... keyValues) throws Exception {
        List<ResolveInfo> found = app.getPackageManager().queryIntentServices(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0);
        MellaVoMessaging service = Robolectric.buildService(
                Class.forName(found.get(0).serviceInfo.name).asSubclass(MellaVoMessaging.class)).create().get();
        RemoteMessage.Builder message = new RemoteMessage.Builder("wordpal@fcm");
        message.setNotificationBody(notificationBody);
        for (int i = 0; i < keyValues.length; i += 2) message.addData(keyValues[i], keyValues[i + 1]);
        service.onMessageReceived(message.build());
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected NotificationManager notificationManager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    protected List<Notification> posted() {
        return shadowOf(notificationManager()).getAllNotifications();
    }

    /** The notification shown under the id (the channel number where the code posts with id 0). */
    protected Notification shownAs(int id) {
        return shadowOf(notificationManager()).getNotification(id);
    }

    /** What the notification shows: title, text and the texts of its custom views, joined by '|'. */
    protected String shown(Notification n) {
        StringBuilder sb = new StringBuilder();
        sb.append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append('|')
                .append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append('|');
        for (RemoteViews views : new RemoteViews[] {n.contentView, n.bigContentView}) {
            if (views != null) texts(views.apply(app, new FrameLayout(app)), sb);
        }
        return sb.toString();
    }

    private static void texts(View view, StringBuilder sb) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append('|');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), sb);
        }
    }

    /** The text of the last message Unity received for object.method, or null. */
    protected static String unityGot(String object, String method) {
        synchronized (UnityPlayer.messages) {
            for (int i = UnityPlayer.messages.size() - 1; i >= 0; i--) {
                String[] m = UnityPlayer.messages.get(i);
                if (m[0].equals(object) && m[1].equals(method)) return m[2];
            }
        }
        return null;
    }

    /** Runs the main looper, where downloads and Volley deliver, until the condition holds; fails after 10 s. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("The condition did not hold within 10 s");
    }

    /** A structured notification as the game serializes it. */
    protected static String structured(int id, long repeatMinutes, long finalSeconds, String title, String message, String notifType) {
        return "{\"Id\":" + id + ",\"Name\":\"n" + id + "\",\"RepeatIntervalInMinutes\":" + repeatMinutes
                + ",\"FinalTimestamp\":" + finalSeconds + ",\"Channel\":\"wordwars_channel_6\",\"Sound\":true,"
                + "\"Vibration\":true,\"Lights\":true,\"Texts\":\"" + title + "^" + message + "\","
                + "\"Images\":\"icon_notif^app_icon\",\"Colors\":\"#3366ff\",\"ExtraFields\":{\"notifType\":\"" + notifType + "\"}}";
    }

    /** Unity's one-shot notification with a payload, due at once. */
    protected static void gameSchedules(int id, String title, String message, String largeIcon, String dataString) {
        RenleViaManager.SetNotification(id, 0, title, message, message, 1, 1, 1, largeIcon, "icon_notif", -1,
                "com.fenrera.wordpal", dataString, Constants.NOTIF_CHANNEL_6);
    }

    protected static long nowSeconds() {
        return System.currentTimeMillis() / 1000;
    }
}
