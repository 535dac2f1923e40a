/*
 * Follows cross-game data sharing end to end. The game's own content provider answers queries by
 * game id, and onAppPause asks Dart for its data, which is then stored in that provider.
 * onAppResume asks Dart to request shared data; native code then queries each listed game's
 * provider, picks the newest row, and sends it to Unity and back to Dart. The Sibling provider
 * acts as another installed game with a fixed, newer timestamp and records the selection arguments
 * it is queried with. getSharedData drives one such request and checks that the Unity and Dart
 * copies match.
 */
package com.fenrera.wordpal.pspn;

import static in.mellavo.flutter.FlutterHost.args;
import static in.mellavo.flutter.FlutterHost.dart;
import static in.mellavo.flutter.FlutterHost.lastMessage;
import static in.mellavo.flutter.FlutterHost.messages;
import static in.mellavo.flutter.FlutterHost.unity;
import static in.mellavo.flutter.FlutterHost.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import in.mellavo.PSPNGameSpecific;
import in.mellavo.flutter.FlutterHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

/** This game's shared data is written and served by its provider; the newest among the siblings' reaches the game and Dart. */
@RunWith(RobolectricTestRunner.class)
public class XPromoUtilTest {

    @Test
    public void sharedDataIsServedAndTheNewestReachesTheGameAndDart() throws Exception {
        Activity activity = FlutterHost.startGame();
        // Seconds, to match the lastUpdate values compared below.
        long now = System.currentTimeMillis() / 1000;

        // A sibling asks before anything was shared: no row.
        Uri own = Uri.parse("content://com.fenrera.wordpal.PROVIDER");
        // The game id travels in selectionArgs; before anything is shared the query returns an
        // empty cursor.
        try (Cursor c = activity.getContentResolver().query(own, null, null, new String[] {"10"}, null)) {
            assertEquals(0, c.getCount());
        }

        // The game goes to the background: Dart is asked for its data and hands it over.
        PSPNGameSpecific.onAppPause();
        assertEquals("{\"route\":\"pspn\",\"action\":\"shareDataBetweenGames\",\"controller\":\"quests\"}", lastMessage());
        dart("shareDataBetweenGames", args("allGamesData", "{\"coins\":5}", "crossGameProgress", "lvl3"));
        // Dart's answer is stored off the test thread, so the provider is polled until the row
        // shows both values and a lastUpdate no older than the test's start.
        waitUntil(() -> {
            try (Cursor c = activity.getContentResolver().query(own, null, null, new String[] {"10"}, null)) {
                return c.moveToFirst() && c.getString(c.getColumnIndex("crossGameProgress")).equals("lvl3")
                        && c.getString(c.getColumnIndex("allGamesData")).equals("{\"coins\":5}")
                        && c.getLong(c.getColumnIndex("lastUpdate")) >= now;
            }
        });

        // A sibling game holds newer data; it has no crossGameProgress column.
        Sibling sibling = new Sibling(now + 60);
        ShadowContentResolver.registerProviderInternal("in.mellavo.wordtrip.PROVIDER", sibling);

        PSPNGameSpecific.onAppResume();
        assertEquals("{\"route\":\"pspn\",\"action\":\"gettingSharedData\",\"controller\":\"quests\"}", lastMessage());
        // Bundle ids pair with game ids by position: own 10, sibling 9, in.x.none 3. in.x.none has
        // no registered provider, and the sibling's row still comes back.
        JSONObject newest = getSharedData("com.fenrera.wordpal,in.mellavo.wordtrip,in.x.none", "10,9,3");
        // The sibling is queried with its own id only.
        assertArrayEquals(new String[] {"9"}, sibling.asked);
        assertEquals(9, newest.getInt("game_id"));
        assertEquals("{\"quests\":1}", newest.getString("allGamesData"));
        // The missing column comes back as an empty string; in the result id becomes game_id and
        // lastUpdate becomes last_update.
        assertEquals("", newest.getString("crossGameProgress"));
        assertEquals(now + 60, newest.getLong("last_update"));

        // Lists of different lengths fall back to the known games, the sibling among them.
        assertEquals(9, getSharedData("com.fenrera.wordpal", "10,9").getInt("game_id"));
        // So do ids that are not plain numbers.
        assertEquals(9, getSharedData("com.fenrera.wordpal,in.mellavo.wordtrip", "10, 9").getInt("game_id"));
        // With matching single entries, only the own provider is asked, so its row comes back with
        // lvl3.
        JSONObject ownOnly = getSharedData("com.fenrera.wordpal", "10");
        assertEquals(10, ownOnly.getInt("game_id"));
        assertEquals("lvl3", ownOnly.getString("crossGameProgress"));
    }

    /** Dart asks for the shared data; the answer goes to the game, then back to Dart. */
    private static JSONObject getSharedData(String bundleIds, String gameIds) throws Exception {
        // Counting messages first lets the wait detect the reply rather than the route message
        // that is already there.
        int before = messages().size();
        dart("gettingSharedData", args("androidBundleIds", bundleIds, "androidGameIds", gameIds));
        waitUntil(() -> messages().size() > before);
        String toGame = unity("NativeCallbackManager", "ExecutingFunctionsAfterGettingSharedData");
        JSONObject toDart = new JSONObject(lastMessage());
        assertEquals("pspn", toDart.getString("route"));
        assertEquals("processSharedData", toDart.getString("action"));
        assertEquals("quests", toDart.getString("controller"));
        // The params string must equal the Unity message exactly, character for character.
        assertEquals(toGame, toDart.getString("params"));
        return new JSONObject(toGame);
    }

    /** Another game's provider, as installed beside this one. */
    private static final class Sibling extends ContentProvider {
        private final long lastUpdate;
        /**
         * volatile so a write from the thread that runs the query is seen by the test thread.
         */
        volatile String[] asked;

        Sibling(long lastUpdate) {
            this.lastUpdate = lastUpdate;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            asked = selectionArgs;
            MatrixCursor cursor = new MatrixCursor(new String[] {"id", "allGamesData", "lastUpdate"});
            // One row whatever is asked, with no crossGameProgress column.
            cursor.addRow(new Object[] {9, "{\"quests\":1}", lastUpdate});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // Nothing to set up; the write operations below do nothing.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
