/*
 * Builds ready-to-post Android Notification objects for several kinds of alerts; no method here
 * posts anything or keeps state. Each builder follows the same path. It resolves the launch intent
 * of the named package, adds the caller's extras and wraps the intent in a PendingIntent whose
 * request code comes from CheckAndGetNotificationId. It then fills either a big-text style or a
 * pair of RemoteViews layouts, applies the optional ticker, sound, vibration and lights, and
 * attaches the channel through CheckAndSetNotificationChannel just before build. A notification id
 * of 0 is replaced by a small number taken from the channel id, so the request code stays stable
 * per channel.
 */
package renlevia;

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
import android.util.Log;
import android.widget.RemoteViews;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.fenrera.wordpal.androidResources.R;

/**
 * All members are static and the class has no fields. Each builder returns a fresh Notification,
 * and the custom-layout builders hand the collapsed layout to setContent and the expanded one to
 * setCustomBigContentView.
 */
public class NotificationBuilder {

    /**
     * Builds a plain text notification that shows the message as the collapsed text and again as
     * expanded big text. Ticker, large icon and small icon are applied only when given. Sound,
     * vibration and lights are switched by three boxed flags; these are unboxed, so the caller
     * must pass non-null values.
     */
    public static Notification CreateTextNotif(Context context, int notifId, String title, String message, String ticker, String activityName, String smallIcon, Bitmap largeIcon, int color, Boolean vibrate, Boolean sound, Boolean lights, Bundle bundle, String channelId) {
        Intent intent = null;

        PackageManager pm = context.getPackageManager();
        // getLaunchIntentForPackage takes a package name, not an activity class, and returns that
        // package's launcher entry point; this is what a tap will open.
        intent = pm.getLaunchIntentForPackage(activityName);

        // Extras are copied only when a bundle is given. A failure while copying is printed and
        // reported to Crashlytics instead of aborting, so the notification is still built without
        // the extras.
        if (bundle != null) {
            try {
                intent.putExtras(bundle);
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        // With SINGLE_TOP, a tap while the target activity is already on top delivers the intent
        // to that instance instead of stacking a second copy. setFlags replaces any flags the
        // launch intent already carried.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // The request code keeps pending intents apart, because the system matches two with equal
        // intents and the same code as one. Id 42 gives code 42; id 0 on the third known channel
        // gives code 3.
        PendingIntent contentIntent = PendingIntent.getActivity(context, CheckAndGetNotificationId(channelId, notifId), intent, Util.GetMutabilityFlag());

        Notification.Builder builder = new Notification.Builder(context);
        // Auto-cancel removes the notification when it is tapped. setContentText gives the
        // one-line collapsed form, and the big text style shows the full message when expanded.
        builder.setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new Notification.BigTextStyle().bigText(message))
                .setAutoCancel(true);

        // The color tints the small icon and header accent of this notification.
        builder.setColor(color);

        if (ticker != null && ticker.length() > 0) {
            builder.setTicker(ticker);
        }

        // The string only decides whether an icon is set; its content is not read, and the icon is
        // always the fixed notification drawable.
        if (smallIcon != null && smallIcon.length() > 0) {
            builder.setSmallIcon(R.drawable.icon_notif);
        }

        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon);
        }

        // Once a channel is in use on Android 8.0 and later, the channel's own settings decide
        // sound, vibration and lights, so these three builder calls matter on older releases.
        if (sound) {
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }

        if (vibrate) {
            // A vibration pattern starts with a delay: wait 1000 ms, then vibrate for 1000 ms.
            builder.setVibrate(new long[]{1000, 1000});
        }

        if (lights) {
            // Blinks green, 3000 ms on and 3000 ms off, on devices that have a notification light.
            builder.setLights(Color.GREEN, 3000, 3000);
        }

        // The channel must be set before build, because build copies the builder's current state
        // into the returned Notification.
        CheckAndSetNotificationChannel(channelId, builder);

        return builder.build();
    }

    /**
     * Sets the channel on Android 8.0 and later. There a notification posted without a
     * valid channel is not shown.
     */
    public static void CheckAndSetNotificationChannel(String channelId, Notification.Builder builder) {
        // setChannelId exists only from API 26, so the version check stops older devices from
        // calling a method they lack; there the channelId is simply ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(channelId);
        }
    }

    // A zero id falls back to the fixed id of the channel.
    public static int CheckAndGetNotificationId(String channelId, int notifId) {
        // Any non-zero id, negative ones included, passes through unchanged. With 0, the fifth
        // known channel id gives 5 and an unknown or null channel gives 0.
        if (notifId == 0) {
            return GetChannelIntFromChannelId(channelId);
        } else {
            return notifId;
        }
    }

    /**
     * Same fallback as the overload above, but the channel is read from an already built
     * Notification, so call it after the channel was attached. A notification built without a
     * channel has a null channel id, which maps to 0.
     */
    public static int CheckAndGetNotificationId(Notification notif, int notifId) {
        if (notifId == 0) {
            return GetChannelIntFromChannelId(notif.getChannelId());
        } else {
            return notifId;
        }
    }

    /**
     * Maps the six known channel ids to 1 through 6 and everything else to 0, so the result always
     * lies between 0 and 6.
     */
    private static int GetChannelIntFromChannelId(String channelId) {
        // The guard is needed because a switch on a null String throws NullPointerException; an
        // empty string would only reach the default branch.
        if (channelId != null && !channelId.isEmpty()) {
            switch (channelId) {
                case "wordwars_channel_1":
                    return 1;
                case "wordwars_channel_2":
                    return 2;
                case "wordwars_channel_3":
                    return 3;
                case "wordwars_channel_4":
                    return 4;
                case "wordwars_channel_5":
                    return 5;
                case "wordwars_channel_6":
                    return 6;
                default:
                    break;
            }
        }
        return 0;
    }

    /**
     * Builds a custom-layout notification. The expanded view shows the message, a profile picture
     * or fallback letter, and a row of letter tiles whose last tile carries the score. The
     * collapsed view shows the message with its own picture or letter. tiles must hold at least
     * one character, and letterName must be non-null whenever the matching image is null.
     */
    public static Notification CreateExpandableImageNotif(Context context, int notifId, String title, String message, String ticker, String activityName, Bitmap smallImage, Bitmap bigImage, Boolean vibrate, Boolean sound, Boolean lights, Bundle bundle, String tiles, String score, String letterName, String channelId) {

        Log.d(Constants.TAG, "creating image notif");

        Intent intent = null;

        PackageManager pm = context.getPackageManager();
        intent = pm.getLaunchIntentForPackage(activityName);

        // Extras are copied with no guard here, so an exception while copying propagates to the
        // caller.
        intent.putExtras(bundle);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent contentIntent = PendingIntent.getActivity(context, CheckAndGetNotificationId(channelId, notifId), intent, Util.GetMutabilityFlag());

        RemoteViews big = new RemoteViews(context.getPackageName(), R.layout.notif_large);
        big.setTextViewText(R.id.notif_msg, message);
        // The action view inside the expanded layout fires the same content intent, so tapping
        // that area acts like tapping the notification.
        big.setOnClickPendingIntent(com.fenrera.wordpal.soldeRio.R.id.notif_action, contentIntent);

        // Each branch sets both views, so only one of picture and letter carries content. The
        // letter is upper-cased, so "m" shows as "M".
        if (bigImage == null) {
            big.setImageViewBitmap(R.id.profile_pic, null);
            big.setTextViewText(R.id.profile_pic_letter, letterName.toUpperCase());
        } else {
            big.setTextViewText(R.id.profile_pic_letter, "");
            big.setImageViewBitmap(R.id.profile_pic, bigImage);
        }

        // Clearing the holder first makes the tiles added below its only children.
        big.removeAllViews(R.id.notif_tile_holder);

        // Every character but the last gets a plain tile. For tiles "WORD" the loop runs for i = 0
        // to 2 and adds W, O and R, while a one-character string skips the loop.
        for (int i = 0; i < tiles.length() - 1; i++) {
            RemoteViews tile = new RemoteViews(context.getPackageName(), R.layout.notif_tile);
            tile.setTextViewText(R.id.tile, tiles.substring(i, i + 1));
            big.addView(R.id.notif_tile_holder, tile);
        }

        // The final character gets the last-tile layout, which also holds the score; for "WORD" it
        // shows D beside the score. substring(length - 1) fails on an empty string.
        RemoteViews last_tile = new RemoteViews(context.getPackageName(), R.layout.notif_last_tile);
        last_tile.setTextViewText(R.id.tile, tiles.substring(tiles.length() - 1));
        last_tile.setTextViewText(com.fenrera.wordpal.soldeRio.R.id.score, score);
        big.addView(R.id.notif_tile_holder, last_tile);

        // The collapsed view takes its picture from smallImage rather than bigImage, so the two
        // sizes can show different bitmaps.
        RemoteViews small = new RemoteViews(context.getPackageName(), R.layout.notif_small);
        small.setTextViewText(R.id.notif_msg, message);
        if (smallImage == null) {
            small.setTextViewText(R.id.profile_pic_letter, letterName.toUpperCase());
            small.setImageViewBitmap(R.id.profile_pic, null);
        } else {
            small.setImageViewBitmap(R.id.profile_pic, smallImage);
            small.setTextViewText(R.id.profile_pic_letter, "");
        }

        // setOnlyAlertOnce keeps a re-post under the same id from alerting again. setWhen stamps
        // the current time shown in the header.
        Notification.Builder builder = new Notification.Builder(context)
                .setContentIntent(contentIntent)
                .setSmallIcon(com.fenrera.wordpal.soldeRio.R.drawable.icon_notif)
                .setOnlyAlertOnce(true)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true);


        if (ticker != null && ticker.length() > 0) {
            builder.setTicker(ticker);
        }

        if (sound) {
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }

        if (vibrate) {
            builder.setVibrate(new long[]{1000, 1000});
        }

        if (lights) {
            builder.setLights(Color.GREEN, 3000, 3000);
        }

        // setContent supplies the collapsed layout, and setCustomBigContentView the one shown when
        // the user expands the notification.
        builder.setContent(small);

        builder.setCustomBigContentView(big);

        CheckAndSetNotificationChannel(channelId, builder);

        return builder.build();
    }


    /**
     * Builds a notification that spells word as letter tiles, choosing the tile size from the word
     * length and falling back to plain text for long words. The expanded view uses regular tiles
     * up to 7 letters, small tiles for 8 to 10 and text above 10. The collapsed view keeps those
     * thresholds with each tile one size smaller. word and bundle must be non-null.
     */
    public static Notification CreateExpandableWOTDImageNotif(Context context, int notifId, String title, String message, String ticker, String activityName, Boolean vibrate, Boolean sound, Boolean lights, Bundle bundle, String word, String definition, String channelId) {

        Log.d(Constants.TAG, "creating image notif");

        Intent intent = null;

        PackageManager pm = context.getPackageManager();
        intent = pm.getLaunchIntentForPackage(activityName);

        intent.putExtras(bundle);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent contentIntent = PendingIntent.getActivity(context, CheckAndGetNotificationId(channelId, notifId), intent, Util.GetMutabilityFlag());

        RemoteViews big = new RemoteViews(context.getPackageName(), R.layout.wotd_notif_large);
        big.setTextViewText(R.id.notif_msg, message);

        big.setOnClickPendingIntent(R.id.notif_action, contentIntent);

        big.removeAllViews(R.id.wotd_notif_tile_holder);

        // Exactly one of the tile row and the large text view gets content: tiled branches blank
        // the text view, and the text branch adds no tiles. "PUZZLE" gets six regular tiles,
        // "CROSSWORDS" ten small tiles, and an 11-letter word plain text. An empty word blanks the
        // text and adds no tiles.
        if (word.length() <= 7) {
            big.setTextViewText(R.id.wotd_word_large, "");

            for (int i = 0; i < word.length(); i++) {
                RemoteViews tile = new RemoteViews(context.getPackageName(), R.layout.notif_tile);
                tile.setTextViewText(R.id.tile, word.substring(i, i + 1));
                big.addView(R.id.wotd_notif_tile_holder, tile);
            }
        } else if (word.length() <= 10)
        {
            big.setTextViewText(R.id.wotd_word_large, "");
            for (int i = 0; i < word.length(); i++) {
                // The 8-to-10 branch swaps both the tile layout and its text view id, so the
                // letter goes to tile_small rather than tile.
                RemoteViews tile = new RemoteViews(context.getPackageName(), R.layout.notif_tile_small);
                tile.setTextViewText(R.id.tile_small, word.substring(i, i + 1));
                big.addView(R.id.wotd_notif_tile_holder, tile);
            }
        }
        else
        {
            big.setTextViewText(R.id.wotd_word_large, word);
        }

        RemoteViews small = new RemoteViews(context.getPackageName(), R.layout.wotd_notif_small);
        small.setTextViewText(R.id.notif_msg, message);

        // The collapsed layout has its own holder, which is also cleared before its tiles are
        // added.
        small.removeAllViews(R.id.wotd_notif_tile_holder);

        if (word.length() <= 7) {
            small.setTextViewText(R.id.wotd_word_small, "");
            for (int i = 0; i < word.length(); i++) {
                RemoteViews tile = new RemoteViews(context.getPackageName(), R.layout.notif_tile_small);
                tile.setTextViewText(R.id.tile_small, word.substring(i, i + 1));
                small.addView(R.id.wotd_notif_tile_holder, tile);
            }
        } else if (word.length() <= 10)
        {
            small.setTextViewText(R.id.wotd_word_small, "");
            for (int i = 0; i < word.length(); i++) {
                // For 8 to 10 letters the collapsed row uses the extra small tile and its
                // tile_xsmall text view.
                RemoteViews tile = new RemoteViews(context.getPackageName(), R.layout.notif_tile_xsmall);
                tile.setTextViewText(R.id.tile_xsmall, word.substring(i, i + 1));
                small.addView(R.id.wotd_notif_tile_holder, tile);
            }
        }
        else
        {
            small.setTextViewText(R.id.wotd_word_small, word);
        }

        Notification.Builder builder = new Notification.Builder(context)
                .setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.icon_notif)
                .setOnlyAlertOnce(true)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true);


        if (ticker != null && ticker.length() > 0) {
            builder.setTicker(ticker);
        }

        if (sound) {
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }

        if (vibrate) {
            builder.setVibrate(new long[]{1000, 1000});
        }

        if (lights) {
            builder.setLights(Color.GREEN, 3000, 3000);
        }

        builder.setContent(small);

        builder.setCustomBigContentView(big);

        CheckAndSetNotificationChannel(channelId, builder);

        return builder.build();
    }


    /**
     * Builds a notification with the message and a profile picture or fallback letter in both
     * sizes. Only bigImage is used, and it feeds both layouts. letterName must be non-null when
     * bigImage is null.
     */
    public static Notification CreateExpandablePendingGameNotif(Context context, int notifId, String message, String ticker, String activityName, Bitmap bigImage, Boolean vibrate, Boolean sound, Boolean lights, Bundle bundle, String letterName, String channelId) {

        Log.d(Constants.TAG, "creating image notif");

        Intent intent = null;

        PackageManager pm = context.getPackageManager();
        intent = pm.getLaunchIntentForPackage(activityName);

        intent.putExtras(bundle);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent contentIntent = PendingIntent.getActivity(context, CheckAndGetNotificationId(channelId, notifId), intent, Util.GetMutabilityFlag());

        RemoteViews big = new RemoteViews(context.getPackageName(), R.layout.pending_game_notif_large);
        big.setTextViewText(R.id.pending_notif_msg, message);

        // The layout's action view fires the content intent, like the notification body.
        big.setOnClickPendingIntent(R.id.notif_action, contentIntent);

        if (bigImage == null) {
            big.setImageViewBitmap(R.id.profile_pic, null);
            big.setTextViewText(R.id.profile_pic_letter, letterName.toUpperCase());
        } else {
            big.setTextViewText(R.id.profile_pic_letter, "");
            big.setImageViewBitmap(R.id.profile_pic, bigImage);
        }

        RemoteViews small = new RemoteViews(context.getPackageName(), R.layout.pending_game_notif_small);
        small.setTextViewText(R.id.pending_notif_msg, message);

        // The collapsed view also tests bigImage, so both sizes agree on picture versus letter.
        if (bigImage == null) {
            small.setTextViewText(R.id.profile_pic_letter, letterName.toUpperCase());
            small.setImageViewBitmap(R.id.profile_pic, null);
        } else {
            small.setImageViewBitmap(R.id.profile_pic, bigImage);
            small.setTextViewText(R.id.profile_pic_letter, "");
        }

        Notification.Builder builder = new Notification.Builder(context)
                .setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.icon_notif)
                .setOnlyAlertOnce(true)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true);


        if (ticker != null && ticker.length() > 0) {
            builder.setTicker(ticker);
        }

        if (sound) {
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }

        if (vibrate) {
            builder.setVibrate(new long[]{1000, 1000});
        }

        if (lights) {
            builder.setLights(Color.GREEN, 3000, 3000);
        }

        builder.setContent(small);

        builder.setCustomBigContentView(big);

        CheckAndSetNotificationChannel(channelId, builder);

        return builder.build();
    }

    /**
     * Builds a chat notification. Both layouts are titled with senderName followed by " sent you a
     * message", and the expanded one adds a shortened message body and the picture or letter.
     * message must be non-null, since it is split before any layout is built.
     */
    public static Notification CreateExpandableChatNotif(Context context, int notifId, String title, String message, String ticker, String activityName, Bitmap bigImage, Boolean vibrate, Boolean sound, Boolean lights, Bundle bundle, String letterName, String senderName, String channelId) {

        Log.d(Constants.TAG, "creating image notif");

        Intent intent = null;

        PackageManager pm = context.getPackageManager();
        intent = pm.getLaunchIntentForPackage(activityName);

        intent.putExtras(bundle);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent contentIntent = PendingIntent.getActivity(context, CheckAndGetNotificationId(channelId, notifId), intent, Util.GetMutabilityFlag());

        // Message arrives as "sender: text"; keep only the text after the separator and its space.
        String[] message_holder = message.split(":", 2);

        // With limit 2 only the first colon splits, so "P1: see 5:30" keeps "see 5:30" whole. With
        // no colon at all, the whole message becomes the body.
        String message_body = "";
        if (message_holder.length == 1) {
            message_body = message_holder[0];
        } else {
            // The part after the colon must be longer than one character, so "P1:x" and "P1:"
            // leave the body empty. substring(1) drops exactly one leading character, whether or
            // not it is a space.
            if (message_holder[1].length() > 1) {
                message_body = message_holder[1].substring(1);
            }
        }

        String short_message = message_body;
        // Bodies over 30 characters are cut to their first 30 plus "...", so a 45-character body
        // shows as 33 characters; bodies of 30 or fewer are kept whole.
        if (message_body.length() > 30) {
            short_message = message_body.substring(0, 30) + "...";
        }


        RemoteViews big = new RemoteViews(context.getPackageName(), R.layout.chat_notif_large);
        big.setTextViewText(R.id.chat_notif_title, senderName + " sent you a message");
        big.setTextViewText(R.id.chat_msg, short_message);

        big.setOnClickPendingIntent(R.id.notif_action, contentIntent);

        if (bigImage == null) {
            big.setImageViewBitmap(R.id.profile_pic, null);
            big.setTextViewText(R.id.profile_pic_letter, letterName.toUpperCase());
        } else {
            big.setTextViewText(R.id.profile_pic_letter, "");
            big.setImageViewBitmap(R.id.profile_pic, bigImage);
        }

        // The collapsed view carries the title and picture but not the message body.
        RemoteViews small = new RemoteViews(context.getPackageName(), R.layout.chat_notif_small);
        small.setTextViewText(R.id.chat_notif_title, senderName + " sent you a message");

        if (bigImage == null) {
            small.setTextViewText(R.id.profile_pic_letter, letterName.toUpperCase());
            small.setImageViewBitmap(R.id.profile_pic, null);
        } else {
            small.setImageViewBitmap(R.id.profile_pic, bigImage);
            small.setTextViewText(R.id.profile_pic_letter, "");
        }

        // Every custom-layout builder starts from this base: fixed small icon, alert once, current
        // time and auto-cancel.
        Notification.Builder builder = new Notification.Builder(context)
                .setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.icon_notif)
                .setOnlyAlertOnce(true)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true);


        if (ticker != null && ticker.length() > 0) {
            builder.setTicker(ticker);
        }

        if (sound) {
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }

        if (vibrate) {
            builder.setVibrate(new long[]{1000, 1000});
        }

        if (lights) {
            builder.setLights(Color.GREEN, 3000, 3000);
        }

        builder.setContent(small);

        builder.setCustomBigContentView(big);

        CheckAndSetNotificationChannel(channelId, builder);

        return builder.build();
    }

    /**
     * Builds a notification from drawable resource ids rather than bitmaps. The expanded view
     * shows title, message and the bigImage drawable; the collapsed view shows only the title and
     * the smallImage drawable.
     */
    public static Notification CreateExpandableD0SegmentImageNotif(Context context, int notifId, String title, String message, String ticker, String activityName, int smallImage, int bigImage, Boolean vibrate, Boolean sound, Boolean lights, Bundle bundle, String channelId) {

        Log.d(Constants.TAG, "creating d0 segmentation image notif");

        Intent intent = null;

        PackageManager pm = context.getPackageManager();
        intent = pm.getLaunchIntentForPackage(activityName);

        intent.putExtras(bundle);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent contentIntent = PendingIntent.getActivity(context, CheckAndGetNotificationId(channelId, notifId), intent, Util.GetMutabilityFlag());

        RemoteViews big = new RemoteViews(context.getPackageName(), R.layout.d0_segment_notif_large);
        big.setTextViewText(R.id.notif_title, title);
        big.setTextViewText(R.id.notif_message, message);

        big.setOnClickPendingIntent(R.id.notif_action, contentIntent);

        // setImageViewResource takes a resource id, which is resolved against the package given to
        // this RemoteViews, so it must name a drawable in this app.
        big.setImageViewResource(R.id.notif_icon, bigImage);

        RemoteViews small = new RemoteViews(context.getPackageName(), R.layout.d0_segment_notif_small);
        small.setTextViewText(R.id.notif_title, title);

        small.setImageViewResource(R.id.notif_icon, smallImage);

        Notification.Builder builder = new Notification.Builder(context)
                .setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.icon_notif)
                .setOnlyAlertOnce(true)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true);


        if (ticker != null && ticker.length() > 0) {
            builder.setTicker(ticker);
        }

        if (sound) {
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }

        if (vibrate) {
            builder.setVibrate(new long[]{1000, 1000});
        }

        if (lights) {
            builder.setLights(Color.GREEN, 3000, 3000);
        }

        builder.setContent(small);

        builder.setCustomBigContentView(big);

        CheckAndSetNotificationChannel(channelId, builder);

        return builder.build();
    }

    /**
     * Builds a notification whose collapsed and expanded views both inflate the dlr_notif layout
     * with the same message and drawable, so both sizes show the same content. bigImage is a
     * drawable resource id.
     */
    public static Notification CreateExpandableDLRNotif(Context context, int notifId, String message, String ticker, String activityName, int bigImage, Boolean vibrate, Boolean sound, Boolean lights, Bundle bundle, String channelId) {

        Intent intent = null;

        PackageManager pm = context.getPackageManager();
        intent = pm.getLaunchIntentForPackage(activityName);

        intent.putExtras(bundle);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent contentIntent = PendingIntent.getActivity(context, CheckAndGetNotificationId(channelId, notifId), intent, Util.GetMutabilityFlag());

        RemoteViews big = new RemoteViews(context.getPackageName(), R.layout.dlr_notif);
        big.setTextViewText(R.id.dlr_notif_msg, message);

        big.setOnClickPendingIntent(R.id.notif_action, contentIntent);

        big.setImageViewResource(R.id.dlr_notif_art, bigImage);


        // Only the expanded copy gets the click target on notif_action; a tap on the collapsed
        // copy goes through the content intent.
        RemoteViews small = new RemoteViews(context.getPackageName(), R.layout.dlr_notif);


        small.setTextViewText(R.id.dlr_notif_msg, message);
        small.setImageViewResource(R.id.dlr_notif_art, bigImage);


        Notification.Builder builder = new Notification.Builder(context)
                .setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.icon_notif)
                .setOnlyAlertOnce(true)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true);


        if (ticker != null && ticker.length() > 0) {
            builder.setTicker(ticker);
        }

        if (sound) {
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }

        if (vibrate) {
            builder.setVibrate(new long[]{1000, 1000});
        }

        if (lights) {
            builder.setLights(Color.GREEN, 3000, 3000);
        }

        builder.setContent(small);

        builder.setCustomBigContentView(big);

        CheckAndSetNotificationChannel(channelId, builder);

        return builder.build();
    }

    /**
     * Builds a notification with a short message in both sizes and a longer bigMessage that only
     * the expanded layout shows. Neither layout gets its own click action, so taps go through the
     * content intent.
     */
    public static Notification CreateExpandableWsStartNotif(Context context, int notifId, String message, String bigMessage, String ticker, String activityName, Boolean vibrate, Boolean sound, Boolean lights, Bundle bundle, String channelId) {

        Intent intent = null;

        PackageManager pm = context.getPackageManager();
        intent = pm.getLaunchIntentForPackage(activityName);

        intent.putExtras(bundle);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent contentIntent = PendingIntent.getActivity(context, CheckAndGetNotificationId(channelId, notifId), intent, Util.GetMutabilityFlag());

        RemoteViews big = new RemoteViews(context.getPackageName(), R.layout.ws_live_notif_large);
        big.setTextViewText(R.id.event_live_msg, message);

        // event_live_msg_large is filled only in the expanded layout; the collapsed view sets
        // message alone.
        big.setTextViewText(R.id.event_live_msg_large, bigMessage);

        RemoteViews small = new RemoteViews(context.getPackageName(), R.layout.ws_live_notif_small);


        small.setTextViewText(R.id.event_live_msg, message);

        Notification.Builder builder = new Notification.Builder(context)
                .setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.icon_notif)
                .setOnlyAlertOnce(true)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true);


        if (ticker != null && ticker.length() > 0) {
            builder.setTicker(ticker);
        }

        if (sound) {
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }

        if (vibrate) {
            builder.setVibrate(new long[]{1000, 1000});
        }

        if (lights) {
            builder.setLights(Color.GREEN, 3000, 3000);
        }

        builder.setContent(small);

        builder.setCustomBigContentView(big);

        CheckAndSetNotificationChannel(channelId, builder);

        return builder.build();
    }


    /**
     * Follows the same structure as the start builder, using the before-end layouts: message fills
     * hurry_up_msg in both sizes, and bigMessage fills hurry_up_msg_large in the expanded view
     * only.
     */
    public static Notification CreateExpandableWsBeforeEndNotif(Context context, int notifId, String message, String bigMessage, String ticker, String activityName, Boolean vibrate, Boolean sound, Boolean lights, Bundle bundle, String channelId) {

        Intent intent = null;

        PackageManager pm = context.getPackageManager();
        intent = pm.getLaunchIntentForPackage(activityName);

        intent.putExtras(bundle);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent contentIntent = PendingIntent.getActivity(context, CheckAndGetNotificationId(channelId, notifId), intent, Util.GetMutabilityFlag());

        RemoteViews big = new RemoteViews(context.getPackageName(), R.layout.ws_before_end_notif_large);
        big.setTextViewText(R.id.hurry_up_msg, message);

        big.setTextViewText(R.id.hurry_up_msg_large, bigMessage);

        RemoteViews small = new RemoteViews(context.getPackageName(), R.layout.ws_before_end_notif_small);


        small.setTextViewText(R.id.hurry_up_msg, message);

        Notification.Builder builder = new Notification.Builder(context)
                .setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.icon_notif)
                .setOnlyAlertOnce(true)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true);


        if (ticker != null && ticker.length() > 0) {
            builder.setTicker(ticker);
        }

        if (sound) {
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }

        if (vibrate) {
            builder.setVibrate(new long[]{1000, 1000});
        }

        if (lights) {
            builder.setLights(Color.GREEN, 3000, 3000);
        }

        builder.setContent(small);

        builder.setCustomBigContentView(big);

        CheckAndSetNotificationChannel(channelId, builder);

        return builder.build();
    }

    /**
     * Follows the same structure with the result layouts: message fills result_msg in both sizes,
     * and bigMessage fills result_msg_large in the expanded view only.
     */
    public static Notification CreateExpandableWsEndNotif(Context context, int notifId, String message, String bigMessage, String ticker, String activityName, Boolean vibrate, Boolean sound, Boolean lights, Bundle bundle, String channelId) {

        Intent intent = null;

        PackageManager pm = context.getPackageManager();
        intent = pm.getLaunchIntentForPackage(activityName);

        intent.putExtras(bundle);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // When notifId is 0 the code falls back to the channel number, so two such notifications
        // on one channel get pending intents that the system matches as one.
        PendingIntent contentIntent = PendingIntent.getActivity(context, CheckAndGetNotificationId(channelId, notifId), intent, Util.GetMutabilityFlag());

        RemoteViews big = new RemoteViews(context.getPackageName(), R.layout.ws_result_announced_notif_large);
        big.setTextViewText(R.id.result_msg, message);

        big.setTextViewText(R.id.result_msg_large, bigMessage);

        RemoteViews small = new RemoteViews(context.getPackageName(), R.layout.ws_result_announced_notif_small);


        small.setTextViewText(R.id.result_msg, message);

        Notification.Builder builder = new Notification.Builder(context)
                .setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.icon_notif)
                .setOnlyAlertOnce(true)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true);


        if (ticker != null && ticker.length() > 0) {
            builder.setTicker(ticker);
        }

        if (sound) {
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }

        if (vibrate) {
            builder.setVibrate(new long[]{1000, 1000});
        }

        if (lights) {
            builder.setLights(Color.GREEN, 3000, 3000);
        }

        builder.setContent(small);

        builder.setCustomBigContentView(big);

        CheckAndSetNotificationChannel(channelId, builder);

        return builder.build();
    }
}
