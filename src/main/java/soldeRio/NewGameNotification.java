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
 * Builds the new-game notification from two custom layouts. The compact one shows a profile
 * picture and the message. The expanded one adds a PLAY button and the word drawn as letter tiles.
 * wordPalData must hold "word" and "score"; "letterToShow" is optional.
 */
public class NewGameNotification implements IGameNotification{
    private final String NEW_GAME_DESC = "%QTY% invited you to play";
    public static final String CTA_TEXT = "PLAY";
    public static final int MAX_WORD_LENGTH = 8;

    /*
    This builder is combined with remote views to create the final notif
     */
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
        RemoteViews largeRemoteView = new RemoteViews(context.getPackageName(), R.layout.large_cta);
        RemoteViews smallRemoteView = new RemoteViews(context.getPackageName(), R.layout.small_no_cta);

        // Configure the visibility of the small view elements
        smallRemoteView.setViewVisibility(R.id.logo,View.VISIBLE);
        smallRemoteView.setViewVisibility(R.id.header_msg, View.GONE);
        smallRemoteView.setViewVisibility(R.id.word_reveal_image, View.GONE);
        smallRemoteView.setViewVisibility(com.fenrera.wordpal.androidResources.R.id.profile_pic_letter, View.VISIBLE);
        smallRemoteView.setViewVisibility(R.id.image, View.VISIBLE);
        smallRemoteView.setViewVisibility(R.id.image, View.GONE);

        String profileLetter = "";
        // A missing key or a null wordPalData leaves the letter empty instead of failing the
        // notification.
        try{profileLetter = wordPalData.get("letterToShow").toString();}catch (Exception e){}
        ProfilePic pp = new ProfilePic(context);
        // With a null bannerImage the profile view shows the letter upper-cased instead of a
        // picture.
        RemoteViews profilePic = pp.CreateProfilePic(context, bannerImage, profileLetter);
        smallRemoteView.addView(R.id.relative_layout, profilePic);

        smallRemoteView.setTextViewText(R.id.footer_msg, mainContentText);

        // Setup before inflating and adding code for the large notif
        largeRemoteView.setViewVisibility(R.id.title_logo, View.VISIBLE);
        largeRemoteView.setViewVisibility(R.id.left_image, View.GONE);
        largeRemoteView.setTextViewText(R.id.notif_subtitle_text, mainContentText);
        largeRemoteView.setViewVisibility(R.id.notif_title_text, View.GONE);
        // The same profile view goes into both the compact and the expanded layout.
        largeRemoteView.addView(R.id.relative_layout, profilePic);
        largeRemoteView.setOnClickPendingIntent(com.fenrera.wordpal.androidResources.R.id.notif_action, pendingIntent);

        String newWord;
        String score;
        // Unlike the letter, "word" and "score" are required: a missing key fails the whole
        // notification with a RuntimeException.
        try {
            newWord = wordPalData.get("word").toString();
            score = wordPalData.get("score").toString();
        } catch (JSONException e) {throw new RuntimeException(e);}

        TileRackUtility tru = new TileRackUtility(context);
        // A word longer than MAX_WORD_LENGTH (8) is shown as plain text instead of tiles, e.g. a
        // 9-letter word.
        RemoteViews tileRack = tru.CreateNewTileRack(true, newWord, score,MAX_WORD_LENGTH);

        // Finalise and inflate the remote views
        largeRemoteView.addView(R.id.notif_letter_tile_holder_bottom, tileRack);
        largeRemoteView.setViewVisibility(R.id.notif_letter_tile_holder_bottom, View.VISIBLE);
        largeRemoteView.setInt(R.id.notif_root_bg,"setBackgroundResource", R.drawable.layout_rounder_lightblue);
        largeRemoteView.setTextViewText(R.id.notif_action, CTA_TEXT);
        largeRemoteView.setViewVisibility(R.id.bottom_aligned_image,View.GONE);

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
