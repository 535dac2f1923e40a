package library;

import android.content.Context;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONObject;

import renlevia.Constants;
import renlevia.Util;

/**
 * Sends tracking counters to the tracking server through Controller, one request per counter, in
 * the server's "track"/"sync" form: data={"c":"track","a":"sync","d":{...}} where "tr" holds the
 * entry "rid:k:p:c:o:f:g:s:b:cc:oid:co:^". The reply comes back to respHandler.
 */
public class Track {

    private static Context context = null;
    private static Track track = null;
    // Id of the last entry sent, wrapping at TRACK_MOD_VAL.
    private static int trackIndex = 0;

    private Context appContext;
    private Controller controller;

    private Track(Context ctx) {
        appContext = ctx;
        controller = new Controller(Constants.TRACKING_SERVER, ctx);
    }

    /**
     * Without a context set by a receiver or service, Unity's activity is used, as RenleViaManager
     * does; throws when there is neither.
     */
    public static Track get() throws Exception {
        Context ctx = context != null ? context : UnityPlayer.currentActivity;
        if (ctx == null) {
            throw new Exception("Track context must be initialized before asking for track object.");
        }
        if (track == null) {
            track = new Track(ctx.getApplicationContext());
        }
        return track;
    }

    public static void setContext(Context ctx) {
        context = ctx;
    }

    /**
     * Sends one counter now. The fields are kingdom, phylum, class, order, family, genus, value,
     * co and oid; null is sent as "null", and characters other than letters, digits, '_', '.' and
     * '@' as '-'. Failures are only recorded.
     */
    public static void trackCounterImmediate(String k, String p, String c, String o, String f, String g, String s, String co, String oid) {
        try {
            Track t = get();
            User user = User.get();
            String rid = user.getTrackingId();
            String b = String.valueOf(t.appContext.getPackageManager().getPackageInfo(t.appContext.getPackageName(), 0).versionCode);
            long now = Util.getCurrentTimestamp();

            String tr = clean(rid) + ":" + clean(k) + ":" + clean(p) + ":" + clean(c) + ":" + clean(o) + ":" + clean(f) + ":" + clean(g) + ":" + clean(s)
                    + ":" + b + ":" + now + ":" + clean(oid) + ":" + clean(co) + ":^";

            JSONObject d = new JSONObject();
            d.put("rid", rid);
            d.put("gps", user.getGpsid());
            d.put("gid", String.valueOf(Constants.GAME_ID));
            d.put("cli", String.valueOf(Constants.CLIENT));
            d.put("or", "0");
            d.put("b", b);
            d.put("cc_tz", String.valueOf(TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000));
            d.put("tr", tr);
            d.put("tid", String.valueOf(nextTrackIndex()));

            JSONObject request = new JSONObject();
            request.put("c", "track");
            request.put("a", "sync");
            request.put("d", d);

            HashMap<String, String> map = new HashMap<>();
            map.put("data", request.toString());
            t.controller.sendHttpRequest("track", "sync", map, false, "");
        } catch (Exception e) {
            Log.e(Constants.TAG, "Tracking not sent: " + k + ";" + p + ";" + c + ";" + o, e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Handles the server's reply to a "track" request: d holds savedCount, trackId and lastSync.
     * Nothing is resent, so a failure is only logged.
     */
    public static void respHandler(String action, JSONObject d, boolean status) {
        if (status) {
            Log.i(Constants.TAG, "Tracking " + action + " saved " + d.optInt("savedCount") + " for id " + d.optString("trackId"));
        } else {
            Log.w(Constants.TAG, "Tracking " + action + " failed: " + d);
        }
    }

    private static synchronized int nextTrackIndex() {
        trackIndex = (trackIndex + 1) % Constants.TRACK_MOD_VAL;
        return trackIndex;
    }

    private static String clean(String field) {
        return String.valueOf(field).replaceAll("[^a-zA-Z0-9_.@]", "-");
    }
}
