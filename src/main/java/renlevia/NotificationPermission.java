/*
 * Provides static notification-permission checks and requests for the game layer, all using an
 * activity that init caches and should run before them. The check uses the POST_NOTIFICATIONS
 * runtime permission on API 33 and the notification manager's enabled flag otherwise. The system
 * dialog is requested only on API 33 or later while permission is missing, and the user's answer
 * goes back through callBackOnRequestPermissionResult.
 */
package renlevia;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import in.mellavo.GameSpecific;

public class NotificationPermission extends AppCompatActivity {
    private static Activity activity;

    public static void init()
    {
        try
        {
            // If this fails, activity stays null, which makes the request and rationale calls
            // return false.
            activity = GameSpecific.getActivity();
        }
        catch (Exception ex)
        {
            Log.e(Constants.TAG, "Error in getting activity");
        }
    }

    public static boolean isNotifPermGrantedAndroid()
    {
        try
        {
            //Only Android 13 is checked through the runtime permission; other versions use the notification manager
            if(android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.TIRAMISU && activity != null)
            {
                return ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
            }
            return Util.GetNotificationManager().areNotificationsEnabled();

        }
        catch (Exception ex)
        {
            Log.e(Constants.TAG, ex.toString());
        }
        // Reached only when an exception was thrown, so errors count as not granted.
        return false;
    }

    public static boolean requestNotifPermissionPopup()
    {
        if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
        {
            return false;
        }

        if(isNotifPermGrantedAndroid())
        {
            return false;
        }

        try
        {
            if(activity != null)
            {
                // 3225 is the request code the system hands back with the user's answer; returning
                // true means the dialog was asked for, not that permission was given.
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 3225);
                return true;
            }
        }
        catch (Exception ex)
        {
            Log.e(Constants.TAG, ex.toString());
        }
        return false;
    }

    public static boolean hasUserTappedOnDontAllowOnNotifPermPopupOnce()
    {
        boolean shouldShowRationale = false;
        try
        {
            if(activity != null)
            {
                // Android returns true after the user has denied the permission and may still be
                // asked again, and false both before any request and after a permanent denial.
                shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.POST_NOTIFICATIONS);
            }
        }
        catch (Exception ex)
        {
            Log.e(Constants.TAG, ex.toString());
        }
        return shouldShowRationale;
    }

    public static void callBackOnRequestPermissionResult(boolean isGranted)
    {
        GameSpecific.callBackOnRequestPermissionResult(isGranted);
    }
}
