/*
 * Runs the custom adapter for a user the runtime leaves out, from a fresh process (own Robolectric
 * sandbox) that holds a saved MAX config, a saved custom adapter config and one custom network
 * line for it-0. The test starts the game and waits for two tracked events: the
 * feature-eligibility check reporting false for runtime variant 0, then MAX's interstitial load
 * failing on that line. Only after that does it check that none of the five SDKs were started.
 */
package in.mellavo.admon.feature.customAdapter;

import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.applovin.mediation.ads.MaxCustomNetworks;
import com.chartboost.sdk.Chartboost;
import com.fyber.inneractive.sdk.external.InneractiveAdManager;
import com.unity3d.ads.UnityAds;
import com.vungle.ads.VungleAds;

import in.mellavo.admon.unity.UnityGame;

import net.pubnative.lite.sdk.HyBid;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import zalsalor.CUnityPlayerActivity;

/**
 * Custom adapter for a user whose variants the runtime does not switch on, from a fresh process (own Robolectric
 * sandbox): nothing starts, and the custom network line answers MAX "not initialized".
 */
@Config(instrumentedPackages = "in.mellavo.admon.feature.customAdapter.config")
@RunWith(RobolectricTestRunner.class)
public class CustomAdapterSwitchedOffTest {

    /**
     * MaxCustomNetworks holds static lines; clearing them after the test keeps it-0's line from
     * answering loads elsewhere in this sandbox.
     */
    @After
    public void clearLines() {
        MaxCustomNetworks.clear();
    }

    @Test
    public void variantNotSwitchedOnStartsNothingAndAnswersNotInitialized() throws Exception {
        // The switches of the MAX test with ":::1:1:1" in place of ":::0:0:0".
        CustomAdapterMaxTest.switchOnForVariant0(":::1:1:1");
        Activity activity = Robolectric.buildActivity(CUnityPlayerActivity.class).setup().get();
        CustomAdapterMaxTest.writeMaxConfig(activity);
        // The saved config is present, so nothing below can come from a config that is missing.
        Files.write(new File(activity.getFilesDir(), "custom_adapter_wc_v2.json").toPath(),
                CustomAdapterMaxTest.customAdapterConfig("\"inmobi::501::3.0\"", "\"vungle::vg-it::4.0\"",
                        "\"unity::un-rv::5.0\"").getBytes(StandardCharsets.UTF_8));
        // it-0 is the only line, so the failure awaited below is its answer.
        MaxCustomNetworks.put("it-0", CustomAdapterMaxTest.MAX_ADAPTER, "ps_2.0_it");

        UnityGame.start(activity);

        UnityGame.awaitTracked(activity, "ad_tracking_max:health:feature_eligibility:CustomAdapter_IT:false:runtime_variant@:0@");
        CustomAdapterMaxTest.awaitMatching(activity, "ad_tracking_max:interstitial:load_fail:.*:Custom-network-failed---5009:it-0@.*");
        // Checked after the load failure, by which time the feature has had its chance to start
        // anything.
        assertFalse(UnityAds.isInitialized() || VungleAds.isInitialized() || InneractiveAdManager.wasInitialized()
                || Chartboost.isSdkStarted() || HyBid.isInitialized());
    }
}
