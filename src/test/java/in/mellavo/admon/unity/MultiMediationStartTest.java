package in.mellavo.admon.unity;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import in.mellavo.admon.AdmonMediation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import zalsalor.CUnityPlayerActivity;

/**
 * A1 Start in multi-mediation, and A22 unified tracking, from a fresh process: this class gets its own Robolectric
 * sandbox (the extra instrumented package only sets it apart), so the mediation's singletons are new here.
 */
@Config(instrumentedPackages = "in.mellavo.admon.unity.callbacks")
@RunWith(RobolectricTestRunner.class)
public class MultiMediationStartTest {

    @Test
    public void eligibleGameStartsMultiMediationAndTracksItsStart() throws Exception {
        // The game's switches for multi-mediation: the feature, experiment variant 1, its runtime (mediations AdMob
        // and MAX, no source rule, no country off, no memory floor, no phase cut).
        UnityGame.CONFIG.features.add("MultiMediation");
        UnityGame.CONFIG.experiments.put("admon_multi_mediation_v2", 1);
        UnityGame.CONFIG.runtime.put("admon_multimed_var1", "AM_MX::-1:0:-1");
        Activity activity = Robolectric.buildActivity(CUnityPlayerActivity.class).setup().get();

        UnityGame game = UnityGame.start(activity);

        game.await("onInitialized ");
        assertTrue(AdmonMediation.Companion.getInstance().getMediation().getIsMultiMediationEnabled());
        String initCallback = UnityGame.awaitTracked(activity, "ad_tracking_admon::init_callback:");
        System.out.println("EV " + initCallback);
        for (String e : UnityGame.tracked(activity)) System.out.println("EV " + e);
    }
}
