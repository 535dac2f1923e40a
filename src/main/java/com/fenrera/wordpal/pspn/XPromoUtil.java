package com.fenrera.wordpal.pspn;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.unity3d.player.UnityPlayer;

import in.mellavo.flutter.FlutterBridge;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

import renlevia.Constants;

public class XPromoUtil {
    private static final String STARRED = "STARRED";
    private static final String TYPE = "TYPE";
    private static final String NUMBER = "NUMBER";
    private static final String NAME = "NAME";
    /**
     * Shared by all static methods and both tasks. Because it is static, it holds the last
     * Activity or Context passed in.
     */
    private static Context context;
    private static Activity activity;
    /**
     * The activity also becomes the context, so a later setContext call replaces the context but
     * leaves activity unchanged.
     */
    public static void setActivity(Activity obj){
        activity = obj;
        context = activity;
    }

    public static void setContext(Context obj){
        context = obj;
    }
    /**
     * Returns at once; the database write happens later on the AsyncTask background thread. The
     * array order, data first and progress second, is the order doInBackground reads.
     */
    public static void shareDataBetweenGames(String allGamesData, String crossGameProgress)
    {
        SaveSharedData saveTask = new SaveSharedData();
        String[] input = new String[]{allGamesData, crossGameProgress};
        saveTask.execute(input);
    }

    /**
     * appsToCheck and gameIdToMatch are comma-separated lists matched by position. Empty or
     * mismatched lists fall back to the built-in pairs, and the result is delivered through the
     * Unity and Flutter messages, not returned.
     */
    public static void gettingSharedData(String appsToCheck, String gameIdToMatch){
        FetchSharedData fetchTask ;
        fetchTask = new FetchSharedData();
        String[] input = new String[]{appsToCheck, gameIdToMatch};
        fetchTask.execute(input);
    }

    public static boolean areAnyOfTheAppsInstalled(String packages){
        boolean isInstalled = false;
        try {
            // Splitting on "^" with limit -1 keeps trailing empty entries. For example, "a^b"
            // yields two names, checked in order, and the loop stops at the first one the
            // PackageManager knows. A null string or a null context throws, which is caught, and
            // the method returns false.
            List<String> packageList = Arrays.asList(packages.split("\\^", -1));
            PackageManager pm = context.getPackageManager();
            for (String pkg : packageList){
                try {
                    pm.getApplicationInfo(pkg, 0);
                    isInstalled = true;
                    break;
                } catch (Exception e) {
                    // Lookup fails for a package that is not installed, so the loop moves on to
                    // the next name.
                    continue;
                }
            }
        }
        catch (Exception e){

        }
        return  isInstalled;
    }

    public static long getCurrentTimestampMs(){
        return System.currentTimeMillis();
    }
    public static long getCurrentTimestamp(){
        // Integer division truncates the millisecond value. This seconds value is what
        // SaveSharedData stores as lastUpdate.
        return getCurrentTimestampMs()/Constants.MILLIS_IN_SECONDS;
    }
    /**
     * Writes one snapshot of shared data. Exceptions, including a null context, are reported to
     * Crashlytics and otherwise swallowed.
     */
    private static class SaveSharedData extends AsyncTask<String,Void,Void> {

        protected Void doInBackground(String... params) {
            try {
                String gamesData = params[0];
                String crossGameProgress = params[1];
                DBHelper dbHelper = XPromoProvider.dbHelper(context);
                // insertContact creates or overwrites the single row with id 10, stamped with the
                // current time in seconds.
                dbHelper.insertContact(gamesData, getCurrentTimestamp(), crossGameProgress);
            }catch (Exception ex){
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
            return null;
        }

        protected void onPostExecute(Void result) {
        }
    }

    private static class FetchSharedData extends AsyncTask<String,Void,Void> {

        /**
         * Runs on the background thread, including the Unity and Flutter sends at the end.
         */
        protected Void doInBackground(String... params) {
            String appsToCheck = params[0];
            String gameIdToMatch = params[1];
            int[] gameIds = XPromoConstants.PSGAMEIDS;
            String[] appPackageNames = XPromoConstants.PSGamesPackageIds;
            // The default id and package arrays are replaced only when both comma-separated lists
            // are non-empty, have the same number of entries and every id parses as an int.
            // Otherwise the built-in pairs are queried.
            if(!appsToCheck.equals("") && !gameIdToMatch.equals("")){
                // Limit -1 keeps empty entries. For example, ids "9,11," give three parts, the
                // empty one fails to parse, and the defaults stay in place.
                String[] gameIdsSplit = gameIdToMatch.split(",", -1);
                String[] appPackageNamesSplit = appsToCheck.split(",", -1);
                if(gameIdsSplit.length > 0){
                    if(gameIdsSplit.length == appPackageNamesSplit.length){
                        int[] parsedIds = new int[gameIdsSplit.length];
                        try {
                            for(int i = 0; i<gameIdsSplit.length;i++){
                                parsedIds[i] = Integer.parseInt(gameIdsSplit[i]);
                            }
                            // The parsed ids and package names are assigned only after every id
                            // has parsed, so the two arrays never get mixed with the defaults.
                            gameIds = parsedIds;
                            appPackageNames = appPackageNamesSplit;
                        } catch (NumberFormatException e) {
                            Log.d("Invalid game ids", e.toString());
                        }
                    }
                }
            }
            // Starting at 0 means a row must have a positive lastUpdate to be chosen. If no game
            // qualifies, the result carries empty strings, game id 0 and time 0.
            long lastUpdatedTime  = 0;
            String allGamesData = "";
            String crossGameProgress = "";
            int gameId = 0;
            // Keep the data of the game whose first row has the newest lastUpdate
            for(int i = 0; i< gameIds.length;i++){
                int gameIdIter = gameIds[i];
                Cursor cursor = null;
                try {
                    // Entry i of appPackageNames builds the authority for id i. A shorter package
                    // array would throw here, and the outer catch skips that game.
                    Uri providerUri = Uri.parse("content://" + appPackageNames[i] + ".PROVIDER");
                    ContentResolver cr = context.getContentResolver();
                    String idString = Integer.toString(gameIdIter);
                    String[] idStringArray = {idString};


                    try {
                        // The id is sent as the only selection argument, with no projection,
                        // selection or sort order. A failing query is logged and leaves cursor
                        // null, so this game is skipped.
                        cursor = cr.query(providerUri, null, null, idStringArray, null);
                    }catch (Exception ex){
                        Log.d("this is sql content ", ex.toString() + " "+ gameIdIter);
                    }
                    if (cursor != null) {
                        // Only the first row of each provider is read.
                        if (cursor.moveToNext()) {
                            String rowGamesData = cursor.getString(cursor.getColumnIndex("allGamesData"));
                            Long rowLastUpdate = cursor.getLong(cursor.getColumnIndex("lastUpdate"));
                            String rowCrossGameProgress;
                            try {
                                int crossGameProgressColumn = cursor.getColumnIndex("crossGameProgress");
                                // The cross-game progress column is optional; without it, or if
                                // reading it fails, the progress counts as an empty string.
                                if (crossGameProgressColumn != -1) {
                                    rowCrossGameProgress = cursor.getString(crossGameProgressColumn);
                                } else {
                                    rowCrossGameProgress = "";
                                }
                            } catch (Exception e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                                rowCrossGameProgress = "";
                            }
                            // The comparison is strict, so on equal times the game listed earlier
                            // wins. For example, games 9 and 11 both at 100 keep game 9's data.
                            if (rowLastUpdate > lastUpdatedTime) {
                                lastUpdatedTime = rowLastUpdate;
                                gameId = gameIdIter;
                                allGamesData = rowGamesData;
                                crossGameProgress = rowCrossGameProgress;
                            }
                        }
                        // Closed on the success path. The catch below closes it when a read throws
                        // partway.
                        cursor.close();
                    }

                } catch (Exception e) {
                    Log.d("Not data shared", e.toString()+ " "+gameIdIter);
                    if(cursor != null){
                        cursor.close();
                    }
                }
            }
            JSONObject dataToReturn = new JSONObject();
            try {
                dataToReturn.put(XPromoConstants.ALL_GAMES_DATA, allGamesData);
                dataToReturn.put(XPromoConstants.CROSS_GAME_PROGRESS, crossGameProgress);
                dataToReturn.put(XPromoConstants.GAME_ID_AS_STRING, gameId);
                dataToReturn.put(XPromoConstants.LAST_UPDATE, lastUpdatedTime);
            }catch (Exception ex){
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
            // Sends the JSON string to the ExecutingFunctionsAfterGettingSharedData method of the
            // NativeCallbackManager object in Unity.
            UnityPlayer.UnitySendMessage("NativeCallbackManager","ExecutingFunctionsAfterGettingSharedData",
                    dataToReturn.toString());
            JSONObject dataObject = new JSONObject();
            try{
                dataObject.put("route", "pspn");
                dataObject.put("action", "processSharedData");
                dataObject.put("controller", "quests");
                // params holds the result as a JSON string nested inside this object, so the
                // receiver has to parse it a second time.
                dataObject.put("params", dataToReturn.toString());
            }catch (Exception ex){

            }
            FlutterBridge.sendDataToFlutterModule(dataObject.toString(), false);
            return null;
        }

        protected void onPostExecute(Void result) {
        }
    }

}
