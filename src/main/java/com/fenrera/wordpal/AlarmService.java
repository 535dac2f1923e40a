/*
 * Logs each alarm intent it is handed, registers a silent notification channel on Android 8.0 and
 * later, then puts the service in the foreground with an "Updating messages..." notification.
 * IntentService handles queued intents one at a time on a worker thread.
 */
package com.fenrera.wordpal;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import renlevia.Constants;

public class AlarmService extends IntentService
{
    /**
     * Notification id given to startForeground, which needs a nonzero id; reusing the same id
     * replaces the notification rather than adding another.
     */
    final int ID = 10010;

    public AlarmService()
    {
        super("AlarmService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        Log.d(Constants.TAG,"Service received my alarm");

        // The builder must use the channel created below, or startForeground rejects the notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "restart_message")
                .setSmallIcon(com.fenrera.wordpal.androidResources.R.mipmap.app_icon)
                .setContentTitle("Updating messages...");

        // Channels exist on Android 8.0 and later only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // The id must equal the builder's "restart_message"; creating a channel that already
            // exists keeps its current settings, so repeating this for each intent is harmless.
            NotificationChannel mChannel = new NotificationChannel("restart_message","App restart", importance);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            mChannel.setShowBadge(false);
            mChannel.setSound(null,null);
            mChannel.setVibrationPattern(null);

            ((NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(mChannel);
        }

        startForeground(ID, builder.build());
    }
}
