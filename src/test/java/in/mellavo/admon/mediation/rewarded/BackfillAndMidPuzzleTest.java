package in.mellavo.admon.mediation.rewarded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import in.mellavo.admon.AdmonMediation;
import in.mellavo.admon.AdmonMediationSettings;
import in.mellavo.admon.Mediation;
import in.mellavo.admon.unity.GameConfigProxy;
import in.mellavo.admon.unity.UnityAdmonConfig;
import in.mellavo.admon.unity.UnityAdmonMediation;
import in.mellavo.admon.unity.UnityGame;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubserver.StubServer;
import zalsalor.CUnityPlayerActivity;

/**
 * Rewarded video stood in by the RV_BACKFILL interstitial, its cap counters, and mid-puzzle ads, with MAX
 * alone. Own sandbox (the instrumented package only sets it apart): a game whose MAX rewarded videos are off, so only
 * the interstitial units (it-0, rvb-0) serve.
 */
@Config(instrumentedPackages = "in.mellavo.admon.mediation.rewarded.backfill")
@RunWith(RobolectricTestRunner.class)
public class BackfillAndMidPuzzleTest {

    private static final GameConfigProxy NO_REWARDED_VIDEOS = new GameConfigProxy() {
        @Override public boolean mediationRewardedVideoEnabled() { return false; }
    };

    /** The interstitial and the backfill unit, loaded when a test starts. */
    private static final String[] UNITS = {"it-0", "rvb-0"};

    private Activity activity;
    private UnityAdmonMediation unity;
    private Mediation mediation;
    private UnityGame game;

    @Before
    public void start() throws Exception {
        StubServer.start();
        activity = Robolectric.buildActivity(CUnityPlayerActivity.class).setup().get();
        game = new UnityGame();
        AdmonMediationSettings.Companion.setActivity(activity);
        unity = UnityAdmonMediation.Companion.getInstance();
        unity.setCallbacks(game, game, game);
        if (!AdmonMediation.Companion.getInstance().isInitialized()) {
            RewardedSession.writeCachedConfig(activity);
            unity.initialize(new UnityAdmonConfig(NO_REWARDED_VIDEOS));
            UnityGame.await(() -> AdmonMediation.Companion.getInstance().isInitialized());
        }
        mediation = AdmonMediation.Companion.getInstance().getMediation();
        RewardedSession.awaitLoaded(UNITS);
    }

    @After
    public void finish() throws Exception {
        RewardedSession.awaitLoaded(UNITS);
    }

    @Test
    public void backfillStandsInForTheRewardedVideoAndOnlyAShownOneIsCounted() throws Exception {
        JSONObject before = RewardedSession.savedCounters(activity);

        RewardedSession.idle();
        assertTrue(unity.showRewardedVideo());
        UnityGame.runUntil(() -> !mediation.getAdUnitForAdUnitId("rvb-0").getLoaded());
        // While it plays nothing else can stand in: the game is told, and nothing is counted.
        assertFalse(unity.showRewardedVideo());
        assertEquals("onRewardedVideoAdDisplayFailed Rewarded Video not available", game.await("onRewardedVideoAdDisplayFailed"));
        RewardedSession.idle();

        // An interstitial gets no reward callback from the SDK: its close in the rewarded slot is the grant.
        assertEquals("onRewardedVideoAdHidden true", game.await("onRewardedVideoAdHidden"));
        assertTrue(game.received.contains("onRewardedVideoAdDisplayed"));
        assertEquals("onAdRevenuePaid RV_BACKFILL rvb-0 AppLovin rvb-0 0.000000000000 INTER", game.await("onAdRevenuePaid"));
        JSONObject after = RewardedSession.savedCounters(activity);
        assertEquals(before.getInt("capRVCount") + 1, after.getInt("capRVCount"));
        assertEquals(before.getInt("prevSessionRVWatched") + 1, after.getInt("prevSessionRVWatched"));
    }

    @Test
    public void midPuzzleAdShowsTheInterstitialInItsOwnSlot() throws Exception {
        assertTrue(mediation.isMidPuzzleAdAvailable(true));
        long ilrd = RewardedSession.tracked(activity, MID_PUZZLE_ILRD);

        RewardedSession.idle();
        assertTrue(mediation.showMidPuzzleAds());
        UnityGame.runUntil(() -> !mediation.getAdUnitForAdUnitId("it-0").getLoaded());
        assertEquals("mid_puzzle", mediation.getMediationData().getScreenAfterAppPause());
        // While it plays there is no other mid-puzzle ad.
        assertFalse(mediation.isMidPuzzleAdAvailable(true));
        assertFalse(mediation.showMidPuzzleAds());
        RewardedSession.idle();

        assertEquals("onAdRevenuePaid INTERSTITIAL it-0 AppLovin it-0 0.000000000000 INTER", game.await("onAdRevenuePaid"));
        RewardedSession.awaitTracked(activity, MID_PUZZLE_ILRD, ilrd);
    }

    /** The ILRD of the mid-puzzle impression: its ad unit string ends with the mid-puzzle slot. */
    private static final String MID_PUZZLE_ILRD = "max_ilrd:it-0:INTERSTITIAL:it-0:AppLovin\\..*\\.mid_interstitial:.*";
}
