package in.mellavo.admon.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import in.mellavo.admon.AdmonMediation;
import in.mellavo.admon.data.AudioMediationData;
import in.mellavo.admon.unity.GameConfigProxy;
import in.mellavo.admon.unity.UnityAdmonMediation;
import in.mellavo.admon.unity.UnityGame;

import io.odeeo.sdk.AdUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Audio ads in game 11 (Odeeo and EvtaVio keys), as the game's config turns them on: the start, the trigger check
 * (run at once when the game comes back to the foreground, then every 10 s), the show with its countdown, the
 * callbacks to Unity and the game events. This class gets its own Robolectric sandbox (the extra instrumented
 * package only sets it apart), so the mediation starts here.
 */
@Config(instrumentedPackages = "in.mellavo.admon.audio.test.ads")
@RunWith(RobolectricTestRunner.class)
public class AudioAdsTest {

    private static final GameConfigProxy CONFIG = new GameConfigProxy() {
        @Override public int gameId() { return 11; }
        @Override public String[] getAudioTriggerScreens() { return new String[] {"gameplay"}; }
    };
    static {
        CONFIG.features.add("AudioAds");
        // on:payer_nonpayer:min puzzle:1 ad a puzzle:min day:no cool-downs after ads:0 s after puzzle open:
        // gap 1 puzzle:70 %:1 s countdown:sound needed:screen rules:logo 2:game-side string:no grid rule:
        // no fallback:short tracking
        CONFIG.runtime.put("admon_audio_var1", "1:1_1:0:1:0:0_0_0:0_0_0:0:1:70:1:0:0_0:2:gs1:0:0:0");
        CONFIG.experiments.put("admon_audioads", 1);
        // Both SDKs start; 10 % volume check; Odeeo's reported eCPM decides.
        CONFIG.runtime.put("admon_audio_mediation_var1", "1_1_0:10:20:1.1:3:0:1:4.5:1");
        CONFIG.experiments.put("admon_audio_mediation", 1);
        // Game 11's Odeeo placements (production and staging) sell at a floor eCPM of 3.
        AdUnit.putFloor("333188070", 3.0);
        AdUnit.putFloor("357311096", 3.0);
    }

    /** What Unity got at the start: the session JSON and the game-side string; the activity is new each test. */
    private static JSONObject session;
    private static String gameSide;
    private static Activity activity;

    private UnityGame game;
    private UnityAdmonMediation unity;
    private AudioMediationData data;

    @Before
    public void start() throws Exception {
        Activity previous = activity;
        activity = UnityGame.nextActivity(previous);
        unity = UnityAdmonMediation.Companion.getInstance();
        if (previous == null) {
            // The game sets its puzzle before the start; audio ads need puzzle 0 or later.
            unity.setPuzzleNum(3);
        }
        game = UnityGame.start(activity, CONFIG);
        if (previous == null) {
            session = new JSONObject(game.await("onInitialized ").substring("onInitialized ".length()));
            gameSide = game.await("updateAudioAdsGameSideRuntime ");
            // Odeeo starts on the main looper, which Robolectric clears after each test: let it report an ad.
            game.await("onAudioAdLoaded");
        }
        data = AdmonMediation.Companion.getInstance().getAudioMediation().getAudioMediationData();
    }

    /** The player is on the game screen with sound on, on a puzzle with no audio ad seen and no gap left. */
    private void onNewPuzzle() throws Exception {
        unity.onAction("{\"action\":\"onScreenChange\",\"currScreen\":\"gameplay\",\"isPopup\":false,\"soundStatus\":true,\"puzzleNum\":3}");
        UnityGame.await(() -> AdmonMediation.Companion.getInstance().getApplicationData().getScreen().equals("gameplay"));
        while (data.getAudioAdPuzzleGap() > 0 || data.getNumAudioSeenOnAPuzzle() > 0) {
            int gap = data.getAudioAdPuzzleGap();
            unity.onAction("{\"action\":\"onPuzzleClear\",\"puzzleType\":\"main\",\"puzzleTime\":40}");
            UnityGame.await(() -> data.getNumAudioSeenOnAPuzzle() == 0 && data.getAudioAdPuzzleGap() == Math.max(gap - 1, 0));
        }
    }

    /** The game goes to the background and comes back: the trigger check runs at once. */
    private void backToTheGame() {
        unity.onAppPause();
        unity.onAppResume(true);
    }

    private long count(String prefix) throws Exception {
        return UnityGame.tracked(activity).stream().filter(e -> e.startsWith(prefix)).count();
    }

    private void awaitCount(String prefix, long count) throws Exception {
        UnityGame.await(() -> {
            try {
                return count(prefix) >= count;
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void startInitializesBothNetworksAndGivesTheGameItsSettings() throws Exception {
        assertEquals("{\"asui\":\"1:2:10\",\"apct\":70}", session.getJSONObject("audioSurfacing").toString());
        assertEquals("updateAudioAdsGameSideRuntime gs1", gameSide);
        UnityGame.awaitTracked(activity, "ad_tracking_audio:audio:init_callback:@3:success:odeeo:");
        UnityGame.awaitTracked(activity, "ad_tracking_audio:audio:init_callback:@3:success:evtavio:");
        UnityGame.awaitTracked(activity, "ad_tracking_audio:audio:load_status:@3:success:odeeo:");
    }

    @Test
    public void triggerCheckShowsAnAdAfterTheCountdownThenHoldsItForTheRestOfThePuzzleAndTheGap() throws Exception {
        onNewPuzzle();
        long views = count("ad_tracking_audio:audio:view:gameplay@3::odeeo:");
        backToTheGame();
        game.await("showAudioAdToasterOnStart 1 2");
        game.await("onAudioAdDisplayed");
        game.await("onAudioAdClosed");
        game.await("showAudioAdToasterOnEnd 2");
        UnityGame.awaitTracked(activity, "ad_tracking_audio:audio:ad_trigger:gameplay.3:success::");
        awaitCount("ad_tracking_audio:audio:view:gameplay@3::odeeo:", views + 1);
        // The impression pays the placement's eCPM / 1000.
        assertTrue(UnityGame.awaitTracked(activity, "audio_ilrd:").endsWith(":0.003"));

        // One ad a puzzle: the next check is blocked by the seen limit (slot 6), and the pause saves the counters.
        backToTheGame();
        UnityGame.awaitTracked(activity, "ad_tracking_audio:audio:ad_trigger:gameplay.3:fail:0_0_0_0_0_0_1_0_0_0_0_0:0_0_0_0_0_0_1_0_0_0_0_0");
        JSONObject saved = new JSONObject(UnityGame.admonFile(activity, "11-AudioMediationData.json"));
        assertEquals(1, saved.getInt("numAudioSeenOnAPuzzle"));
        assertEquals(2, saved.getInt("audioAdPuzzleGap"));

        // The next puzzle still falls in the gap (slot 3).
        unity.onAction("{\"action\":\"onPuzzleClear\",\"puzzleType\":\"main\",\"puzzleTime\":40}");
        UnityGame.await(() -> data.getNumAudioSeenOnAPuzzle() == 0);
        backToTheGame();
        UnityGame.awaitTracked(activity, "ad_tracking_audio:audio:ad_trigger:gameplay.3:fail:0_0_0_1_0_0_0_0_0_0_0_0:0_0_0_1_0_0_0_0_0_0_0_0");
    }

    @Test
    public void playerWhoCancelsTheCountdownGetsNoAd() throws Exception {
        onNewPuzzle();
        long optOuts = count("ad_tracking_audio:audio:ad_trigger:gameplay.3:fail:user_opt_out:");
        backToTheGame();
        game.await("showAudioAdToasterOnStart 1 2");
        unity.setIsAudioAdCanceledByUser();
        awaitCount("ad_tracking_audio:audio:ad_trigger:gameplay.3:fail:user_opt_out:", optOuts + 1);
        assertFalse(game.received.contains("onAudioAdDisplayed"));
    }
}
