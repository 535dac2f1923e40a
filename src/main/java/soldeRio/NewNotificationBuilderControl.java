/*
 * Builds every notification kind by forwarding straight to a static method of NotificationBuilder,
 * so this class keeps no state and creates no views itself. Each method maps its own parameter
 * list onto that builder's positional slots, drops the arguments the builder has no slot for, and
 * fills some slots with fixed values instead of caller input. The methods are independent and can
 * be called in any order, and each returns whatever the builder returns.
 */
package soldeRio;

import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import renlevia.NotificationBuilder;

public class NewNotificationBuilderControl implements INewNotificationBuilder {

    /**
     * Takes the full game-start argument list of the interface but forwards only part of it.
     */
    @Override public Notification CreateGameStartNotif(Context context, int notificationID, String contentTitle, String mainContentText, String tickerText, String activityToOpen,
                                String profileInitial, Bitmap profilePicture, Bitmap bigIMage, int bigPicture, Boolean vibration,
                                Boolean sound, Boolean lights, Bundle data, String channelID, String newWord, String score) {
        // profilePicture fills both bitmap slots, so profileInitial, bigIMage and bigPicture never
        // reach the builder. The empty string sits in the slot that CreateTurnNotif fills with
        // playerName.
        return NotificationBuilder.CreateExpandableImageNotif(context, notificationID, contentTitle, mainContentText, tickerText, activityToOpen, profilePicture, profilePicture, vibration, sound, lights, data, newWord ,score,"",channelID);
    }
    @Override public Notification CreateTurnNotif(Context context, int notificationID, String contentTitle, String mainContentText, String tickerText, String activityToOpen,
                                Bitmap profilePicture,
                                Boolean vibration,Boolean sound,Boolean lights,Bundle data, String channelID, String tilesInHand, String score, String playerName){
        // Uses the same builder as game start: tilesInHand goes where game start puts newWord, and
        // playerName fills the trailing text slot that game start leaves empty.
        return NotificationBuilder.CreateExpandableImageNotif(context, notificationID, contentTitle, mainContentText, tickerText, activityToOpen, profilePicture, profilePicture, vibration, sound, lights, data, tilesInHand, score, playerName,channelID);
    }
    @Override public Notification CreateWotdNotif(Context context, int notificationID, String contentTitle, String mainContentText, String tickerText, String activityToOpen,
                                Boolean vibration,Boolean sound,Boolean lights,Bundle data, String word, String channelID){
        // Only the word and an empty string before channelID are passed; no bitmap is supplied for
        // word of the day.
        return NotificationBuilder.CreateExpandableWOTDImageNotif(context, notificationID, contentTitle, mainContentText, tickerText, activityToOpen, vibration, sound, lights, data, word, "", channelID);
    }
    @Override public Notification CreateChatNotif(Context context, int notificationID, String contentTitle, String mainContentText, String tickerText, String activityToOpen,
                                Bitmap profilePicture,
                                Boolean vibration, Boolean sound, Boolean lights, Bundle data,String senderNameInitial,String senderNameString, String channelID){
        // The title is the literal "WordWars" and all three alert flags are literal true. So
        // contentTitle, vibration, sound and lights from the caller have no effect on chat
        // notifications, while the sender's initial and name are passed through.
        return NotificationBuilder.CreateExpandableChatNotif(context, notificationID, "WordWars", mainContentText, tickerText, activityToOpen, profilePicture, true, true, true, data, senderNameInitial, senderNameString, channelID);
    }
    @Override public Notification CreateD0SegmentNotif(Context context, int notificationID, String contentTitle, String mainContentText, String tickerText, String activityToOpen,
                                int tilesInHand,
                                int bannersInHand,
                                Boolean vibration,
                                Boolean sound,
                                Boolean lights,
                                Bundle data, String channelID){
        // tilesInHand and bannersInHand are drawable ids for the small and big images, not counts.
        return NotificationBuilder.CreateExpandableD0SegmentImageNotif(context, notificationID, contentTitle, mainContentText, tickerText, activityToOpen, tilesInHand, bannersInHand, vibration, sound, lights, data, channelID);
    }
    @Override public Notification CreateWordRevealNotif(Context context, int notificationID, String contentTitle, String mainContentText, String tickerText, String activityToOpen,
                                 int idAtCenter, int rightBigImageId,
                                 Boolean vibration,
                                 Boolean sound,
                                 Boolean lights, Bundle data,String channelID){
        // This call uses the same builder as CreateD0SegmentNotif, with idAtCenter and
        // rightBigImageId in the two image id slots.
        return NotificationBuilder.CreateExpandableD0SegmentImageNotif(context, notificationID, contentTitle, mainContentText, tickerText, activityToOpen, idAtCenter, rightBigImageId, vibration, sound, lights, data, channelID);
    }
    @Override public Notification CreateDLRNotif(Context context, int notificationID, String contentTitle, String mainContentText,String activityToOpen,
                                int idAtCenter,
                                Boolean vibration,
                                Boolean sound,
                                Boolean lights, Bundle data,String channelID){
        // This signature has no tickerText, so none reaches the DLR builder, and idAtCenter is the
        // only image id passed.
        return NotificationBuilder.CreateExpandableDLRNotif(context, notificationID, contentTitle, mainContentText, activityToOpen, idAtCenter, vibration, sound, lights, data, channelID);
    }
}
