/*
 * Holds the set of muted players, read from the local file gameInfo3.dat as a comma-separated mpl
 * value. setContext must be called before get(), which otherwise throws. get() returns one shared
 * Game and reloads the file on every call, and getMuteStatusForOpponents reloads again while the
 * set is empty.
 */
package library;

import android.content.Context;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;

import renlevia.Constants;
import renlevia.Util;

public class Game {
    private static Context context;
    private static Game game;
    /**
     * Static, so every Game reference sees the same set; a failed load leaves the earlier contents
     * in place.
     */
    private static HashSet<String> muteStatusForPlayers = new HashSet<>();


    private Game(){ }

    public static Game get() throws Exception
    {
        if(context == null) {
            throw new Exception("User context must be initialized before asking for user object.");
        }

        if(game == null) {
            game = new Game();
        }

        game.load();

        return game;
    }

    public static void setContext(Context ctx){
        context = ctx;
    }


    private boolean load()
    {
        boolean status = false;

        try
        {
            String fileContent = Util.ReadFileContents(context, "gameInfo3.dat", false);
            // An empty file is only logged here; the JSONObject constructor below then throws, and
            // the catch reports it.
            if(("").equals(fileContent)) {
                Log.e(Constants.TAG, "no data in user file");
            }

            JSONObject f = new JSONObject(fileContent);

            if(f.has("mpl")) {
                // For example, an mpl value of p1,p2 gives the set {p1, p2}.
                muteStatusForPlayers = new HashSet<String>(Arrays.asList(f.get("mpl").toString().split(",")));

            }
            else {
                muteStatusForPlayers = new HashSet<String>();
            }

            return true;
        }
        catch(Exception e)
        {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.i(Constants.TAG, "No local data for user yet.");
            e.printStackTrace();
        }

        return status;
    }


    public HashSet<String> getMuteStatusForOpponents(){

        if(muteStatusForPlayers == null || muteStatusForPlayers.isEmpty()) {
            load();
        }

        return muteStatusForPlayers;
    }


}
