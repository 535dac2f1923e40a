/*
 * Keeps a map from notification ID to a string in memory and mirrors it into shared preferences as
 * a single JSON string. The one instance is created lazily through the holder class and must be
 * given a context with Initialize, which opens the private "palprefs" file and loads the map.
 * After that, each save, remove or clear rewrites the whole JSON synchronously.
 */
package renlevia;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;

//Keeps the saved notifications (id to value) persisted in shared preferences
public class NotificationPersistenceManager {

    private Context currentContext = null;
    private SharedPreferences sharedPrefs;
    private HashMap<Integer, String> savedNotifications;
    private final Gson serializer = new Gson();
    /**
     * The entire map is stored under this single key; notifications have no entries of their own.
     */
    private static final String SHARED_PREF_KEY_NOTIF_DATA = "com.fenrera.wordpal.notificationData";

    private NotificationPersistenceManager() {
    }

    public static NotificationPersistenceManager getInstance() {
        return NotificationPersistenceManager.SingletonHelper.INSTANCE;
    }

    private static class SingletonHelper {
        /**
         * The JVM builds this instance once, on the first getInstance call, with no explicit
         * locking.
         */
        private static final NotificationPersistenceManager INSTANCE = new NotificationPersistenceManager();
    }

    //Returns true if succeeded else returns false
    public boolean Initialize(Context context) {
        currentContext = context;
        sharedPrefs = currentContext.getSharedPreferences("palprefs", Context.MODE_PRIVATE);
        return LoadSharedPreferences();
    }

    private boolean LoadSharedPreferences() {
        try {
            // loadNotifications catches its own errors and falls back to an empty map, so this
            // normally returns true.
            savedNotifications = loadNotifications();
            return true;
        } catch (Exception e) {
            Log.e("UNM", "Exception while loading shared preferences:", e);
        }

        return false;
    }

    //Save a notification
    public void saveNotification(int id, String notificationTitle) {
        try {
            // A repeated id replaces the earlier value rather than adding a second entry.
            savedNotifications.put(id, notificationTitle);
        } catch (Exception e) {
            Log.e("UNM", "Exception while adding notification to dictionary with id: " + id + " with value: " + notificationTitle, e);
        }

        commitChanges();
    }

    // Forget a notification; nothing is written when the id was not saved.
    public void removeNotification(int id) {
        if (savedNotifications != null && savedNotifications.remove(id) != null)
            commitChanges();
    }

    private void commitChanges() {
        SharedPreferences.Editor editor = sharedPrefs.edit();
        try {
            // Gson writes the integer keys as JSON strings; for example, saving id 5 with "Hi"
            // gives {"5":"Hi"}, and the Integer type token in loadNotifications turns the keys
            // back into numbers.
            editor.putString(SHARED_PREF_KEY_NOTIF_DATA, serializer.toJson(savedNotifications));
            // commit writes synchronously and reports success; a false result is only logged,
            // which leaves the in-memory map ahead of storage.
            boolean success = editor.commit();
            if (!success) {
                Log.e("UNM", "Failed to commit changes to shared prefs.");
            }
        } catch (Exception e) {
            Log.e("UNM", "Failed save notification due to following exception:", e);
        }
    }


    private HashMap<Integer, String> loadNotifications() {
        try {
            // When nothing is stored yet, the default is an empty map's JSON, so the first load
            // yields an empty map.
            String serializedObject = sharedPrefs.getString(SHARED_PREF_KEY_NOTIF_DATA, getDefaultNotificationData());
            Type type = new TypeToken<HashMap<Integer, String>>() {
            }.getType();
            return serializer.fromJson(serializedObject, type);
        } catch (Exception e) {
            Log.e("UNM", "Failed to load shared preference string " + SHARED_PREF_KEY_NOTIF_DATA, e);
        }

        return new HashMap<>();
    }

    public HashMap<Integer, String> getSavedNotificationsUnmodifiable() {
        // Returns the live map, so later saves, removals and clears show through it.
        return savedNotifications;
    }

    private String getDefaultNotificationData() {
        HashMap<Integer, String> defaultMap = new HashMap<Integer, String>();
        return serializer.toJson(defaultMap);
    }

    public void clearAll() {
        if (savedNotifications == null)
            return;

        savedNotifications.clear();
        commitChanges();
    }
}
