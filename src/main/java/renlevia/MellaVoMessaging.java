/*
 * Receives push messages, turns each message's data payload into a JSON object, and then does one
 * of two things: hands it to the running Unity view, or builds a system notification from it.
 * onMessageReceived tracks the notification body, sets a context on the helper singletons and adds
 * the message to a static queue. ConsumeMessage handles one message and then calls
 * ConsumeFromQueue, which polls the next, so the queue drains in arrival order through chained
 * calls. The static consumingData flag marks a drain in progress, so a message that arrives
 * meanwhile is only queued. CheckAndShowNotif picks a branch by which top-level key the data
 * carries (gameData, nudgeData, chatData, inviteSuccess, friendData or msgCenterData). Its
 * branches either post a notification at once with a push counter, or pass the prepared notifJson
 * to Util.downloadFile with a picture URL.
 */
package renlevia;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import in.mellavo.Experiment;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import library.Game;
import library.Track;
import library.User;

import soldeRio.NotifUtils;

import org.json.JSONObject;

public class MellaVoMessaging extends FirebaseMessagingService {

    /**
     * True while ConsumeMessage is working through the queue. onMessageReceived checks it so that
     * only one drain loop is started; messages that arrive during a drain are picked up by that
     * loop's trailing ConsumeFromQueue call.
     */
    private static boolean consumingData = false;
    private static final String TAG = "WORDWARS";
    /**
     * Static and created lazily on the first message, so it is shared by every instance of the
     * service and outlives a single callback; the concurrent queue lets add and poll run without
     * extra locking.
     */
    private static Queue<RemoteMessage> firebaseQueue;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // Only the notification part of the message is inspected here; the data part goes through
        // the queue below.
        FireTrackingForMessagesHandledByBaseClass(remoteMessage);

        // Runs before any queue work so that Util, User, Game, Track and Experiment all hold this
        // service as context when CheckAndShowNotif reaches them.
        setContext();

        Log.d("UNM", "Firebase data " + remoteMessage.getData().toString());

        if (firebaseQueue == null) {
            firebaseQueue = new ConcurrentLinkedQueue<RemoteMessage>();
        }
        firebaseQueue.add(remoteMessage);

        // When a drain is already running, the message just waits in the queue; otherwise this
        // call starts a drain with the message at the head.
        if(!consumingData) {
            ConsumeFromQueue();
        }
    }

    /**
     * Counts a push as sent when the message carries a non-empty notification body. Null or empty
     * bodies are skipped, so FireTrackingForNotifBody never sees them.
     */
    private void FireTrackingForMessagesHandledByBaseClass(RemoteMessage remoteMessage) {
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        if(notification != null) {
            String notifBody = notification.getBody();
            if(notifBody != null && !notifBody.isEmpty()) {
                FireTrackingForNotifBody(notifBody);
            }
        }
    }

    private void FireTrackingForNotifBody(String body) {
        // Matches on the displayed text, so only bodies containing exactly this phrase are
        // counted, under the "resign" order with the current local time as a string.
        if(body.contains("resigned the game!")) {
            Track.trackCounterImmediate("push", "sent", "", "resign", "", "text", Long.toString(Util.getLocalTimeInMills()), "", "");
        }
    }


    /**
     * Takes the head of the queue and processes it. When the queue is empty, poll returns null and
     * the chain of ConsumeMessage and ConsumeFromQueue calls ends here.
     */
    public void ConsumeFromQueue() {
        RemoteMessage remoteMessage = firebaseQueue.poll();
        if(remoteMessage != null) {
            ConsumeMessage(remoteMessage);
        }
    }

    public void ConsumeMessage(RemoteMessage remoteMessage) {
        // Set before any parsing and cleared after the catch, so the flag is reset even when
        // handling throws; a bad message therefore does not block later ones.
        consumingData = true;

        try {
            JSONObject firebaseObj = new JSONObject();
            Map<String, String> messageBody = remoteMessage.getData();
            // Copies every data entry into a JSON object as a string, for example {"gameData":
            // "{...}"}, so that nested payloads stay as strings and are parsed again inside
            // CheckAndShowNotif.
            for (String messageKey: messageBody.keySet()) {
                String v = messageBody.get(messageKey);
                firebaseObj.put(messageKey, v.toString());
            }

            String firebaseData = firebaseObj.toString();

            // The test runs on the whole serialized text, so the text "uiNotif" anywhere in a key
            // or value drops the message with no forwarding, saving or notification.
            if(!firebaseData.contains("uiNotif")) {
                // While the Unity activity is visible, the raw JSON string goes to the
                // NotifClickReceiver object's method of the same name, and no system notification
                // is built.
                if (UnityPlayerActivity.isVisible) {
                    UnityPlayer.UnitySendMessage("NotifClickReceiver", "NotifClickReceiver", firebaseData);
                } else {

                    // Messages carrying a notifyOnlineData key are not written to
                    // firebaseInfo.dat, but they still reach CheckAndShowNotif.
                    if (!firebaseObj.has("notifyOnlineData")) {
                        Util.WriteToFile(this, firebaseData, "firebaseInfo.dat", true);
                    }

                    CheckAndShowNotif(firebaseObj);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        consumingData = false;
        // Continues the drain with the next queued message, including any that arrived while this
        // one was being handled.
        ConsumeFromQueue();
    }

    /**
     * Reads the user's tracking id and, only when it is non-empty, sets it as the Crashlytics user
     * id and as the "tracking_id" custom key. Any exception is printed and not rethrown.
     */
    public static void SetTrackingIdInFirebase() {
        try {
            String trackingId = User.get().getTrackingId();
            if(trackingId != null && !trackingId.isEmpty()) {
                FirebaseCrashlytics.getInstance().setUserId(trackingId);
                FirebaseCrashlytics.getInstance().setCustomKey("tracking_id", trackingId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives each helper singleton this service as its context; CheckAndShowNotif depends on it
     * through User.get, Game.get, Track and the Util notification helpers.
     */
    void setContext(){
        Util.setContext(this);
        User.setContext(this);
        Game.setContext(this);
        Track.setContext(this);
        Experiment.setContext(this);
    }


    /**
     * Builds and posts one notification from the flattened data, choosing the first matching key
     * in this order: gameData, nudgeData, chatData, inviteSuccess, friendData, msgCenterData. A
     * message with none of these keys does nothing. JSON errors, such as a missing required field,
     * propagate to ConsumeMessage, which records them.
     */
    public void CheckAndShowNotif(JSONObject notifData) throws Exception {
        // CheckForPermissions returns true when notifications are turned off, so every branch is
        // skipped.
        if(CheckForPermissions()) {
            return;
        }

        User user = User.get();

        if (notifData.has("gameData")) {
            String gameData = notifData.getString("gameData");
            JSONObject mGameData = new JSONObject(gameData);

            // "b" marks a bot opponent and "tc" is the turn count; both are read before the
            // LastWordPlayed check because the debug counters in the missing-field paths use them.
            boolean isBot = mGameData.getBoolean("b");
            int turnCount = mGameData.getInt("tc");

            if(mGameData.has("LastWordPlayed")) {
                String pData = mGameData.getString("pm");
                String oData = mGameData.getString("opm");

                JSONObject pObj = new JSONObject(pData);
                JSONObject oObj = new JSONObject(oData);

                String oppRefId;
                String oppName;
                String oppFbId;
                String oppScoreList;

                // The current user's refId decides which side is the opponent. When it matches
                // "pid", the opponent data comes from "opm" and "oid"; when it matches "oid", it
                // comes from "pm" and "pid". When it matches neither, no notification is built.
                if(user.getRefId().equals(mGameData.getString("pid"))) {
                    oppRefId = mGameData.getString("oid");
                    oppName = oObj.getString("nm");
                    oppFbId = oObj.getString("fid");
                    oppScoreList = oObj.getString("sl");
                } else if(user.getRefId().equals(mGameData.getString("oid"))) {
                    oppRefId = mGameData.getString("pid");
                    oppName = pObj.getString("nm");
                    oppFbId = pObj.getString("fid");
                    oppScoreList = pObj.getString("sl");
                } else {
                    Log.e(Constants.TAG, "RefId not found " + user.getRefId());
                    // analytics for debug purpose
                    if (isBot && turnCount < 2) {
                        Track.trackCounterImmediate("debug", "not_sent", "no_refid", "bot_auto", "", "image", "", "", "");
                    }
                    return;
                }

                String lastWordPlayed = mGameData.getString("LastWordPlayed");
                // The opponent's score is the last entry of the comma-separated list; for
                // "12,30,45" the split gives three parts and oppScore becomes "45".
                String oppScoreSplit[] = oppScoreList.split(",");
                String oppScore = oppScoreSplit[oppScoreSplit.length - 1];
                String msg = "";

                String gameIdToLaunch = mGameData.getString("id");

                Bundle bundle = new Bundle();
                bundle.putString("gameToLaunch", gameIdToLaunch);
                bundle.putString("lastWord", lastWordPlayed);

                // Display name fallback: if getFirstName yields "" and the raw name is blank, the
                // text becomes "Opponent" with the letter "W"; if the raw name is " Ana ", the
                // trimmed "Ana" is used with the letter "A".
                String oppNameOutOfFiltration = Util.getFirstName(oppName);
                String firstLetterOfName;

                if (oppNameOutOfFiltration.equals("")) {
                    if(oppName.trim().equals("")) {
                        firstLetterOfName = "W";
                        oppNameOutOfFiltration = "Opponent";
                    } else {
                        oppNameOutOfFiltration = oppName.trim();
                        firstLetterOfName = oppNameOutOfFiltration.substring(0, 1);
                    }
                } else {
                    firstLetterOfName = oppNameOutOfFiltration.substring(0, 1);
                }

                String notifType = "";
                String trackOrder = "";
                String trackF = "";
                String channelID = "";
                // Turn counts 0 and 1 are treated as a new-game invite on the new_game channel. In
                // that case a last word of "-1" or "-2" still selects a text notification, and any
                // other word selects an image one.
                if (turnCount < 2) {
                    msg = oppNameOutOfFiltration + " invited you to play";
                    if( (lastWordPlayed.equals("-1")) || (lastWordPlayed.equals("-2"))) {
                        notifType = "textNotif";
                    } else {
                        notifType = "imageNotif";
                    }
                    trackOrder = "new_game";
                    channelID = "new_game";
                } else {
                    // From turn 2 on, the message is the join text only when the game type
                    // contains "mbna" and the count is exactly 2; every other case reads "Your
                    // move with" the name.
                    if (mGameData.getString("gt").contains("mbna") && turnCount == 2) {
                        msg = oppNameOutOfFiltration + " joined, You have 23 hrs to play!";
                    } else {
                        msg = "Your move with " + oppNameOutOfFiltration;
                    }

                    // The last word doubles as the move kind: "-1" is a pass and "-2" is a swap,
                    // both as text notifications; any other value is a played word, shown with an
                    // image on the turn channel.
                    if (lastWordPlayed.equals("-1")) {//PASS
                        trackOrder = "pass";
                        notifType = "textNotif";
                        channelID = "pass";
                    } else {
                        if (!lastWordPlayed.equals("-2")) {
                            trackOrder = "turn";
                            notifType = "imageNotif";
                            channelID = "turn";
                        } else {//SWAP
                            trackOrder = "swap";
                            notifType = "textNotif";
                            channelID = "swap";
                        }
                    }
                }

                if (isBot) {
                    trackF = "mp_bot";
                } else {
                    trackF = "player";
                }
                bundle.putString("trackOrder", trackOrder);
                bundle.putString("trackF", trackF);

                // Collects everything a later image download needs to build the notification
                // itself: the last word, the score, the message text, the first letter, the launch
                // bundle, the tracking order and source, and the game id.
                JSONObject notifJson = new JSONObject();
                notifJson.put("lwp", lastWordPlayed);
                notifJson.put("score", oppScore);
                notifJson.put("message", msg);
                notifJson.put("firstLetter", firstLetterOfName);
                notifJson.put("bundle", bundle);
                notifJson.put("trackOrder", trackOrder);
                notifJson.put("id", gameIdToLaunch);
                notifJson.put("trackF", trackF);

                // Bots always use a local icon, even when they carry an fb id; only a human
                // opponent with a non-empty fb id goes through the picture download path below.
                if (oppFbId == null || oppFbId.isEmpty() || isBot) {

                    Resources res = getResources();
                    Bitmap largeIcon = null;
                    if(isBot){
                        // Bot profiles carry a drawable name after a 12-character prefix
                        int resID = res.getIdentifier(oppFbId.substring(12), "drawable", getPackageName());
                        largeIcon = BitmapFactory.decodeResource(res, resID);
                    }

                    Notification notification = null;
                    // Image notifications show the last word and the opponent's score. Here
                    // largeIcon is the bot drawable for bots and null for humans without an fb id.
                    if (notifType.equals("imageNotif")) {
                        notification = NotifUtils.GetNotificationBuilder().CreateTurnNotif(this, 0, "WordWars",
                                notifJson.getString("message"), notifJson.getString("message"), "com.fenrera.wordpal",
                                largeIcon, true, true, true, (Bundle) notifJson.get("bundle"), Util.GetChannelIdForNotif(channelID),
                                notifJson.getString("lwp"), notifJson.getString("score"), firstLetterOfName);

                        Track.trackCounterImmediate("push", "sent", mGameData.getString("id"), trackOrder, trackF, "image", Long.toString(Util.getLocalTimeInMills()), "", "");
                    } else {
                        // For a human opponent, largeIcon is still null at this point, so the app
                        // icon is used; a bot keeps its own drawable.
                        if (largeIcon == null) {
                            int resID = res.getIdentifier("app_icon", "drawable", getPackageName());
                            largeIcon = BitmapFactory.decodeResource(res, resID);
                        }

                        notification = NotificationBuilder.CreateTextNotif(this, 0, "WordWars",
                                notifJson.getString("message"), notifJson.getString("message"), "com.fenrera.wordpal", "icon_notif",
                                largeIcon, -1, true, true, true, (Bundle) notifJson.get("bundle"), Util.GetChannelIdForNotif(channelID));

                        Track.trackCounterImmediate("push", "sent", mGameData.getString("id"), trackOrder, trackF, "text", Long.toString(Util.getLocalTimeInMills()), "", "");
                    }

                    NotificationManager notificationManager = Util.GetNotificationManager();
                    // The notification id comes from NotificationBuilder with 0 as its second
                    // argument; the same call is used in every branch that posts directly.
                    int id = NotificationBuilder.CheckAndGetNotificationId(notification, 0);
                    notificationManager.notify(id, notification);
                } else {
                    // The picture is saved as the opponent's refId plus ".png", and notifType,
                    // notifJson and the channel are handed over with it. This branch neither posts
                    // a notification nor records a push counter itself.
                    String URL = "https://graph.facebook.com/" + oppFbId + "/picture?type=large&height=200&width=200";
                    Util.downloadFile(this, oppRefId + ".png", URL, notifType, notifJson, Util.GetChannelIdForNotif(channelID));
                }

                Log.d(Constants.TAG, msg + " " + lastWordPlayed + " " + oppScore);
            } else {
                Log.e(Constants.TAG, "last word played doesn't exist " + notifData.toString());

                // analytics for debug purpose
                if (isBot && turnCount < 2) {
                    Track.trackCounterImmediate("debug", "not_sent", "no_last_word_played", "bot_auto", "", "image", "", "", "");
                }
            }
        } else if (notifData.has("nudgeData")) {
            // Nudge payload fields are read with getString, so a missing oppName, oppFbId, refId
            // or gameId throws, and no notification is built.
            String nudgeData = notifData.getString("nudgeData");
            JSONObject nudgeDataJson = new JSONObject(nudgeData);

            String oppName = nudgeDataJson.getString("oppName");
            String oppFBId = nudgeDataJson.getString("oppFbId");
            String oppRefId = nudgeDataJson.getString("refId");
            String gameId = nudgeDataJson.getString("gameId");

            // A missing or non-numeric oppPicId leaves picId at 0, which sends the flow to the fb
            // id checks below.
            int picId = 0;
            try {
                picId = Integer.parseInt(nudgeDataJson.getString("oppPicId"));
            } catch (Exception e) {}

            Bundle bundle = new Bundle();
            bundle.putString("nudgeData", nudgeData);
            bundle.putString("track_c", gameId);

            String oppNameHere = oppName;
            // Only an exactly empty name is replaced; its first character supplies the letter, so
            // "Opponent" gives "O".
            if (oppName.equals("")) {
                oppNameHere = "Opponent";
            }
            String message = oppNameHere + " nudged you! Play your turn";
            String firstLetterOfName = oppNameHere.substring(0, 1);
            JSONObject notifJson = new JSONObject();
            notifJson.put("message", message);
            // The later put of gameId replaces this value, so "id" ends up holding the game id.
            notifJson.put("id", 1);
            notifJson.put("firstLetter", firstLetterOfName);
            notifJson.put("bundle", bundle);
            notifJson.put("trackOrder", "nudge");
            notifJson.put("id", gameId);

            Resources res = getResources();
            Bitmap largeIcon = BitmapFactory.decodeResource(res, res.getIdentifier("app_icon", "drawable", getPackageName()));
            // Picture choice order is the same in the nudge, invite and message-center branches:
            // an uploaded picture id first, then a direct text notification when there is no fb
            // id, otherwise the fb profile picture.
            if (picId != 0) {
                String URL = "https://cdn.example/tmp/" + oppRefId + "_" + picId + ".jpg";
                Util.downloadFile(this, oppRefId + ".png", URL, "textNotif", notifJson, Util.GetChannelIdForNotif("nudge"));
            }
            else if (oppFBId == null || oppFBId.isEmpty()) {
                Notification notification = NotificationBuilder.CreateTextNotif(this, 0, "WordWars", message, message, "com.fenrera.wordpal", "icon_notif", largeIcon, -1, true, true, true, bundle, Util.GetChannelIdForNotif("nudge"));

                Track.trackCounterImmediate("push", "sent", gameId, "nudge", "player", "text", Long.toString(Util.getLocalTimeInMills()), "", "");

                NotificationManager notificationManager = Util.GetNotificationManager();
                int id = NotificationBuilder.CheckAndGetNotificationId(notification, 0);
                notificationManager.notify(id, notification);
            } else {
                String URL = "https://graph.facebook.com/" + oppFBId + "/picture?type=large&height=200&width=200";
                Util.downloadFile(this, oppRefId + ".png", URL, "textNotif", notifJson, Util.GetChannelIdForNotif("nudge"));
            }
        }
        //chat notif
        else if (notifData.has("chatData"))
        {
            String chatData = notifData.getString("chatData");
            JSONObject mChatData = new JSONObject(chatData);

            String oppName = mChatData.getString("oppName");
            String oppFBId = mChatData.getString("oppFbId");
            String oppRefId = mChatData.getString("refId");
            String chatMessage = mChatData.getString("message");

            Log.e("CHAT","Before Mute Status Check");

            // The variant is read from the "palprefs" preferences and defaults to 0 when it has
            // never been stored.
            int muteVariant = this.getSharedPreferences("palprefs", MODE_PRIVATE).getInt("chatMuteVariant", 0);

            // Skip the notification when this opponent is muted and the mute feature is enabled (non-zero variant)
            if (Game.get().getMuteStatusForOpponents().contains(oppRefId) && muteVariant != 0) {
                Log.e("CHAT","In Mute Status Check");
                return;
            }
            else {
                Log.e("CHAT","After Mute Status Check");
            }

            // As in the nudge branch, an absent or unparsable oppPicId leaves picId at 0.
            int picId = 0;
            try {
                picId = Integer.parseInt(mChatData.getString("oppPicId"));
            } catch (Exception e) {}

            // The name is trimmed before getFirstName; an empty result becomes "Opponent" with the
            // letter "W", in the same way as the game branch.
            String oppNameHere = Util.getFirstName(oppName.trim());
            String firstLetterOfName;

            if (oppNameHere.equals("")) {
                oppNameHere = "Opponent";
                firstLetterOfName = "W";
            } else {
                firstLetterOfName = oppNameHere.substring(0, 1);
            }

            Bundle bundle = new Bundle();
            bundle.putString("REFID_FOR_GAME_LAUNCH", oppRefId);
            Log.d(Constants.TAG, "OPP REF ID IS: " + oppRefId);
            Log.d(Constants.TAG, "data is: " + chatData);

            bundle.putString("chatData", "chatNotif");

            JSONObject notifJson = new JSONObject();
            notifJson.put("message", chatMessage);
            notifJson.put("name", oppNameHere);
            notifJson.put("id", 1);
            notifJson.put("firstLetter", firstLetterOfName);
            notifJson.put("bundle", bundle);
            notifJson.put("trackOrder", "chat");

            Resources res = getResources();
            Bitmap largeIcon = BitmapFactory.decodeResource(res, res.getIdentifier("app_icon", "drawable", getPackageName()));
            // A "%BOT%" marker in the refId takes precedence over the picture id and fb id, and
            // the bot's drawable is shown with no download.
            if (oppRefId.contains("%BOT%")) {
                Log.d(Constants.TAG, "msg is; " + chatMessage);
                String track_c = "";
                // The text after the first colon, minus its first character, is compared against
                // two fixed lines. For "Max: Hello!" the split gives "Max" and " Hello!", which
                // yields "Hello!" and track_c "hello"; any other text leaves track_c empty.
                if (chatMessage.split(":", 2)[1].substring(1).equals("Why don't you play your move.")) {
                    track_c = "play_fast";
                }
                else if (chatMessage.split(":", 2)[1].substring(1).equals("Hello!")) {
                    track_c = "hello";
                }


                bundle.putString("track_c", track_c);
                bundle.putString("track_f", "mp_bot");

                Log.d(Constants.TAG, "fb id is of a bot profile..");
                // As in the game branch, the drawable name is whatever follows the first 12
                // characters of the fb id.
                int resID = res.getIdentifier(oppFBId.substring(12), "drawable", getPackageName());
                Bitmap botPic = BitmapFactory.decodeResource(res, resID);
                Notification notification = NotifUtils.GetNotificationBuilder().CreateChatNotif(this, 0, "WordWars", chatMessage, chatMessage, "com.fenrera.wordpal", botPic, true, true, true, bundle, firstLetterOfName, oppNameHere, Util.GetChannelIdForNotif("chat"));

                Track.trackCounterImmediate("push", "sent", track_c, "chat", "mp_bot", "image", Long.toString(Util.getLocalTimeInMills()), "", "");

                NotificationManager notificationManager = Util.GetNotificationManager();
                int ID = NotificationBuilder.CheckAndGetNotificationId(notification, 0);
                notificationManager.notify(ID, notification);
            }
            else if (picId != 0) {
                // The download path gets only a track_f value in the bundle; track_c is not set on
                // this path.
                bundle.putString("track_f", "player");
                String URL = "https://cdn.example/tmp/" + oppRefId + "_" + picId + ".jpg";
                Util.downloadFile(this, oppRefId + ".png", URL, "chatNotif", notifJson, Util.GetChannelIdForNotif("chat"));
            }
            else if ((oppFBId != null) && (!oppFBId.isEmpty())) {
                // The picture comes from the public Graph API profile picture endpoint at 200 by
                // 200 pixels.
                String URL = "https://graph.facebook.com/" + oppFBId + "/picture?type=large&height=200&width=200";
                Util.downloadFile(this, oppRefId + ".png", URL, "chatNotif", notifJson, Util.GetChannelIdForNotif("chat"));

                bundle.putString("track_c", "");
                bundle.putString("track_f", "player");
            }
            else {
                bundle.putString("track_c", "");
                bundle.putString("track_f", "player");

                // With no picture id and no fb id, the chat notification is posted with a null
                // large icon.
                Notification notification = NotifUtils.GetNotificationBuilder().CreateChatNotif(this, 0, "WordWars", chatMessage, chatMessage, "com.fenrera.wordpal", null, true, true, true, bundle, firstLetterOfName, oppNameHere, Util.GetChannelIdForNotif("chat"));


                Track.trackCounterImmediate("push", "sent", "", "chat", "player", "image", Long.toString(Util.getLocalTimeInMills()), "", "");

                NotificationManager notificationManager = Util.GetNotificationManager();
                int ID = NotificationBuilder.CheckAndGetNotificationId(notification, 0);
                notificationManager.notify(ID, notification);
            }
        }
        else if (notifData.has("inviteSuccess"))
        {
            // Invite-success notifications reuse the new_game channel and take their text directly
            // from the payload's "message".
            String inviteData = notifData.getString("inviteSuccess");
            JSONObject mInviteData = new JSONObject(inviteData);
            String oppName = mInviteData.getString("oppName");
            String oppFBId = mInviteData.getString("oppFbId");
            String oppRefId = mInviteData.getString("refId");
            String message = mInviteData.getString("message");
            String gameId = mInviteData.getString("gameId");

            int picId = 0;
            try {
                picId = Integer.parseInt(mInviteData.getString("oppPicId"));
            } catch (Exception e) {
            }

            // Unlike the other branches, there is no fallback for an empty name here before the
            // first character is taken.
            String firstLetterOfName = oppName.substring(0, 1);

            Bundle bundle = new Bundle();
            bundle.putString("inviteSuccess", "notif");

            JSONObject notifJson = new JSONObject();
            notifJson.put("message", message);
            notifJson.put("id", 1);
            notifJson.put("firstLetter", firstLetterOfName);
            notifJson.put("bundle", bundle);
            notifJson.put("trackOrder", "inviteSuccess");

            Resources res = getResources();
            Bitmap largeIcon = BitmapFactory.decodeResource(res, res.getIdentifier("app_icon", "drawable", getPackageName()));

            if (picId != 0) {
                String URL = "https://cdn.example/tmp/" + oppRefId + "_" + picId + ".jpg";
                Util.downloadFile(this, oppRefId + ".png", URL, "textNotif", notifJson, Util.GetChannelIdForNotif("new_game"));
            }
            else if (oppFBId == null || oppFBId.isEmpty()) {
                Notification notification = NotificationBuilder.CreateTextNotif(this, 0, "WordWars", message, message, "com.fenrera.wordpal", "icon_notif", largeIcon, -1, true, true, true, bundle, Util.GetChannelIdForNotif("new_game"));

                Track.trackCounterImmediate("push", "sent", "", "inviteSuccess", "player", "text", Long.toString(Util.getLocalTimeInMills()), "", "");

                NotificationManager notificationManager = Util.GetNotificationManager();
                int id = NotificationBuilder.CheckAndGetNotificationId(notification, 0);
                notificationManager.notify(id, notification);
            }
            else {
                String URL = "https://graph.facebook.com/" + oppFBId + "/picture?type=large&height=200&width=200";
                Util.downloadFile(this, oppRefId + ".png", URL, "textNotif", notifJson, Util.GetChannelIdForNotif("new_game"));
            }
        }
        else if (notifData.has("friendData")) {
            // A friend notification always uses the app icon and the FRIEND_ADDED channel, and its
            // bundle opens the friends screen.
            String friendData = notifData.getString("friendData");
            JSONObject friendDataJson = new JSONObject(friendData);

            String message = friendDataJson.getString("message");

            Bundle bundle = new Bundle();
            bundle.putString("SHOW_SCREEN", "friendsScreen");
            Resources res = getResources();
            Bitmap largeIcon = BitmapFactory.decodeResource(res, res.getIdentifier("app_icon", "drawable", getPackageName()));

            Notification notification = NotificationBuilder.CreateTextNotif(this, 0, "New Friend!", message, message, "com.fenrera.wordpal", "icon_notif", largeIcon, -1, true, true, true,
                    bundle, Util.GetChannelIdForNotif("FRIEND_ADDED"));
            Track.trackCounterImmediate("push", "sent", "", "add_friend", "", "text", Long.toString(Util.getLocalTimeInMills()), "", "");

            NotificationManager notificationManager = Util.GetNotificationManager();
            int id = NotificationBuilder.CheckAndGetNotificationId(notification, 0);
            notificationManager.notify(id, notification);
        } else if (notifData.has("msgCenterData")) {
            // An empty result from Util means message-center notifications are off, and nothing is
            // shown. "token" selects help requests, and any other non-empty value selects the
            // alliance claim text.
            String notifEnableChannel = Util.GetNotifTypeForMsgCenterNotif();
            if (!notifEnableChannel.isEmpty()) {
                String msgCenterData = notifData.getString("msgCenterData");
                JSONObject msgCData = new JSONObject(msgCenterData);

                // "tp" 0 is a help request from the opponent (a "%BOT%" refId tracks as mp_bot);
                // any other number is the opponent having helped.
                int type = Integer.parseInt(msgCData.getString("tp"));
                String oppRefId = msgCData.getString("refId");
                String oppFBId = msgCData.getString("oppFbId");
                String oppName = msgCData.getString("oppName");

                String message = "";
                int picId = 0;
                String trackF = "";
                String trackOrder = "";

                try {
                    picId = Integer.parseInt(msgCData.getString("oppPicId"));
                }
                catch (Exception e) {}

                if (notifEnableChannel.equals("token")) {
                    if (type == 0 /* Request */) {
                        message = Util.getFirstName(oppName) + " needs your help. Check now!";
                        trackOrder = "request_receive";
                        if (oppRefId.contains("%BOT%")) {
                            trackF = "mp_bot";
                        } else {
                            trackF = "player";
                        }
                    }
                    else {
                        message = Util.getFirstName(oppName) + " has helped you. Check now!";
                        trackOrder = "request_accept";
                        trackF = "player";
                    }
                }
                else {
                    message = "Your Alliance meter is full. Rush to claim your gift now!";
                    trackOrder = "alliance_claim";
                    trackF = "";
                }

                Bundle bundle = new Bundle();
                bundle.putString("SHOW_SCREEN", "messageCenter");
                bundle.putString("trackOrder", trackOrder);
                bundle.putString("trackF", trackF);
                bundle.putString("msgCenterData", "notif");

                // The "Player" fallback affects only the first letter, because the message text
                // was already built from the original name.
                if (oppName.isEmpty()) {
                    oppName = "Player";
                }
                String firstLetterOfName = oppName.substring(0, 1);

                JSONObject notifJson = new JSONObject();
                notifJson.put("message", message);
                notifJson.put("id", 1);
                notifJson.put("firstLetter", firstLetterOfName);
                notifJson.put("trackOrder", trackOrder);
                notifJson.put("trackF", trackF);
                notifJson.put("bundle", bundle);

                Resources res = getResources();
                Bitmap largeIcon = BitmapFactory.decodeResource(res, res.getIdentifier("app_icon", "drawable", getPackageName()));
                // Bot senders get their drawable, found by the same 12-character offset as the
                // other bot branches, and are posted at once on the alliance channel.
                if (oppRefId.contains("%BOT%")) {
                    Bitmap botIcon = BitmapFactory.decodeResource(res, res.getIdentifier(oppFBId.substring(12), "drawable", getPackageName()));
                    Notification notification = NotificationBuilder.CreateTextNotif(this, 0, "WordWars", message, message, "com.fenrera.wordpal", "icon_notif", botIcon, -1, true, true, true,
                            bundle, Util.GetChannelIdForNotif("alliance_send_receive_claim_accept"));

                    Track.trackCounterImmediate("push", "sent", "", trackOrder, trackF, "text", Long.toString(Util.getLocalTimeInMills()), "", "");

                    NotificationManager notificationManager = Util.GetNotificationManager();
                    int id = NotificationBuilder.CheckAndGetNotificationId(notification, 0);
                    notificationManager.notify(id, notification);
                }
                else if (picId != 0) {
                    String URL = "https://cdn.example/tmp/" + oppRefId + "_" + picId + ".jpg";
                    Util.downloadFile(this, oppRefId + ".png", URL, "textNotif", notifJson,
                            Util.GetChannelIdForNotif("alliance_send_receive_claim_accept"));
                }
                else if (oppFBId != null && !oppFBId.isEmpty()) {
                    String URL = "https://graph.facebook.com/" + oppFBId + "/picture?type=large&height=200&width=200";
                    Util.downloadFile(this, oppRefId + ".png", URL, "textNotif", notifJson, Util.GetChannelIdForNotif("alliance_send_receive_claim_accept"));
                }
                else {
                    Notification notification = NotificationBuilder.CreateTextNotif(this, 0, "WordWars", message, message, "com.fenrera.wordpal", "icon_notif", largeIcon, -1, true, true, true,
                            bundle, Util.GetChannelIdForNotif("alliance_send_receive_claim_accept"));

                    Track.trackCounterImmediate("push", "sent", "", trackOrder, trackF, "text", Long.toString(Util.getLocalTimeInMills()), "", "");

                    NotificationManager notificationManager = Util.GetNotificationManager();
                    int id = NotificationBuilder.CheckAndGetNotificationId(notification, 0);
                    notificationManager.notify(id, notification);
                }
            }
        }
    }

    /**
     * Returns true when notifications are turned off, which tells the caller to stop. If the
     * manager call throws, the exception goes to Crashlytics and false is returned, so
     * notification building goes ahead.
     */
    private static boolean CheckForPermissions() {
        try {
            NotificationManager notificationManager = Util.GetNotificationManager();
            if (!notificationManager.areNotificationsEnabled()) {
                return true;
            }
        }
        catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return false;
    }
}
