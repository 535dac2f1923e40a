/*
 * Builds the Android notification for a chat message. A launch intent for activityToOpen is
 * wrapped in a PendingIntent, and the message is cut down to a short preview. Two custom
 * RemoteViews are then filled: a small one with the sender line and a big one with a chat bubble,
 * both carrying one profile picture built by ProfilePic. Below Android S the small view is first
 * rendered to a bitmap inside a plain image layout, and the options then go onto a builder from
 * NotifUtils.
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

/**
 * Builds the chat notification. The sender's name and letter come from wordPalData, and the preview text
 * comes from message. Both views show the same profile picture.
 */
public class ChatNotification implements IGameNotification{
    /**
     * %NAME% is the placeholder swapped for the sender name in the small footer and in the big
     * subtitle.
     */
    private final String CHAT_SMALL = "%NAME% sent you a message";
    private final String CHAT_BIG = "%NAME% sent you a message";

    @Override
    public Notification CreateNotification(
        Context context, int notificationID, String title, String message,
        String ticker, String activityToOpen, String subTitle,
        Bitmap picture, Bitmap largeIcon, int smallIcon,
        Boolean vibrate, Boolean sound, Boolean lights, Bundle data,
        String channelId, JSONObject wordPalData
    ) {
        // activityToOpen must name an installed package that has a launch activity. Otherwise
        // getLaunchIntentForPackage returns null and putExtras throws.
        final Intent openAction = context.getPackageManager().getLaunchIntentForPackage(activityToOpen);
        openAction.putExtras(data);
        // setFlags replaces every flag the launch intent came with, so only
        // FLAG_ACTIVITY_SINGLE_TOP stays, and an activity already on top is reused instead of a
        // new one being stacked.
        openAction.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // This id is the PendingIntent request code; Android matches PendingIntents on it and the
        // intent but not the extras, so distinct ids keep each data bundle apart.
        int numId = NotificationBuilder.CheckAndGetNotificationId(channelId, notificationID);
        final PendingIntent openActionPending = PendingIntent.getActivity(context, numId, openAction, Util.GetMutabilityFlag());

        // Limit 2 keeps later colons in the text: "Sam: hi: there" gives "Sam" and " hi: there",
        // and substring(1) drops the character after the first colon, leaving "hi: there". With no
        // colon the whole message is the preview, and "Sam:" or "Sam:x" give an empty preview.
        String[] parts = message.split(":", 2);
        String gameDesc = "";
        if (parts.length == 1) {
            gameDesc = parts[0];
        } else {
            if (parts[1].length() > 1) gameDesc = parts[1].substring(1);
            else gameDesc = "";
        }
        // Previews over 30 characters keep the first 30 and gain "...", so a 40-character text
        // becomes 33 characters.
        if (gameDesc.length() > 30) {
            gameDesc = gameDesc.substring(0, 30) + "...";
        }

        RemoteViews contentViewBig = new RemoteViews(context.getPackageName(), R.layout.large_no_cta);
        RemoteViews contentViewSmall = new RemoteViews(context.getPackageName(), R.layout.small_no_cta);

        String name = "";
        try {
            // A missing key, or a null wordPalData, makes this throw. The name then stays "", and the text
            // reads " sent you a message".
            name = wordPalData.get("name").toString();
        } catch (Exception e) {
        }
        contentViewSmall.setTextViewText(R.id.footer_msg, CHAT_SMALL.replace("%NAME%", name));
        contentViewSmall.setViewVisibility(R.id.logo, View.VISIBLE);
        contentViewSmall.setViewVisibility(R.id.header_msg, View.GONE);
        contentViewSmall.setViewVisibility(R.id.word_reveal_image, View.GONE);
        contentViewSmall.setViewVisibility(com.fenrera.wordpal.androidResources.R.id.profile_pic_letter, View.VISIBLE);
        // RemoteViews applies its actions in order, so the GONE that follows wins and the image
        // view ends hidden.
        contentViewSmall.setViewVisibility(R.id.image, View.VISIBLE);

        //Show custom profile pic
        contentViewSmall.setViewVisibility(R.id.image, View.GONE);
        String letterToShow = "";
        try {
            letterToShow = wordPalData.get("letterToShow").toString();
        } catch (Exception e) {
        }
        ProfilePic pp = new ProfilePic(context);
        RemoteViews profRVSmall = pp.CreateProfilePic(context, picture, letterToShow);
        contentViewSmall.addView(R.id.relative_layout, profRVSmall);


        contentViewBig.setViewVisibility(R.id.word_wars_logo, View.VISIBLE);
        contentViewBig.setViewVisibility(R.id.chat_text, View.VISIBLE);
        contentViewBig.setViewVisibility(R.id.notif_title_text, View.GONE);
        contentViewBig.setViewVisibility(R.id.footer_desc_text, View.GONE);
        contentViewBig.setViewVisibility(R.id.left_image, View.GONE);
        contentViewBig.setViewVisibility(R.id.bottom_aligned_image, View.GONE);
        contentViewBig.setTextViewText(R.id.notif_subtitle_text, CHAT_SMALL.replace("%NAME%", name));
        contentViewBig.setTextViewText(R.id.chat_text, gameDesc);
        contentViewBig.setViewVisibility(R.id.chat_bubble, View.VISIBLE);
        // The same profRVSmall instance goes into both views, so the picture and letter are built
        // only once.
        contentViewBig.addView(R.id.relative_layout, profRVSmall);
        contentViewBig.setInt(R.id.notif_root_bg, "setBackgroundResource", R.drawable.layout_rounder_purple);
        RemoteViews contentViewSmallAlt = new RemoteViews(context.getPackageName(), R.layout.small_layout);
        // Before Android S the small view is captured as a bitmap in small_layout's image_notif,
        // and that layout becomes the collapsed content.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            Bitmap bitmapVersion = NotifUtils.GetBitmapFromRemoteView(contentViewSmall, context);
            contentViewSmallAlt.setImageViewBitmap(R.id.image_notif, bitmapVersion);
        }


        Notification.Builder builder = NotifUtils.GetBuilder(context, channelId, openActionPending);

        if(ticker != null && ticker.length() > 0)
        {
            builder.setTicker(ticker);
        }

        // sound, vibrate and lights are boxed Booleans, so a null one throws NullPointerException
        // here.
        if(sound)
        {
            Uri sd = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            builder.setSound(sd);
        }

        if(vibrate)
        {
            long[] pattern = {1000, 1000};
            builder.setVibrate(pattern);
        }

        if(lights)
        {
            builder.setLights(Color.GREEN, 3000, 3000);
        }


        // Only the collapsed content depends on the version; the big view is the same on every
        // version.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) builder.setContent(contentViewSmallAlt);
        else builder.setContent(contentViewSmall);
        builder.setCustomBigContentView(contentViewBig);

        NotificationBuilder.CheckAndSetNotificationChannel(channelId, builder);
        return builder.build();
    }
}
