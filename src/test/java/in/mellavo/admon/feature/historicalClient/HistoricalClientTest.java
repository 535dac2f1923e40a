/*
 * Drives HistoricalClient against a SQLDelight database file and a preferences file of its own.
 * Each test builds an activity, starts the mediation and takes today's and yesterday's local
 * midnights. Each call to client() opens a new driver on the same file and runs initialize to
 * completion, so a later call stands in for a relaunch that reads what earlier clients wrote. The
 * three tests cover impressions, clicks and day data across a pause and a change of day; the
 * one-time migration of the old JSON history file; and the upgrade of a version-1 database.
 */
package in.mellavo.admon.feature.historicalClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.cash.sqldelight.driver.android.AndroidSqliteDriver;

import com.russhwolf.settings.SharedPreferencesSettings;

import in.mellavo.admon.MainAppDatabase;
import in.mellavo.admon.unity.UnityGame;
import in.mellavo.admon.util.MediationUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.Supplier;

import kotlin.Pair;
import zalsalor.CUnityPlayerActivity;

/**
 * The historical client on its SQLDelight database and preferences, opened as DataBaseHelper opens them but
 * under names of their own: the mediation started for these tests keeps admonData.db and "admon" open.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoricalClientTest {

    /**
     * Every client() call opens this same file, so rows written by one client are visible to the
     * next.
     */
    private static final String DB = "historyTest.db";
    private Activity activity;
    private SharedPreferences prefs;
    private long today;
    private long yesterday;

    @Before
    public void start() throws Exception {
        activity = Robolectric.buildActivity(CUnityPlayerActivity.class).setup().get();
        UnityGame.start(activity);
        prefs = activity.getSharedPreferences("admonHistoryTest", 0);
        // The days as the code keys them.
        today = MediationUtil.INSTANCE.getLocalMidnightTimestamp();
        // One day before today's midnight: used to fake the last DAU day and to key the migrated
        // day totals.
        yesterday = MediationUtil.INSTANCE.getDMinusNthDayMidnightTimestamp(1);
    }

    /** A client on this test's database and preferences, as FeatureController starts it. */
    private HistoricalClient client() throws Exception {
        // A new driver per call; schema creation or upgrade of the file happens when it is opened,
        // which the version-1 test relies on.
        MainAppDatabase database = MainAppDatabase.Companion.invoke(
                new AndroidSqliteDriver(MainAppDatabase.Companion.getSchema(), activity, DB));
        HistoricalClient client = new HistoricalClient();
        // initialize is a suspend function; blocking waits for it, so migration and day-data
        // loading are done before the client is returned.
        UnityGame.blocking(c -> client.initialize(database, new SharedPreferencesSettings(prefs), c));
        return client;
    }

    /**
     * Lets lambdas that cannot throw InterruptedException use blocking, and turns an interruption
     * into a test failure.
     */
    private static <T> T call(java.util.function.Function<kotlin.coroutines.Continuation<? super T>, Object> f) {
        try {
            return UnityGame.blocking(f);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Polls until equal, for results whose writes land asynchronously.
     */
    private static <T> void awaitEquals(T expected, Supplier<T> actual) throws InterruptedException {
        UnityGame.await(() -> expected.equals(actual.get()));
    }

    @Test
    public void impressionsClicksAndDayDataAreKept() throws Exception {
        HistoricalClient client = client();

        // A banner impression and its click go straight to the tables.
        client.onImpressionReceived("MXBN1", 2, 2, 1, 0.004, 1.0);
        // The pair is (impressions, clicks) over the lifetime of ad type 2; the click below turns
        // (1, 0) into (1, 1).
        awaitEquals(new Pair<>(1, 0), () -> call(c -> client.getLifetimeImpsClickForAdType(2, c)));
        assertEquals(1, (int) call(c -> client.getRecordCountForAdType(2, c)));
        client.onAdClick(2, 2, 1, "MXBN1");
        awaitEquals(new Pair<>(1, 1), () -> call(c -> client.getLifetimeImpsClickForAdType(2, c)));

        // A full-screen impression is held until the ad is hidden, with the clicks it got.
        client.onImpressionReceived("MXIT1", 1, 1, 1, 0.02, 1.5);
        // The held impression sits in preferences under this key, so the tables still have no type
        // 1 row.
        UnityGame.await(() -> prefs.getString("FULL_SCREEN_IMPRESSION_DATA_STORE", "").contains("MXIT1"));
        assertEquals(0, (int) call(c -> client.getRecordCountForAdType(1, c)));
        client.onAdClick(1, 1, 1, "MXIT1");
        UnityGame.await(() -> prefs.getString("FULL_SCREEN_IMPRESSION_DATA_STORE", "").contains("\"clicks\":1"));
        client.onAdHidden();
        // Hiding the ad writes the held impression, with its one click, into today's window.
        awaitEquals(1, () -> call(c -> client.getImpsCountLastNDays(1, today, today, c)));
        assertEquals(1, (int) call(c -> client.getClickCountLastNDays(1, today, today, c)));
        // Averages for floors: with the multiplier, without, and fewer impressions than asked for.
        assertEquals(0.03, call(c -> client.getAvgRevenue(1, -1, -1, 1, 10, 1, c)), 1e-9);
        // The 0.03 above is the 0.02 revenue times the 1.5 passed with the impression; a last
        // argument of 0 leaves the plain 0.02.
        assertEquals(0.02, call(c -> client.getAvgRevenue(1, -1, -1, 1, 10, 0, c)), 1e-9);
        // Asking for 2 impressions when only one is on record gives 0.0, not the one's value.
        assertEquals(0.0, call(c -> client.getAvgRevenue(1, -1, -1, 2, 10, 0, c)), 1e-9);

        // Crashes are counted per day; day request counters survive the session, not the day.
        client.updateCrashesData((int) MediationUtil.INSTANCE.getMidnightTimestamp(), 3);
        // The 3 crashes keyed to today's midnight fall within a one-day window.
        assertEquals(3, client.getTotalCrashesForDauDays(1));
        // Two requests for MXIT1 under ad type 1; they also add to type 1's day count.
        client.incRequestCount("MXIT1", 1);
        client.incRequestCount("MXIT1", 1);
        client.incGameRequestCountForPlacement(1);
        // Pausing saves the day counters to preferences.
        client.onAppPause();
        // The day data is written last of the saved keys.
        UnityGame.await(() -> prefs.getString("GAME_REQUEST_DAY_DATA", "").contains("requestCount"));
        // A new client on the same day reads them back: 2 unit requests, 2 type requests, 1 game
        // request and 3 crashes.
        HistoricalClient sameDay = client();
        assertEquals(2, sameDay.getAdUnitDayData("MXIT1").getRequestCount());
        assertEquals(2, sameDay.getAdTypeDayData(1).getRequestCount());
        assertEquals(1, sameDay.getGameRequestCountForPlacement(1));
        assertEquals(3, sameDay.getTotalCrashesForDauDays(1));
        // commit writes synchronously, so the next client sees yesterday as the last DAU day and
        // treats this as a new day.
        prefs.edit().putString("LAST_DAU_MIDNIGHT_TIME_STORE", String.valueOf(yesterday)).commit();
        HistoricalClient nextDay = client();
        assertNull(nextDay.getAdUnitDayData("MXIT1"));
        // With no count for the new day, the placement reads -1.
        assertEquals(-1, nextDay.getGameRequestCountForPlacement(1));
        // A relaunch the same day, before any pause has saved the data, still starts empty.
        assertNull(client().getAdUnitDayData("MXIT1"));
    }

    @Test
    public void theOldHistoryFileIsMigratedOnceIntoTheDayWindows() throws Exception {
        // An old history file with banner CPMs, yesterday's interstitial and puzzle totals, and a
        // crash entry for the day before.
        File old = new File(activity.getFilesDir(), "admon/10-HistoricalClient.json");
        old.getParentFile().mkdirs();
        Files.write(old.toPath(), ("{\"bannerCPMs\":[1200.0,800.0,400.0],"
                + "\"timeToCPMnImpsIT\":{\"" + yesterday + "\":{\"first\":2500.0,\"second\":3}},"
                + "\"timeToPuzzleClearNCount\":{\"" + yesterday + "\":{\"first\":300,\"second\":4}},"
                + "\"last100PuzzleType\":[\"main\"],\"last100PuzzleClearTime\":[75],\"last100PuzzleClearInterstitialRelation\":[1],"
                + "\"crashesDataPerDauDay\":[[" + (MediationUtil.INSTANCE.getMidnightTimestamp() - 86400) + ",2]]}")
                .getBytes(StandardCharsets.UTF_8));

        // The first initialize migrates the file.
        HistoricalClient client = client();

        // Banner CPMs become the latest impressions (revenue per impression), newest first.
        assertEquals(Arrays.asList(1.2, 0.8, 0.4), call(c -> client.getRevenueLatestNImps(2, 10, c)));
        // CPMs divided by 1000 give 1.2, 0.8 and 0.4; the two newest average (1.2 + 0.8) / 2 =
        // 1.0.
        assertEquals(1.0, call(c -> client.getAvgRevenue(2, -1, -1, 2, 2, 0, c)), 1e-9);
        // Day totals land on their day: yesterday's interstitials and puzzle clears count in a window over it.
        assertEquals(3, (int) call(c -> client.getImpsCountLastNDays(1, yesterday, today, c)));
        Pair<Long, Long> clears = call(c -> client.getPuzzleClearDetailsLastNDays(yesterday, yesterday, c));
        // The pair comes out as (count, time), the reverse of the file's (300, 4).
        assertEquals(new Pair<>(4L, 300L), clears);
        assertEquals(2, client.getTotalCrashesEntries());
        assertEquals(2, client.getTotalCrashDaysForDauDays(1, "phase_logic"));

        // The migration runs once: a second start keeps the rows and adds none.
        client();
        // The second client is discarded; the first still sees 3 banner rows, so nothing was added
        // twice.
        assertEquals(3, (int) call(c -> client.getRecordCountForAdType(2, c)));
        assertEquals(3, (int) call(c -> client.getImpsCountLastNDays(1, yesterday, today, c)));
    }

    @Test
    public void aVersion1DatabaseIsUpgradedKeepingItsRows() throws Exception {
        // The tables an older app version left, already past the old-history migration.
        prefs.edit().putString("FLUTTER_MIGRATION_STATUS_v2", "1").commit();
        // Seconds, the unit of the timeStamp column's strftime('%s') default.
        long now = System.currentTimeMillis() / 1000;
        // The path the Android SQLite driver uses for this name, so client() opens this file.
        File file = activity.getDatabasePath(DB);
        file.getParentFile().mkdirs();
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(file, null);
        v1.execSQL("CREATE TABLE AdUnitData (adUnitName TEXT NOT NULL, midNightTimeStamp INTEGER NOT NULL, requestCount INTEGER NOT NULL,"
                + " loadCount INTEGER NOT NULL, loadFailCount INTEGER NOT NULL, PRIMARY KEY (adUnitName, midNightTimeStamp))");
        // The version-1 AggregatedGameData has no puzzleType column.
        v1.execSQL("CREATE TABLE AggregatedGameData (midNightTimeStamp INTEGER NOT NULL PRIMARY KEY, puzzleCount INTEGER NOT NULL,"
                + " puzzleClearTime INTEGER NOT NULL, walletBalance INTEGER NOT NULL)");
        v1.execSQL("CREATE TABLE AggregatedImpressionData (midNightTimeStamp INTEGER NOT NULL, adType INTEGER NOT NULL,"
                + " gamePlacement INTEGER NOT NULL, mediationSource INTEGER NOT NULL, adUnitName TEXT NOT NULL, revenueSum REAL NOT NULL,"
                + " countOfImpressions INTEGER NOT NULL, clicks INTEGER NOT NULL,"
                + " PRIMARY KEY (midNightTimeStamp, adType, gamePlacement, mediationSource, adUnitName))");
        v1.execSQL("CREATE TABLE ImpressionLevelData (adType INTEGER NOT NULL, gamePlacement INTEGER NOT NULL, mediationSource INTEGER NOT NULL,"
                + " revenue REAL NOT NULL, timeStamp INTEGER NOT NULL DEFAULT (strftime('%s', 'now')), PRIMARY KEY(timeStamp, adType)) WITHOUT ROWID");
        v1.execSQL("INSERT INTO AggregatedGameData VALUES (?, 6, 420, 900)", new Object[] {yesterday});
        // Two type 3 impressions, 30 s apart.
        v1.execSQL("INSERT INTO ImpressionLevelData VALUES (3, 3, 1, 0.05, ?)", new Object[] {now - 60});
        v1.execSQL("INSERT INTO ImpressionLevelData VALUES (3, 3, 1, 0.03, ?)", new Object[] {now - 30});
        // Version 1 makes the driver run the upgrade steps when client() opens the file.
        v1.setVersion(1);
        v1.close();

        HistoricalClient client = client();

        assertEquals(new Pair<>(6L, 420L), call(c -> client.getPuzzleClearDetailsLastNDays(yesterday, yesterday, c)));
        // (0.05 + 0.03) / 2 = 0.04 even with a last argument of 1, which scaled the full-screen
        // impression in the first test.
        assertEquals(0.04, call(c -> client.getAvgRevenue(3, -1, -1, 2, 10, 1, c)), 1e-9);
        // Opened read-only to see the columns directly.
        SQLiteDatabase upgraded = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor row = upgraded.rawQuery("SELECT puzzleType, walletBalance FROM AggregatedGameData WHERE midNightTimeStamp = ?",
                new String[] {String.valueOf(yesterday)})) {
            row.moveToFirst();
            // The upgrade adds puzzleType and fills it with an empty string on the old row, which
            // keeps its wallet balance.
            assertEquals("", row.getString(0));
            assertEquals(900, row.getInt(1));
        }
        // Version 3 after the upgrade.
        assertEquals(3, upgraded.getVersion());
        upgraded.close();
    }
}
