/*
 * Robolectric tests that start the game on a new activity before each test, then drive the
 * mediation through the calls Unity makes: consent, pause and resume, screen and action events,
 * and purchases. Effects are read back from ApplicationData, the saved admon files, the tracked
 * events, the puzzle history and the stub server's received requests. Most effects land on
 * background threads, so checks poll with UnityGame.await. Counts taken before an action act as
 * baselines, so a test looks for an increase rather than an absolute value.
 */
package in.mellavo.admon.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.applovin.sdk.AppLovinPrivacySettings;

import in.mellavo.admon.AdmonMediation;
import in.mellavo.admon.data.ApplicationData;
import in.mellavo.admon.feature.historicalClient.HistoricalClient;
import in.mellavo.admon.util.MediationUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import kotlin.Pair;
import stubserver.StubServer;
import zalsalor.CUnityPlayerActivity;

/** Consent, pause/resume and game events, as Unity calls them on the started mediation. */
@RunWith(RobolectricTestRunner.class)
public class GameEventsTest {

    private Activity activity;
    private UnityAdmonMediation unity;
    private ApplicationData data;

    /**
     * Runs before every test; the mediation singleton and its ApplicationData are fetched only
     * after UnityGame.start, so each test reads the started instance.
     */
    @Before
    public void start() throws Exception {
        activity = Robolectric.buildActivity(CUnityPlayerActivity.class).setup().get();
        UnityGame.start(activity);
        unity = UnityAdmonMediation.Companion.getInstance();
        data = AdmonMediation.Companion.getInstance().getApplicationData();
    }

    /**
     * Number of tracked events starting with prefix, so a test can compare before and after an
     * action.
     */
    private static long count(Activity activity, String prefix) throws Exception {
        return UnityGame.tracked(activity).stream().filter(e -> e.startsWith(prefix)).count();
    }

    @Test
    public void consentGoesToTheAdSdkAndIsTracked() throws Exception {
        unity.revokeConsent();
        assertFalse(AppLovinPrivacySettings.hasUserConsent(activity));
        UnityGame.awaitTracked(activity, "consent:max_mediation:false:");
        UnityGame.awaitTracked(activity, "consent_sdk:max_mediation:false:");

        // Baseline, since a granted consent may already be tracked from an earlier grant; the
        // check below wants one more.
        long granted = count(activity, "consent_sdk:max_mediation:true:");
        unity.grantConsent();
        assertTrue(AppLovinPrivacySettings.hasUserConsent(activity));
        // Tracking is asynchronous, so poll; a read failure counts as not yet and keeps polling.
        UnityGame.await(() -> {
            try {
                return count(activity, "consent_sdk:max_mediation:true:") > granted;
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void pauseSavesTheSessionAndSyncsTrackingResumeTracksTheReturn() throws Exception {
        unity.onAppPause();
        // The pause has written the application data file; its counters are the baseline for the
        // later save.
        JSONObject before = new JSONObject(UnityGame.admonFile(activity, "10-applicationData.json"));
        // Requests already at the stub server are skipped later, so only traffic after this point
        // counts.
        int sent = StubServer.received().size();
        unity.onAppResume(true);
        assertFalse(data.getAppPause());

        // The resume is tracked (queued on a background thread); the game's counters of this session are saved by
        // the next pause.
        UnityGame.await(() -> {
            try {
                return UnityGame.tracked(activity).stream().anyMatch(e -> e.matches("ad_tracking_max:[^:]*:game_return:.*:soft_launch:"));
            } catch (Exception e) {
                return false;
            }
        });
        unity.onAction("{\"action\":\"rewardedVideoCoinGranted\",\"coinGranted\":30}");
        unity.onAction("{\"action\":\"rewardedVideoCapHit\"}");
        unity.onAction("{\"action\":\"rewardedVideoCapReset\"}");
        unity.setScreenAfterAppPause("home");
        // The pause is repeated on each poll because the actions above are applied asynchronously;
        // each pause re-saves and the file is re-read until it shows 30 more coins, one more cap
        // hit and capRVCount back at 0 after the reset.
        UnityGame.await(() -> {
            unity.onAppPause();
            try {
                JSONObject saved = new JSONObject(UnityGame.admonFile(activity, "10-applicationData.json"));
                return saved.getInt("prevSessionCoinGranted") == before.getInt("prevSessionCoinGranted") + 30
                        && saved.getInt("prevSessionRVCapHit") == before.getInt("prevSessionRVCapHit") + 1
                        && saved.getInt("capRVCount") == 0;
            } catch (Exception e) {
                return false;
            }
        });
        assertTrue(data.getAppPause());
        assertTrue(new JSONObject(UnityGame.admonFile(activity, "10-MediationData.json")).has("interstitialAdUnit"));
        // Only a pause syncs before the 180 s timer: the resume's game_return reaches the server.
        String run = AdmonMediation.Companion.getInstance().getAdmonConfig().syncId();
        // Matches a request after the baseline whose body carries this run's sync id and the soft
        // launch marker, so traffic from other sandboxes cannot satisfy it.
        UnityGame.await(() -> StubServer.received().stream().skip(sent).anyMatch(r -> r.host.equals("track.adsync.example")
                && r.body.contains(run) && r.body.contains("soft_launch")));

        unity.onAppResume(true);
        assertFalse(data.getAppPause());
        // After this resume, the screen set before the pause ("home") reads back as an empty
        // string.
        assertEquals("", AdmonMediation.Companion.getInstance().getMediation().getMediationData().getScreenAfterAppPause());
    }

    @Test
    public void gameEventsUpdateTheSessionAndTheHistory() throws Exception {
        HistoricalClient history = AdmonMediation.Companion.getInstance().getFeatureController().getHistoricalClient();
        long midnight = MediationUtil.INSTANCE.getLocalMidnightTimestamp();
        // Today's clear count and total clear time (midnight to midnight), fetched through a
        // callback made blocking; this is the baseline for the later check.
        Pair<Long, Long> clears = UnityGame.blocking(c -> history.getPuzzleClearDetailsLastNDays(midnight, midnight, c));
        double iap = history.getTotalIapRevForUser();

        unity.setPuzzleNum(41);
        assertEquals(41, data.getPuzzle());
        unity.setPuzzleClearThresholdStatus(true);
        assertTrue(data.getPuzzleClearThresholdStatus());

        // A payload that is not JSON, and an unknown action, are dropped; the next action is applied.
        unity.onAction("{\"action\":");
        unity.onAction("{\"action\":\"onNothing\"}");
        unity.onAction("{\"action\":\"onScreenChange\",\"currScreen\":\"gameplay\",\"isPopup\":false,\"soundStatus\":true,\"puzzleNum\":42}");
        // Actions are applied off the calling thread, so the test waits for the puzzle number
        // before reading the other fields.
        UnityGame.await(() -> data.getPuzzle() == 42);
        assertEquals("gameplay", data.getScreen());
        assertTrue(data.getAppSoundStatus());

        unity.onAction("{\"action\":\"onPuzzleClear\",\"puzzleType\":\"main\",\"puzzleTime\":95}");
        UnityGame.await(() -> data.getPuzzleClearTime() == 95);
        assertEquals("main", data.getPuzzleType());
        // The clear resets the threshold status that was set to true above.
        assertFalse(data.getPuzzleClearThresholdStatus());
        // Today's row in admonData.db counts the clear and its time.
        UnityGame.await(() -> {
            try {
                Pair<Long, Long> now = UnityGame.blocking(c -> history.getPuzzleClearDetailsLastNDays(midnight, midnight, c));
                // First is the clear count and second the summed time: one clear of time 95 adds 1
                // and 95.
                return now.getFirst() == clears.getFirst() + 1 && now.getSecond() == clears.getSecond() + 95;
            } catch (InterruptedException e) {
                return false;
            }
        });

        // An ad opportunity of the game is tracked once the interstitial is there.
        UnityGame.await(() -> AdmonMediation.Companion.getInstance().getMediation().isInterstitialAvailable(false));
        unity.onAction("{\"action\":\"adOpportunity\",\"coolDownStatus\":false,\"adType\":\"INTERSTITIAL\"}");
        UnityGame.awaitTracked(activity, "ad_tracking_max:interstitial:game_view_request:gameplay:");

        // A subscription purchase of 4.99 raises the lifetime IAP total and marks the user as both
        // payer and subscriber.
        unity.onAction("{\"action\":\"onPurchase\",\"purchaseAmount\":4.99,\"isSubscription\":true,\"inab\":false}");
        UnityGame.await(() -> history.getTotalIapRevForUser() > iap);
        // The delta allows for floating-point rounding in the summed amount.
        assertEquals(iap + 4.99, history.getTotalIapRevForUser(), 1e-9);
        assertTrue(history.getUserPayerStatus());
        assertTrue(history.getUserSubscriptionStatus());
    }
}
