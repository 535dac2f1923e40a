package renlevia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

import library.Track;

import soldeRio.NotifUtils;

import org.json.JSONObject;

/**
 * Static helpers for the notification code and the game library: files in the app files directory
 * (the folder the game also reads and writes), times, notification channels and flags, and calls
 * out to Unity and other apps.
 */
public class Util {

    private static Context context = null;
    private static final Random random = new Random();

    public static void setContext(Context ctx) {
        context = ctx;
    }

    /**
     * The context set by a receiver or service; from the game alone, Unity's activity, as
     * RenleViaManager uses. Null when neither exists.
     */
    public static Context getContext() {
        if (context == null)
            return UnityPlayer.currentActivity;
        return context;
    }

    /**
     * Also makes the six notification channels, named by their ids: a notification posted to a
     * channel that does not exist is dropped on Android 8.0 and later.
     */
    public static NotificationManager GetNotificationManager() {
        NotificationManager manager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            for (int i = 1; i <= 6; i++)
                manager.createNotificationChannel(new NotificationChannel(Constants.NOTIF_CHANNEL_ID_PREFIX + i, Constants.NOTIF_CHANNEL_ID_PREFIX + i, NotificationManager.IMPORTANCE_DEFAULT));
        }
        return manager;
    }

    /**
     * Groups the notification types into the six channels: game moves, new games, chat, words,
     * friends and alliance, and the reminders (every other type, "" included).
     */
    public static String GetChannelIdForNotif(String notifType) {
        switch (notifType) {
            case Constants.NOTIF_TYPE_TURN:
            case Constants.NOTIF_TYPE_PASS:
            case Constants.NOTIF_TYPE_SWAP:
            case Constants.NOTIF_TYPE_NUDGE:
            case Constants.NOTIF_TYPE_BOT_MOVE:
            case Constants.BOT_MOVE_NOTIF:
            case Constants.NOTIF_TYPE_RESIGN:
            case Constants.NOTIF_TYPE_GAME_ENDED:
                return Constants.NOTIF_CHANNEL_1;
            case Constants.NOTIF_TYPE_NEW_GAME:
                return Constants.NOTIF_CHANNEL_2;
            case Constants.NOTIF_TYPE_CHAT:
            case Constants.NOTIF_TYPE_CHAT_V2:
                return Constants.NOTIF_CHANNEL_3;
            case Constants.NOTIF_TYPE_WOTD:
            case Constants.NOTIF_TYPE_WORD_REVEAL:
                return Constants.NOTIF_CHANNEL_4;
            case Constants.NOTIF_TYPE_ADDED_FRIEND:
            case Constants.NOTIF_TYPE_ALLIANCE:
                return Constants.NOTIF_CHANNEL_5;
            default:
                // lapser, forfeit, quest, berserk and event reminders
                return Constants.NOTIF_CHANNEL_6;
        }
    }

    /**
     * UPDATE_CURRENT so that scheduling an id again replaces the extras of its PendingIntent.
     */
    public static int GetMutabilityFlag() {
        return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    }

    /**
     * For looking up a PendingIntent to cancel: without NO_CREATE the lookup never gives null.
     */
    public static int GetCancelMutabilityFlag() {
        return PendingIntent.FLAG_IMMUTABLE;
    }

    // For logging: " key:value;" for each extra.
    public static String GetExtrasInIntent(Intent intent) {
        StringBuilder sb = new StringBuilder();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                sb.append(" ").append(key).append(":").append(extras.get(key)).append(";");
            }
        }
        return sb.toString();
    }

    /**
     * The whole text of a file in the app files directory, or "" when it is missing or unreadable.
     * Every caller passes false for the flag, and nothing shows another use for it.
     */
    public static String ReadFileContents(Context ctx, String fileName, boolean flag) {
        try {
            File file = new File(ctx.getFilesDir(), fileName);
            if (!file.exists())
                return "";
            FileInputStream in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.e(Constants.TAG, "Unable to read " + fileName, e);
            return "";
        }
    }

    /**
     * Writes data to a file in the app files directory, replacing it, or adding to its end when
     * append is true.
     */
    public static void WriteToFile(Context ctx, String data, String fileName, boolean append) {
        try {
            FileOutputStream out = new FileOutputStream(new File(ctx.getFilesDir(), fileName), append);
            out.write(data.getBytes(StandardCharsets.UTF_8));
            out.close();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public static void saveFileAs(String fileName, byte[] data) {
        try {
            FileOutputStream out = new FileOutputStream(new File(getContext().getFilesDir(), fileName));
            out.write(data);
            out.close();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public static boolean isInteger(String s) {
        try {
            Integer.parseInt(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Today as day-month-year, e.g. "05-03-2024", the date part of the format RenleViaManager logs.
     */
    public static String GetDateString() {
        return new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(new Date());
    }

    /**
     * Milliseconds of the wall-clock time in the device's time zone.
     */
    public static long getLocalTimeInMills() {
        long now = System.currentTimeMillis();
        return now + TimeZone.getDefault().getOffset(now);
    }

    // Epoch seconds.
    public static long getCurrentTimestamp() {
        return getCurrentTimestampMs() / Constants.MILLIS_IN_SECONDS;
    }

    public static long getCurrentTimestampMs() {
        return System.currentTimeMillis();
    }

    /**
     * The first word of the name, e.g. "Sam" for " Sam Lee", or "" for a blank name.
     */
    public static String getFirstName(String fullName) {
        return fullName.trim().split("\\s+")[0];
    }

    // min and max are both included.
    public static int getRandomIntInRange(int min, int max) {
        return min + random.nextInt(max - min + 1);
    }

    /**
     * Which message-center notifications are on, from what the game keeps in palprefs: "claim"
     * while tokens wait to be claimed and the claim time has come, "token" once the token time has
     * come, else "" (off). Times are epoch seconds; 0 is never set.
     */
    public static String GetNotifTypeForMsgCenterNotif() {
        SharedPreferences prefs = getContext().getSharedPreferences(Constants.PREF, Context.MODE_PRIVATE);
        long now = getCurrentTimestamp();
        long claimTime = prefs.getLong(Constants.KEY_MSG_CENTER_CLAIM_NOTIF_TIMESTAMP, 0);
        long tokenTime = prefs.getLong(Constants.KEY_MSG_CENTER_TOKEN_NOTIF_TIMESTAMP, 0);
        if (prefs.getInt(Constants.KEY_MSG_CENTER_TOKEN_COUNT_TO_CLAIM, 0) > 0 && claimTime > 0 && claimTime <= now)
            return "claim";
        if (tokenTime > 0 && tokenTime <= now)
            return "token";
        return "";
    }

    /**
     * Puts the heartbeat interval in palprefs back to its default, HEARTBEAT_INTERVAL seconds.
     */
    public static void ResetHeartbeatInterval() {
        SharedPreferences.Editor editor = getContext().getSharedPreferences(Constants.PREF, Context.MODE_PRIVATE).edit();
        editor.putLong(Constants.PREF_HEARTBEAT, Constants.HEARTBEAT_INTERVAL);
        editor.apply();
    }

    public static void SendCallbackToUnity(String gameObject, String method, String data) {
        UnityPlayer.UnitySendMessage(gameObject, method, data);
    }

    /**
     * Starts the launch activity of another installed app; nothing happens when it is not installed.
     */
    public static void OpenGame(String bundleId) {
        Context ctx = getContext();
        Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(bundleId);
        if (intent == null) {
            Log.i(Constants.TAG, "No app to open for " + bundleId);
            return;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    public static void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Required because the context may not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
    }

    public static boolean isAppInstalled(String packageName) {
        try {
            getContext().getPackageManager().getApplicationInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Splits s into entries on pairRegex and each entry into key and value on the first match of
     * keyValueRegex; both are regular expressions. Entries without a key/value separator are
     * skipped. With "[:]" and "[*]", "a:1;2*b:3" gives {a=1;2, b=3}.
     */
    public static HashMap<String, String> ConvertStringToStringDictionary(String s, String keyValueRegex, String pairRegex) {
        HashMap<String, String> map = new HashMap<>();
        for (String pair : s.split(pairRegex)) {
            String[] keyValue = pair.split(keyValueRegex, 2);
            if (keyValue.length == 2)
                map.put(keyValue[0], keyValue[1]);
        }
        return map;
    }

    /**
     * Fetches the picture at url on a background thread and saves it as saveAs in the app files
     * directory. Then, on the main thread, posts the notification of kind ("imageNotif",
     * "textNotif", "chatNotif" or "pendingNotif") from data: "message", "firstLetter" and
     * "bundle" (a Bundle), with "lwp" and "score" for imageNotif and "name" for chatNotif. When
     * the download fails a text notification with the app icon is posted instead.
     */
    public static void downloadFile(final Context ctx, final String saveAs, final String url, final String kind, final JSONObject data, final String channelId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap picture = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    InputStream in = connection.getInputStream();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                    in.close();
                    connection.disconnect();
                    byte[] bytes = out.toByteArray();
                    FileOutputStream file = new FileOutputStream(new File(ctx.getFilesDir(), saveAs));
                    file.write(bytes);
                    file.close();
                    picture = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                } catch (Exception e) {
                    Log.e(Constants.TAG, "Picture download failed: " + url, e);
                }
                final Bitmap downloaded = picture;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        ShowDownloadedNotif(ctx, kind, data, channelId, downloaded);
                    }
                });
            }
        }).start();
    }

    /**
     * Tracked like the notifications that need no download: "push"/"sent" with the game id where
     * "id" holds one (the others put the number 1), and trackF "player" unless data says otherwise.
     * A pendingNotif is tracked by AlarmReceiver.ShowNotif.
     */
    private static void ShowDownloadedNotif(Context ctx, String kind, JSONObject data, String channelId, Bitmap picture) {
        try {
            Bundle bundle = (Bundle) data.get("bundle");
            String message = data.getString("message");
            String firstLetter = data.getString("firstLetter");
            String genus = "image";
            Notification n;
            if (picture == null) {
                Resources res = ctx.getResources();
                Bitmap appIcon = BitmapFactory.decodeResource(res, res.getIdentifier("app_icon", "drawable", ctx.getPackageName()));
                n = NotificationBuilder.CreateTextNotif(ctx, 0, "WordWars", message, message, "com.fenrera.wordpal", "icon_notif", appIcon, -1, true, true, true, bundle, channelId);
                genus = "text";
            } else if (kind.equals("imageNotif")) {
                n = NotifUtils.GetNotificationBuilder().CreateTurnNotif(ctx, 0, "WordWars", message, message, "com.fenrera.wordpal",
                        picture, true, true, true, bundle, channelId, data.getString("lwp"), data.getString("score"), firstLetter);
            } else if (kind.equals("chatNotif")) {
                n = NotifUtils.GetNotificationBuilder().CreateChatNotif(ctx, 0, "WordWars", message, message, "com.fenrera.wordpal",
                        picture, true, true, true, bundle, firstLetter, data.getString("name"), channelId);
            } else if (kind.equals("pendingNotif")) {
                n = NotificationBuilder.CreateExpandablePendingGameNotif(ctx, 0, message, message, "com.fenrera.wordpal", picture, true, true, true, bundle, firstLetter, channelId);
            } else {
                n = NotificationBuilder.CreateTextNotif(ctx, 0, "WordWars", message, message, "com.fenrera.wordpal", "icon_notif", picture, -1, true, true, true, bundle, channelId);
                genus = "text";
            }

            GetNotificationManager().notify(NotificationBuilder.CheckAndGetNotificationId(n, 0), n);

            if (!kind.equals("pendingNotif")) {
                String gameId = data.opt("id") instanceof String ? data.getString("id") : "";
                Track.trackCounterImmediate("push", "sent", gameId, data.optString("trackOrder"), data.optString("trackF", "player"), genus, Long.toString(getLocalTimeInMills()), "", "");
            }
        } catch (Exception e) {
            Log.e(Constants.TAG, "Exception while showing downloaded notif", e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
}
