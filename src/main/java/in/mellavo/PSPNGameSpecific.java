/*
 * Bridge for data sharing between games: two methods delegate to XPromoUtil, and the resume and
 * pause hooks send the Flutter module a JSON message with route "pspn", controller "quests" and an
 * action naming the matching XPromoUtil method, gettingSharedData on resume and
 * shareDataBetweenGames on pause.
 */
package in.mellavo;

import com.fenrera.wordpal.pspn.XPromoUtil;

import in.mellavo.flutter.FlutterBridge;

import org.json.JSONObject;

import renlevia.Constants;

public class PSPNGameSpecific {
    public static final String TAG = Constants.TAG;
    public static final int GAME_ID = 10; //Unique game ID

    //function call to store shared data
    public static void gettingSharedData(String currentGameId, String newGameSharedData){
        XPromoUtil.gettingSharedData(currentGameId, newGameSharedData);
    }

    //function call to share current data
    public static void shareDataBetweenGames(String currentGameId, String newGameSharedData){
        XPromoUtil.shareDataBetweenGames(currentGameId, newGameSharedData);
    }

    public static void onAppResume() {
        JSONObject data = new JSONObject();
        // If a put fails, the message still goes out with only the fields added before it.
        try {
            data.put("route", "pspn");
            data.put("action", "gettingSharedData");
            data.put("controller", "quests");
        } catch (Exception e) {}

        FlutterBridge.sendDataToFlutterModule(data.toString(), false, false );
    }

    public static void onAppPause() {
        JSONObject data = new JSONObject();
        try {
            data.put("route", "pspn");
            data.put("action", "shareDataBetweenGames");
            data.put("controller", "quests");
        } catch (Exception e) {}
        FlutterBridge.sendDataToFlutterModule(data.toString(), false, false );
    }

    public static boolean areAnyOfTheAppsAvailable(String apps) {
        // Passes the apps string through unchanged; its format is whatever XPromoUtil accepts.
        return XPromoUtil.areAnyOfTheAppsInstalled(apps);
    }
}
