/*
 * Checks in one sandboxed test that, with the AppOpen feature on and the app-open unit unable to
 * load, a resume shows the interstitial it-0 and reports it to the game only through app-open
 * callbacks.
 */
package in.mellavo.admon.mediation.max;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import in.mellavo.admon.unity.UnityAdmonMediation;
import in.mellavo.admon.unity.UnityGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** App-open ad on resume: with the app-open backfill on, an interstitial stands in for a missing app-open ad. */
@Config(instrumentedPackages = "in.mellavo.admon.mediation.max.test.appopenbackfill")
@RunWith(RobolectricTestRunner.class)
public class MaxAppOpenBackfillTest {
    @Test
    public void anInterstitialPlaysAsTheAppOpenAdWhenNoAppOpenAdLoads() throws Exception {
        // As MaxAppOpenTest's surfacing, with the backfill switch on.
        MaxSession.CONFIG.features.add("AppOpen");
        // The experiment and runtime values sit in MaxSession.CONFIG, which the mediation receives
        // at its first initialize, so they must be set before the start.
        MaxSession.CONFIG.experiments.put("admon_appopen", 1);
        MaxSession.CONFIG.runtime.put("admon_appopen_var1", "1:0:1_1:50:0:1:120_60:0:1:0:1.2:1_0_0_0_0:1:1.0");
        Activity activity = MaxSession.activity();
        UnityAdmonMediation unity = UnityAdmonMediation.Companion.getInstance();
        unity.setPuzzleNum(60);
        // The app-open ad unit is blank: MAX turns its loads down.
        UnityGame game = MaxSession.start(activity, MaxSession.config("{\"banners\":[{\"buildNum\":0,\"d\":[\"bn-0\"]}],"
                + "\"interstitials\":[{\"buildNum\":0,\"d\":{\"it\":[\"it-0\"],\"rvb\":[\"rvb-0\"]}}],"
                + "\"videos\":[{\"buildNum\":0,\"d\":[\"rv-0\"]}],"
                + "\"appOpen\":[{\"buildNum\":0,\"d\":[\" \"]}]}"));
        // Waits until the blank unit's load has failed, so the resume finds no app-open ad.
        UnityGame.awaitTracked(activity, "ad_tracking_max:app_open:load_fail:");
        game.await("onAdAvailabilityChanged true ");

        // The pause and then the resume ask for the app-open ad that the backfill answers.
        unity.onAppPause();
        unity.onAppResume(true);
        game.await("onAppOpenAdHidden");
        assertTrue(game.received.contains("onAppOpenAdDisplayed"));
        // The revenue comes from the INTERSTITIAL unit it-0, yet the next check shows the game got
        // no onInterstitialAd callback.
        game.await("onAdRevenuePaid INTERSTITIAL it-0 AppLovin it-0 0.000000000000 INTER");
        assertTrue(game.received.stream().noneMatch(r -> r.startsWith("onInterstitialAd")));
    }
}
