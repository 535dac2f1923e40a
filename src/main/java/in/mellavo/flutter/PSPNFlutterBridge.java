/*
 * Second-level dispatcher for Dart method calls that FlutterBridge's handler does not match. For
 * each known method name it reads the string arguments, calls a game or utility helper and replies
 * on result. The boolean return tells FlutterBridge whether a reply was already sent. A false
 * return leaves result untouched, so the caller can answer notImplemented.
 */
package in.mellavo.flutter;

import in.mellavo.PSPNGameSpecific;
import in.mellavo.QuestsSDKCommunicator;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;

import renlevia.Util;

public class PSPNFlutterBridge {

    /*
        This method handles method calls from Dart side.
        Returns true if the method call has been handled.
        False otherwise.
    */
    public static boolean handleDartCall(MethodCall call, MethodChannel.Result result) {
        switch(call.method)
        {
            case "areAnyOfTheAppsAvailable":
                String listOfApps = call.argument("listOfApps");
                // listOfApps goes to the helper as one string, and its boolean answer is the
                // reply.
                boolean isAvailable = PSPNGameSpecific.areAnyOfTheAppsAvailable(listOfApps);
                result.success(isAvailable);
                return true;

            case "updateQuestNotifs":
                // Acknowledged with a null reply and no other action.
                result.success(null);
                return true;

            case "gettingSharedData":
                String androidBundleIds = call.argument("androidBundleIds");
                String androidGameIds = call.argument("androidGameIds");
                PSPNGameSpecific.gettingSharedData(androidBundleIds, androidGameIds);
                result.success(null);
                return true;

            case "onPspnModuleInteracted":
                String method = call.argument("method");
                String jsonString = call.argument("args");
                // Forwards the Dart-side method name and the JSON args string under the fixed
                // source name "PspnFlutterBridge".
                QuestsSDKCommunicator.sendCallBack("PspnFlutterBridge",method,jsonString);
                result.success(null);
                return true;

            case "shareDataBetweenGames":
                String allGamesDataString = call.argument("allGamesData");
                String crossGameProgress = call.argument("crossGameProgress");
                PSPNGameSpecific.shareDataBetweenGames(allGamesDataString, crossGameProgress);
                result.success(null);
                return true;

            case "launchAnotherApp":
                String bundleToOpen = call.argument("bundleId");
                Util.OpenGame(bundleToOpen);
                result.success(null);
                return true;

            case "launchUrl":
                String url = call.argument("url");
                Util.openUrl(url);
                result.success(null);
                return true;

            case "getInstalledApps":
                // Both lists are comma-separated and matched by position. Split with limit -1
                // keeps trailing empty entries, so "a,b," gives three entries. gameIds must have
                // at least as many entries as bundleIds, and a missing argument throws at split.
                String bundleIdArray[] = ((String)call.argument("bundleIds")).split(",", -1);
                String gameIdArray[] = ((String)call.argument("gameIds")).split(",", -1);
                List<String> installedApps = new ArrayList<>();

                // Example: with bundleIds "x.one,x.two" and gameIds "7,9", and only x.two
                // installed, the reply is the list ["9"].
                for (int i=0;i<bundleIdArray.length;i++) {
                    if(Util.isAppInstalled(bundleIdArray[i]))
                        installedApps.add(gameIdArray[i]);
                }
                result.success(installedApps);
                return true;
        }
        // Unknown names end here without touching result.
        return false;
    }

}
