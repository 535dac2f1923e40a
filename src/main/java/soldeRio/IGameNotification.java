/*
 * Contract for building a game notification: implementations receive one shared parameter list,
 * including a JSONObject of extra data, and return a built Notification.
 */
package soldeRio;

import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import org.json.JSONObject;

public interface IGameNotification {
    public Notification CreateNotification(
        Context context, int notificationID, String title, String message,
        String ticker, String activityToOpen, String subTitle,
        Bitmap picture, Bitmap largeIcon, int smallIcon,
        Boolean vibrate, Boolean sound, Boolean lights, Bundle data,
        String channelId, JSONObject wordPalData
    );
}
