/*
 * Builds each notification kind by packing its kind-specific values into a JSONObject and handing
 * them, with the shared arguments, to a new IGameNotification object's CreateNotification. The
 * JSON keys "word", "score", "letterToShow" and "name" are what those classes look up.
 * NewGameNotification and TurnNotification need "word" and "score" and turn a missing one into a
 * RuntimeException, while a missing "letterToShow" falls back to an empty letter. Three kinds pass
 * null instead of a JSON object. Every call creates a fresh builder object, so calls share no
 * state.
 */
package soldeRio;

import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class NewNotificationBuilderVar1 implements INewNotificationBuilder{
    @Override public Notification CreateGameStartNotif(Context context, int notificationID, String contentTitle, String mainContentText, String tickerText, String activityToOpen,
                                String profileInitial, Bitmap profilePicture, Bitmap bigIMage, int bigPicture, Boolean vibration,
                                Boolean sound, Boolean lights, Bundle data, String channelID, String newWord, String score) {

        JSONObject wordPalSpecificData = new JSONObject();
        // Any JSONException from put is rethrown unchecked, the same way in each method, so
        // callers need no checked-exception handling.
        try {
            wordPalSpecificData.put("word", newWord);
            wordPalSpecificData.put("score", score);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        // No "letterToShow" is set here, so NewGameNotification's lookup fails and is swallowed,
        // and the badge letter stays empty. profileInitial is forwarded but that class reads the
        // letter only from the JSON, so with a null profilePicture the badge shows blank text.
        NewGameNotification nta = new NewGameNotification();
        return nta.CreateNotification(context, notificationID, contentTitle,
                mainContentText, tickerText, activityToOpen,
                profileInitial, profilePicture, profilePicture,
                bigPicture, vibration, sound, lights, data, channelID, wordPalSpecificData);
    }
    @Override public Notification CreateTurnNotif(Context context, int notificationID, String contentTitle, String mainContentText, String tickerText, String activityToOpen,
                                Bitmap profilePicture,
                                Boolean vibration,Boolean sound,Boolean lights,Bundle data, String channelID, String tilesInHand, String score, String playerName){

        JSONObject wordPalSpecificData = new JSONObject();
        try {
            // tilesInHand is stored as the word, so TurnNotification draws it as a tile rack. Up
            // to 8 characters get one tile each, with the score on the last: "QUIZ" with score
            // "22" gives four tiles and "22" on Z. Nine or more characters show as plain text.
            wordPalSpecificData.put("word", tilesInHand);
            wordPalSpecificData.put("score", score);
            // playerName becomes the badge letter used when profilePicture is null; ProfilePic
            // upper-cases it, so "ab" shows as "AB".
            wordPalSpecificData.put("letterToShow", playerName);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        TurnNotification tn = new TurnNotification();
        // The empty profileInitial and zero image id go unused by TurnNotification, which takes
        // the letter from the JSON and uses only the first bitmap slot for the badge.
        return tn.CreateNotification(context, notificationID, contentTitle,
                mainContentText, tickerText, activityToOpen,
                "", profilePicture, profilePicture,
                0, vibration, sound, lights, data, channelID, wordPalSpecificData);

    }
    @Override public Notification CreateWotdNotif(Context context, int notificationID, String contentTitle, String mainContentText, String tickerText, String activityToOpen,
                                Boolean vibration,Boolean sound,Boolean lights,Bundle data, String word, String channelID){
        JSONObject wordPalSpecificData = new JSONObject();
        try {
            wordPalSpecificData.put("word", word);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        // Only the word is packed, and both bitmap slots are null for word of the day.
        WotdNotification wn = new WotdNotification();
        return wn.CreateNotification(context, notificationID, contentTitle,
                mainContentText, tickerText, activityToOpen,
                "", null, null,
                0, vibration, sound, lights, data, channelID, wordPalSpecificData);
    }

    //parameters --> nameInitial, senderName
    @Override public Notification CreateChatNotif(Context context, int notificationID, String contentTitle, String mainContentText, String tickerText, String activityToOpen,
                                Bitmap profilePicture,
                                Boolean vibration, Boolean sound, Boolean lights, Bundle data,String senderNameInitial,String senderNameString, String channelID){
        JSONObject wordPalSpecificData = new JSONObject();
        try {
            // The sender's initial goes under the same "letterToShow" key the game notifications
            // use for their profile badge, and the full name goes under "name".
            wordPalSpecificData.put("letterToShow", senderNameInitial);
            wordPalSpecificData.put("name", senderNameString);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        ChatNotification cn = new ChatNotification();
        return cn.CreateNotification(context, notificationID, contentTitle,
                mainContentText, tickerText, activityToOpen,
                "", profilePicture, profilePicture,
                0, vibration, sound, lights, data, channelID, wordPalSpecificData);
    }


    @Override public Notification CreateD0SegmentNotif(Context context, int notificationID, String contentTitle, String mainContentText, String tickerText, String activityToOpen,
                                int tilesInHand,
                                int bannersInHand,
                                Boolean vibration,
                                Boolean sound,
                                Boolean lights,
                                Bundle data, String channelID){
        // tilesInHand and bannersInHand are not forwarded; D0StartNotification gets no JSON, no
        // bitmaps and a zero image id.
        D0StartNotification d0sn = new D0StartNotification();
        return d0sn.CreateNotification(context, notificationID, contentTitle,
                mainContentText, tickerText, activityToOpen,
                "", null, null,
                0, vibration, sound, lights, data, channelID, null);

    }
    @Override public Notification CreateWordRevealNotif(Context context, int notificationID, String contentTitle, String mainContentText, String tickerText, String activityToOpen,
                                 int idAtCenter, int rightBigImageId,
                                 Boolean vibration,
                                 Boolean sound,
                                 Boolean lights, Bundle data,String channelID){

        // WordRevealNotification sets its own texts and images and never reads the JSON,
        // contentTitle or mainContentText, so null is passed and idAtCenter and rightBigImageId
        // are dropped. tickerText is still applied.
        WordRevealNotification d0sn = new WordRevealNotification();
        return d0sn.CreateNotification(context, notificationID, contentTitle,
                mainContentText, tickerText, activityToOpen,
                "",null, null,
                0, vibration, sound, lights, data, channelID, null);

    }
    @Override public Notification CreateDLRNotif(Context context, int notificationID, String contentTitle, String mainContentText,String activityToOpen,
                                int idAtCenter,
                                Boolean vibration,
                                Boolean sound,
                                Boolean lights, Bundle data,String channelID){
        DLRNotification dlr = new DLRNotification();
        // Argument order differs from the other calls: null comes right after notificationID,
        // followed by contentTitle, mainContentText and activityToOpen, since this method has no
        // tickerText to pass.
        return dlr.CreateNotification(context, notificationID, null, contentTitle,
                mainContentText, activityToOpen,
                "",null, null,
                0, vibration, sound, lights, data, channelID, null);

    }
}
