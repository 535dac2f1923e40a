package in.mellavo.admon.mediation.max;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import in.mellavo.admon.AdmonMediation;
import in.mellavo.admon.Mediation;
import in.mellavo.admon.model.adUnitModel.AdUnit;
import in.mellavo.admon.unity.UnityAdmonMediation;
import in.mellavo.admon.unity.UnityGame;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** Interstitial with MAX alone (one interstitial ad unit) and the mediation debugger, as Unity calls them. */
@Config(instrumentedPackages = "in.mellavo.admon.mediation.max.test.interstitial")
@RunWith(RobolectricTestRunner.class)
public class MaxInterstitialTest {
    private Activity activity;
    private UnityGame game;
    private UnityAdmonMediation unity;
    private Mediation mediation;

    @Before
    public void start() throws Exception {
        activity = MaxSession.activity();
        game = MaxSession.start(activity, MaxSession.PLAIN);
        unity = UnityAdmonMediation.Companion.getInstance();
        mediation = AdmonMediation.Companion.getInstance().getMediation();
        UnityGame.await(() -> mediation.isInterstitialAvailable(false));
    }

    @After
    public void finish() throws Exception {
        // The reload after a close is left loaded, so that the next test starts as this one did.
        UnityGame.await(() -> mediation.isInterstitialAvailable(false));
    }

    @Test
    public void showInterstitialPlaysTheMaxInterstitialThenLoadsTheNext() throws Exception {
        game.received.clear();
        assertTrue(unity.showInterstitial());
        game.await("onInterstitialAdHidden");
        assertTrue(game.received.contains("onInterstitialAdDisplayed"));
        game.await("onAdRevenuePaid INTERSTITIAL it-0 AppLovin it-0 0.000000000000 INTER");
        UnityGame.awaitTracked(activity, "ad_tracking_max:interstitial:close:");
        assertEquals("IT", mediation.getMediationData().getScreenAfterAppPause());

        // The closed ad is replaced by a new load, which the game hears as availability (after the show: one heard
        // before it may still arrive late).
        int shown = game.received.indexOf("onInterstitialAdDisplayed");
        UnityGame.await(() -> game.received.stream().skip(shown).anyMatch(r -> r.startsWith("onAdAvailabilityChanged true ")));
        assertTrue(mediation.isInterstitialAvailable(false));
    }

    @Test
    public void aShowWhileTheInterstitialIsOnScreenFailsAsNotAvailable() throws Exception {
        AdUnit interstitial = mediation.getSingleMediationDecisionMaker().getAdUnitForName("INTERSTITIAL");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(unity.showInterstitial());
        // Only the show runs: the ad is on screen, its close has not come yet.
        UnityGame.runUntil(() -> !interstitial.getLoaded());
        UnityGame.waitFor(() -> game.received.contains("onInterstitialAdDisplayed"));

        game.received.clear();
        assertFalse(unity.showInterstitial());
        game.await("onInterstitialAdDisplayFailed Interstitial not available");
        game.await("onInterstitialAdHidden");
        assertFalse(game.received.contains("onInterstitialAdDisplayed"));
    }

    @Test
    public void showMediationDebuggerOpensTheMaxDebugger() {
        ShadowLog.clear();
        unity.showMediationDebugger();
        assertTrue(ShadowLog.getLogsForTag("AppLovinSdk").stream()
                .anyMatch(l -> l.msg.startsWith("mediation debugger requested")));
    }
}
