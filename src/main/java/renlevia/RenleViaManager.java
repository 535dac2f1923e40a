/*
 * Schedules local notifications for a Unity game through AlarmManager. Each scheduling path builds
 * a broadcast Intent aimed at AlarmReceiver, packs the notification's fields as extras, wraps it
 * in a PendingIntent keyed by the notification id, cancels any alarm under that id and sets a new
 * one. Structured notifications arrive as JSON and are parsed into SerializedNotification; once
 * set, they are saved through NotificationPersistenceManager. Unstructured ones arrive as
 * UnstructuredNotifDesignDatum or as loose arguments and are not saved. ScheduleNotifications
 * reads a batch from a file and drives all of these paths, and Initialize must run before the JSON
 * path or ClearAllNotifs, since only it sets the persistence field.
 */
package renlevia;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.provider.Settings;
import android.util.Log;

import com.google.gson.Gson;
import com.safedk.android.utils.Logger;
import com.unity3d.player.UnityPlayer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RenleViaManager {
    /**
     * Set only in Initialize; the JSON scheduling path and cancelAllAlarms rely on Initialize
     * having run.
     */
    private static NotificationPersistenceManager _notificationPersistenceManager;
    /**
     * Context for system services, intents and preferences; most entry points fill it from
     * UnityPlayer.currentActivity only while it is still null, so a value set from outside takes
     * precedence.
     */
    public static Context currentActivity;
    /**
     * Positions inside the '^'-separated lists of SerializedNotification: title and message in
     * Texts, small and large icon in Images, background in Colors. Each list is indexed
     * separately, which is why several of these share 0.
     */
    public static int
            INDEX_TEXT_TITLE = 0,
            INDEX_TEXT_MESSAGE = 1,

    INDEX_IMAGE_SMALL = 0,
            INDEX_IMAGE_LARGE = 1,

    INDEX_COLOR_BACKGROUND = 0;

    /**
     * Can be called repeatedly, because both fields are filled only when null. A false return from
     * the persistence manager's Initialize is only logged, and nothing here stops later calls.
     */
    public static void Initialize()
    {
        if(currentActivity == null)
            currentActivity = UnityPlayer.currentActivity;
        if(_notificationPersistenceManager == null)
            _notificationPersistenceManager = NotificationPersistenceManager.getInstance();

        if(!_notificationPersistenceManager.Initialize(currentActivity))
        {
            Log.e("UNM", "Failed to initialize notification persistence manager");
        }
    }
    /**
     * Gson parses the string into a SerializedNotification, and the same raw string is passed on,
     * so what gets saved is the caller's JSON rather than a reserialized copy. Malformed JSON is
     * logged here and nothing is scheduled.
     */
    public static void SetRepeatingNotification(String jsonSerializedNotification)
    {
        try{
            Gson gson = new Gson();
            SerializedNotification notification = gson.fromJson(jsonSerializedNotification, SerializedNotification.class);
            SetRepeatingNotification(notification, jsonSerializedNotification);
        }
        catch (Exception e)
        {
            Log.e("UNM", "Failed to schedule notification!" + jsonSerializedNotification, e);
        }
    }

    /**
     * A negative repeat interval means a one-shot alarm at the final timestamp; a positive one
     * means inexact repetition from the final timestamp or from the next slot after now. Every
     * exception inside, such as a null notification or a null Texts field, is logged and
     * swallowed, so callers get no failure signal.
     */
    public static void SetRepeatingNotification(SerializedNotification notification,String jsonSerializedNotification)
    {
        try {
            if(currentActivity == null)
                currentActivity = UnityPlayer.currentActivity;

            AlarmManager alarmManager = (AlarmManager) currentActivity.getSystemService(Context.ALARM_SERVICE);

            Intent notificationIntent = new Intent(Constants.ALARM_RECEIVER);
            notificationIntent.setClass(currentActivity, AlarmReceiver.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            notificationIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            Gson gson = new Gson();
            // The ticker reuses the message text at INDEX_TEXT_MESSAGE.
            notificationIntent.putExtra("title", notification.GetText(INDEX_TEXT_TITLE));
            notificationIntent.putExtra("ticker", notification.GetText(INDEX_TEXT_MESSAGE));
            notificationIntent.putExtra("message", notification.GetText(INDEX_TEXT_MESSAGE));
            notificationIntent.putExtra("id", notification.getId());
            // An empty or unparseable colour string turns into magenta inside GetParsedColor.
            notificationIntent.putExtra("color", GetParsedColor(notification.GetColor(INDEX_COLOR_BACKGROUND)));
            notificationIntent.putExtra("sound", notification.isSound());
            notificationIntent.putExtra("vibrate", notification.isVibration());
            notificationIntent.putExtra("lights", notification.isLights());
            notificationIntent.putExtra("s_icon", notification.GetImage(INDEX_IMAGE_SMALL));
            notificationIntent.putExtra("l_icon", notification.GetImage(INDEX_IMAGE_LARGE));
            // This path always sends a fixed bundle value, while the unstructured paths take the
            // bundle from the caller.
            notificationIntent.putExtra("bundle", "com.fenrera.wordpal");
            // ExtraFields travel as one JSON string, and a null map becomes the string "null".
            notificationIntent.putExtra("dataString", gson.toJson(notification.getExtraFields()));
            notificationIntent.putExtra("channelId", notification.getChannel());
            // The extra is in milliseconds, converted from the seconds held in FinalTimestamp.
            notificationIntent.putExtra("finalTimestamp", notification.getFinalTimestampInMills());


            // The notification id is the request code, so with the same action and receiver class
            // each id maps to a single pending alarm.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(currentActivity, notification.getId(), notificationIntent, Util.GetMutabilityFlag());

            alarmManager.cancel(pendingIntent); // Previous notification with the same ID is cancelled
            // Both values are in milliseconds; a stored interval of -1 minutes comes back as -1
            // here.
            long timeStamp = notification.getFinalTimestampInMills();
            long repeatInterval = notification.getRepeatIntervalInMills();
            // The cancel has already run, so an expired one-shot also clears any earlier alarm
            // under this id, and its saved JSON so that a reboot does not set it again.
            if(timeStamp < System.currentTimeMillis() && repeatInterval < 0)
            {
                //final notification already crossed
                _notificationPersistenceManager.removeNotification(notification.getId());
                // Returns before the save at the end, so the entry just removed is not written
                // back.
                return;
            }
            // The past timestamp moves to the next slot after now. With final 08:30, interval
            // 60 min and now 10:00, the result is 10:30.
            long now = System.currentTimeMillis();
            // Integer division counts the whole intervals already passed, and the +1 steps one
            // past now. A timestamp lying exactly on a past slot, such as 08:00 with interval 60
            // min and now 10:00, moves to 11:00, not 10:00. A future timestamp is left as it is.
            if(timeStamp < now && repeatInterval > 0)
            {
                //shift the past timestamp forward to the next slot after now
                timeStamp += ((now - timeStamp) / repeatInterval + 1) * repeatInterval;
            }
            // One-shot alarms use plain set; repeating ones use setInexactRepeating, whose
            // deliveries the system may shift to batch them with other alarms.
            if(repeatInterval < 0)
                alarmManager.set(AlarmManager.RTC_WAKEUP, timeStamp, pendingIntent);
            else
                alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, timeStamp, repeatInterval, pendingIntent);
            // Used for logging only; the formatted time follows the device locale and time zone.
            Date futureDate = new Date(timeStamp);
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());
            String formattedDate = sdf.format(futureDate);
            Log.d("UNM", "SetRepeatingNotification: " + notification.getId() + "\n at : " + formattedDate + "\n Repeat:" + repeatInterval + "\n" + jsonSerializedNotification);
            // The save happens only after the alarm is set, so any exception above skips it.
            _notificationPersistenceManager.saveNotification(notification.getId(), jsonSerializedNotification);
        }
        catch (Exception e)
        {
            Log.e("UNM", "Failed to schedule notification!" + jsonSerializedNotification, e);
        }
    }

    /**
     * Returns magenta for an empty string or for any string Color.parseColor rejects; for example,
     * "#FF0000" gives opaque red. A null argument also ends in magenta, because the exception from
     * parseColor is caught.
     */
    private static int GetParsedColor(String hexColor) {
        int parsedColor = Color.MAGENTA;
        if("".equals(hexColor))
            return parsedColor;
        try {
            parsedColor = Color.parseColor(hexColor); // Hex code of the color you want to set
        } catch (Exception e) {
            Log.e("UNM", "Exception:", e);
        }
        return parsedColor;
    }

    /**
     * Schedules a one-shot notification delayMs after now from loose arguments. Flags arrive as
     * ints, and nothing is saved through the persistence manager.
     */
    public static void SetNotification(int notificationId, long delayMs, String title, String message, String ticker, int sound, int vibrate, int lights,  String largeIconResource,  String smallIconResource, int bgColor, String bundle, String dataString, String channelId)
    {
        if(currentActivity == null)
            currentActivity = UnityPlayer.currentActivity;
        AlarmManager alarmManager = (AlarmManager) currentActivity.getSystemService(Context.ALARM_SERVICE);

        Intent notificationIntent = new Intent(Constants.ALARM_RECEIVER);
        notificationIntent.setClass(currentActivity, AlarmReceiver.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        notificationIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

        // Builds a colon-joined trace of six inputs for the debug log only; for example, id 5,
        // delay 60000 and sound 1 log as "5:60000:<title>:<message>:<ticker>:1:".
        String messages = "";
        notificationIntent.putExtra("ticker", ticker);
        notificationIntent.putExtra("title", title);

        messages += notificationId + ":";
        messages += delayMs + ":";
        messages += title + ":";
        messages += message + ":";
        messages += ticker + ":";
        messages += sound + ":";
        Log.d(Constants.TAG, "Input message = " + messages);
        notificationIntent.putExtra("message", message);
        notificationIntent.putExtra("id", notificationId);
        notificationIntent.putExtra("color", bgColor);
        // Only 1 counts as true; any other value, including 2 or -1, becomes false.
        notificationIntent.putExtra("sound", sound == 1);
        notificationIntent.putExtra("vibrate", vibrate == 1);
        notificationIntent.putExtra("lights", lights == 1);
        notificationIntent.putExtra("l_icon", largeIconResource);
        notificationIntent.putExtra("s_icon", smallIconResource);
        notificationIntent.putExtra("bundle", bundle);
        notificationIntent.putExtra("dataString", dataString);
        notificationIntent.putExtra("channelId", channelId);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(currentActivity, notificationId, notificationIntent,  Util.GetMutabilityFlag());

        alarmManager.cancel(pendingIntent); // Previous notification with the same ID is cancelled

        // Wall-clock time, matching RTC_WAKEUP; a negative delay gives a time in the past, which
        // AlarmManager fires right away.
        long timeStamp = System.currentTimeMillis() + delayMs;
        // setAndAllowWhileIdle lets this one-shot fire during Doze, unlike the plain set in the
        // JSON path.
        alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeStamp, pendingIntent);
        Date futureDate = new Date(timeStamp);
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());
        String formattedDate = sdf.format(futureDate);

        Log.d("UNM", "Scheduled Notification : " + notificationId + "\n at: " + formattedDate + ", Intent:" + Util.GetExtrasInIntent(notificationIntent));
    }
    /**
     * Repeating counterpart of SetNotification: the extras are the same, the first fire is at now
     * plus delayMs, and later fires come every repeatInterval milliseconds as the system allows.
     * Unlike the JSON path, a first time in the past is not moved forward, and nothing is saved.
     */
    public static void SetRepeatingNotification(int notificationId, long delayMs, String title, String message, String ticker, long repeatInterval, int sound, int vibrate, int lights,  String largeIconResource,  String smallIconResource, int bgColor, String bundle, String dataString, String channelId)
    {
        if(currentActivity == null)
            currentActivity = UnityPlayer.currentActivity;
        AlarmManager alarmManager = (AlarmManager) currentActivity.getSystemService(Context.ALARM_SERVICE);

        Intent notificationIntent = new Intent(Constants.ALARM_RECEIVER);
        notificationIntent.setClass(currentActivity, AlarmReceiver.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        notificationIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

        String messages = "";

        messages += notificationId + ":";
        messages += delayMs + ":";
        messages += title + ":";
        messages += message + ":";
        messages += ticker + ":";
        messages += sound + ":";

        Log.d(Constants.TAG, "Input message = " + messages);
        notificationIntent.putExtra("ticker", ticker);
        notificationIntent.putExtra("title", title);
        notificationIntent.putExtra("message", message);
        notificationIntent.putExtra("id", notificationId);
        notificationIntent.putExtra("color", bgColor);
        notificationIntent.putExtra("sound", sound == 1);
        notificationIntent.putExtra("vibrate", vibrate == 1);
        notificationIntent.putExtra("lights", lights == 1);
        notificationIntent.putExtra("l_icon", largeIconResource);
        notificationIntent.putExtra("s_icon", smallIconResource);
        notificationIntent.putExtra("bundle", bundle);
        notificationIntent.putExtra("dataString", dataString);
        notificationIntent.putExtra("channelId", channelId);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(currentActivity, notificationId, notificationIntent,  Util.GetMutabilityFlag());

        alarmManager.cancel(pendingIntent); // Previous notification with the same ID is cancelled

        long timeStamp = System.currentTimeMillis() + delayMs;

        // Delivery is inexact, so the system may shift each firing and the interval is
        // approximate.
        alarmManager.setInexactRepeating(
                AlarmManager.RTC_WAKEUP,
                timeStamp,
                repeatInterval,
                pendingIntent
        );

        Date futureDate = new Date(timeStamp);
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());
        String formattedDate = sdf.format(futureDate);

        Log.d("UNM", "Scheduled Notification : " + notificationId + "\n at: " + formattedDate + ", Intent:" + Util.GetExtrasInIntent(notificationIntent));

    }

    /**
     * Removes the pending alarm and its saved JSON, so a reboot does not set it again.
     * Notifications already shown are left as they are.
     */
    public static void CancelNotification(int notificationId)
    {
        if(currentActivity == null)
            currentActivity = UnityPlayer.currentActivity;
        AlarmManager alarmManager = (AlarmManager) currentActivity.getSystemService(Context.ALARM_SERVICE);

        // Rebuilt with the same action and AlarmReceiver class used when scheduling. PendingIntent
        // matching ignores extras and flags, so together with the id as request code this finds
        // the scheduled alarm.
        Intent notificationIntent = new Intent(Constants.ALARM_RECEIVER);
        notificationIntent.setClass(currentActivity, AlarmReceiver.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(currentActivity, notificationId, notificationIntent,  Util.GetCancelMutabilityFlag());
        alarmManager.cancel(pendingIntent);
        // Goes through getInstance rather than the static field, so this step does not depend on
        // Initialize having set it.
        NotificationPersistenceManager.getInstance().removeNotification(notificationId);
    }
    /**
     * Cancels only the ids the persistence manager has recorded, through cancelAllAlarms.
     */
    public static void ClearAllNotifs()
    {
        cancelAllAlarms();
    }

    /**
     * Reports the app-level switch from NotificationManager; a single disabled channel does not
     * make this false.
     */
    public static boolean AreNotificationsEnabled()
    {
        if(currentActivity == null)
            currentActivity =UnityPlayer.currentActivity;
        NotificationManager manager =  (NotificationManager) currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        return manager.areNotificationsEnabled();
    }

    /**
     * Shows no runtime permission prompt; instead it opens the system notification settings screen
     * for this app. The package name goes under the platform extra as well as under the
     * app_package and app_uid keys.
     */
    public static void RequestNotificationsPermission()
    {
        if(currentActivity == null)
            currentActivity = UnityPlayer.currentActivity;
        Context context = currentActivity;

        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.putExtra("app_package", context.getPackageName());
        intent.putExtra("app_uid", context.getApplicationInfo().uid);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        // NEW_TASK lets the start work even when the context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        safedk_Context_startActivity(context, intent);
    }

    /**
     * Reads the static persistence field, so Initialize must have run. Each CancelNotification
     * removes its id from storage, so the saved ids are cleared one by one.
     */
    private static void cancelAllAlarms() {
        // A copy, since CancelNotification removes each entry from the saved map.
        Map<Integer, String> copy = new HashMap<>(_notificationPersistenceManager.getSavedNotificationsUnmodifiable());
        for (Map.Entry<Integer,String> entry : copy.entrySet()) {
            CancelNotification(entry.getKey());
        }
    }

    /**
     * Writes 0 under the given key in the palprefs file; apply writes to disk in the background,
     * so this returns before the write finishes.
     */
    public static void ResetForfeitNotifProgress(String pwp_key)
    {
        if(currentActivity == null)
            currentActivity = UnityPlayer.currentActivity;
        SharedPreferences prefs = currentActivity.getSharedPreferences("palprefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(pwp_key, 0);
        editor.apply();
    }

    /**
     * Stores the variant in the same palprefs file under chatMuteVariant, also with apply.
     */
    public static void StoreChatMuteVariant(int variant)
    {
        if(currentActivity == null)
            currentActivity = UnityPlayer.currentActivity;
        SharedPreferences prefs = currentActivity.getSharedPreferences("palprefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("chatMuteVariant", variant);
        editor.apply();
    }

    /**
     * Rebuilds the schedule from nativeScheduleNotifInfo.dat. It first clears every notification
     * currently shown, then cancels the listed ids, then schedules the structured list and last
     * the unstructured list. Because of that order, an id that is both cancelled and scheduled
     * ends up scheduled.
     */
    public static void ScheduleNotifications()
    {
        if(currentActivity == null)
            currentActivity = UnityPlayer.currentActivity;

        NotificationManager notificationManager = (NotificationManager) currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();

        String fileContents = Util.ReadFileContents(currentActivity, "nativeScheduleNotifInfo.dat", false);

        // An empty file content returns here, after the shown notifications have already been
        // cleared.
        if("".equals(fileContents)) {
            Log.e(Constants.TAG, "no data in notif file");
            return;
        }

        NativeScheduledNotifInfo scheduledNotifInfo;
        Gson gson = new Gson();
        // Nothing here catches a parse error, so malformed JSON throws out of this method.
        scheduledNotifInfo = gson.fromJson(fileContents, NativeScheduledNotifInfo.class);

        for (int notifIdToBeCancelled: scheduledNotifInfo.notifsToBeCancelled) {
            Log.d("UNM", "Cancel Notification : " + notifIdToBeCancelled);
            CancelNotification(notifIdToBeCancelled);
        }

        for (SerializedNotification notif: scheduledNotifInfo.structuredNotifsToBeScheduled) {
            // Each structured entry is reserialized by Gson, so the saved JSON is Gson's output
            // rather than the file's original text.
            SetRepeatingNotification(notif,gson.toJson(notif));
        }

        for (UnstructuredNotifDesignDatum newNotifToBeScheduled: scheduledNotifInfo.unStructuredNotifsToBeScheduled) {
            // A negative interval selects the one-shot path; zero or positive goes to the
            // repeating path.
            if(newNotifToBeScheduled.repeatIntervalInMs < 0)
                SetNotification(newNotifToBeScheduled);
            else
                SetRepeatingNotification(newNotifToBeScheduled);

        }
    }

    /**
     * Unpacks the datum field by field into the loose-argument one-shot overload.
     */
    public static void SetNotification(UnstructuredNotifDesignDatum notifDesignDatum)
    {
        SetNotification(notifDesignDatum.id,
                notifDesignDatum.delayMs,
                notifDesignDatum.title,
                notifDesignDatum.message,
                notifDesignDatum.ticker,
                notifDesignDatum.sound,
                notifDesignDatum.vibrate,
                notifDesignDatum.lights,
                notifDesignDatum.largeIconResource,
                notifDesignDatum.smallIconResource,
                notifDesignDatum.bgColor,
                notifDesignDatum.bundle,
                notifDesignDatum.dataString,
                notifDesignDatum.channelId);
    }

    /**
     * Same unpacking but with repeatIntervalInMs; ScheduleNotifications calls it only when that
     * value is not negative.
     */
    public static void SetRepeatingNotification(UnstructuredNotifDesignDatum notifDesignDatum)
    {
        SetRepeatingNotification(notifDesignDatum.id,
                notifDesignDatum.delayMs,
                notifDesignDatum.title,
                notifDesignDatum.message,
                notifDesignDatum.ticker,
                notifDesignDatum.repeatIntervalInMs,
                notifDesignDatum.sound,
                notifDesignDatum.vibrate,
                notifDesignDatum.lights,
                notifDesignDatum.largeIconResource,
                notifDesignDatum.smallIconResource,
                notifDesignDatum.bgColor,
                notifDesignDatum.bundle,
                notifDesignDatum.dataString,
                notifDesignDatum.channelId);
    }



    /**
     * Logs a fixed marker line, then starts the activity; a null intent returns without starting
     * anything.
     */
    public static void safedk_Context_startActivity(Context context , Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if(intent == null)
            return;

        context.startActivity(intent);
    }
}
