package soldeRio;

import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

public interface INewNotificationBuilder {
    /**
     * Unlike IGameNotification, each method here takes only its own type's parameters.
     * Type-specific extras such as letterToShow and roundInfo are passed as separate arguments.
     */
    public Notification CreateTurnNotif(
        Context context, int campaignID, String title, String message,
        String ticker, String notQuiteAction,
        Bitmap picture, Boolean vibrate, Boolean sound,
        Boolean lights, Bundle data, String channelId, String extInfo,
        String letterToShow, String roundInfo
    );

    /**
     * This method has no notQuiteAction parameter, unlike the other methods in this interface.
     */
    public Notification CreateDLRNotif(
        Context context, int campaignID, String title, String message,
        String ticker, int smallIcon,
        Boolean vibrate, Boolean sound, Boolean lights, Bundle data,
        String channelId
    );

    public Notification CreateChatNotif(
        Context context, int campaignID, String title, String message,
        String ticker, String notQuiteAction,
        Bitmap picture, Boolean vibrate, Boolean sound,
        Boolean lights, Bundle data, String channelId, String extInfo,
        String letterToShow
    );

    /**
     * revealIn and total are passed as plain ints.
     */
    public Notification CreateWordRevealNotif(
        Context context, int campaignID, String title, String message,
        String ticker, String notQuiteAction, int revealIn, int total,
        Boolean vibrate, Boolean sound, Boolean lights, Bundle data,
        String channelId
    );

    public Notification CreateWotdNotif(
        Context context, int campaignID, String title, String message,
        String ticker, String notQuiteAction,
        Boolean vibrate, Boolean sound, Boolean lights, Bundle data,
        String channelId, String word
    );

    /**
     * day and total are passed as plain ints.
     */
    public Notification CreateD0SegmentNotif(
        Context context, int campaignID, String title, String message,
        String ticker, String notQuiteAction, int day, int total,
        Boolean vibrate, Boolean sound, Boolean lights, Bundle data,
        String channelId
    );

    /**
     * This method's parameter list matches IGameNotification's, plus word and ltshToShow.
     */
    public Notification CreateGameStartNotif(
        Context context, int campaignID, String title, String message,
        String ticker, String notQuiteAction, String subTitle,
        Bitmap picture, Bitmap largeIcon, int smallIcon,
        Boolean vibrate, Boolean sound, Boolean lights, Bundle data,
        String channelId,
        String word, String ltshToShow
    );
}
