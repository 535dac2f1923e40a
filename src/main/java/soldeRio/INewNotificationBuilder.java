package soldeRio;

import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

public interface INewNotificationBuilder {
    /**
     * Unlike IGameNotification, each method here takes only its own type's parameters.
     * Type-specific extras such as senderNameInitial and score are passed as separate arguments.
     */
    public Notification CreateTurnNotif(
        Context context, int notificationID, String contentTitle, String mainContentText,
        String tickerText, String activityToOpen,
        Bitmap profilePicture, Boolean vibration, Boolean sound,
        Boolean lights, Bundle data, String channelID, String tilesInHand,
        String score, String playerName
    );

    /**
     * This method has no tickerText parameter, unlike the other methods in this interface.
     */
    public Notification CreateDLRNotif(
        Context context, int notificationID, String contentTitle, String mainContentText,
        String activityToOpen, int idAtCenter,
        Boolean vibration, Boolean sound, Boolean lights, Bundle data,
        String channelID
    );

    public Notification CreateChatNotif(
        Context context, int notificationID, String contentTitle, String mainContentText,
        String tickerText, String activityToOpen,
        Bitmap profilePicture, Boolean vibration, Boolean sound,
        Boolean lights, Bundle data, String senderNameInitial, String senderNameString,
        String channelID
    );

    /**
     * idAtCenter and rightBigImageId are drawable resource ids.
     */
    public Notification CreateWordRevealNotif(
        Context context, int notificationID, String contentTitle, String mainContentText,
        String tickerText, String activityToOpen, int idAtCenter, int rightBigImageId,
        Boolean vibration, Boolean sound, Boolean lights, Bundle data,
        String channelID
    );

    public Notification CreateWotdNotif(
        Context context, int notificationID, String contentTitle, String mainContentText,
        String tickerText, String activityToOpen,
        Boolean vibration, Boolean sound, Boolean lights, Bundle data,
        String word, String channelID
    );

    /**
     * tilesInHand and bannersInHand are drawable resource ids.
     */
    public Notification CreateD0SegmentNotif(
        Context context, int notificationID, String contentTitle, String mainContentText,
        String tickerText, String activityToOpen, int tilesInHand, int bannersInHand,
        Boolean vibration, Boolean sound, Boolean lights, Bundle data,
        String channelID
    );

    /**
     * This method's parameter list matches IGameNotification's up to channelID, then takes
     * newWord and score.
     */
    public Notification CreateGameStartNotif(
        Context context, int notificationID, String contentTitle, String mainContentText,
        String tickerText, String activityToOpen, String profileInitial,
        Bitmap profilePicture, Bitmap bigIMage, int bigPicture,
        Boolean vibration, Boolean sound, Boolean lights, Bundle data,
        String channelID,
        String newWord, String score
    );
}
