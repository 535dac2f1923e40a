package in.mellavo;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import library.WriteableCallBackInfo;

public class QuestsSDKCommunicator {
    public static void sendCallBack(String pluginName, String functionName, String data){
        checkAndWriteCallToQueue(pluginName, functionName, data);
    }

    public static void checkAndWriteCallToQueue(String pluginName, String functionName, String data) {
        if(shouldAddCallBackToQueue(pluginName, functionName)){
            // Queued calls are stored under "plugin.function", the same key
            // shouldAddCallBackToQueue tests.
            WriteableCallBackInfo.writeCallBackToQueue(pluginName+"."+functionName, data);
        } else {
            String uClass = pluginName;
            String uMethod = functionName;
            // Everything except the PSPN bridge goes through the native call back handler.
            if(!"PspnFlutterBridge".equals(uClass)) {
                uClass = "NativeCallbackHandler";
                // For example, pluginName "X" with functionName "Foo" goes to the object
                // NativeCallbackHandler with method "NativeCallbackHandler.Foo". The plugin name
                // is dropped.
                uMethod = "NativeCallbackHandler."+functionName;
            }
            UnityPlayer.UnitySendMessage(uClass, uMethod, data);
        }
    }


    /**
     * Returns whether a call to this function must be cached to file, which is only done while the game is not visible.
     * @param pluginName game object on the Unity side
     * @param functionName function name on the Unity side
     */
    public static boolean shouldAddCallBackToQueue(String pluginName, String functionName){
        //create list of functions that if called the need to be stored in file.
        //for example PspnFlutterBridge.HandleAddCash is listed.

        Set<String> fileCallBackForFunctions=new HashSet<String>(Arrays.asList(new String[] {
                "PspnFlutterBridge.HandleAddCash",     // this function needs to be stored in file for future call.
        }));

        fileCallBackForFunctions.add("NativeCallbackHandler.UpdateUserConsent");
        // The key joins plugin and function with ".". For example, NativeCallbackHandler with
        // UpdateUserConsent matches, while other plugins with that function name do not.
        return fileCallBackForFunctions.contains(pluginName+"."+functionName) && !UnityPlayerActivity.isVisible;
    }

    /**
     * Removes the given calls from the cache file.
     * @param responseWithCallIds  call ids separated by "_"
     */
    public static void removeFunctionCallFromQueue(String responseWithCallIds){
        // A limit of -1 keeps trailing empty strings, so a trailing "_" passes an empty id to
        // removeCallBackFromQueue.
        String[] callIds = responseWithCallIds.split("_", -1);
        for (int ind = 0; ind < callIds.length;ind++) {
            //remove call from disk.
            WriteableCallBackInfo.removeCallBackFromQueue(callIds[ind]);
        }
        //write remaining call to disk again.
        WriteableCallBackInfo.writeListOfCallBacksToFile();
    }
}
