/*
 * Wraps Android's NotificationManager in static helpers that query notification channels from the
 * Unity side. Initialize must run first: it takes the current Unity activity as context and
 * fetches the notification service, and it sets the initialized flag only when both are found.
 * Each query checks that flag and otherwise logs and returns false or an empty array. It then
 * reads the system's channel list and treats importance IMPORTANCE_NONE as blocked.
 */
package renlevia;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

/***
 * Manages various tasks related to notification channels. Add the important tasks here like creating a new channel
 * etc
 */
public class NotificationChannelManager {

    /**
     * Shared by all queries and stays null when there is no activity, so the queries test it again
     * besides the flag.
     */
    private static NotificationManager _notificationManager;
    static Context _context;
    private static boolean _isInitialized = false;
    private static Gson _gson;

    public static void Initialize(){
        _context = UnityPlayer.currentActivity ;
        _notificationManager = _context == null ? null : (NotificationManager)_context.getSystemService(Context.NOTIFICATION_SERVICE);
        _gson = new Gson();

        //Failure condition
        if(_context == null){
            Log.e("UNM","Failed to get context while initializing!Initialization failed!");
            return;
        }

        //Failure condition
        if(_notificationManager == null){
            Log.e("UNM","Initialization Failed: Failed to get notification service from context"+_context.getPackageName());
            return;
        }

        // Reached only when both the context and the service were obtained; the earlier returns
        // leave the flag as it was.
        _isInitialized = true;
    }

    //Checks if Notification Channel is enabled or not. If channel is disabled, system will not show notification posted for that channel
    public static boolean isChannelBlocked(String channelID){
        if(_isInitialized ==false){
            Log.e("UNM","Not initialized!");
            return false;
        }
        if (_notificationManager != null) {
            // Returns null for an unknown channel ID, which falls through to false, so a missing
            // channel is reported as not blocked.
            NotificationChannel channel = _notificationManager.getNotificationChannel(channelID);
            if (channel != null && channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                //Channel is disabled/blocked !
                return true;
            }
        }
        return false;
    }

    //Get all the blocked channel names. Only Channel Name is User visible field
    public static String[] getBlockedChannelNames(){
        List<String> blockedChannelNames = new ArrayList<String>();

        if(_isInitialized ==false){
            Log.e("UNM","Not initialized!");
            return blockedChannelNames.toArray(new String[0]);
        }

        if(_notificationManager != null){
            List<NotificationChannel> notificationChannelList = _notificationManager.getNotificationChannels();
            for(NotificationChannel channel :notificationChannelList){
                if(channel != null){
                    if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE){
                        // Names are collected rather than IDs, so two blocked channels with the
                        // same name give duplicate entries.
                        blockedChannelNames.add(channel.getName().toString());
                    }
                }
            }
        }
        return blockedChannelNames.toArray(new String[0]);
    }

    public static String[] getAllChannelsIDs(){
        List<String> allChannelsID = new ArrayList<String>();

        if(_isInitialized ==false){
            Log.e("UNM","Not initialized!");
            return allChannelsID.toArray(new String[0]);
        }
        if(_notificationManager != null){
            List<NotificationChannel> notificationChannelList =_notificationManager.getNotificationChannels();
            for(NotificationChannel channel :notificationChannelList){
                // Every channel is listed whatever its importance; for example, one enabled and
                // one blocked channel give two IDs.
                allChannelsID.add(channel.getId());
            }
        }
        return allChannelsID.toArray(new String[0]);
    }
}
