/*
 * Runs one game start in multi-mediation with AdMob as the only network and checks that AdMob's
 * custom event lines send each banner, interstitial and rewarded load to PsAdmobCustomAdapter. The
 * adapter answers from the pool of network ads in custom_adapter_wc_v2.json. The test fills the
 * shared UnityGame.CONFIG, writes the ad unit store and the adapter config into the activity's
 * files directory, registers the custom events, and only then starts the game. It then waits for
 * Unity messages and tracking lines for the loads, the revenue, the views, the closes and the
 * reward grant.
 */
package in.mellavo.admon.feature.customAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.android.gms.ads.mediation.CustomEvents;

import in.mellavo.admon.unity.UnityAdmonMediation;
import in.mellavo.admon.unity.UnityGame;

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
 * Custom adapter in multi-mediation with AdMob, from a fresh process (own Robolectric sandbox): AdMob's loads and
 * shows answered by PsAdmobCustomAdapter, the custom event the AdMob UI names for the ad units.
 */
@Config(instrumentedPackages = "in.mellavo.admon.feature.customAdapter.mediationHelpers")
@RunWith(RobolectricTestRunner.class)
public class CustomAdapterAdmobTest {
    /**
     * The class name the custom event lines point at; it also appears in the revenue messages and
     * in the admob_ilrd tracking key.
     */
    static final String ADMOB_ADAPTER = "in.mellavo.admon.feature.customAdapter.mediationHelpers.admob.PsAdmobCustomAdapter";

    @After
    public void clearLines() {
        // CustomEvents keeps its lines in static state, so clearing them keeps them from carrying
        // into another test in the same sandbox.
        CustomEvents.clear();
    }

    @Test
    public void admobLoadsAndShowsThePreCachedAdsOfTheNetworks() throws Exception {
        // Multi-mediation with AdMob alone: one AdMob ad unit per placement.
        UnityGame.CONFIG.features.add("MultiMediation");
        UnityGame.CONFIG.experiments.put("admon_multi_mediation_v2", 1);
        UnityGame.CONFIG.runtime.put("admon_multimed_var1", "AM_MX::-1:0:-1");
        // Each set names its placement in the third field (AMBN0, AMIT0, AMRV0); the ad unit store
        // below maps these names to AdMob ad unit ids.
        UnityGame.CONFIG.runtime.put("admon_multi_banner_set1", "0:0_0:AMBN0:1:0:30:30:-1::0_5::1.5_1.2:0.5_0.5::10");
        UnityGame.CONFIG.runtime.put("admon_multi_inter_set1", "0:0_0:AMIT0:1:0_2:1.0_0.5@1.2_0.8:1_1:0.6:2_2:1:0.5:0.6:0:::::1_1");
        UnityGame.CONFIG.runtime.put("admon_multi_w2e_set1", "0:0_0:AMRV0:1:0_2:1.0_0.5@1.2_0.8:0.5_0.5:0.6:2_2:0");
        // In multi-mediation the external flow switches are the 7th to 9th fields.
        CustomAdapterMaxTest.switchOnForVariant0("::::::0:0:0");
        // The activity is built first because both files below go into its files directory.
        Activity activity = Robolectric.buildActivity(CUnityPlayerActivity.class).setup().get();
        // Under "d", each type maps its placement to an AdMob ad unit, so AMIT0 becomes am-it-0;
        // the same ids key the custom event lines.
        Files.write(new File(activity.getFilesDir(), "AD_UNIT_JSON_STORE.json").toPath(),
                ("{\"bn\":[{\"d\":{\"ver\":\"0\",\"banner\":{\"AMBN0\":{\"d\":\"am-bn-0\"}}}}],"
                        + "\"it\":[{\"d\":{\"ver\":\"0\",\"inter\":{\"AMIT0\":{\"d\":\"am-it-0\"}}}}],"
                        + "\"rv\":[{\"d\":{\"ver\":\"0\",\"video\":{\"AMRV0\":{\"d\":\"am-rv-0\"}}}}]}").getBytes(StandardCharsets.UTF_8));
        // One pool ad per type, given as network::id::eCPM: a vungle banner at 3.0, a fyber
        // interstitial at 4.0 and a verve rewarded at 5.0.
        Files.write(new File(activity.getFilesDir(), "custom_adapter_wc_v2.json").toPath(),
                CustomAdapterMaxTest.customAdapterConfig("\"vungle::vg-bn::3.0\"", "\"fyber::fy-it::4.0\"",
                        "\"verve::vv-rv::5.0\"").getBytes(StandardCharsets.UTF_8));
        // The AdMob UI's custom event lines: "label" is the placement id with the floor, "parameter" the ad unit.
        CustomEvents.put("am-bn-0", ADMOB_ADAPTER, "am-bn-0", "ps_2.0_bn");
        CustomEvents.put("am-it-0", ADMOB_ADAPTER, "am-it-0", "ps_2.0_it");
        CustomEvents.put("am-rv-0", ADMOB_ADAPTER, "am-rv-0", "ps_2.0_rv");

        UnityGame game = UnityGame.start(activity);
        UnityAdmonMediation unity = UnityAdmonMediation.Companion.getInstance();
        // The banner is requested before any wait, so its load is awaited together with the other
        // two.
        unity.showBanner();

        // AdMob's retried loads are answered from the pool.
        UnityGame.awaitTracked(activity, "ps_custom_adapter_external:interstitial:load_max:fyber::4.0:am-it-0@ps_2.0_it@");
        UnityGame.awaitTracked(activity, "ps_custom_adapter_external:w2e:load_max:verve::5.0:am-rv-0@ps_2.0_rv@");
        UnityGame.awaitTracked(activity, "ps_custom_adapter_external:banner:load_max:vungle::3.0:am-bn-0@ps_2.0_bn@");
        // The revenue callback reports the pool's eCPM of 3.0, not the 2.0 floor in the label.
        assertEquals("onAdRevenuePaid AMBN0 am-bn-0 Custom Event " + ADMOB_ADAPTER + " 3.0 ", game.await("onAdRevenuePaid AMBN0"));
        // The view line puts the label's floor of 2.0 next to the pool's 3.0.
        UnityGame.awaitTracked(activity, "ps_custom_adapter_external:banner:view:vungle:2.0@3.0:");

        // This polls until showInterstitial returns true, which happens once an interstitial has
        // loaded.
        UnityGame.await(() -> unity.showInterstitial());
        assertEquals("onAdRevenuePaid AMIT0 am-it-0 Custom Event " + ADMOB_ADAPTER + " 4.0 ", game.await("onAdRevenuePaid AMIT0"));
        game.await("onInterstitialAdHidden");
        // AdMob's impression revenue names the adapter and the pool network fyber; awaitTracked
        // returns the line so its value can be checked.
        String ilrd = UnityGame.awaitTracked(activity, "admob_ilrd:" + ADMOB_ADAPTER + ":interstitial:am-it-0:Custom-Event@fyber.:");
        assertTrue(ilrd, ilrd.endsWith(":4.0"));
        UnityGame.awaitTracked(activity, "ps_custom_adapter_external:interstitial:close:fyber:::am-it-0@ps_2.0_it@");

        UnityGame.await(() -> unity.showRewardedVideo());
        assertEquals("onAdRevenuePaid AMRV0 am-rv-0 Custom Event " + ADMOB_ADAPTER + " 5.0 ", game.await("onAdRevenuePaid AMRV0"));
        game.await("onRewardedVideoAdHidden");
        // The reward is granted on AdMob's side, and separately the pool's rewarded ad logs its
        // close.
        UnityGame.awaitTracked(activity, "ad_tracking_admon_admob:w2e:grant_approved::");
        UnityGame.awaitTracked(activity, "ps_custom_adapter_external:w2e:close:verve:::am-rv-0@ps_2.0_rv@");
    }
}
