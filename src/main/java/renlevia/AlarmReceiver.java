/*
 * Turns alarm broadcasts into posted notifications, server requests or messages to the Unity
 * layer. onReceive gives the static helpers this context and passes the intent to
 * HandleLocalNotifReceived. That method parses the JSON in the "dataString" extra and routes it by
 * notification type to one Show or Send method. Alarms it does not route, including the daily
 * alarm with id 0, fall through to a generic path, which may build a digest through
 * HandleDailyNotif and post it through ShowNotif. State lives in the "palprefs" preferences
 * (counters, slot indexes, timestamps, last-shown date) and in the notification-info file, whose
 * '|'-separated JSON entries several methods scan; the static track fields carry tracking labels
 * from HandleDailyNotif to ShowNotif.
 */
package renlevia;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.fenrera.wordpal.androidResources.R;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import in.mellavo.Experiment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.StringTokenizer;

import library.Game;
import library.Track;
import library.User;

import soldeRio.NotifUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instance fields are filled in again on each onReceive. Anything that must survive from one alarm
 * to the next goes through the static fields, the shared preferences or the info file.
 */
public class AlarmReceiver extends BroadcastReceiver {
	
	/**
	 * Working copy of the ';'-separated "Timer" preference. SendGameStartRequest rebuilds it on
	 * every call, may drop its oldest entry once that entry is old enough, appends the current
	 * timestamp and writes the list back.
	 */
	ArrayList<String> timer = new ArrayList<>();
	/**
	 * Assigned at the start of every onReceive. The game-start branch, ShowNotif and
	 * ShowBotMoveNotif log analytics events through it, so calling them on an instance that has
	 * not gone through onReceive would hit a null field.
	 */
	private FirebaseAnalytics mFirebaseAnalytics;
	/**
	 * A single Volley queue shared by every instance of the receiver; it is only reached through
	 * getRequestQueue.
	 */
	private static RequestQueue requestQueue;

	/**
	 * Creates the queue on first use from the application context rather than from the receiver's
	 * context. The method is synchronized, so two threads arriving at once cannot each build a
	 * queue.
	 */
	private static synchronized RequestQueue getRequestQueue(Context context) {
		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(context.getApplicationContext(), null);
		}
		return requestQueue;
	}

	/**
	 * Tracking labels for the generic path. HandleLocalNotifReceived clears all three before each
	 * generic run and HandleDailyNotif fills them while choosing the digest message. ShowNotif
	 * hands them to Track only when trackOrder is non-empty and the Unity activity is hidden.
	 * Because they are static, every instance in the process shares them.
	 */
	static String trackOrder;
	static String trackFamily;
	static String trackGenus;

	/**
	 * Name of the shared-preferences file that every counter, index, timer list and last-shown
	 * date in this class is read from and written to.
	 */
	public static final String PREF = "palprefs";
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("UNM", "Alarm received" + Util.GetExtrasInIntent(intent));
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
		setContext(context);
		String action = intent.getAction();
		// A missing "id" extra becomes -100, which the generic path treats as invalid and drops.
		// Typed payloads in dataString are still routed before that check runs, so they are shown
		// even without an id.
		int alarmId = intent.getIntExtra("id",-100);
		HandleLocalNotifReceived(context,intent, alarmId);
	}

	//Gets called when local notification received
	void HandleLocalNotifReceived(Context context, Intent intent, int notifId)
	{
		// When notifications are disabled, the method returns at once: nothing is shown, and the
		// game-start, chat and message-centre server requests are not sent either. If the check
		// itself throws, the exception is recorded and handling carries on as though notifications
		// were allowed.
		try{
			if(!Util.GetNotificationManager().areNotificationsEnabled())
			{	Log.w("UNM", "User has denied notification permission");
				//User has denied notification permission
				return;
			}
		}
		catch(Exception e)	{
			Log.e("UNM", "Exception during checking if notifications are enabled", e);
			FirebaseCrashlytics.getInstance().recordException(e);
		}

		// All of these come from whoever scheduled the alarm. A missing string extra reads as
		// null, a missing flag reads as false and a missing colour reads as 0. Each handler
		// decides which of them it uses and which it overrides.
		String tickerText = intent.getStringExtra("ticker");
		String contentTitle = intent.getStringExtra("title");
		String contentText = intent.getStringExtra("message");
		String smallIconName = intent.getStringExtra("s_icon");
		String largeIconName = intent.getStringExtra("l_icon");
		int color = intent.getIntExtra("color", 0);
		String bundleName = intent.getStringExtra("bundle");
		Boolean useSound = intent.getBooleanExtra("sound", false);
		Boolean useVibrate = intent.getBooleanExtra("vibrate", false);
		Boolean useLights = intent.getBooleanExtra("lights", false);

		//returns the json string containing the type of notif and related info
		String dataString = intent.getStringExtra("dataString");

		String channelId = intent.getStringExtra("channelId");

		Log.d("UNM", "Handling intent");
		// Stays empty unless a payload parses. The generic path at the end uses it, through
		// Util.GetChannelIdForNotif, to pick the channel. A parsed type that no branch routes
		// keeps its value here.
		String notifType = "";
		// Only a non-empty payload is parsed. Each recognised type hands off to its handler and
		// returns. A parse failure, a missing field read here, or an exception thrown out of a
		// handler is recorded, and control then drops to the id-based path below with notifType as
		// far as it got.
		if (dataString != null && !dataString.isEmpty()) {
			try {

				JSONObject jsonObject = new JSONObject(dataString.trim());
				notifType = JObjectExtensions.TryGetNotificationType(jsonObject);
				Log.d("UNM", "Received Notif Alarm for type :" + notifType);
				// The analytics event name depends only on the alarm id: -1 logs notif_start_4 and
				// every other id logs notif_start_24. ShowNotif uses the same two names for ids -1
				// and -2.
				if (notifType.equals("MP_BOT_GAME_START")) {
					Log.d("Unity- WordWars", "sending game start request to server");
					String name = "";
					if (notifId == -1) {
						name = "notif_start_4";
					} else {
						name = "notif_start_24";
					}
					mFirebaseAnalytics.logEvent(name, null);
					SendGameStartRequest(context, notifId, channelId);
					return;
				} else if (notifType.equals("BOT_MOVE_NOTIF"))
				{
					ShowBotMoveNotif(context, notifId, contentTitle,contentText, tickerText, bundleName, smallIconName, largeIconName, color,useVibrate, useSound, useLights, dataString);
					return;
				} else if(notifType.equals("WORD_OF_THE_DAY_NOTIF") || notifId==Constants.LOCAL_NOTIF_WOTD)
				{
					// Besides the type, the word-of-the-day alarm id also routes here whenever the
					// payload parses and its type does not match one of the branches tested
					// earlier. With an empty payload this whole block is skipped, and that id goes
					// on to the generic path.
					ShowWordOfTheDayNotif(context, notifId, contentTitle,contentText, tickerText, bundleName, color,useVibrate, useSound, useLights, dataString);
					return;
				}
				else if (notifType.equals("BOT_NUDGE_NOTIF")) {

					ShowBotNudgeNotif(context, notifId, contentTitle, contentText, tickerText, bundleName, smallIconName, largeIconName, color, useVibrate, useSound, useLights, dataString, channelId);
					return;

				} else if (notifType.equals("chat")) {
					// For chat, the payload's "data" field is the URL that is posted to; no
					// notification is built on the device.
					SendChatNotifRequest(context,jsonObject.getString("data"));
					return;
				}else if (notifType.equals("chat_v2")) {
					// For chat_v2, "data" is a JSON string describing a bot chat message.
					// SendBotChatNotif does not catch its own failures, so a malformed packet ends
					// in the catch below and then in the generic path.
					SendBotChatNotif(context,jsonObject.getString("data"));
					return;
				}else if (notifType.equals("beginnerQuestReminder")) {
					ShowBeginnerQuestReminderNotif(context, notifId, contentTitle, contentText, tickerText, bundleName, smallIconName, largeIconName, color, useVibrate, useSound, useLights, channelId);
					return;
				} else if (notifType.equals("QUEST_REMINDER")) {
					ShowQuestReminderNotif(context, notifId, contentTitle, contentText, tickerText, bundleName, smallIconName, largeIconName, color, useVibrate, useSound, useLights, dataString, channelId);
					return;
				} else if (notifType.equals("D0_NOTIF_GAME_START_1") || notifType.equals("D0_NOTIF_GAME_START_2") || notifType.equals("D0_NOTIF_WORD_REVEAL")) {
					// The type is passed through because ShowD0SegmentNotif picks its texts, icons
					// and builder from it.
					ShowD0SegmentNotif(notifType, context, notifId, contentTitle, contentText, tickerText, bundleName, smallIconName, largeIconName, color, useVibrate, useSound, useLights, dataString, channelId);
					return;
				} else if(notifType.equals("BROADCAST_BOT_MOVE")) {
					// Broadcast bot moves reuse the bot-move notification. Both types therefore
					// look the same and are tracked as turn, pass or swap.
					ShowBotMoveNotif(context, notifId, contentTitle,contentText, tickerText, bundleName, smallIconName, largeIconName, color,useVibrate, useSound, useLights, dataString);
					return;
				} else if(notifType.equals("BROADCAST_COOLDOWN")) {
					ShowBroadcastCooldownNotif(context, notifId, contentTitle, contentText, tickerText, bundleName, smallIconName, largeIconName, color,useVibrate, useSound, useLights, channelId);
					return;
				}
				else if (notifType.equals("BOT_MSG_CENTER_REQUEST"))	{
					// The first version posts to a server URL taken from the info file. The V2
					// type instead builds the notification on the device from a stored request
					// list.
					SendBotMessageCenterRequest(context);
					return;
				}
				else if (notifType.equals("BOT_MSG_CENTER_REQUEST_V2"))	{
					SendBotMessageCenterRequestV2(context);
					return;
				}
				else if(notifType.equals("QUEST_REMINDER_VAR1"))	{

					// The reminder is skipped while the current time in seconds is still before
					// LAST_COMPLETED_QUEST_END_TIME. A missing preference reads as 0, which always
					// lets it through. The "day" field then picks the D1, D3 or D7 text set.
					SharedPreferences sharedPref = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
					long endTimeLastCompletedQuest = sharedPref.getLong("LAST_COMPLETED_QUEST_END_TIME", 0);
					if (System.currentTimeMillis() / Constants.MILLIS_IN_SECONDS < endTimeLastCompletedQuest) {
						return;
					}

					String questType = jsonObject.getString("day");
					ShowQuestReminderNotifVar1(notifType, questType, context, notifId, contentTitle, contentText, tickerText, bundleName, smallIconName, largeIconName, color, useVibrate, useSound, useLights, dataString, channelId);
					return;
				}
				else if(notifType.equals("MSG_CENTER_BOT_HELP"))	{

					ShowMsgCenterBotHelpNotif(context, notifId, contentTitle, contentText, tickerText, bundleName, smallIconName, largeIconName, color,useVibrate, useSound, useLights, dataString, channelId);
					return;
				}
				else if(notifType.equals("MINI_FORFEIT_REMINDER_1"))	{

					ShowMiniGameForfeitReminderNotif(context, notifId, contentTitle, contentText, tickerText, bundleName, smallIconName, largeIconName, color,useVibrate, useSound, useLights, dataString, channelId);
					return;
				}
				else if(notifType.equals("LEADERBOARD_REMINDER")) {

					ShowLeaderboardReminderNotif(context, notifId, contentTitle, contentText, tickerText, bundleName, smallIconName, largeIconName, color,useVibrate, useSound, useLights, dataString, channelId);
					return;
				}
				else if(notifType.equals("DAILY_QUEST_REMINDER")) {

					ShowDailyQuestReminderNotif(context, notifId, contentTitle, contentText, tickerText, bundleName, smallIconName, largeIconName, color,useVibrate, useSound, useLights, channelId);
					return;
				}
				else if(notifType.equals("DAILY_QUEST_LAPSER")) {

					ShowDailyQuestLapserNotif(context, notifId, contentTitle, contentText, tickerText, bundleName, smallIconName, largeIconName, color,useVibrate, useSound, useLights, channelId);
					return;
				}
				else if(notifType.equals("SOLO_CHALLENGE_ACTIVE_GAME")) {
					ShowSoloChallengeActiveGameNotif(context, notifId, contentTitle, contentText, tickerText, bundleName, smallIconName, largeIconName, color,useVibrate, useSound, useLights, channelId);
					return;
				}
				else if(notifType.equals("SOLO_CHALLENGE_ACTIVE_GAME_3_HR")) {
					ShowSoloChallengeActiveGame3HrNotif(context, notifId, contentTitle, contentText, tickerText, bundleName, smallIconName, largeIconName, color,useVibrate, useSound, useLights, channelId);
					return;
				}
				else if(notifType.equals("SOLO_CHALLENGE_NOTIF")) {
					ShowSoloChallengeNotif(context, notifId, contentTitle, contentText, tickerText, bundleName, smallIconName, largeIconName, color,useVibrate, useSound, useLights, channelId);
					return;
				}
				else if(notifType.equals("SOLO_BOT_NAP_TIME_OVER")) {
					ShowSoloBotNapTimeOverNotif(context, notifId, contentTitle, contentText, tickerText, bundleName, smallIconName, largeIconName, color,useVibrate, useSound, useLights, channelId);
					return;
				}
				else if(notifType.equals("SOLO_BOT_REMINDER_NOTIF")) {
					ShowSoloBotReminderNotif(context, notifId, contentTitle, contentText, tickerText, bundleName, smallIconName, largeIconName, color,useVibrate, useSound, useLights, channelId);
					return;
				}
				else if(notifType.equals("BERSERK_REMINDER")) {

					ShowBerserkReminderNotif(context, notifId, contentTitle, contentText, tickerText, bundleName, smallIconName, largeIconName, color,useVibrate, useSound, useLights, channelId);
					return;
				}
				else if(notifType.equals("DAILY_LOGIN_REWARD")) {
					// An absent "dailyNotif" field keeps the daily variant. If the field is
					// present, only the exact string "true" keeps it daily; any other value
					// selects the weekly image and tracking label.
					Boolean daily = true;
					if(jsonObject.has("dailyNotif")) {
						String isDaily = jsonObject.getString("dailyNotif");
						daily = isDaily.equals("true") ? true: false;
					}

					ShowDLRNotif(context, notifId, contentTitle, contentText, tickerText, bundleName, smallIconName, largeIconName, color,useVibrate, useSound, useLights, daily, channelId);
					return;
				}
				else if(notifType.equals("WS_START")) {
					// Each of the three WS types needs EVENT_ID_FOR_NOTIFS. Without it getString
					// throws, the catch records the exception, and the generic path runs instead.
					String ws_eventId = jsonObject.getString("EVENT_ID_FOR_NOTIFS");

					ShowWSStartReminderNotif(context, notifId, contentTitle, contentText,tickerText,bundleName,smallIconName,largeIconName,color,useVibrate,useSound,useLights,ws_eventId, channelId);
					return;
				}
				else if(notifType.equals("WS_BEFORE_END")) {
					String ws_eventId = jsonObject.getString("EVENT_ID_FOR_NOTIFS");
					ShowWSBeforeEndReminderNotif(context, notifId, contentTitle, contentText, tickerText, bundleName, smallIconName, largeIconName, color,useVibrate, useSound, useLights,ws_eventId, channelId);
					return;

				}
				else if(notifType.equals("WS_END")) {
					String ws_eventId = jsonObject.getString("EVENT_ID_FOR_NOTIFS");
					ShowWSEndReminderNotif(context, notifId, contentTitle, contentText, tickerText, bundleName, smallIconName, largeIconName, color,useVibrate, useSound, useLights,ws_eventId, channelId);
					return;
				}
				else if(notifType.equals("LEVEL_UNLOCK")){
					ShowLevelUnlockNotif(context, notifId, contentTitle, contentText, tickerText, bundleName, smallIconName, largeIconName, color,useVibrate, useSound, useLights, dataString, channelId);
					return;
				}

			} catch (Exception e) {

				Log.e("UNM", "Exception while handling notification:" + dataString, e);
				FirebaseCrashlytics.getInstance().recordException(e);
			}
		}

		// Cleared before every generic run, so labels left over from an earlier alarm in the same
		// process cannot reach ShowNotif. HandleDailyNotif sets them again only when it builds a
		// digest.
		trackGenus="";
		trackFamily="";
		trackOrder="";

		JSONObject obj = null;
		// 0 = daily notif
		// -100 = invalid id
		if (notifId == 0) {
			try{
				// Id 0 is the daily alarm. HandleDailyNotif either shows the word of the day
				// itself or builds a digest from the due entries in the info file. A null result
				// means nothing was due, the word of the day was handled instead, or building the
				// digest failed; in each case nothing more is shown.
				obj = HandleDailyNotif(context);
				if(obj == null)
					return;
				// The digest message replaces both the text and the ticker that came with the
				// intent.
				contentText = obj.getString("message");
				tickerText = contentText;

				// A payload is made from the digest only when the alarm carried none. The type is
				// derived from trackOrder and trackGenus, so ShowNotif and the channel lookup
				// treat it like that reminder. For example, trackOrder "auto_forfeit" with
				// trackGenus "notif2" gives FORFEIT_REMINDER_2. The serialized digest then becomes
				// dataString.
				if (dataString == null || dataString.isEmpty())
				{
					if (trackOrder.equals("D1")) {
						notifType = "D1_NOTIF";
						obj.put("notifType", "D1_NOTIF");
					}
					else if (trackOrder.equals("D2")) {
						notifType = "D2_NOTIF";
						obj.put("notifType", "D2_NOTIF");
					}
					else if (trackOrder.equals("auto_forfeit")) {
						if (trackGenus.equals("notif1")){
							notifType = "FORFEIT_REMINDER_1";
							obj.put("notifType", "FORFEIT_REMINDER_1");
						}
						else if (trackGenus.equals("notif2")){
							notifType = "FORFEIT_REMINDER_2";
							obj.put("notifType", "FORFEIT_REMINDER_2");
						}
						else if (trackGenus.equals("notif0")){
							notifType = "FORFEIT_REMINDER_D3";
							obj.put("notifType", "FORFEIT_REMINDER_D3");
						}
					}
					dataString = obj.toString();
				}

			}
			catch(Exception e){
				e.printStackTrace();
				FirebaseCrashlytics.getInstance().recordException(e);
			}
		}

		else if (notifId == -100) {
			//exit
			Log.d("UNM", "Invalid notif id is invalid!");
			return;
		}
		// Reached by any other id, and by a daily alarm that produced a digest. A null text or an
		// empty payload means nothing is shown. The channel comes from the notifType found above,
		// which is empty when no payload parsed.
		if (contentText != null && dataString != null && !dataString.isEmpty()) {
			//show some sort of notification
			ShowNotif(context, notifId, contentTitle, contentText, tickerText, bundleName, smallIconName, largeIconName, color,useVibrate, useSound, useLights, dataString, Util.GetChannelIdForNotif(notifType));
		}
	}


	/**
	 * Runs before any handler, so that Util, User, Game, Track and Experiment already hold this
	 * context when the handlers below call them.
	 */
	void setContext(Context c){
		Util.setContext(c);
		User.setContext(c);
		Game.setContext(c);
		Track.setContext(c);
		Experiment.setContext(c);
	}

	/**
	 * Returns the JSON to show for the daily alarm, or null. It first checks whether today's word
	 * of the day has been shown. If not, and a referral id exists, it shows it and returns null.
	 * Otherwise it chooses one message from the due entries in the info file, keeps each
	 * reminder's stage in the preferences and sets the static track labels.
	 */
	public JSONObject HandleDailyNotif(Context context) {
		Log.d("NDL", "daily notif received");
		JSONObject obj = null;
		String today = Util.GetDateString();
		SharedPreferences sharedPref = context.getSharedPreferences(PREF,Context.MODE_PRIVATE);
		// Holds the date string of the last word of the day that was shown. It is compared with
		// Util.GetDateString(), and an unset value ("") never equals today's date.
		String todaysWordStr = sharedPref.getString("WORD_OF_THE_DAY_NOTIF", "");

		String refId = "";

		// If reading the user fails, refId stays empty. The word-of-the-day branch is then skipped
		// and the digest is built instead.
		try {
			refId = User.get().getRefId();
		}
		catch(Exception e)	{
			e.printStackTrace();
		}

		if(!today.equals(todaysWordStr) && refId != null && !refId.isEmpty()) {
			// The word of the day is posted with fixed arguments and LOCAL_NOTIF_WOTD as its id.
			// obj stays null, so the caller stops after this. RenleViaManager is then given this
			// context, initialised, and asked through SetNotification, with 0 as its first
			// argument and the wotd channel, for another notification.
			ShowWordOfTheDayNotif(context, Constants.LOCAL_NOTIF_WOTD,"", "", "", "com.fenrera.wordpal", -1, true, true, true,"");
			RenleViaManager.currentActivity = context;
			RenleViaManager.Initialize();
			RenleViaManager.SetNotification(0,14400000L,"","","",1,1,1,"app_icon","app_icon",-1,"com.fenrera.wordpal","",Util.GetChannelIdForNotif("wotd"));
		}
		else {

			try {

				SharedPreferences.Editor editor = sharedPref.edit();
				long timeInSeconds = System.currentTimeMillis() / Constants.MILLIS_IN_SECONDS;
				// The info file holds JSON objects separated by '|'. Inside each one, keys that
				// parse as integers are timestamps in seconds, and their values are nested
				// notification JSON strings; other keys are ignored. For example, a key of 500 is
				// kept once timeInSeconds reaches 500, and a key of 600 is not kept yet at that
				// point.
				String notifsInf = Util.ReadFileContents(context, Constants.FILE_NOTIF_INFO, false).trim();
				StringTokenizer tokens = new StringTokenizer(notifsInf, "|");

				ArrayList<String> validTimestampedNotifs = new ArrayList<String>();

				String tempVal;
				Log.d("NDL", "curtime " + timeInSeconds);
				while (tokens.hasMoreTokens()) {
					tempVal = tokens.nextToken().trim();
					Log.d("NDL", "temp value is : " + tempVal);
					JSONObject jsonObj = new JSONObject(tempVal);
					Iterator<String> itr = jsonObj.keys();
					String key;
					//Getting valid notifications
					while (itr.hasNext()) {
						key = itr.next();
						//If the key is the timestamp
						if (!Util.isInteger(key))
							continue;
						Log.d("NDL", Integer.parseInt(key) + "");
						if (Integer.parseInt(key) <= timeInSeconds) {
							validTimestampedNotifs.add(jsonObj.getString(key));
						}
					}

				}
				Iterator<String> iter = null;
				// showNothing stays true unless at least one entry is accepted. message gathers
				// the chosen text or opponent name, and botGame/fbid describe the game it came
				// from. botGameMultiple records that more than one game qualified, which later
				// switches the text to the multi-game wording.
				boolean showNothing = true;
				String message = "";
				String botGame = "";
				String fbid = "";
				boolean botGameMultiple = false;
				boolean sentD1 = false;
				boolean sentD2 = false;
				boolean sentReminder2 = false;
				boolean sentReminder1 = false;

				iter = validTimestampedNotifs.iterator();

				Log.d("NDL", "Parsing valid notifs");
				while (iter.hasNext()) {
					tempVal = iter.next().trim();
					Log.d("NDL", tempVal);
					JSONObject jsonObj = new JSONObject(tempVal);
					String notifType = JObjectExtensions.TryGetNotificationType(jsonObj);
					//Checking the type of notifications
					String key = "";
					int val = 0;
					Log.d("NDL", "Notif Type is : " + notifType);
					// Forfeit entries keep their stage per gameId, and D1/D2 keep it per type
					// name. The stored int is the highest stage already sent, or 0 if none. A
					// stage fires only when the stored value is below it: D3 writes 1, reminder 1
					// writes 2 and reminder 2 writes 3. A game stored at 2 can therefore still get
					// reminder 2, but never D3 or reminder 1 again.
					if (notifType.contains("FORFEIT_REMINDER")) {
						key = jsonObj.getString("gameId");
						if (sharedPref.contains(key)) {
							val = sharedPref.getInt(key, 0);
						}
					} else if (notifType.equals("D1_NOTIF") || notifType.equals("D2_NOTIF")) {
						key = notifType;
						if (sharedPref.contains(key)) {
							val = sharedPref.getInt(key, 0);
						}
					}
					Log.d("NDL", "val is : " + val);
					// Forfeit stages are ignored once a D1 or D2 entry has been accepted earlier
					// in the list, so entry order matters. A D1 entry seen after some forfeit
					// entries still overwrites message and wins the final choice. Forfeit entries
					// that come after it fall through to continue and keep their old stage.
					if (notifType.equals("FORFEIT_REMINDER_D3") && val < 1 && !sentD1 && !sentD2) {
						// The lowest stage supplies the message only while no reminder 1 or 2 has
						// been taken and message is still empty. A second qualifying game just
						// sets botGameMultiple. The stage is stored even when its text is not
						// used.
						if (!sentReminder1 && !sentReminder2) {
							if (message.equals("")) {
								message = jsonObj.getString("message");
								if (jsonObj.has("botGame")) {
									botGame = jsonObj.getString("botGame");
									fbid = jsonObj.getString("fbid");
								}
								Log.d("NDL", "reminder 1 for " + message);

							} else if (!botGameMultiple) {
								Log.d("NDL", "reminder 1 for multiple");
								botGameMultiple = true;
							}
						}
						editor.putInt(key, 1);

						editor.apply();
					} else if (notifType.equals("FORFEIT_REMINDER_1") && val < 2 && !sentD1 && !sentD2) {
						// If an earlier D3 or reminder-1 entry already filled message, this entry
						// counts as a further game and sets botGameMultiple instead. Once any
						// reminder 2 has been taken, a reminder-1 entry only updates its stored
						// stage.
						if (!sentReminder2) {
							if (message.equals("") && !sentReminder1) {
								message = jsonObj.getString("message");
								if (jsonObj.has("botGame")) {
									botGame = jsonObj.getString("botGame");
									fbid = jsonObj.getString("fbid");
								}
								sentReminder1 = true;
								Log.d("NDL", "reminder 1 for " + message);

							} else if (!botGameMultiple) {
								Log.d("NDL", "reminder 1 for multiple");
								botGameMultiple = true;
							}
						}
						editor.putInt(key, 2);

						editor.apply();


					} else if (notifType.equals("FORFEIT_REMINDER_2") && val < 3 && !sentD1 && !sentD2) {
						// Reminder 2 outranks the lower stages. The first one replaces whatever
						// message was collected and clears botGameMultiple, so earlier lower-stage
						// games no longer count. Any later reminder 2 marks multiple games.
						if (!sentReminder2) {
							Log.d("NDL", "reminder 2 for " + message);
							message = jsonObj.getString("message");
							if (jsonObj.has("botGame")) {
								botGame = jsonObj.getString("botGame");
								fbid = jsonObj.getString("fbid");
							}
							sentReminder2 = true;
							botGameMultiple = false;

						} else if (!botGameMultiple) {
							Log.d("NDL", "reminder 2 for multiple");
							botGameMultiple = true;
						}
						editor.putInt(key, 3);

						editor.apply();
					} else if (notifType.equals("D1_NOTIF") && val < 1) {
						// D1 and D2 are keyed by their type and are accepted once ever, since they
						// store 1. These writes have no apply of their own; the apply after the
						// loop commits them.
						message = jsonObj.getString("message");
						Log.d("NDL", "D1 notif: " + message);
						sentD1 = true;
						editor.putInt(key, 1);

					} else if (notifType.equals("D2_NOTIF") && val < 1) {
						message = jsonObj.getString("message");
						Log.d("NDL", "D2 notif: " + message);
						sentD2 = true;
						editor.putInt(key, 1);
					} else {
						// Entries already sent at this stage, entries blocked by an accepted
						// D1/D2, and entries of other types are skipped without marking anything
						// as shown.
						continue;
					}

					showNothing = false;

				}
				// Commits the D1/D2 stage writes, which are the only ones in the loop that are not
				// applied straight away.
				editor.apply();


				if (showNothing) {
					return null;

				}

				obj = new JSONObject();


				// The final choice follows a fixed priority: D2 first, then D1, then the forfeit
				// reminders.
				if (sentD2) {
					trackOrder = "D2";

				} else if (sentD1) {
					trackOrder = "D1";

				} else {
					trackOrder = "auto_forfeit";
					// the first letter is taken from the opponent name before the message is formatted
					if(!botGameMultiple){
						// The family and the bot fields are set only when a single game qualified;
						// with several games trackFamily stays empty. A non-empty botGame marks a
						// bot opponent, and its value, the fbid and the first character of the raw
						// name are copied for ShowNotif. An empty name makes substring throw, and
						// the catch then returns null.
						if(botGame.equals("")){
							trackFamily = "player";
						}
						else
						{	trackFamily = "mp_bot";
							obj.put("botGame",botGame);
							obj.put("fbid",fbid);
							obj.put("firstLetter", message.substring(0,1));

						}
					}
					// The highest stage taken decides both the genus and the template. With one
					// game whose stored message is "Player7" at reminder 1, the genus is notif1
					// and the text is "Player7 is waiting for you. Play now!". At reminder 2 the
					// text contains "24 hours", which ShowNotif checks to log notif_forfeit.
					if (sentReminder2) {
						trackGenus = "notif2";
						if(!botGameMultiple)

							message = "Last 24 hours remain before you lose against " + message + ". Play now!";
						else
							message = "Last 24 hours remain before you lose the game. Play now!";
					} else if (sentReminder1) {
						trackGenus = "notif1";
						if(!botGameMultiple)
							message = message + " is waiting for you. Play now!";
						else
							message = "Other players are waiting for you to play your turn. Play Now!";
					} else {
						trackGenus = "notif0";
						if(!botGameMultiple)
							message = message + " is waiting for you. Play now!";
						else
							message = "Other players are waiting for you to play your turn. Play Now!";
					}
				}


				obj.put("message", message);


			} catch (Exception e) {
				e.printStackTrace();
				FirebaseCrashlytics.getInstance().recordException(e);
				// Any parse or preference failure throws away the whole digest. Stage writes
				// already applied inside the loop stay stored, so those stages will not fire
				// again.
				return null;

			}
		}
		return obj;
	}

	/**
	 * Posts the notification for the generic, id-based path. The payload goes into a Bundle under
	 * "info" together with a localNotif flag. The same Bundle is also stored in the JSON under
	 * "bundle" before that JSON is handed to the download helper.
	 */
	public void ShowNotif(Context context, int notifId, String contentTitle, String contentText, String tickerText, String bundleName, String smallIconName, String largeIconName, int color, 
			Boolean useVibrate, Boolean useSound, Boolean useLights, String dataString, String channelId)
	{
		Notification n = null;
		Bundle bundle = new Bundle();
		bundle.putBoolean("localNotif", true);
		bundle.putString("info",dataString);

		Resources resources = context.getResources();
		// getIdentifier returns 0 when no drawable has that name, so the large icon depends on
		// largeIconName matching a bundled drawable.
		int largeIconResourceId = resources.getIdentifier(largeIconName, "drawable", context.getPackageName());
		Bitmap largeIconBitmap = BitmapFactory.decodeResource(resources, largeIconResourceId);

		try{
			JSONObject jObject = new JSONObject(dataString.trim());
			String notifType = JObjectExtensions.TryGetNotificationType(jObject);
			String botGame ="";
			String fbid = "";
			String firstLetter = "";
			// botGame, fbid and firstLetter are present only in digests that HandleDailyNotif
			// built for a single bot game. In any other payload all three stay empty.
			if(jObject.has("botGame")) {
				botGame = jObject.getString("botGame");
				fbid = jObject.getString("fbid");
				firstLetter = jObject.getString("firstLetter");
			}
			jObject.put("bundle", bundle);
			// Only a reminder-1 payload for a bot game gets the picture layout. With botGame
			// "true", a bundled drawable named from the fbid is used. Any other non-empty value
			// builds a profile-picture URL from the fbid and passes the JSON to Util.downloadFile
			// in pendingNotif mode, leaving n null so nothing is posted here. Everything else
			// becomes a text notification that is dismissed when tapped.
			if(notifType.equals("FORFEIT_REMINDER_1")&& !botGame.equals("")){
				if(botGame.equals("true"))
				{
					Bitmap img = BitmapFactory.decodeResource(resources, resources.getIdentifier(fbid.substring(12), "drawable", context.getPackageName()));
					n = NotificationBuilder.CreateExpandablePendingGameNotif(context, notifId, contentText, tickerText, bundleName,  img, useVibrate, useSound, useLights, bundle,firstLetter, channelId);
				}
				else {
					//downloading the pic from facebook
					String oppPicUrl = "https://graph.facebook.com/" + fbid + "/picture?type=large&height=200&width=200";
					Util.downloadFile(context, fbid + ".png", oppPicUrl, "pendingNotif", jObject, channelId);

				}
			}
			else{

				n = NotificationBuilder.CreateTextNotif(context, notifId, contentTitle, contentText, tickerText, bundleName, smallIconName, largeIconBitmap, color, useVibrate, useSound, useLights, bundle, channelId);
				n.flags |= Notification.FLAG_AUTO_CANCEL;
			}

			if(n != null) {
				Util.GetNotificationManager().notify(NotificationBuilder.CheckAndGetNotificationId(n, 0), n);
			}

		} catch(Exception e )	{
			Log.e("UNM", "Exception while handling show notification", e);
			FirebaseCrashlytics.getInstance().recordException(e);
		}
		Log.d("NDL", "notif fired at channelID "+channelId);

		// This runs whether or not a notification was posted. Unlike most typed handlers, this
		// path posts even while the Unity activity is visible, and it also forwards the payload to
		// NativeCallbackManager.
		if (UnityPlayerActivity.isVisible) {
			UnityPlayer.UnitySendMessage("NativeCallbackManager", "TriggerLocalNotifAndDismiss", dataString);
		}

		// The event name comes from the id: -2 gives notif_start_24 and -1 gives notif_start_4.
		// For 0 it is notif_forfeit when the text contains "24 hours", which only the reminder-2
		// templates do, and notif_pending otherwise. Every other id gives notif_turn.
		String name = "";
		if(notifId == -2){
			name = "notif_start_24";
		}
		else if(notifId == -1){
			name = "notif_start_4";
		}
		else if (notifId == 0){
			if(contentText.contains("24 hours")){
				name = "notif_forfeit";
			}
			else{
				name = "notif_pending";
			}
		}
		else{
			name = "notif_turn";
		}
		// trackOrder is empty unless HandleDailyNotif built a digest during this run, so only
		// digests are tracked here, and only while the Unity activity is hidden.
		if(!trackOrder.equals("") && !UnityPlayerActivity.isVisible)
				Track.trackCounterImmediate("local","sent","",trackOrder,trackFamily,trackGenus, Long.toString(Util.getLocalTimeInMills()),"","");

		mFirebaseAnalytics.logEvent(name, null);
	}
	
	/**
	 * Starts or announces a bot game, limited by a game count and a list of start timestamps.
	 * Below three games, or for alarm id -16, the limit and count may first be refreshed from the
	 * info file. It then uses slot MPGAME_INFO_<index> to show an invitation, or else posts to the
	 * URL in MPGAME_<index>. In both cases the count, index and timestamps are saved before
	 * anything is sent.
	 */
	public void SendGameStartRequest(Context context, int notifId, String channelId)
	{
		try
		{
			SharedPreferences sharedPref = context.getSharedPreferences(PREF,Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();
			
			long mpbotCheckTime = sharedPref.getLong("mpbotCheckTime",0);
			long mpBotGames = sharedPref.getLong("mpbotGames",0);
			int requestIndex = sharedPref.getInt("mpBotGameRequestIndex",0);
			long timeInSeconds = System.currentTimeMillis() / Constants.MILLIS_IN_SECONDS;
			
			String notifInf = Util.ReadFileContents(context, Constants.FILE_NOTIF_INFO, false).trim();
			
			
			StringTokenizer tokens = new StringTokenizer(notifInf, "|");
			boolean timerListUpdated = false;
			String sTimer = sharedPref.getString("Timer", "");
			// Example: a "Timer" of "500;900;" splits into ["500","900"], because String.split
			// drops trailing empty strings. An empty preference gives [""]. Its empty first
			// element reads as t0 = 0 in the age check below and is skipped when the list is
			// saved.
			String timerarray[] = sTimer.split(";");
			timer = new ArrayList<String>(Arrays.asList(timerarray));
			String tempVal;

			Log.d(Constants.TAG,"BOT GAME COUNT BEFORE CHECKING IS THAN RUNTIME"+mpBotGames);
			// Default limit of three games. Only maxmpbotGames from the info file, read in the
			// refresh branch, replaces it.
			long currentRuntimeMpBotGames = 3;
			if(mpBotGames < 3 || notifId == -16) {

				Log.d(Constants.TAG,"BOT GAME COUNT IS LESS THAN RUNTIME"+ mpBotGames);
				// only the first entry carrying a check time is used
				while (tokens.hasMoreTokens()) {
					tempVal = tokens.nextToken().trim();
					JSONObject jsonObj = new JSONObject(tempVal);
					if (!jsonObj.has("mpbotCheckTime"))
						continue;
					// The file's check time acts as a version. A newer one replaces both the
					// stored check time and the game count. The limit is taken from the first
					// entry that has a check time either way, and the loop stops at that entry.
					long tempTime = Integer.parseInt(jsonObj.getString("mpbotCheckTime"));
					currentRuntimeMpBotGames = Integer.parseInt(jsonObj.getString("maxmpbotGames"));
					// replace preference value only if new val is greater than old one
					if (tempTime > mpbotCheckTime) {
						mpbotCheckTime = tempTime;
						mpBotGames = Integer.parseInt(jsonObj.getString("mpbotGames"));
					}
					break;
				}


			}
			else{

				Log.d(Constants.TAG,"No of games are greater or equal to the max bot games so we will now check the timer for t0");
				if(timer.size() > 0)
				{
					long t0 = 0;
					if (!timer.get(0).isEmpty())
					t0 = Integer.parseInt(timer.get(0));

					Log.d(Constants.TAG,"T0 value is:  "+ t0);

					// Example: with t0 = 1000 and now = 100000 the gap is 99000, less than 172800,
					// so a not_sent/time_limit counter is tracked and nothing else happens. Once
					// 172800 seconds have passed, t0 is removed and timerListUpdated lets the
					// limit check below pass.
					if((timeInSeconds - t0 < 172800)){
						Log.d(Constants.TAG,"WILL NOT SEND THE NOTIF");
						Track.trackCounterImmediate("local","not_sent","time_limit","bot_auto","","image","","","");
						return;
					}
					else{
						Log.d(Constants.TAG,"WILL BE SENDING NOTIF as 2 days has passed since the first game launch");
						timer.remove(0);
					}

				}
				else{
					Log.d(Constants.TAG,"Timer must be empty at this point..");
				}
				timerListUpdated = true;
			}

			Log.d(Constants.TAG,"current bot game number "+mpBotGames +" " + currentRuntimeMpBotGames);
			// Slots are numbered by mpBotGameRequestIndex. Each call that gets past the limit
			// check uses up the next MPGAME_INFO_n or MPGAME_n entry, and entries with other
			// indexes are ignored.
			String infoKeyWord = "MPGAME_INFO_"+requestIndex;
			String gameInfoStr = "";

			tokens = new StringTokenizer(notifInf, "|");
			boolean exitLoop = true;
			JSONObject jsonObj;
			while (tokens.hasMoreTokens()) {
				tempVal = tokens.nextToken().trim();
				Log.d(Constants.TAG, tempVal);
				jsonObj = new JSONObject(tempVal);
				if (jsonObj.has(infoKeyWord)) {
					gameInfoStr = jsonObj.getString(infoKeyWord);
					Log.d(Constants.TAG, "bot game info " + gameInfoStr);
					exitLoop = false;
					break;
				}
			}
			// With no game details, the slot's URL is asked to start the game. This branch records
			// the slot and posts to the URL, without posting a notification.
			if(exitLoop) {
				// No invitation data was found for this slot, so the URL under MPGAME_<index> is
				// used instead.
				String keyWord = "MPGAME_" + requestIndex;
				String requestUrl = "";
				tokens = new StringTokenizer(notifInf, "|");


				while (tokens.hasMoreTokens()) {
					tempVal = tokens.nextToken().trim();
					Log.d(Constants.TAG, tempVal);
					jsonObj = new JSONObject(tempVal);
					if (jsonObj.has(keyWord)) {
						requestUrl = jsonObj.getString(keyWord);
						Log.d(Constants.TAG, "bot game info " + requestUrl);
						exitLoop = false;
						break;
					}


				}

				// A missing URL stops here without saving the count, index or timer list, so the
				// same slot is tried again next time. The oldest timestamp removed above was only
				// dropped in memory, so it stays stored.
				if (requestUrl.equals("")) {
					Track.trackCounterImmediate("local", "not_sent", "no_url", "bot_auto", "", "image", "", "", "");
					return;
				}

				Log.d(Constants.TAG, "BOTGAMECOUNT" + mpBotGames + " timerListUPdated value : " + timerListUpdated);
				// if currently we have max allowed games
				if (mpBotGames >= currentRuntimeMpBotGames && timerListUpdated == false)
					return;

				// Reached only when the limit allows another game: either the count is below the
				// limit, or the two-day check freed a slot. For example, a count of 2 with
				// maxmpbotGames 2 returns above. The new timestamp joins the list, empty entries
				// are dropped when it is rebuilt, and the count and index each go up by one.
				Log.d(Constants.TAG, "Adding a timer to the list");
				timer.add(Long.toString(Util.getCurrentTimestamp()));


				Log.d(Constants.TAG, "Timer Length is: " + timer.size());

				StringBuilder res = new StringBuilder();
				for (String s : timer) {
					Log.d(Constants.TAG, "Time is: " + s);
					if (s.isEmpty()) {
						Log.d(Constants.TAG, "s is empty");

					} else {
						res.append(s);
						res.append(";");
					}

				}

				editor.putString("Timer", res.toString());

				editor.apply();
				editor.putLong("mpbotCheckTime", mpbotCheckTime);
				editor.putLong("mpbotGames", mpBotGames + 1);
				editor.putInt("mpBotGameRequestIndex", ++requestIndex);
				editor.apply();

				// The response is ignored and errors are only logged. The count, index and timers
				// were saved beforehand, so a failed request still uses up the slot.
				getRequestQueue(context).add(new StringRequest(Request.Method.POST, requestUrl, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if(error.getMessage() != null){
							Log.d(Constants.TAG,error.getMessage());
						}
					}
				}));
			} else{


				// if currently we have max allowed games
				if (mpBotGames >= currentRuntimeMpBotGames && timerListUpdated == false)
					return;

				// Same limit check and bookkeeping as in the URL branch. They run before the
				// visibility check, so an invitation held back because the Unity activity is on
				// screen still counts as a game and advances the slot.
				Log.d(Constants.TAG, "Adding a timer to the list");
				timer.add(Long.toString(Util.getCurrentTimestamp()));

				Log.d(Constants.TAG, "Timer Length is: " + timer.size());

				StringBuilder res = new StringBuilder();
				for (String s : timer) {
					Log.d(Constants.TAG, "Time is: " + s);
					if (s.isEmpty()) {
						Log.d(Constants.TAG, "s is empty");

					} else {
						res.append(s);
						res.append(";");
					}

				}

				editor.putString("Timer", res.toString());
				editor.apply();
				editor.putLong("mpbotCheckTime", mpbotCheckTime);
				editor.putLong("mpbotGames", mpBotGames + 1);
				editor.putInt("mpBotGameRequestIndex", ++requestIndex);
				editor.apply();
				Log.d(Constants.TAG, String.valueOf(sharedPref.getInt("mpBotGameRequestIndex", -1)));

				int notifUserId = 0;


				// While the Unity activity is visible, Unity is only told to dismiss, with an
				// empty payload, and no notification is built.
				if (UnityPlayerActivity.isVisible) {
					UnityPlayer.UnitySendMessage("NativeCallbackManager", "TriggerLocalNotifAndDismiss", "");
					return;
				}

				jsonObj = new JSONObject(gameInfoStr);

				String oppFbId = jsonObj.getString("oppFbId");
				String gameId = jsonObj.getString("gameId");

				// The large icon is a bundled drawable named by the fbid without its first 12
				// characters. An fbid shorter than 12 characters throws, which the outer catch
				// records after the counters have already been saved.
				String largeIconName = oppFbId.substring(12);
				Resources resources = context.getResources();
				Bitmap largeIconBitmap = BitmapFactory.decodeResource(resources, resources.getIdentifier(largeIconName, "drawable", context.getPackageName()));

				{
					String pendingMoveWord = jsonObj.getString("word");
					pendingMoveWord = pendingMoveWord.toUpperCase();
					String pendingMoveScore = jsonObj.getString("score");
					String trackO = "new_game";
					String trackF = "";

					String oppRefId = "";
					if (jsonObj.has("oppRefId")) {
						oppRefId = jsonObj.getString("oppRefId");
					}
					Bundle bundle = new Bundle();
					bundle.putBoolean("localNotif", true);

					// The tap payload is tagged BOT_MOVE_NOTIF and carries gameId, word, oppRefId
					// and trackO "new_game", so opening it goes through the bot-move handling. The
					// trackO written here stays new_game even for a pass or swap, while the Track
					// counter below uses pass or swap.
					JSONObject dataIntent = new JSONObject();
					dataIntent.put("notifType", "BOT_MOVE_NOTIF");

					dataIntent.put("gameId", gameId);
					dataIntent.put("word", pendingMoveWord);
					dataIntent.put("trackO", "new_game");
					dataIntent.put("oppRefId", oppRefId);
					bundle.putString("info", dataIntent.toString());

					Log.d(Constants.TAG, "notif fired at channelID " + channelId);
					if (UnityPlayerActivity.isVisible) {
						UnityPlayer.UnitySendMessage("NativeCallbackManager", "TriggerLocalNotifAndDismiss", "");
						return;
					} else {

						boolean hiddenImage = false;
						try {
							// The word is read again here and upper-cased like the copy above.
							// "-1" marks a pass and "-2" a swap, and both use a text notification.
							pendingMoveWord = jsonObj.getString("word").toUpperCase();
							pendingMoveScore = jsonObj.getString("score");

							if (pendingMoveWord.equals("-1")) {
								hiddenImage = true;
								trackO = "pass";
							} else if (pendingMoveWord.equals("-2")) {
								hiddenImage = true;
								trackO = "swap";
							}
						} catch (Exception e) {
							hiddenImage = false;
							e.printStackTrace();
							FirebaseCrashlytics.getInstance().recordException(e);
						}

						// Only an oppRefId exactly equal to %BOT% counts as solo_bot. Anything
						// else, including a missing one, is tracked as mp_bot.
						if(oppRefId.equals("%BOT%"))
						{
							trackF = "solo_bot";
						}
						else{
							trackF = "mp_bot";
						}

						String title = Constants.APP_NAME;
						// The text is built from oppName. A payload without that field throws here
						// and ends in the outer catch without posting anything.
						String message = jsonObj.getString("oppName") + " invited you to play.";
						Notification n;
						// With a real word the game-start layout shows it together with its score;
						// a pass or swap gets a text notification instead. Each variant tracks its
						// own layout label, image or text.
						if (!hiddenImage) {
							n = NotifUtils.GetNotificationBuilder().CreateGameStartNotif(context, notifUserId, title, message, message, "com.fenrera.wordpal", null, largeIconBitmap, largeIconBitmap, 0, true, true, true, bundle, channelId, pendingMoveWord, pendingMoveScore);
							Track.trackCounterImmediate("local", "sent", gameId, trackO, trackF, "image", Long.toString(Util.getLocalTimeInMills()), "", "");
						} else {
							n = NotificationBuilder.CreateTextNotif(context, notifUserId, title, message, message, "com.fenrera.wordpal", largeIconName, largeIconBitmap, -1, true, true, true, bundle, channelId);
							Track.trackCounterImmediate("local", "sent", gameId, trackO, trackF, "text", Long.toString(Util.getLocalTimeInMills()), "", "");
						}

						Util.GetNotificationManager().notify(NotificationBuilder.CheckAndGetNotificationId(n, 0), n);
					}
				}
			}
			
		} catch( Exception e )	{
			e.printStackTrace();
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}

	/**
	 * Shows the next of up to ten locally stored help requests. The file holds JSON whose "data"
	 * array lists the requests, and msgCenterBotIndex chooses the entry. The index advances once
	 * an entry is handled, so entries 0 to 9 are each used once. If the entry is missing,
	 * getJSONObject throws and the index stays, so the next call fails the same way.
	 */
	public void SendBotMessageCenterRequestV2(Context context)
	{
		try
		{
			String reqData = Util.ReadFileContents(context, Constants.FILE_MESSAGE_CENTER_BOT_REQUEST_NOTIF, false);
			if(!reqData.equals(""))
			{
				reqData = reqData.trim();
				JSONObject jsonObj = new JSONObject(reqData);
				JSONArray requests = jsonObj.getJSONArray("data");

				SharedPreferences sharedPref = context.getSharedPreferences(PREF,Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPref.edit();
				int reqIndex = sharedPref.getInt("msgCenterBotIndex",0);
				if(reqIndex < 10)
				{
					String reqRefId = requests.getJSONObject(reqIndex).getString("refid");
					String reqFbId= requests.getJSONObject(reqIndex).getString("oppFbId");
					String reqName = requests.getJSONObject(reqIndex).getString("oppName");
					int reqOppPId = 0;
					try
					{
					// A missing or non-numeric oppPicId leaves the picture id at 0, which sends
					// the player branch on to the fbid or to plain text.
					reqOppPId = Integer.parseInt(requests.getJSONObject(reqIndex).getString("oppPicId"));}
					catch(Exception e){}

					String trackF = "player";
					String contentText = Util.getFirstName(reqName) + " needs your help. Check now!";
					if(reqRefId.contains("%BOT%"))
					{
						trackF = "mp_bot";
					}
					Bundle bundle = new Bundle();
					bundle.putString("SHOW_SCREEN", "messageCenter");
					bundle.putString("trackOrder","request_receive");
					bundle.putString("trackF",trackF);
					bundle.putString("msgCenterData", "notif");
					// An empty name falls back to "Player", giving "P" as the first letter.
					String nameFirstLetter = (reqName.equals("")? "Player": reqName).substring(0,1);
					Notification n;
					// Payload handed to Util.downloadFile in the player branches. It repeats the
					// text, the first letter, the tracking labels and the Bundle.
					JSONObject localNotificationData = new JSONObject();
					localNotificationData.put("message",contentText);
					localNotificationData.put("id",1);
					localNotificationData.put("firstLetter",nameFirstLetter);
					localNotificationData.put("trackOrder","request_receive");
					localNotificationData.put("trackF",trackF);
					localNotificationData.put("bundle", bundle);
					Resources resources = context.getResources();
					int largeIconResourceId = resources.getIdentifier("app_icon", "drawable", context.getPackageName());

					Bitmap largeIconBitmap = BitmapFactory.decodeResource(resources, largeIconResourceId);
					// Bot requests, whose refid contains %BOT%, use a bundled drawable named from
					// the fbid and post at once. Player requests try a picture id first, then an
					// fbid, and post a plain text notification with the app icon only if they have
					// neither. In both download branches the showing is left to Util.downloadFile
					// in textNotif mode.
					if(reqRefId.contains("%BOT%"))
					{

						String title = "WordWars";

						largeIconBitmap  = BitmapFactory.decodeResource(resources, resources.getIdentifier(reqFbId.substring(12), "drawable", context.getPackageName()));

						n = NotificationBuilder.CreateTextNotif(context, 0, title, contentText, contentText, "com.fenrera.wordpal", "icon_notif", largeIconBitmap, -1, true, true, true, bundle, Util.GetChannelIdForNotif("alliance_send_receive_claim_accept"));

						Track.trackCounterImmediate("push","sent","","request_receive",trackF,"text",Long.toString(Util.getLocalTimeInMills()),"","");
						Util.GetNotificationManager().notify(NotificationBuilder.CheckAndGetNotificationId(n,0),n);

					}
					else {
						if(reqOppPId != 0)
						{
							String url = "https://cdn.wordgame.example/tmp/"+reqRefId +"_" + reqOppPId +".jpg";
							Util.downloadFile(context,reqRefId+".png",url,"textNotif", localNotificationData, Util.GetChannelIdForNotif("alliance_send_receive_claim_accept"));
						}
						else
						{
							if(reqFbId != null && !reqFbId.isEmpty()) {
								String url = "https://graph.facebook.com/" + reqFbId + "/picture?type=large&height=200&width=200";
								Util.downloadFile(context, reqRefId + ".png", url, "textNotif", localNotificationData, Util.GetChannelIdForNotif("alliance_send_receive_claim_accept"));
							}
							else {
								String title = "WordWars";

								n = NotificationBuilder.CreateTextNotif(context, 0, title, contentText, contentText, "com.fenrera.wordpal", "icon_notif", largeIconBitmap, -1, true, true, true, bundle, Util.GetChannelIdForNotif("alliance_send_receive_claim_accept"));

								Track.trackCounterImmediate("push", "sent", "", "request_receive", trackF, "text", Long.toString(Util.getLocalTimeInMills()), "", "");
								Util.GetNotificationManager().notify(NotificationBuilder.CheckAndGetNotificationId(n, 0), n);
							}
						}
					}

					// The index advances whether the notification was posted here or handed to a
					// download, so each stored request is used once.
					editor.putInt("msgCenterBotIndex",++reqIndex);
					editor.apply();
				}
			}
		}
		catch(Exception e )	{
			e.printStackTrace();
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}

	/**
	 * Posts the next message-centre bot request, the URL stored under MCBOT_<index> in the info
	 * file. Without a matching entry it returns and keeps the index. Otherwise it advances the
	 * index and stores a time 3 × SECONDS_IN_DAY × MILLIS_IN_SECONDS milliseconds past now in
	 * BOT_REQUEST_NOTIF_SCHEDULE_TIME, all before posting, so the bookkeeping holds even if the
	 * request fails.
	 */
	public void SendBotMessageCenterRequest(Context context)
	{
		try
		{
			SharedPreferences sharedPref = context.getSharedPreferences(PREF,Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();

			int botMsgCenterRequestIndex = sharedPref.getInt("mpBotMsgCenterRequestIndex",0);
			String requestUrl = "";

			String notifInf = Util.ReadFileContents(context, Constants.FILE_NOTIF_INFO, false).trim();
			String keyWord = "MCBOT_"+botMsgCenterRequestIndex;
			StringTokenizer tokens = new StringTokenizer(notifInf, "|");

			while (tokens.hasMoreTokens()) {
				String tempVal = tokens.nextToken().trim();
				JSONObject jsonObj = new JSONObject(tempVal);
				if (jsonObj.has(keyWord)) {
					requestUrl = jsonObj.getString(keyWord);
					break;
				}
			}

			if(requestUrl.equals(""))
				return;
			Log.d(Constants.TAG,"Bot msg center request - Key : " + keyWord + " ---- URL : " + requestUrl);
			Calendar calendar = Calendar.getInstance();
			long nextNotifTime = calendar.getTimeInMillis() +  3 * Constants.SECONDS_IN_DAY * Constants.MILLIS_IN_SECONDS;

			editor.putInt("mpBotMsgCenterRequestIndex", ++botMsgCenterRequestIndex);
			editor.putLong("BOT_REQUEST_NOTIF_SCHEDULE_TIME",nextNotifTime);
			editor.apply();

			getRequestQueue(context).add(new StringRequest(Request.Method.POST, requestUrl, new com.android.volley.Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					if(error.getMessage() != null){
						Log.d(Constants.TAG,error.getMessage());
					}

				}
			}));

		} catch( Exception e )	{
			e.printStackTrace();
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}

	/**
	 * Shows a bot chat message as a chat notification, but only while the Unity activity is
	 * hidden. Exceptions are not caught here; HandleLocalNotifReceived records them. oppName,
	 * oppFbId, refId and message are all required.
	 */
	void SendBotChatNotif(Context context, String packet) throws Exception {
		if(UnityPlayerActivity.isVisible)
			return;

		packet = packet.trim();
		JSONObject jsonObj = new JSONObject(packet);
		String oppName = jsonObj.getString("oppName");
		String oppFbId = jsonObj.getString("oppFbId");
		String refId = jsonObj.getString("refId");
		String chatContent = jsonObj.getString("message");

		SharedPreferences sharedPref = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
		int chatVariant = sharedPref.getInt("chatMuteVariant", 0);

		// Muting applies only when chatMuteVariant is non-zero. With the default 0, muted
		// opponents still produce chat notifications.
		if(Game.get().getMuteStatusForOpponents().contains(refId) && chatVariant!=0  )
			return;

		int oppPicId = 0;
		try
		{
			oppPicId = Integer.parseInt(jsonObj.getString("oppPicId"));
		}
		catch(Exception e){}

		// An empty first name falls back to "Opponent", and the letter then stays "W".
		String firstname = Util.getFirstName(oppName.trim());
		String nameFirstLetter = "W";
		if(firstname.equals("")){
			firstname = "Opponent";
		}
		else {
			nameFirstLetter = firstname.substring(0, 1);
		}

		Bundle bundle = new Bundle();
		bundle.putString("REFID_FOR_GAME_LAUNCH",refId);
		bundle.putString("chatData","chatNotif");
		Notification n;

		JSONObject localNotificationData = new JSONObject();
		localNotificationData.put("message",chatContent);
		localNotificationData.put("name",firstname);
		localNotificationData.put("id",1);
		localNotificationData.put("firstLetter",nameFirstLetter);
		localNotificationData.put("bundle", bundle);
		localNotificationData.put("trackOrder","chat");

		Resources resources = context.getResources();
		int largeIconResourceId = resources.getIdentifier("app_icon", "drawable", context.getPackageName());

		Bitmap largeIconBitmap = BitmapFactory.decodeResource(resources, largeIconResourceId);
		String contentTitle = "WordWars";
		String trackC = "";
		// The message is expected in the form "<name>: <text>". The part after the first colon,
		// minus its first character, is compared with two fixed phrases. For example, "Bot:
		// Hello!" gives "Hello!" and trackC "hello". A message without a colon has no element 1,
		// so the exception leaves the method.
		if(chatContent.split(":",2)[1].substring(1).equals("Why don't you play your move."))
		{
			trackC = "play_fast";
		}
		else if(chatContent.split(":",2)[1].substring(1).equals("Hello!"))
		{
			trackC = "hello";
		}
		bundle.putString("track_c",trackC);
		bundle.putString("track_f","mp_bot");
			// The icon is again a bundled drawable named by the fbid without its first 12
			// characters.
			String largeIconName = oppFbId.substring(12);
			Bitmap fbIconBitmap  = BitmapFactory.decodeResource(resources, resources.getIdentifier(largeIconName, "drawable", context.getPackageName()));

			n = NotifUtils.GetNotificationBuilder().CreateChatNotif(context, 0, contentTitle, chatContent, chatContent, "com.fenrera.wordpal",  fbIconBitmap, true,true, true, bundle,nameFirstLetter, firstname, Util.GetChannelIdForNotif("chat_v2"));

			Track.trackCounterImmediate("push","sent",trackC,"chat","mp_bot","image",Long.toString(Util.getLocalTimeInMills()),"","");
			Util.GetNotificationManager().notify(NotificationBuilder.CheckAndGetNotificationId(n,0),n);
	}

	/**
	 * Shows a turn notification for a bot game on the bot_move channel. While the Unity activity
	 * is visible, the payload goes to Unity and nothing is posted. notif_turn is logged in both
	 * cases.
	 */
	public void ShowBotMoveNotif(Context context, int notifId, String contentTitle, String contentText,String tickerText, String bundleName, String smallIconName, String largeIconName, int color, 
			Boolean useVibrate, Boolean useSound, Boolean useLights, String data)
	{
		Bundle bundle = new Bundle();
		bundle.putBoolean("localNotif", true);
		bundle.putString("info",data);
		Notification n;

		Resources resources = context.getResources();
		int largeIconResourceId = resources.getIdentifier(largeIconName, "drawable", context.getPackageName());
		Bitmap largeIconBitmap = BitmapFactory.decodeResource(resources, largeIconResourceId);
		// These defaults stay if parsing fails before the fields are read. The catch leaves
		// hiddenImage false, so the picture layout is then built with word -1 and score 0.
		String pendingMoveWord = "-1";
		String pendingMoveScore = "0";
		String gameId = "";

		String trackO = "turn";
		String trackF = "";

		String oppRefId = "";
		Log.d(Constants.TAG,"notif fired");

		if (UnityPlayerActivity.isVisible) {
			UnityPlayer.UnitySendMessage("NativeCallbackManager", "TriggerLocalNotifAndDismiss", data);
		}
		else
		{
			boolean hiddenImage = false;
			try {
				JSONObject jsonObj = new JSONObject(data.trim());
				pendingMoveWord = jsonObj.getString("word").toUpperCase();
				pendingMoveScore = jsonObj.getString("score");
				gameId = jsonObj.getString("gameId");

				if (jsonObj.has("oppRefId")) {
					oppRefId = jsonObj.getString("oppRefId");
				}

				// Pass and swap moves switch both the layout, to text, and the tracked order.
				if (pendingMoveWord.equals("-1")) {
					hiddenImage = true;
					trackO = "pass";
				} else if (pendingMoveWord.equals("-2")) {
					hiddenImage = true;
					trackO = "swap";
				}

			} catch (Exception e) {
				hiddenImage = false;
				e.printStackTrace();
				FirebaseCrashlytics.getInstance().recordException(e);
			}

			if(oppRefId.equals("%BOT%"))
			{
				trackF = "solo_bot";
			}
			else{
				trackF = "mp_bot";
			}
			if (!hiddenImage) {
				n = NotifUtils.GetNotificationBuilder().CreateTurnNotif(context, 0, contentTitle, contentText, tickerText, bundleName,  largeIconBitmap, useVibrate, useSound, useLights, bundle, Util.GetChannelIdForNotif("bot_move"), pendingMoveWord, pendingMoveScore, "");
				Track.trackCounterImmediate("local","sent",gameId,trackO,trackF,"image",Long.toString(Util.getLocalTimeInMills()),"","");

			} else {
				n = NotificationBuilder.CreateTextNotif(context, 0, contentTitle, contentText, tickerText, bundleName, smallIconName, largeIconBitmap, color, useVibrate, useSound, useLights, bundle, Util.GetChannelIdForNotif("bot_move"));
				Track.trackCounterImmediate("local","sent",gameId,trackO,trackF,"text",Long.toString(Util.getLocalTimeInMills()),"","");

			}

			Util.GetNotificationManager().notify(NotificationBuilder.CheckAndGetNotificationId(n, 0), n);
		}

		mFirebaseAnalytics.logEvent("notif_turn", null);
	}

	/**
	 * Posts a text notification for a bot nudge. Vibration, sound and lights are forced on and the
	 * colour is -1, whatever the caller passed. botNudgeGameId is optional and only feeds the
	 * Track counter. Nothing is shown or tracked while the Unity activity is visible.
	 */
	public void ShowBotNudgeNotif(Context context, int notifId, String contentTitle, String contentText,String tickerText, String bundleName, String smallIconName, String largeIconName, int color,
								 Boolean useVibrate, Boolean useSound, Boolean useLights, String data, String channelId)
	{
		Bundle bundle = new Bundle();

		bundle.putBoolean("localNotif", true);
		bundle.putString("info",data);
		Notification n;

		Resources resources = context.getResources();
		int largeIconResourceId = resources.getIdentifier(largeIconName, "drawable", context.getPackageName());
		Bitmap largeIconBitmap = BitmapFactory.decodeResource(resources, largeIconResourceId);

		String botNudgeGameId = "";

		try {
			JSONObject jsonObj = new JSONObject(data.trim());
			if (jsonObj.has("botNudgeGameId")) {

				botNudgeGameId = jsonObj.getString("botNudgeGameId");
			}

		}
		catch (Exception e) {

			e.printStackTrace();
			FirebaseCrashlytics.getInstance().recordException(e);
		}

		if(!UnityPlayerActivity.isVisible) {
			n = NotificationBuilder.CreateTextNotif(context, 0, contentTitle, contentText, tickerText, bundleName, smallIconName, largeIconBitmap, -1, true, true, true, bundle, channelId);
			Track.trackCounterImmediate("local", "sent", botNudgeGameId, "nudge_bot", "mp_bot",  "text", Long.toString(Util.getLocalTimeInMills()), "", "");

			Util.GetNotificationManager().notify(NotificationBuilder.CheckAndGetNotificationId(n, 0), n);

		}
	}
	
	
	/**
	 * Builds the word of the day from wotd.txt, a JSON object keyed by Util.GetDateString() dates.
	 * An "expVar" of 0 means the user is outside the experiment. Every early exit and every
	 * failure records a not_sent counter with its reason. The passed title and texts are not used;
	 * they come from string resources instead.
	 */
	public void ShowWordOfTheDayNotif(Context context, int notifId, String contentTitle, String contentText,String tickerText, String bundleName, int color,
			Boolean useVibrate, Boolean useSound, Boolean useLights, String data)
	{
		try {
			
			Notification n;
			String wotdData = Util.ReadFileContents(context, "wotd.txt", false);
			if(wotdData.isEmpty()) {
				Track.trackCounterImmediate("local","not_sent","no_data","wotd","","image","","","");
				return;
			}	
			JSONObject jsonObj = new JSONObject(wotdData);

			if (jsonObj.has("expVar") && jsonObj.get("expVar").toString().equals("0")) {
				Track.trackCounterImmediate("local","not_sent","diff_exp","wotd","","image","","","");
				return;
			}

			String todayDateInString = Util.GetDateString();
			
			if (!jsonObj.has(todayDateInString)){
				Track.trackCounterImmediate("local","not_sent","no_data","wotd","","image","","","");
				return;
			}
			String wotdDataDateWise = jsonObj.get(todayDateInString).toString();
			jsonObj = new JSONObject(wotdDataDateWise);
			
			Bundle bundle = new Bundle();
			bundle.putBoolean("localNotif", true);
			bundle.putString("info",data);
			
			// The word shown is the "wd" field of today's entry, in upper case.
			String wd = jsonObj.get("wd").toString().toUpperCase();
					
			String notifTitle = context.getString(R.string.app_name);
			String notifText = context.getString(R.string.wotd_notif_message);
			// Only a posted notification stores today's date, and that is the value
			// HandleDailyNotif checks. While the Unity activity is visible nothing is stored or
			// tracked, so the next daily alarm tries again.
			if(!UnityPlayerActivity.isVisible)	{
				Log.d(Constants.TAG,"Showing word of the day notif");
				SharedPreferences sharedPref = context.getSharedPreferences(PREF,Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPref.edit();
				editor.putString("WORD_OF_THE_DAY_NOTIF", todayDateInString);
				editor.apply();

				n = NotifUtils.GetNotificationBuilder().CreateWotdNotif(context, 0, notifTitle, notifText, notifText, bundleName, useVibrate, useSound, useLights, bundle, wd, Util.GetChannelIdForNotif("wotd"));
				Track.trackCounterImmediate("local","sent","","wotd","","image",Long.toString(Util.getLocalTimeInMills()),"","");
				
				// Default Notif ID is 0 for this.
				Util.GetNotificationManager().notify(NotificationBuilder.CheckAndGetNotificationId(n, 0), n);				
			}
		} catch (Exception e) {
			Track.trackCounterImmediate("local","not_sent","exception_occurred","wotd","","image","","","");

			e.printStackTrace();
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}
	/**
	 * Posts to the given URL and logs the reply. An exception while queuing is only logged, not
	 * recorded in Crashlytics like the other failures in this class.
	 */
	void SendChatNotifRequest(Context context, String requestUrl) {
		Log.d(Constants.TAG, "Insied chat notif method..");
		try {

			getRequestQueue(context).add(new StringRequest(Request.Method.POST, requestUrl, new com.android.volley.Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					Log.d(Constants.TAG,response);
					Log.d(Constants.TAG, "Successfully sent chat push notif");

				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					if (error.getMessage() != null) {
						Log.d(Constants.TAG, error.getMessage());

					}

				}
			}));
			Log.d(Constants.TAG,"request sent");
		} catch (Exception e) {
			Log.d(Constants.TAG,"Exception Occurred.." + e.getMessage());

		}
	}

	
	/**
	 * Text reminder for the beginner quest. Its Bundle carries notifType "bq_notif" and nothing
	 * else, and no payload is attached.
	 */
	public void ShowBeginnerQuestReminderNotif(Context context, int notifId, String contentTitle, String contentText, String tickerText, String bundleName, String smallIconName, String largeIconName, int color, 
			Boolean useVibrate, Boolean useSound, Boolean useLights, String channelId) {
		try {
			if(!UnityPlayerActivity.isVisible) {

				Bundle bundle = new Bundle();
				
				bundle.putString("notifType", "bq_notif");
				
				Resources resources = context.getResources();			
				Notification n;
				n = NotificationBuilder.CreateTextNotif(context, 0, contentTitle, contentText, tickerText, bundleName, smallIconName, BitmapFactory.decodeResource(resources, resources.getIdentifier(largeIconName, "drawable", context.getPackageName())), color, useVibrate, useSound, useLights, bundle, channelId);
				Track.trackCounterImmediate("local","sent","","bq_reminder","","text",Long.toString(Util.getLocalTimeInMills()),"","");

				Util.GetNotificationManager().notify(NotificationBuilder.CheckAndGetNotificationId(n,0),n);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}
	
	
	
	/**
	 * Ignores the passed text and picks one of two fixed texts. If the current time in seconds is
	 * before LAST_COMPLETED_QUEST_END_TIME, the next quest has not unlocked yet and trackF is "1";
	 * otherwise the weekly quest is ending and trackF is "0". trackF also goes into the Bundle.
	 */
	public void ShowQuestReminderNotif(Context context, int notifId, String contentTitle, String contentText,String tickerText, String bundleName, String smallIconName, String largeIconName, int color, 
			Boolean useVibrate, Boolean useSound, Boolean useLights,String data, String channelId)
	{
		try {
			if(!UnityPlayerActivity.isVisible) {
				Bundle bundle = new Bundle();

				bundle.putString("notifType", "quest_reminder");
				bundle.putBoolean("localNotif", true);
				bundle.putString("info", data);

				Resources resources = context.getResources();
				int largeIconResourceId = resources.getIdentifier(largeIconName, "drawable", context.getPackageName());
				Bitmap largeIconBitmap = BitmapFactory.decodeResource(resources, largeIconResourceId);
				String notifText = "";
				String trackF = "";
				SharedPreferences sharedPref = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
				long endTimeLastCompletedQuest = sharedPref.getLong("LAST_COMPLETED_QUEST_END_TIME", 0);

				if (System.currentTimeMillis() / Constants.MILLIS_IN_SECONDS < endTimeLastCompletedQuest) {
					notifText = "12 hours left before a new Quest unlocks, Get ready!";
					trackF = "1";
				} else {
					notifText = "12 hours left before the Weekly Quest ends, Play Now!";
					trackF = "0";
				}
				bundle.putString("trackF", trackF);
				Notification n = NotificationBuilder.CreateTextNotif(context, 0, contentTitle, notifText, tickerText, bundleName, smallIconName, largeIconBitmap, color, useVibrate, useSound, useLights, bundle, channelId);

				Util.GetNotificationManager().notify(NotificationBuilder.CheckAndGetNotificationId(n, 0), n);
				Track.trackCounterImmediate("local","sent","","quest_reminder",trackF,"text",Long.toString(Util.getLocalTimeInMills()),"","");
			}

		}
		
		catch (Exception e) {
			e.printStackTrace();
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}

	/**
	 * Shows one of the day-zero notifications with fixed texts and bundled icons, ignoring the
	 * passed text and icon names. The two game-start types share a builder and icons; the reveal
	 * type uses its own.
	 */
	public void ShowD0SegmentNotif(String notifType, Context context, int notifId, String contentTitle, String contentText,String tickerText, String bundleName, String smallIconName, String largeIconName, int color,
			Boolean useVibrate, Boolean useSound, Boolean useLights, String data, String channelId)
	{
		try {
			if(!UnityPlayerActivity.isVisible) {
				Bundle bundle = new Bundle();

				bundle.putString("notifType", notifType);
				bundle.putBoolean("localNotif", true);
				bundle.putString("info", data);

				Resources resources = context.getResources();
				int largeIconResourceId = resources.getIdentifier(largeIconName, "drawable", context.getPackageName());
				Bitmap largeIconBitmap = BitmapFactory.decodeResource(resources, largeIconResourceId);
				String notifTitle = "1000s of players are online!";
				String notifText = "";
				String trackC = "";
				int smallIcon = 0;
				int largeIcon = 0;

				if(notifType.equals("D0_NOTIF_GAME_START_1"))	{
					smallIcon = R.drawable.notif_sword_small;	
					largeIcon = R.drawable.notif_sword_big;	
					notifText = "Come back and start playing with them";
					trackC = "d0_start_1";
				}
				else if(notifType.equals("D0_NOTIF_GAME_START_2")) {
					smallIcon = R.drawable.notif_sword_small;	
					largeIcon = R.drawable.notif_sword_big;	
					notifText = "More opponents await your challenge";
					trackC = "d0_start_2";
				}
				else	{
					smallIcon = R.drawable.notif_reveal_small;	
					largeIcon = R.drawable.notif_reveal_big;	
					notifTitle = "A word has been revealed!";
					notifText = "Come back and find out before it goes away";
					trackC = "word_reveal";
				}

				Notification n = null;

				if(notifType.equals("D0_NOTIF_GAME_START_1") || notifType.equals("D0_NOTIF_GAME_START_2"))
					n = NotifUtils.GetNotificationBuilder().CreateD0SegmentNotif(context, notifId, notifTitle, notifText, notifText, bundleName, smallIcon, largeIcon, useVibrate, useSound, useLights, bundle, channelId);
				else
					n = NotifUtils.GetNotificationBuilder().CreateWordRevealNotif(context, notifId, notifTitle, notifText, notifText, bundleName, smallIcon, largeIcon, useVibrate, useSound, useLights, bundle, channelId);


				if (n != null) {
					Util.GetNotificationManager().notify(NotificationBuilder.CheckAndGetNotificationId(n, 0), n);
					Track.trackCounterImmediate("local","sent","",trackC,"","image",Long.toString(Util.getLocalTimeInMills()),"","");

				}
			}

		}

		catch (Exception e) {
			e.printStackTrace();
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}

	/**
	 * Plain text reminder tagged BROADCAST_COOLDOWN. A failure is also tracked as a not_sent
	 * counter.
	 */
	public void ShowBroadcastCooldownNotif(Context context, int notifId, String contentTitle, String contentText,String tickerText, String bundleName, String smallIconName, String largeIconName, int color,
			Boolean useVibrate, Boolean useSound, Boolean useLights, String channelId)
	{
		try {
			if(!UnityPlayerActivity.isVisible) {
				Bundle bundle = new Bundle();

				bundle.putString("notifType", "BROADCAST_COOLDOWN");


				Resources resources = context.getResources();
				int largeIconResourceId = resources.getIdentifier(largeIconName, "drawable", context.getPackageName());
				Bitmap largeIconBitmap = BitmapFactory.decodeResource(resources, largeIconResourceId);

				Notification n = null;
				n = NotificationBuilder.CreateTextNotif(context, 0, contentTitle, contentText, tickerText, bundleName, smallIconName, largeIconBitmap, color, useVibrate, useSound, useLights, bundle, channelId);
				Track.trackCounterImmediate("local","sent","","bc_reminder","","text",Long.toString(Util.getLocalTimeInMills()),"","");

				Util.GetNotificationManager().notify(NotificationBuilder.CheckAndGetNotificationId(n, 0), n);
			}

		}
		catch (Exception e) {
			Track.trackCounterImmediate("local","not_sent","exception_occurred","bc_reminder","","text","","","");

			e.printStackTrace();
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}

	/**
	 * Shows a rotating quest reminder. Each of the D1, D3 and D7 sets keeps its own position in a
	 * stored "a:b:c" string, so the three sets rotate independently.
	 */
	public void ShowQuestReminderNotifVar1(String notifType, String questType, Context context, int notifId, String contentTitle, String contentText, String tickerText, String bundleName, String smallIconName, String largeIconName, int color,
										   Boolean useVibrate, Boolean useSound, Boolean useLights,String data, String channelId)
	{
		try {
			if(!UnityPlayerActivity.isVisible) {
				Bundle bundle = new Bundle();

				bundle.putString("notifType", "QUEST_REMINDER_VAR1");


				Resources resources = context.getResources();

				int largeIconResourceId = resources.getIdentifier(largeIconName, "drawable", context.getPackageName());
				Bitmap largeIconBitmap = BitmapFactory.decodeResource(resources, largeIconResourceId);

				String notifTitle = "";
				String notifSubtitle = "";
				String trackO = "";
				String trackF = "";
				SharedPreferences sharedPref = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);

				String indexes[] = sharedPref.getString("QUEST_REMINDER_NOTIF_SET_TO_SHOW", "0:0:0").split(":");

				// 3 Titles, Subtitles for each Quest (D1, D3, D7)
				// Stored sequence like 2:0:1 holds the next title/subtitle index for each quest
				int questD1Index = Integer.parseInt(indexes[0]);
				int questD3Index = Integer.parseInt(indexes[1]);
				int questD7Index = Integer.parseInt(indexes[2]);

				// Any questType other than D1 or D3 uses the D7 set. Each set is read at its
				// stored index, and that index then moves on modulo 3. For example, "0:2:1" with
				// D3 shows D3 entry 2 and stores "0:0:1".
				if(questType.equals("D1")) {
					notifTitle = Constants.QUEST_NOTIF_D1_TITLES[questD1Index];
					notifSubtitle = Constants.QUEST_NOTIF_D1_SUBTITLES[questD1Index];
					trackF = Integer.toString(questD1Index);
					questD1Index = (questD1Index + 1) % 3;

				}
				else if(questType.equals("D3")){
					notifTitle = Constants.QUEST_NOTIF_D3_TITLES[questD3Index];
					notifSubtitle = Constants.QUEST_NOTIF_D3_SUBTITLES[questD3Index];
					trackF = Integer.toString(questD3Index);
					questD3Index = (questD3Index + 1) % 3;

				} else {
					notifTitle = Constants.QUEST_NOTIF_D7_TITLES[questD7Index];
					notifSubtitle = Constants.QUEST_NOTIF_D7_SUBTITLES[questD7Index];
					trackF = Integer.toString(questD7Index);
					questD7Index = (questD7Index + 1) % 3;

				}

				// The subtitle's "x%" placeholder gets a percentage from
				// Util.getRandomIntInRange(40,70); a value of 55, for instance, gives "55%".
				int randValue = Util.getRandomIntInRange(40,70);
				String value = randValue + "%";
				String formattedSubtitle = notifSubtitle.replace("x%",value);

				SharedPreferences.Editor editor = sharedPref.edit();
				String nextNotifSequence = questD1Index + ":" + questD3Index + ":" + questD7Index;

				editor.putString("QUEST_REMINDER_NOTIF_SET_TO_SHOW", nextNotifSequence);
				editor.apply();

				// trackO ends with the title's position across all three sets, from
				// GetTrackIdForQuestNotif, while trackF is the index within its set.
				trackO = "quest_reminder_"+ GetTrackIdForQuestNotif(notifTitle);
				bundle.putString("trackO",trackO);
				bundle.putString("trackF",trackF);

				Notification n = null;

				n = NotificationBuilder.CreateTextNotif(context, 0, notifTitle, formattedSubtitle, tickerText, bundleName, smallIconName, largeIconBitmap, color, useVibrate, useSound, useLights, bundle, channelId);
				Track.trackCounterImmediate("local","sent","",trackO,trackF,"text",Long.toString(Util.getLocalTimeInMills()),"","");

				Util.GetNotificationManager().notify(NotificationBuilder.CheckAndGetNotificationId(n, 0), n);


			}

		}

		catch (Exception e) {
			e.printStackTrace();
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}

	/**
	 * Shown only while the Unity activity is hidden and Util.GetNotifTypeForMsgCenterNotif returns
	 * a non-empty type. "token" gives a helped-by text naming the bot, tracked as request_accept.
	 * Any other type gives the alliance-meter text, tracked as alliance_claim with an empty
	 * trackF.
	 */
	public void ShowMsgCenterBotHelpNotif(Context context, int notifId, String contentTitle, String contentText,String tickerText, String bundleName, String smallIconName, String largeIconName, int color,
			Boolean useVibrate, Boolean useSound, Boolean useLights, String data, String channelId)
	{
		if(!UnityPlayerActivity.isVisible) {
			try {
				String trackF = "";
				String trackO = "alliance_claim";
				String notifType = Util.GetNotifTypeForMsgCenterNotif();
				if (!notifType.isEmpty()) {
					Notification n = null;
					JSONObject jObject = new JSONObject(data.trim());
					String botName = jObject.getString("botname");
					String notifText = "";
					if (notifType.equals("token")) {
						trackO = "request_accept";
						trackF = "mp_bot";
						notifText = Util.getFirstName(botName) + " has helped you. Check now!";
					} else
						notifText = "Your Alliance meter is full. Rush to claim your gift now!";
					Bundle bundle = new Bundle();
					bundle.putString("notifType", "MSG_CENTER_BOT_HELP");
					bundle.putString("trackO", trackO);
					bundle.putString("trackF", trackF);
					Resources resources = context.getResources();
					String appTitle = "WordWars";
					int largeIconResId = resources.getIdentifier(largeIconName, "drawable", context.getPackageName());
					Bitmap largeIconBitmap = BitmapFactory.decodeResource(resources, largeIconResId);
					n = NotificationBuilder.CreateTextNotif(context, 0, appTitle, notifText, notifText, "com.fenrera.wordpal", "icon_notif", largeIconBitmap, -1, true, true, true, bundle, channelId);

					Util.GetNotificationManager().notify(NotificationBuilder.CheckAndGetNotificationId(n, 0), n);
					Track.trackCounterImmediate("push", "sent", "", trackO, trackF, "text", Long.toString(Util.getLocalTimeInMills()), "", "");

				}

			} catch (Exception e) {
				e.printStackTrace();
				FirebaseCrashlytics.getInstance().recordException(e);
			}
		}
	}


	/**
	 * Shown under the same condition as the help notification: the activity is hidden and
	 * GetNotifTypeForMsgCenterNotif is non-empty. The payload's "message" is the opponent's name.
	 * Only a botGame of "true" tracks the family as mp_bot; anything else tracks player.
	 */
	public void ShowMiniGameForfeitReminderNotif(Context context, int notifId, String contentTitle, String contentText,String tickerText, String bundleName, String smallIconName, String largeIconName, int color,
			Boolean useVibrate, Boolean useSound, Boolean useLights, String data, String channelId)
	{
		if(!UnityPlayerActivity.isVisible) {
			try {
				String trackF = "player";
				String trackO = "auto_forfeit";
				String notifType = Util.GetNotifTypeForMsgCenterNotif();
				if (!notifType.isEmpty()) {
					Notification n = null;
					JSONObject jObject = new JSONObject(data.trim());
					String forfeitMessage = jObject.getString("message");
					if (jObject.has("botGame") && jObject.getString("botGame").equals("true")) {
						trackF = "mp_bot";
					}
					// The name replaces the placeholder; for example "Player7" gives "1 hour left
					// before you lose the game against Player7. Play Now!".
					String notifText = "1 hour left before you lose the game against <Player name>. Play Now!".replace("<Player name>", forfeitMessage);
					Bundle bundle = new Bundle();
					bundle.putString("notifType", "MINI_FORFEIT_REMINDER_1");
					bundle.putString("trackO", trackO);
					bundle.putString("trackF", trackF);
					Resources resources = context.getResources();
					String appTitle = "WordWars";
					int largeIconResId = resources.getIdentifier(largeIconName, "drawable", context.getPackageName());
					Bitmap largeIconBitmap = BitmapFactory.decodeResource(resources, largeIconResId);
					n = NotificationBuilder.CreateTextNotif(context, 0, appTitle, notifText, notifText, "com.fenrera.wordpal", smallIconName, largeIconBitmap, -1, true, true, true, bundle, channelId);

					Util.GetNotificationManager().notify(NotificationBuilder.CheckAndGetNotificationId(n, 0), n);
					Track.trackCounterImmediate("local", "sent", "", trackO, trackF, "m9_notif_1", Long.toString(Util.getLocalTimeInMills()), "", "");

				}

			} catch (Exception e) {
				e.printStackTrace();
				FirebaseCrashlytics.getInstance().recordException(e);
			}
		}
	}

	
	/**
	 * The payload's "type" of d1 to d4 becomes leaderboard_1 to leaderboard_4. An absent or other
	 * type leaves trackO empty, in both the Bundle and the counter.
	 */
	public void ShowLeaderboardReminderNotif(Context context, int notifId, String contentTitle, String contentText,String tickerText, String bundleName, String smallIconName, String largeIconName, int color, 
			Boolean useVibrate, Boolean useSound, Boolean useLights, String data, String channelId)
	{
		try {
			if(!UnityPlayerActivity.isVisible) {
				JSONObject jObject = new JSONObject(data.trim());
				Bundle bundle = new Bundle();

				bundle.putString("notifType", "LEADERBOARD_REMINDER");
				String trackO = "";
				if (jObject.has("type")) {
					String type = jObject.getString("type");

					if (type.equals("d1")) {
						trackO = "leaderboard_1";
					} else if (type.equals("d2")) {
						trackO = "leaderboard_2";
					} else if (type.equals("d3")) {
						trackO = "leaderboard_3";
					} else if (type.equals("d4")) {
						trackO = "leaderboard_4";
					}
				}
				bundle.putString("trackO", trackO);

				Resources resources = context.getResources();
				int largeIconResourceId = resources.getIdentifier(largeIconName, "drawable", context.getPackageName());
				Bitmap largeIconBitmap = BitmapFactory.decodeResource(resources, largeIconResourceId);

				Notification n = null;
				n = NotificationBuilder.CreateTextNotif(context, 0, contentTitle, contentText, tickerText, bundleName, smallIconName, largeIconBitmap, color, useVibrate, useSound, useLights, bundle, channelId);

				Util.GetNotificationManager().notify(NotificationBuilder.CheckAndGetNotificationId(n, 0), n);

				Track.trackCounterImmediate("local", "sent", "", trackO, "", "text", Long.toString(Util.getLocalTimeInMills()), "", "");

			}

		}

		catch (Exception e) {
			e.printStackTrace();
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}
	
	
	public void ShowDailyQuestReminderNotif(Context context, int notifId, String contentTitle, String contentText,String tickerText, String bundleName, String smallIconName, String largeIconName, int color, 
			Boolean useVibrate, Boolean useSound, Boolean useLights,  String channelId)
	{
		try {
			if(!UnityPlayerActivity.isVisible) {
				Bundle bundle = new Bundle();

				bundle.putString("notifType", "DAILY_QUEST_REMINDER");


				
				Resources resources = context.getResources();			
				int largeIconResourceId = resources.getIdentifier(largeIconName, "drawable", context.getPackageName());
				Bitmap largeIconBitmap = BitmapFactory.decodeResource(resources, largeIconResourceId);
				// The variant is 1 only when the text equals this exact sentence; any other text
				// is tracked as variant 2.
				Integer variant = ("Did you know that our quests expire in a day? Play now to mint those coins!".equals(contentText) ? 1:2);


				Notification n = null;
				n = NotificationBuilder.CreateTextNotif(context, 0, contentTitle, contentText, tickerText, bundleName, smallIconName, largeIconBitmap, color, useVibrate, useSound, useLights, bundle, channelId);
				Track.trackCounterImmediate("local","sent","","dq_reminder_"+variant,"","text",String.valueOf(Util.getCurrentTimestamp()),"","");


				Util.GetNotificationManager().notify(NotificationBuilder.CheckAndGetNotificationId(n,0),n);
			}

		}
		
		catch (Exception e) {
			e.printStackTrace();
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}

	public void ShowDailyQuestLapserNotif(Context context, int notifId, String contentTitle, String contentText,String tickerText, String bundleName, String smallIconName, String largeIconName, int color,
										  Boolean useVibrate, Boolean useSound, Boolean useLights,  String channelId)
	{
		try {
			if(!UnityPlayerActivity.isVisible) {
				Bundle bundle = new Bundle();

				bundle.putString("notifType", "DAILY_QUEST_LAPSER");



				Resources resources = context.getResources();
				int largeIconResourceId = resources.getIdentifier(largeIconName, "drawable", context.getPackageName());
				Bitmap largeIconBitmap = BitmapFactory.decodeResource(resources, largeIconResourceId);
				// Same scheme as the daily-quest reminder: the exact sentence is variant 1 and any
				// other text is variant 2.
				Integer variant = ("They came; they played; they claimed! It's your turn now!".equals(contentText) ? 1:2);


				Notification n = null;
				n = NotificationBuilder.CreateTextNotif(context, 0, contentTitle, contentText, tickerText, bundleName, smallIconName, largeIconBitmap, color, useVibrate, useSound, useLights, bundle, channelId);
				Track.trackCounterImmediate("local","sent","","dq_lapser_"+variant,"","text",String.valueOf(Util.getCurrentTimestamp()),"","");


				Util.GetNotificationManager().notify(NotificationBuilder.CheckAndGetNotificationId(n,0),n);
			}

		}

		catch (Exception e) {
			e.printStackTrace();
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}

	/**
	 * Plain text notification tagged SOLO_CHALLENGE_NOTIF. The same tag is used as the tracked
	 * order.
	 */
	public void ShowSoloChallengeNotif(Context context, int notifId, String contentTitle, String contentText,String tickerText, String bundleName, String smallIconName, String largeIconName, int color,
									   Boolean useVibrate, Boolean useSound, Boolean useLights, String channelId)
	{
		try {

			if(!UnityPlayerActivity.isVisible) {
				Bundle bundle = new Bundle();
				bundle.putString("notifType", "SOLO_CHALLENGE_NOTIF");
				Resources resources = context.getResources();
				int largeIconResourceId = resources.getIdentifier(largeIconName, "drawable", context.getPackageName());
				Bitmap largeIconBitmap = BitmapFactory.decodeResource(resources, largeIconResourceId);
				Notification n = null;
				n = NotificationBuilder.CreateTextNotif(context, 0, contentTitle, contentText, tickerText, bundleName, smallIconName, largeIconBitmap, color, useVibrate, useSound, useLights, bundle, channelId);

				Util.GetNotificationManager().notify(NotificationBuilder.CheckAndGetNotificationId(n, 0), n);

				Track.trackCounterImmediate("local", "sent", "", "SOLO_CHALLENGE_NOTIF", "", "text", String.valueOf(Util.getCurrentTimestamp()), "", "");
			}

		}

		catch (Exception e) {
			e.printStackTrace();
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}

	/**
	 * Tracked as solo_reminder_1. The counter and the notify call run only if the builder returned
	 * a notification.
	 */
	public void ShowSoloChallengeActiveGameNotif(Context context, int notifId, String contentTitle, String contentText,String tickerText, String bundleName, String smallIconName, String largeIconName, int color,
												 Boolean useVibrate, Boolean useSound, Boolean useLights, String channelId)
	{
		try {

			if(!UnityPlayerActivity.isVisible) {
				Bundle bundle = new Bundle();
				bundle.putString("notifType", "SOLO_CHALLENGE_ACTIVE_GAME");
				Resources resources = context.getResources();
				int largeIconResourceId = resources.getIdentifier(largeIconName, "drawable", context.getPackageName());
				Bitmap largeIconBitmap = BitmapFactory.decodeResource(resources, largeIconResourceId);
				Notification n = null;
				n = NotificationBuilder.CreateTextNotif(context, 0, contentTitle, contentText, tickerText, bundleName, smallIconName, largeIconBitmap, color, useVibrate, useSound, useLights, bundle, channelId);

				if (n != null) {
					Track.trackCounterImmediate("local", "sent", "", "solo_reminder_1", "", "text", Long.toString(Util.getLocalTimeInMills()), "", "");

					Util.GetNotificationManager().notify(NotificationBuilder.CheckAndGetNotificationId(n, 0), n);
				}
			}

		}

		catch (Exception e) {
			e.printStackTrace();
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}

	/**
	 * Same as the active-game reminder, but tagged for the three-hour variant and tracked as
	 * solo_reminder_2.
	 */
	public void ShowSoloChallengeActiveGame3HrNotif(Context context, int notifId, String contentTitle, String contentText,String tickerText, String bundleName, String smallIconName, String largeIconName, int color,
												 Boolean useVibrate, Boolean useSound, Boolean useLights, String channelId)
	{
		try {

			if(!UnityPlayerActivity.isVisible) {
				Bundle bundle = new Bundle();
				bundle.putString("notifType", "SOLO_CHALLENGE_ACTIVE_GAME_3_HR");
				Resources resources = context.getResources();
				int largeIconResourceId = resources.getIdentifier(largeIconName, "drawable", context.getPackageName());
				Bitmap largeIconBitmap = BitmapFactory.decodeResource(resources, largeIconResourceId);
				Notification n = null;
				n = NotificationBuilder.CreateTextNotif(context, 0, contentTitle, contentText, tickerText, bundleName, smallIconName, largeIconBitmap, color, useVibrate, useSound, useLights, bundle, channelId);

				if (n != null) {
					Track.trackCounterImmediate("local", "sent", "", "solo_reminder_2", "", "text", Long.toString(Util.getLocalTimeInMills()), "", "");

					Util.GetNotificationManager().notify(NotificationBuilder.CheckAndGetNotificationId(n, 0), n);
				}
			}

		}

		catch (Exception e) {
			e.printStackTrace();
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}

	/**
	 * Unlike the other solo reminders, this one records no Track counter.
	 */
	public void ShowSoloBotNapTimeOverNotif(Context context, int notifId, String contentTitle, String contentText,String tickerText, String bundleName, String smallIconName, String largeIconName, int color,
											Boolean useVibrate, Boolean useSound, Boolean useLights, String channelId)
	{
		try {

			if(!UnityPlayerActivity.isVisible) {
				Bundle bundle = new Bundle();
				bundle.putString("notifType", "SOLO_BOT_NAP_TIME_OVER");
				Resources resources = context.getResources();
				int largeIconResourceId = resources.getIdentifier(largeIconName, "drawable", context.getPackageName());
				Bitmap largeIconBitmap = BitmapFactory.decodeResource(resources, largeIconResourceId);
				Notification n = null;
				n = NotificationBuilder.CreateTextNotif(context, 0, contentTitle, contentText, tickerText, bundleName, smallIconName, largeIconBitmap, color, useVibrate, useSound, useLights, bundle, channelId);

				Util.GetNotificationManager().notify(NotificationBuilder.CheckAndGetNotificationId(n, 0), n);

			}

		}

		catch (Exception e) {
			e.printStackTrace();
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}

	/**
	 * Plain text reminder tracked as solo_bot_reminder, using the current timestamp as its time
	 * value.
	 */
	public void ShowSoloBotReminderNotif(Context context, int notifId, String contentTitle, String contentText,String tickerText, String bundleName, String smallIconName, String largeIconName, int color,
										 Boolean useVibrate, Boolean useSound, Boolean useLights, String channelId)
	{
		try {

			if(!UnityPlayerActivity.isVisible) {
				Bundle bundle = new Bundle();
				bundle.putString("notifType", "SOLO_BOT_REMINDER_NOTIF");
				Resources resources = context.getResources();
				int largeIconResourceId = resources.getIdentifier(largeIconName, "drawable", context.getPackageName());
				Bitmap largeIconBitmap = BitmapFactory.decodeResource(resources, largeIconResourceId);
				Notification n = null;
				n = NotificationBuilder.CreateTextNotif(context, 0, contentTitle, contentText, tickerText, bundleName, smallIconName, largeIconBitmap, color, useVibrate, useSound, useLights, bundle, channelId);

				Util.GetNotificationManager().notify(NotificationBuilder.CheckAndGetNotificationId(n, 0), n);
				Track.trackCounterImmediate("local","sent","","solo_bot_reminder","","text",String.valueOf(Util.getCurrentTimestamp()),"","");

			}

		}

		catch (Exception e) {
			e.printStackTrace();
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}

	/**
	 * Text reminder whose Bundle carries both the type and trackO berserk_reminder, the same label
	 * used for the counter.
	 */
	public void ShowBerserkReminderNotif(Context context, int notifId, String contentTitle, String contentText,String tickerText, String bundleName, String smallIconName, String largeIconName, int color,
			Boolean useVibrate, Boolean useSound, Boolean useLights, String channelId)
	{
		try {
			if(!UnityPlayerActivity.isVisible) {
				Bundle bundle = new Bundle();
				bundle.putString("notifType", "BERSERK_REMINDER");
				bundle.putString("trackO", "berserk_reminder");

				Resources resources = context.getResources();			
				int largeIconResourceId = resources.getIdentifier(largeIconName, "drawable", context.getPackageName());
				Bitmap largeIconBitmap = BitmapFactory.decodeResource(resources, largeIconResourceId);
				
				Notification n = null;
				n = NotificationBuilder.CreateTextNotif(context, 0, contentTitle, contentText, tickerText, bundleName, smallIconName, largeIconBitmap, color, useVibrate, useSound, useLights, bundle, channelId);

				Util.GetNotificationManager().notify(NotificationBuilder.CheckAndGetNotificationId(n,0),n);
				Track.trackCounterImmediate("local","sent","","berserk_reminder","","text",Long.toString(Util.getLocalTimeInMills()),"","");
			}

		}
		
		catch (Exception e) {
			e.printStackTrace();
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}

	/**
	 * The daily flag chooses both the bundled image and the tracking label: daily_reward_1 with
	 * the daily image, daily_reward_2 with the weekly one.
	 */
	public void ShowDLRNotif(Context context, int notifId, String contentTitle, String contentText,String tickerText, String bundleName, String smallIconName, String largeIconName, int color,
							 Boolean useVibrate, Boolean useSound, Boolean useLights, Boolean isDailyNotif, String channelId)
	{
		try {
			if(!UnityPlayerActivity.isVisible) {
				Bundle bundle = new Bundle();
				bundle.putString("notifType", "DAILY_LOGIN_REWARD");

				int imageId;
				String trackO;
				if (isDailyNotif)	{
					imageId = R.drawable.dlr_daily;
					trackO = "daily_reward_1";
				}
				else {
					imageId = R.drawable.dlr_weekly;
					trackO = "daily_reward_2";
				}
				bundle.putString("trackO", trackO);

				Resources resources = context.getResources();
				int largeIconResourceId = resources.getIdentifier(largeIconName, "drawable", context.getPackageName());
				Bitmap largeIconBitmap = BitmapFactory.decodeResource(resources, largeIconResourceId);
				// CreateDLRNotif receives the text, ticker, bundle name, image and flags, but no
				// title or large icon.
				Notification n = NotifUtils.GetNotificationBuilder().CreateDLRNotif(context, 0, contentText, tickerText, bundleName, imageId, useVibrate, useSound, useLights, bundle, channelId);

				if (n != null) {
					Track.trackCounterImmediate("local","sent","",trackO,"","image",Long.toString(Util.getLocalTimeInMills()),"","");
                    Log.d("UNM", "DLR Notification show requested");

					Util.GetNotificationManager().notify(NotificationBuilder.CheckAndGetNotificationId(n, 0), n);
				}
			}
		}
		catch (Exception e) {
            Log.e("UNM", "Exception when showing notification ShowDLRNotif", e);
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}

	/**
	 * Uses the ws_reminder channel from Util.GetChannelIdForNotif rather than the passed
	 * channelId. The event id goes into the Bundle and is tracked as the family.
	 */
	public void ShowWSStartReminderNotif(Context context, int notifId, String contentTitle, String contentText,String tickerText, String bundleName, String smallIconName, String largeIconName, int color,
										 Boolean useVibrate, Boolean useSound, Boolean useLights,String eventId, String channelId)
	{
		try {
			if(!UnityPlayerActivity.isVisible) {
				Bundle bundle = new Bundle();
				bundle.putString("notifType", "WS_START");
				bundle.putString("EVENT_ID_FOR_NOTIFS",eventId);

				Resources resources = context.getResources();
				int largeIconResourceId = resources.getIdentifier(largeIconName, "drawable", context.getPackageName());
				Bitmap largeIconBitmap = BitmapFactory.decodeResource(resources, largeIconResourceId);
				Log.d(Constants.TAG, "ShowWSStartReminderNotif: ###");
				Notification n = NotificationBuilder.CreateExpandableWsStartNotif(context,0,contentTitle,contentText,tickerText,bundleName,  useVibrate, useSound, useLights, bundle, Util.GetChannelIdForNotif("ws_reminder"));
				if (n != null) {
					Util.GetNotificationManager().notify(NotificationBuilder.CheckAndGetNotificationId(n, 0), n);
					Track.trackCounterImmediate("local", "sent", "", "mini_games_1", eventId, "image", "", "", "");

				}
			}
		}
		catch (Exception e) {
            Log.e("UNM", "Exception when showing notification ShowWSStartReminderNotif", e);
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}

	public void ShowWSBeforeEndReminderNotif(Context context, int notifId, String contentTitle, String contentText,String tickerText, String bundleName, String smallIconName, String largeIconName, int color,
										 Boolean useVibrate, Boolean useSound, Boolean useLights, String eventId, String channelId)
	{
		try {
			if(!UnityPlayerActivity.isVisible) {
				Bundle bundle = new Bundle();
				bundle.putString("notifType", "WS_BEFORE_END");
				bundle.putString("EVENT_ID_FOR_NOTIFS", eventId);

				Resources resources = context.getResources();
				int largeIconResourceId = resources.getIdentifier(largeIconName, "drawable", context.getPackageName());
				Bitmap largeIconBitmap = BitmapFactory.decodeResource(resources, largeIconResourceId);
				// Vibration, sound and lights are forced on here, and the channel is again
				// ws_reminder.
				Notification n = NotificationBuilder.CreateExpandableWsBeforeEndNotif(context, 0, contentTitle, contentText, tickerText, bundleName,  true, true, true, bundle, Util.GetChannelIdForNotif("ws_reminder"));

				if (n != null) {
					Util.GetNotificationManager().notify(NotificationBuilder.CheckAndGetNotificationId(n, 0), n);
					Track.trackCounterImmediate("local", "sent", "", "mini_games_2", eventId, "image", "", "", "");

				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}

	public void ShowWSEndReminderNotif(Context context, int notifId, String contentTitle, String contentText,String tickerText, String bundleName, String smallIconName, String largeIconName, int color,
										 Boolean useVibrate, Boolean useSound, Boolean useLights,String eventId, String channelId)
	{
		try {
			if(!UnityPlayerActivity.isVisible) {
				Bundle bundle = new Bundle();
				bundle.putString("notifType", "WS_END");
				bundle.putString("EVENT_ID_FOR_NOTIFS", eventId);

				Resources resources = context.getResources();
				int largeIconResourceId = resources.getIdentifier(largeIconName, "drawable", context.getPackageName());
				Bitmap largeIconBitmap = BitmapFactory.decodeResource(resources, largeIconResourceId);
				// The end notification uses the separate ws_end channel and also forces vibration,
				// sound and lights on.
				Notification n = NotificationBuilder.CreateExpandableWsEndNotif(context, 0, contentTitle, contentText, tickerText, bundleName,  true, true, true, bundle, Util.GetChannelIdForNotif("ws_end"));

				if (n != null) {
					Util.GetNotificationManager().notify(NotificationBuilder.CheckAndGetNotificationId(n, 0), n);
					Track.trackCounterImmediate("local", "sent", "", "mini_games_3", eventId, "image", "", "", "");
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}

	public void ShowLevelUnlockNotif(Context context, int notifId, String contentTitle, String contentText,String tickerText, String bundleName, String smallIconName, String largeIconName, int color,
			Boolean useVibrate, Boolean useSound, Boolean useLights, String data, String channelId)
	{
		try {
			if(!UnityPlayerActivity.isVisible) {
				JSONObject jObject = new JSONObject(data.trim());
				
				String trackF ="";
				
				// trackF is copied from the payload when present and is used in both the Bundle
				// and the counter; the counter is sent without a timestamp.
				if(jObject.has("trackF"))
				{
					trackF = jObject.getString("trackF");
				}
				Bundle bundle = new Bundle();
				
				bundle.putString("notifType", "LEVEL_UNLOCK");
				bundle.putString("trackF", trackF);
				Resources resources = context.getResources();			
				Notification n;
				n = NotificationBuilder.CreateTextNotif(context, 0, contentTitle, contentText, tickerText, bundleName, smallIconName, BitmapFactory.decodeResource(resources, resources.getIdentifier(largeIconName, "drawable", context.getPackageName())), color, useVibrate, useSound, useLights, bundle, channelId);

				Util.GetNotificationManager().notify(NotificationBuilder.CheckAndGetNotificationId(n,0),n);
				Track.trackCounterImmediate("local","sent","","level_unlock", trackF, "text","","","");
			}

		}
		
		catch (Exception e) {
			e.printStackTrace();
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}


	/**
	 * Maps a title to its place across the three title sets: D1 entries give 0 to 2, D3 entries 3
	 * to 5, D7 entries 6 to 8, and no match gives -1. Titles are compared in that order, so a
	 * title that appears in more than one set takes its first match. Each set needs at least three
	 * entries.
	 */
	public int GetTrackIdForQuestNotif(String title) {

		if(Constants.QUEST_NOTIF_D1_TITLES[0].equals(title)) {
			return 0;
		}
		else if (Constants.QUEST_NOTIF_D1_TITLES[1].equals(title)){
			return 1;
		}
		else if (Constants.QUEST_NOTIF_D1_TITLES[2].equals(title)){
			return 2;
		}
		else if(Constants.QUEST_NOTIF_D3_TITLES[0].equals(title)){
			return 3;
		}
		else if (Constants.QUEST_NOTIF_D3_TITLES[1].equals(title)){
			return 4;
		}
		else if (Constants.QUEST_NOTIF_D3_TITLES[2].equals(title)){
			return 5;
		}
		else if (Constants.QUEST_NOTIF_D7_TITLES[0].equals(title)) {
			return 6;
		}
		else if (Constants.QUEST_NOTIF_D7_TITLES[1].equals(title)){
			return 7;
		}
		else if (Constants.QUEST_NOTIF_D7_TITLES[2].equals(title)){
			return 8;
		}
		return -1;
	}

	void HandleHeartBeatTrigger(Context context, Intent intent, int notifId)
	{
		
	}
}
