/*
 * Holds one process-wide user record read from a comma-separated "key:value" file through Util,
 * with getters that fall back from one id to another. setContext must be called before get, which
 * creates the single instance once and then rereads the file on every call. The sync and tracking
 * ids fall back to the id stored under "refId", and gpsid falls back to the tracking id. The
 * static purchase token uses the sync id when an instance exists.
 */
package library;

import android.content.Context;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import renlevia.Constants;
import renlevia.Util;

public class User {

    /**
     * Shared by every load call; get refuses to run while it is still null.
     */
    private static Context context = null;

    /**
     * Each field starts as "" so getters never return null before a load; load only overwrites
     * fields whose key appears in the file.
     */
    private String refId = "";
    private String syncId = "";
    private String xpromoId = "";
    private String name = "";
    private String email = "";
    private String gender = "";
    private String fbid = "";
    private String curDevice = "";
    private String deviceHash = "";
    private String infoHash = "";
    private String created = "";
    private String gameUserInfoHash = "";
    private String xpromoHash = "";
    private String trackingId = "";
    private String gpsid = "";

    private static User user = null;

    private User() {
    }

    /**
     * Rereads the file on each call, so values written to the file since the last call are picked
     * up, but keys that have vanished keep their old values.
     */
    public static User get() throws Exception {
        if (context == null) {
            throw new Exception("User context must be initialized before asking for user object.");
        }
        if (user == null) {
            user = new User();
        }
        user.load();
        return user;

    }

    public static void setContext(Context mContext) {
        context = mContext;
    }

    // The user file holds comma-separated "key:value" pairs.
    private boolean load() {
        try {
            String info = Util.ReadFileContents(context, "playerInfo2.txt", false);
            if ("".equals(info))
                Log.e(Constants.TAG, "no data in user file");
            // An empty file splits into one empty entry, which fails the two-part check below, so
            // all fields keep their values.
            String[] splitComma = info.split(",");
            for (int i = 0; i < splitComma.length; i++) {
                String[] splitColon = splitComma[i].split(":");
                // A value that itself contains ":" splits into more than two parts and is skipped,
                // e.g. "created:12:30" gives three parts and created is left unchanged.
                if (splitColon.length != 2)
                    continue;
                if ("refId".equals(splitColon[0])) {
                    refId = splitColon[1];
                } else if ("name".equals(splitColon[0])) {
                    name = splitColon[1];
                } else if ("email".equals(splitColon[0])) {
                    email = splitColon[1];
                } else if ("gender".equals(splitColon[0])) {
                    gender = splitColon[1];
                } else if ("infoHash".equals(splitColon[0])) {
                    infoHash = splitColon[1];
                } else if ("created".equals(splitColon[0])) {
                    created = splitColon[1];
                } else if ("trackingRefId".equals(splitColon[0])) {
                    trackingId = splitColon[1];
                } else if ("gpsid".equals(splitColon[0])) {
                    gpsid = splitColon[1];
                } else if ("gi".equals( splitColon[0])) {
                    gameUserInfoHash = splitColon[1];
                } else if ("syncId".equals(splitColon[0])) {
                    syncId = splitColon[1];
                } else if ("xpromoId".equals(splitColon[0])) {
                    xpromoId = splitColon[1];
                } else if ("xh".equals(splitColon[0])) {
                    xpromoHash = splitColon[1];
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.i(Constants.TAG, "No data for user yet.");
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Returns the sync id, which falls back to the refId field only when no sync id was read.
     */
    public String getRefId() {
        return getSyncId();
    }

    public String getPsId() {
        // While refId stays empty, each call reads the file again.
        if (refId == null || refId == "") {
            load();
        }
        return refId;
    }

    public String getSyncId() {
        String psId = user.getPsId();
        if (syncId.isEmpty() || syncId == null) {
            return psId;
        }
        return syncId;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getGender() {
        return gender;
    }

    public String getFbid() {
        return fbid;
    }

    public String getCurDevice() {
        return curDevice;
    }

    public String getDeviceHash() {
        return deviceHash;
    }

    public String getInfoHash() {
        return infoHash;
    }

    public String getGameUserInfoHash() {
        return gameUserInfoHash;
    }

    public String getCreated() {
        return created;
    }

    public String getTrackingId() {
        String psId = user.getPsId();
        if (trackingId.isEmpty() || trackingId == null) {
            return psId;
        }
        return trackingId;
    }

    public String getGpsid() {
        if (gpsid.isEmpty()) {
            return user.getTrackingId();
        }
        return gpsid;
    }

    /**
     * For example, sync id "abc" and id 7 give "abc_7_" followed by Util's current timestamp;
     * before get has ever created the instance, the prefix is "unknown".
     */
    public static String getPurchaseToken(int id) {
        String prefix = "unknown";
        if (user != null)
            prefix = user.getSyncId();
        return prefix + "_" + id + "_" + Util.getCurrentTimestamp();

    }

}
