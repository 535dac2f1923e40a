package in.mellavo;

import android.app.Activity;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import library.WriteableCallBackInfo;

import org.json.JSONException;

import renlevia.Constants;
import renlevia.Util;

public class GameSpecific {

    /**
     * Null until setActivity is called.
     */
    public static Activity appActivity=null;


    /*
    =============================================================
                    CCPA data purpose start.
    =============================================================
    */

    /**
     * Passes the data privacy values received from Dart on to the game.
     */
    public static void updateUserPrivacyDataFromDart(String dataPrivacyData) {
        Util.SendCallbackToUnity("NativeCallbackManager", "SendDataToCCPAv3", dataPrivacyData);
    }

    /*
    =============================================================
                    CCPA data purpose end.
    =============================================================
    */


    /*
    =============================================================
                    CCPA optional MoPub start.
    =============================================================
    */
      // Sends the consent data to the game right away if it is visible, otherwise through the call back queue.
    public static void UpdateUserConsentStatus(boolean isDataPrivacyEnabled, String adSetting) throws JSONException {
        Log.d(Constants.TAG, "CCPA: DATA_PRIVACY: CONSENT: sending consent data to game " + isDataPrivacyEnabled + "$" + adSetting);
        // While Unity is visible the message goes straight to the game. Otherwise it is queued to
        // file, because this name is on the queue list.
        if(UnityPlayerActivity.isVisible) {
          Util.SendCallbackToUnity(
            "NativeCallbackManager",
            "UpdateUserConsent",
            isDataPrivacyEnabled + "$" + adSetting
          );
        } else {
            // The name must match the entry added in shouldAddCallBackToQueue exactly. Otherwise
            // it is sent straight to Unity instead of being queued.
            sendCallBack("NativeCallbackManager.UpdateUserConsent", isDataPrivacyEnabled + "$" + adSetting);
        }
    }


    /**
     * Sends a call back to the game, caching it to file if needed.
     * @param functionName  function to be called on the game side
     * @param data  data that you want to pass to the game side
     */
    public static void sendCallBack(String functionName, String data){
        checkAndWriteCallToQueue(functionName,data);
    }

    /**
     * Writes the call to the queue file if it must be cached, otherwise sends it to Unity right away.
     * @param functionName function name on the game side
     * @param data  data for this call.
     */
    public static void checkAndWriteCallToQueue(String functionName, String data) {
        // Unlike QuestsSDKCommunicator, listed names are queued here even while the game is
        // visible.
        if(shouldAddCallBackToQueue(functionName)){
            WriteableCallBackInfo.writeCallBackToQueue(functionName, data);
        } else {
            // The function name and data reach Unity as one string joined by ":".
            UnityPlayer.UnitySendMessage("NativeCallbackManager", "HandleFunctionCallFromNative", functionName + ":" + data);
        }
    }

    /**
     * Returns whether a call to this function must be cached to file.
     */
    public static boolean shouldAddCallBackToQueue(String functionName){
        //create list of functions that if called the need to be stored in file.
        //for example pspn.FlutterActionAddCash is listed.

        Set<String> fileCallBackForFunctions=new HashSet<String>(Arrays.asList(new String[] {
                "pspn.FlutterActionAddCash",     // this function needs to be stored in file for future call.
        }));

        // The set is rebuilt on every call, so entries added here never build up.
        fileCallBackForFunctions.add("NativeCallbackManager.UpdateUserConsent");
        return fileCallBackForFunctions.contains(functionName);
    }

    /**
     * Removes the given calls from the cache file.
     * @param responseWithCallIds  call ids separated by "_"
     */
    public static void removeFunctionCallFromQueue(String responseWithCallIds){
        // A limit of -1 keeps trailing empty strings. For example "a_b_" gives three ids, and the
        // last one is empty.
        String[] callIds = responseWithCallIds.split("_", -1);
        // The file is rewritten once after all removals, not once per id.
        for (int ind = 0; ind < callIds.length;ind++) {
            //remove call from disk.
            WriteableCallBackInfo.removeCallBackFromQueue(callIds[ind]);
        }
        //write remaining call to disk again.
        WriteableCallBackInfo.writeListOfCallBacksToFile();
    }



    /**
     * Passes the notification permission result to Unity.
     * @param isGranted whether the permission was granted
     */
    public static void callBackOnRequestPermissionResult(boolean isGranted){
        // Always sent directly, never queued. The value is the string "true" or "false".
        UnityPlayer.UnitySendMessage(
            "NativeCallbackManager",
            "NotificationPermissionCallback",
            isGranted ? "true" : "false"
        );
    }

    /*
    =============================================================
                    CCPA optional MoPub end.
    =============================================================
    */


    public static void setActivity(Activity currentActivity){
        appActivity = currentActivity;
    }

    public static Activity getActivity(){
        return appActivity;
    }

    /**
     * Does nothing, and the declared JSONException is never thrown.
     */
    public static void UpdateAdNetworkConsentStatus(boolean isDataPrivacyEnabled) throws JSONException{}
}
