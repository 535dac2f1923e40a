/*
 * Builds a notification whose small view shows the fixed header "DAILY CALENDAR", a reveal image
 * drawable and a fixed footer line. The big view uses the dlr_large layout with message in its
 * footer_msg. The launch PendingIntent, the bitmap-backed small layout below Android S and the
 * ticker, sound, vibration and light options are handled as in the other game notifications.
 */
package soldeRio;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import com.fenrera.wordpal.soldeRio.R;

import org.json.JSONObject;

import renlevia.NotificationBuilder;
import renlevia.Util;

public class DLRNotification implements IGameNotification {
    /**
     * These are fixed texts, so the small view never shows title or message.
     */
    private final String HEADER_DLR_DESC = "DAILY CALENDAR";
    private final String FOOTER_DLR_MESSAGE = "Your daily free reward awaits.";

    @Override
    public Notification CreateNotification(
        Context context, int notificationID, String title, String message,
        String ticker, String activityToOpen, String subTitle,
        Bitmap picture, Bitmap largeIcon, int smallIcon,
        Boolean vibrate, Boolean sound, Boolean lights, Bundle data,
        String channelId, JSONObject wordPalData
    ) {
        // activityToOpen must name a package with a launch activity. Otherwise the intent is null
        // and putExtras throws.
        final Intent openAction = context.getPackageManager().getLaunchIntentForPackage(activityToOpen);
        openAction.putExtras(data);
        // setFlags drops the launch intent's own flags, leaving only FLAG_ACTIVITY_SINGLE_TOP.
        openAction.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // This is used as the PendingIntent request code, which Android matches along with the
        // intent but not its extras.
        int numId = NotificationBuilder.CheckAndGetNotificationId(channelId, notificationID);
        final PendingIntent openActionPending = PendingIntent.getActivity(context, numId, openAction, Util.GetMutabilityFlag());


        RemoteViews contentViewBig = new RemoteViews(context.getPackageName(), R.layout.dlr_large);
        RemoteViews contentViewSmall = new RemoteViews(context.getPackageName(), R.layout.small_no_cta);


        // The logo, profile letter and plain image view are hidden, and header_msg and
        // word_reveal_image are shown instead.
        contentViewSmall.setViewVisibility(R.id.logo, View.GONE);
        contentViewSmall.setViewVisibility(R.id.header_msg, View.VISIBLE);
        contentViewSmall.setTextViewText(R.id.header_msg, HEADER_DLR_DESC);
        contentViewSmall.setViewVisibility(R.id.word_reveal_image, View.VISIBLE);
        contentViewSmall.setImageViewResource(R.id.word_reveal_image, R.drawable.dlr_with_logo);
        contentViewSmall.setViewVisibility(com.fenrera.wordpal.androidResources.R.id.profile_pic_letter, View.GONE);
        contentViewSmall.setViewVisibility(R.id.image, View.GONE);
        contentViewSmall.setTextViewText(R.id.footer_msg, FOOTER_DLR_MESSAGE);


        // message is the only dynamic text, and only the big view shows it, through the footer_msg
        // id in dlr_large.
        contentViewBig.setTextViewText(R.id.footer_msg, message);


        RemoteViews contentViewSmallAlt = new RemoteViews(context.getPackageName(), R.layout.small_layout);
        // Before Android S the small view is captured as a bitmap into small_layout's image_notif
        // and used as the collapsed content.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            Bitmap bitmapVersion = NotifUtils.GetBitmapFromRemoteView(contentViewSmall, context);
            contentViewSmallAlt.setImageViewBitmap(R.id.image_notif, bitmapVersion);
        }
        Notification.Builder builder = NotifUtils.GetBuilder(context, channelId, openActionPending);

        if(ticker != null && ticker.length() > 0)
        {
            builder.setTicker(ticker);
        }

        // A null Boolean for sound, vibrate or lights throws NullPointerException on unboxing.
        if(sound)
        {
            Uri sd = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            builder.setSound(sd);
        }

        if(vibrate)
        {
            // 1000 ms delay, then 1000 ms of vibration.
            long[] pattern = {1000, 1000};
            builder.setVibrate(pattern);
        }

        if(lights)
        {
            // Green light, 3000 ms on and 3000 ms off.
            builder.setLights(Color.GREEN, 3000, 3000);
        }


        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) builder.setContent(contentViewSmallAlt);
        else builder.setContent(contentViewSmall);
        builder.setCustomBigContentView(contentViewBig);

        NotificationBuilder.CheckAndSetNotificationChannel(channelId, builder);
        return builder.build();
    }
}
