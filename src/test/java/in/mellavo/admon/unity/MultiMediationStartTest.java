package in.mellavo.admon.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import in.mellavo.admon.AdmonMediation;
import in.mellavo.admon.feature.DataBaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import zalsalor.CUnityPlayerActivity;

/**
 * Start in multi-mediation, and unified tracking, from a fresh process: this class gets its own Robolectric
 * sandbox (the extra instrumented package only sets it apart), so the mediation's singletons are new here.
 */
@Config(instrumentedPackages = "in.mellavo.admon.unity.multi")
@RunWith(RobolectricTestRunner.class)
public class MultiMediationStartTest {

    @Test
    public void eligibleGameStartsMultiMediationAndTracksItsStart() throws Exception {
        // The game's switches for multi-mediation: the feature, experiment variant 1, its runtime (mediations AdMob
        // and MAX, no source rule, no country off, no memory floor, no phase cut). Health tracking is off here.
        UnityGame.CONFIG.features.add("MultiMediation");
        UnityGame.CONFIG.experiments.put("admon_multi_mediation_v2", 1);
        UnityGame.CONFIG.runtime.put("admon_multimed_var1", "AM_MX::-1:0:-1");
        UnityGame.CONFIG.experiments.put("admon_health_tracking", 0);
        Activity activity = Robolectric.buildActivity(CUnityPlayerActivity.class).setup().get();

        UnityGame game = UnityGame.start(activity);

        game.await("onInitialized ");
        assertTrue(AdmonMediation.Companion.getInstance().getMediation().getIsMultiMediationEnabled());
        assertEquals("1", DataBaseHelper.Companion.getFromSettings("multi_mediation_flag"));
        // Unified tracking reports the start of the sources: AdMob has started.
        String init = UnityGame.awaitTracked(activity, "ad_tracking_admon::init_callback::1:");
        assertTrue(init, init.contains("ADMOB~true"));
        assertTrue(UnityGame.tracked(activity).stream().noneMatch(e -> e.startsWith("ad_tracking_max:health:")));
    }
}
