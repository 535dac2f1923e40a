package soldeRio;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import com.fenrera.wordpal.soldeRio.R;

import org.json.JSONObject;

import renlevia.NotificationBuilder;
import renlevia.Util;

/**
 * Builds the word-reveal notification from fixed texts and images. wordPalData, both bitmaps and
 * mainContentText are not read.
 */
public class WordRevealNotification implements IGameNotification{
    private final String WORD_REVEAL_DESC = "A word has been revealed";
    private final String WORD_REVEAL_DESC_2 = "Come back and find out before it goes away";

    @Override public Notification CreateNotification(Context context, int notificationID, String contentTitle, String mainContentText, String tickerText, String activityToOpen, String profileInitial, Bitmap bannerImage, Bitmap bigImage, int rightBigImageId, Boolean vibration, Boolean sound, Boolean lights , Bundle data, String channelID, JSONObject wordPalData) {


        PackageManager packageManager = context.getPackageManager();

        // Setup and cofigure the launch intent
        Intent launchIntent = packageManager.getLaunchIntentForPackage(activityToOpen);
        // activityToOpen must name an installed package with a launcher activity, otherwise
        // getLaunchIntentForPackage returns null and this call throws.
        launchIntent.putExtras(data);
        // setFlags replaces every flag the launch intent already carried instead of adding to
        // them.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Treat the flag depending on the sdk
        int mutabilityConfig = Util.GetMutabilityFlag();
        // This intent is what actually opens the game when tapping on the cta (depending on the part of the notification that is tapped)
        int pendingID = NotificationBuilder.CheckAndGetNotificationId(channelID, notificationID);
        // PendingIntents that differ only in extras count as the same one, so the per-notification
        // request code keeps each notification's extras apart.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, pendingID, launchIntent, mutabilityConfig);

        // Get a ref to the layouts used for the small and large version of the notif
        RemoteViews largeRemoteView = new RemoteViews(context.getPackageName(), R.layout.large_no_cta);
        RemoteViews smallRemoteView = new RemoteViews(context.getPackageName(), R.layout.small_no_cta);

        // Configure the visibility and text of the small view elements
        smallRemoteView.setViewVisibility(R.id.logo,View.VISIBLE);
        smallRemoteView.setViewVisibility(R.id.image, View.GONE);
        smallRemoteView.setViewVisibility(R.id.header_msg, View.GONE);
        // The compact view shows the reveal image in place of a profile picture; no profile view
        // is added.
        smallRemoteView.setViewVisibility(R.id.word_reveal_image, View.VISIBLE);
        // The footer uses the fixed text, not mainContentText.
        smallRemoteView.setTextViewText(R.id.footer_msg,WORD_REVEAL_DESC);

        // Setup before inflating and adding code for the large notif
        largeRemoteView.setOnClickPendingIntent(R.id.notif_action, pendingIntent);
        largeRemoteView.setViewVisibility(R.id.word_wars_logo, View.VISIBLE);
        largeRemoteView.setViewVisibility(R.id.notif_title_text, View.GONE);
        // The expanded view always shows the gift box image.
        largeRemoteView.setImageViewResource(R.id.bottom_aligned_image,R.drawable.gift_box);
        largeRemoteView.setViewVisibility(R.id.left_image, View.GONE);
        largeRemoteView.setTextViewText(R.id.notif_subtitle_text, "A word has been revealed!");
        largeRemoteView.setTextViewText(R.id.footer_desc_text, WORD_REVEAL_DESC_2);

        // Get a ref to the small layout (shows the small remote view rendered as a bitmap)
        RemoteViews smallRemoteViewAlt = new RemoteViews(context.getPackageName(), R.layout.small_layout);
        // Get and assign the small remote view as a bitmap (paint the rv layout onto a canvas)
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            Bitmap bitmapVersion = NotifUtils.GetBitmapFromRemoteView(smallRemoteView,context);
            smallRemoteViewAlt.setImageViewBitmap(R.id.image_notif, bitmapVersion);
        }

        // Finalise the notification, add the small view as the main view, and bare bones info
        Notification.Builder builder = NotifUtils.GetBuilder(context,channelID,pendingIntent);
        // A null or empty ticker text leaves the ticker unset.
        if(tickerText != null && tickerText.length() > 0) {builder.setTicker(tickerText);}
        // vibration, sound and lights are unboxed here, so none of them may be null.
        if(sound) {builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));}
        // The pattern waits 1000 ms, then vibrates for 1000 ms.
        if(vibration) {builder.setVibrate(new long[] { 1000, 1000});}
        // Green light, on for 3000 ms and off for 3000 ms.
        if(lights) {builder.setLights(Color.GREEN, 3000, 3000);}
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            builder.setContent(smallRemoteViewAlt);
        } else {
            // For Android 12 and above, use the min remote view
            builder.setContent(smallRemoteView);
        }
        builder.setCustomBigContentView(largeRemoteView);
        NotificationBuilder.CheckAndSetNotificationChannel(channelID, builder);
        return builder.build();
    }
}
