/*
 * Pulls a notification type string out of a JSON payload, preferring the top-level key over the
 * nested ExtraFields object.
 */
package renlevia;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class JObjectExtensions {
    public static final String TryGetNotificationType(JSONObject object) throws JSONException {
        if(object.has(Constants.NOTIF_KEY_NOTIF_TYPE)){
            return object.getString(Constants.NOTIF_KEY_NOTIF_TYPE);
        } else if (object.has(Constants.NOTIF_KEY_EXTRA_FIELDS)){
            // If ExtraFields is present but is not an object or lacks notifType, this throws
            // JSONException; a payload with neither key returns an empty string instead.
            return object.getJSONObject(Constants.NOTIF_KEY_EXTRA_FIELDS).getString(Constants.NOTIF_KEY_NOTIF_TYPE);
        } else {
            Log.e("UNM","Failed to find notif type in the passed json object " + object);
            return "";
        }
    }
}
