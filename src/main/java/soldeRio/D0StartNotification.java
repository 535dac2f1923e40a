/*
 * Builds a notification whose custom views both show a fixed badge drawable and use title as their
 * main text, while the big view also shows message as its footer description. The launch intent
 * for activityToOpen is wrapped in a PendingIntent, and the RemoteViews are filled. Below Android
 * S the small view is captured as a bitmap. The ticker, sound, vibration and light options then go
 * onto a NotifUtils builder before build.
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

public class D0StartNotification implements IGameNotification {

    @Override
    public Notification CreateNotification(
        Context context, int notificationID, String title, String message,
        String ticker, String activityToOpen, String subTitle,
        Bitmap picture, Bitmap largeIcon, int smallIcon,
        Boolean vibrate, Boolean sound, Boolean lights, Bundle data,
        String channelId, JSONObject wordPalData
    ) {
        // activityToOpen must name an installed package that has a launch activity. Otherwise the
        // intent is null and putExtras throws.
        final Intent openAction = context.getPackageManager().getLaunchIntentForPackage(activityToOpen);
        openAction.putExtras(data);
        // setFlags drops the flags the launch intent came with, leaving only
        // FLAG_ACTIVITY_SINGLE_TOP.
        openAction.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The checked id is the PendingIntent request code; Android matches PendingIntents on it
        // and the intent but not on extras.
        int numId = NotificationBuilder.CheckAndGetNotificationId(channelId, notificationID);
        final PendingIntent openActionPending = PendingIntent.getActivity(context, numId, openAction, Util.GetMutabilityFlag());


        RemoteViews contentViewBig = new RemoteViews(context.getPackageName(), R.layout.large_no_cta);
        RemoteViews contentViewSmall = new RemoteViews(context.getPackageName(), R.layout.small_no_cta);


        contentViewSmall.setViewVisibility(R.id.logo, View.VISIBLE);
        contentViewSmall.setViewVisibility(R.id.header_msg, View.GONE);
        contentViewSmall.setViewVisibility(R.id.word_reveal_image, View.GONE);
        // The profile letter is hidden and the image view shows the badge instead of a profile
        // picture.
        contentViewSmall.setViewVisibility(com.fenrera.wordpal.androidResources.R.id.profile_pic_letter, View.GONE);
        contentViewSmall.setViewVisibility(R.id.image, View.VISIBLE);
        contentViewSmall.setImageViewResource(R.id.image, R.drawable.word_wars_badge);
        contentViewSmall.setTextViewText(R.id.footer_msg, title);


        contentViewBig.setViewVisibility(R.id.word_wars_logo, View.VISIBLE);
        contentViewBig.setViewVisibility(R.id.notif_title_text, View.GONE);
        contentViewBig.setViewVisibility(R.id.bottom_aligned_image, View.GONE);
        contentViewBig.setViewVisibility(R.id.left_image, View.VISIBLE);
        contentViewBig.setImageViewResource(R.id.left_image, R.drawable.word_wars_badge);
        contentViewBig.setTextViewText(R.id.notif_subtitle_text, title);
        // message appears only in the big view; the small view shows title alone.
        contentViewBig.setTextViewText(R.id.footer_desc_text, message);

        RemoteViews contentViewSmallAlt = new RemoteViews(context.getPackageName(), R.layout.small_layout);
        // Below Android S the small view is captured as a bitmap into small_layout, which becomes
        // the collapsed content further down.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            Bitmap bitmapVersion = NotifUtils.GetBitmapFromRemoteView(contentViewSmall, context);
            contentViewSmallAlt.setImageViewBitmap(R.id.image_notif, bitmapVersion);
        }

        Notification.Builder builder = NotifUtils.GetBuilder(context, channelId, openActionPending);

        if(ticker != null && ticker.length() > 0)
        {
            builder.setTicker(ticker);
        }

        // A null sound, vibrate or lights Boolean throws NullPointerException on unboxing.
        if(sound)
        {
            Uri sd = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            builder.setSound(sd);
        }

        if(vibrate)
        {
            // Wait 1000 ms, then vibrate for 1000 ms.
            long[] pattern = {1000, 1000};
            builder.setVibrate(pattern);
        }

        if(lights)
        {
            // Green light, 3000 ms on then 3000 ms off.
            builder.setLights(Color.GREEN, 3000, 3000);
        }


        // The big view is set the same way on every version; only the collapsed content depends on
        // S.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) builder.setContent(contentViewSmallAlt);
        else builder.setContent(contentViewSmall);
        builder.setCustomBigContentView(contentViewBig);

        NotificationBuilder.CheckAndSetNotificationChannel(channelId, builder);
        return builder.build();
    }
}
