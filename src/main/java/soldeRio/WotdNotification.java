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

import org.json.JSONException;
import org.json.JSONObject;

import renlevia.NotificationBuilder;
import renlevia.Util;

/**
 * Builds the word-of-the-day notification. The compact view shows the wotd icon and the message;
 * the expanded one adds a PLAY button and the word drawn as letter tiles. wordPalData must hold
 * "word"; the bitmaps are not read.
 */
public class WotdNotification implements IGameNotification {
    public static final String CTA_TEXT = "PLAY";
    public static final int MAX_WORD_LENGTH = 8;

    @Override public Notification CreateNotification(Context context, int notificationID, String contentTitle, String mainContentText, String tickerText, String activityToOpen, String profileInitial, Bitmap bannerImage, Bitmap bigImage, int rightBigImageId, Boolean vibration, Boolean sound, Boolean lights , Bundle data, String channelID, JSONObject wordPalData) {
        PackageManager packageManager = context.getPackageManager();

        // Setup and cofigure the launch intent
        Intent launchIntent = packageManager.getLaunchIntentForPackage(activityToOpen);
        launchIntent.putExtras(data);
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int mutabilityConfig = Util.GetMutabilityFlag();
        int pendingID = NotificationBuilder.CheckAndGetNotificationId(channelID, notificationID);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, pendingID, launchIntent, mutabilityConfig);

        // Get a ref to the layouts used for the small and large version of the notif
        RemoteViews largeRemoteView = new RemoteViews(context.getPackageName(), R.layout.large_cta);
        RemoteViews smallRemoteView = new RemoteViews(context.getPackageName(), R.layout.small_no_cta);

        // The compact view shows the wotd icon in the image view; no profile view is added.
        smallRemoteView.setViewVisibility(R.id.logo, View.VISIBLE);
        smallRemoteView.setViewVisibility(R.id.header_msg, View.GONE);
        smallRemoteView.setViewVisibility(R.id.word_reveal_image, View.GONE);
        smallRemoteView.setViewVisibility(com.fenrera.wordpal.androidResources.R.id.profile_pic_letter, View.GONE);
        smallRemoteView.setViewVisibility(R.id.image, View.VISIBLE);
        smallRemoteView.setImageViewResource(R.id.image, R.drawable.wotd_icon);
        smallRemoteView.setTextViewText(R.id.footer_msg, mainContentText);

        // Setup the large notif
        largeRemoteView.setViewVisibility(R.id.title_logo, View.VISIBLE);
        largeRemoteView.setViewVisibility(R.id.notif_title_text, View.GONE);
        largeRemoteView.setTextViewText(R.id.notif_subtitle_text, mainContentText);
        largeRemoteView.setViewVisibility(R.id.left_image, View.VISIBLE);
        largeRemoteView.setImageViewResource(R.id.left_image, R.drawable.wotd_icon);
        largeRemoteView.setOnClickPendingIntent(R.id.notif_action, pendingIntent);

        String word;
        // "word" is required: a missing key fails the notification with a RuntimeException.
        try {
            word = wordPalData.get("word").toString();
        } catch (JSONException e) {throw new RuntimeException(e);}

        // The word has no score; a word longer than MAX_WORD_LENGTH is shown as plain text.
        TileRackUtility tru = new TileRackUtility(context);
        RemoteViews tileRack = tru.CreateNewTileRack(true, word, null, MAX_WORD_LENGTH);

        largeRemoteView.addView(R.id.notif_letter_tile_holder_bottom, tileRack);
        largeRemoteView.setViewVisibility(R.id.notif_letter_tile_holder_bottom, View.VISIBLE);
        largeRemoteView.setInt(R.id.notif_root_bg, "setBackgroundResource", R.drawable.layout_rounder_lightblue);
        largeRemoteView.setTextViewText(R.id.notif_action, CTA_TEXT);
        largeRemoteView.setViewVisibility(R.id.bottom_aligned_image, View.GONE);

        // Get a ref to the small layout (shows the small remote view rendered as a bitmap)
        RemoteViews smallRemoteViewAlt = new RemoteViews(context.getPackageName(), R.layout.small_layout);
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            Bitmap bitmapVersion = NotifUtils.GetBitmapFromRemoteView(smallRemoteView, context);
            smallRemoteViewAlt.setImageViewBitmap(R.id.image_notif, bitmapVersion);
        }

        // Finalise the notification, add the small view as the main view, and bare bones info
        Notification.Builder builder = NotifUtils.GetBuilder(context, channelID, pendingIntent);
        if(tickerText != null && tickerText.length() > 0) {builder.setTicker(tickerText);}
        if(sound) {builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));}
        if(vibration) {builder.setVibrate(new long[] { 1000, 1000});}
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
