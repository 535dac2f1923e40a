/*
 * Checks that User and Game load their values from playerInfo2.txt and gameInfo3.dat in the files
 * folder. A second test shows the fallbacks when the files or single entries are missing.
 */
package library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;

/** The player's ids and the opponents muted come from the files the game writes. */
@RunWith(RobolectricTestRunner.class)
public class PlayerDataTest extends LibraryRun {

    @Test
    public void playerAndMuteListAreReadFromTheGamesFiles() throws Exception {
        gameWrites("playerInfo2.txt", "refId:p1,name:Sam,email:sam@mail.example,created:1700000000,trackingRefId:t9,"
                + "gpsid:gps1,gi:h1,syncId:s1,");
        gameWrites("gameInfo3.dat", "{\"mpl\":\"r2,r3\"}");
        User.setContext(activity);
        Game.setContext(activity);

        User user = User.get();
        // getPsId returns the file's refId p1, while getRefId returns syncId s1.
        assertEquals("p1", user.getPsId());
        assertEquals("s1", user.getRefId());
        assertEquals("t9", user.getTrackingId());
        assertEquals("gps1", user.getGpsid());
        assertEquals("sam@mail.example", user.getEmail());
        assertEquals("1700000000", user.getCreated());
        assertEquals("h1", user.getGameUserInfoHash());
        // The mpl value "r2,r3" is split at commas into the set of muted opponents.
        assertEquals(new HashSet<>(Arrays.asList("r2", "r3")), Game.get().getMuteStatusForOpponents());
    }

    @Test
    public void missingFilesAndEntriesLeaveTheFallbacks() throws Exception {
        User.setContext(activity);
        Game.setContext(activity);
        // Before the game wrote anything.
        assertEquals("", User.get().getPsId());
        assertTrue(Game.get().getMuteStatusForOpponents().isEmpty());

        // Only a refId, and entries with no value or a second colon.
        gameWrites("playerInfo2.txt", "refId:p2,email:,name:a:b,");
        // The file written after the first call is read by this call.
        User user = User.get();
        assertEquals("p2", user.getRefId());
        // With no trackingRefId or gpsid, both fall back to the refId p2.
        assertEquals("p2", user.getTrackingId());
        assertEquals("p2", user.getGpsid());
        assertEquals("", user.getEmail());
        // An entry with a second colon, name:a:b, leaves the name empty.
        assertEquals("", user.getName());
    }
}
