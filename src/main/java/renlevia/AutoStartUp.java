/*
 * On boot completion, this receiver re-registers the app's notifications, because scheduled alarms
 * do not survive a reboot. It hands the context to the manager and initializes it, re-arms
 * persisted repeating notifications, then sets three daily repeating notifications at 10:00, 17:00
 * and 14:00. Last, it reads a pipe-separated file of JSON objects whose integer keys are trigger
 * times in seconds, and schedules a one-shot notification for each future bot-move entry.
 */
package renlevia;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.fenrera.wordpal.androidResources.R;

import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

public class AutoStartUp extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(Constants.TAG, "Auto startup "+intent.getAction());
        // Other broadcast actions are only logged.
        if("android.intent.action.BOOT_COMPLETED".equals(intent.getAction())) {
            Util.setContext(context);
            RenleViaManager.currentActivity= context;
            RenleViaManager.Initialize();
            ScheduleSavedNotifications();
            String notifType = "";
            try {
                // If building this JSON fails, notifType stays empty and the 10:00 notification is
                // still scheduled, with an empty payload.
                JSONObject jNotifType = new JSONObject();
                jNotifType.put("notifType", "WORD_OF_THE_DAY_NOTIF");
                notifType = jNotifType.toString();
            }
            catch (JSONException e){
                e.printStackTrace();
            }
            //Set repeating 10 am, 5pm, 2pm notif for wotd, lapser and forfeit
            Calendar c = Calendar.getInstance();
            long now = c.getTimeInMillis();
            // The delay passed on is relative to now, and a past slot moves to tomorrow: at 11:30,
            // the 10:00 target is earlier, so a day is added and the first delay is 22.5 hours.
            c.set(c.get(c.YEAR),c.get(c.MONTH), c.get(c.DAY_OF_MONTH), 10, 0, 0);
            long targetTime = c.getTimeInMillis();
            if(targetTime<now)
                targetTime += AlarmManager.INTERVAL_DAY;
            RenleViaManager.SetRepeatingNotification(Constants.LOCAL_NOTIF_WOTD, targetTime-now,"","","",AlarmManager.INTERVAL_DAY,1,1,1,"app_icon","app_icon",-1,"com.fenrera.wordpal",notifType,Util.GetChannelIdForNotif("wotd"));
            // c is never advanced when a day is added to targetTime, so each slot starts from
            // today's date.
            c.set(c.get(c.YEAR),c.get(c.MONTH), c.get(c.DAY_OF_MONTH), 17, 0, 0);
            targetTime = c.getTimeInMillis();
            if(targetTime<now)
                targetTime += AlarmManager.INTERVAL_DAY;
            RenleViaManager.SetRepeatingNotification(Constants.LOCAL_NOTIF_LAPSER, targetTime-now,"","","",AlarmManager.INTERVAL_DAY,1,1,1,"app_icon","app_icon",-1,"com.fenrera.wordpal","",Util.GetChannelIdForNotif("lapser"));
            c.set(c.get(c.YEAR),c.get(c.MONTH), c.get(c.DAY_OF_MONTH), 14, 0, 0);
            targetTime = c.getTimeInMillis();
            if(targetTime<now)
                targetTime += AlarmManager.INTERVAL_DAY;
            RenleViaManager.SetRepeatingNotification(0, targetTime-now,"","","",AlarmManager.INTERVAL_DAY,1,1,1,"app_icon","app_icon",-1,"com.fenrera.wordpal","",Util.GetChannelIdForNotif("forfeit"));
            //Schedule all of the bot move notifications
            String appName = context.getString(R.string.app_name);
            // Bot-move notifications get request codes 1, 2, 3… in the order they are found.
            int codeNow = 1;
            try {

                // Any exception in this block stops the remaining entries, while notifications
                // already set stay scheduled.
                String jsonData = Util.ReadFileContents(context, Constants.FILE_NOTIF_INFO, false).trim();
                StringTokenizer stringTokenizer = new StringTokenizer(jsonData, "|");
                while (stringTokenizer.hasMoreTokens()) {
                    String allNotificationData = stringTokenizer.nextToken().trim();
                    Log.d("Unity- WordWars",allNotificationData);
                    JSONObject JSONData = new JSONObject(allNotificationData);
                    Iterator<?> keys = JSONData.keys();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        // Non-numeric keys in an object are skipped.
                        if(!Util.isInteger(key))
                            continue;
                        // Integer.parseInt limits trigger times to the int range even though the
                        // result is stored as a long.
                        long triggerTimeSeconds = Integer.parseInt(key);
                        Log.d("Unity- WordWars",triggerTimeSeconds+"");
                        // With a MILLIS_IN_SECONDS of 1000, a trigger of 5000 s and now =
                        // 4,000,000 ms give a delay of 1,000,000 ms.
                        long delay = triggerTimeSeconds*Constants.MILLIS_IN_SECONDS - now;
                        // Triggers at or before the current whole second are skipped, so no past
                        // notification fires.
                        if(triggerTimeSeconds > (now / Constants.MILLIS_IN_SECONDS)) {
                            JSONObject JNotifData = new JSONObject(JSONData.getString(key));
                            String notifType_ = JObjectExtensions.TryGetNotificationType(JNotifData);
                            if (notifType_.equals("BOT_MOVE_NOTIF")) {
                                String bodyText = context.getString(R.string.bot_move_notif_message)+JNotifData.getString("oppName");
                                String oppId = JNotifData.getString("oppFbId").substring(12);
                                // The unparsed JSON text for this key is passed along as the
                                // payload.
                                RenleViaManager.SetNotification(codeNow, delay, appName, bodyText, bodyText, 1, 1, 1, oppId, oppId, -1, "com.fenrera.wordpal", JSONData.getString(key), Util.GetChannelIdForNotif(notifType_));
                                codeNow++;
                            }
                        }
                    }
                }
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
    }

    /**
     * Only the stored strings are passed to the manager, and the integer map keys are unused.
     */
    private void ScheduleSavedNotifications(){
        Map<Integer, String> existingSavedNotifications = NotificationPersistenceManager.getInstance().getSavedNotificationsUnmodifiable();
        Log.d("UNM","Rescheduling "+existingSavedNotifications.entrySet().size()+" saved notifications!");
        for (Map.Entry<Integer, String> notificationEntry : existingSavedNotifications.entrySet()) {
            RenleViaManager.SetRepeatingNotification(notificationEntry.getValue());
        }
    }
}
