package in.mellavo.admon.feature.customAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.applovin.mediation.ads.MaxCustomNetworks;
import com.chartboost.sdk.Chartboost;
import com.fyber.inneractive.sdk.external.InneractiveAdManager;
import com.unity3d.ads.UnityAds;
import com.vungle.ads.VungleAds;

import in.mellavo.admon.unity.UnityAdmonMediation;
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

import stubserver.StubServer;
import zalsalor.CUnityPlayerActivity;

/**
 * Custom adapter with MAX alone, from a fresh process (own Robolectric sandbox): the config a previous session
 * downloaded, the nine network SDKs started, the pre-caching waterfalls, and MAX's loads and shows answered by
 * PsMaxCustomAdapter, the custom network the MAX dashboard names for the ad units.
 */
@Config(instrumentedPackages = "in.mellavo.admon.feature.customAdapter")
@RunWith(RobolectricTestRunner.class)
public class CustomAdapterMaxTest {
    static final String MAX_ADAPTER = "in.mellavo.admon.feature.customAdapter.mediationHelpers.max.PsMaxCustomAdapter";

    /** The config in the shape the code parses: app ids of the nine networks, a waterfall per ad type and variant. */
    static String customAdapterConfig(String banner, String interstitial, String video) {
        return "{\"app_id\":{\"inmobi\":\"im-app\",\"ironsource\":\"is-app\",\"vungle\":\"vg-app\",\"gam\":\"gam-app\","
                + "\"fyber\":\"fy-app\",\"unity\":\"un-app\",\"verve\":\"vv-app\",\"bidmachine\":\"bm-source\","
                + "\"chartboost\":\"cb-app:cb-signature\"},"
                + "\"external_flow_wc\":{\"banner\":{\"0_1\":[" + banner + "]},\"interstitial\":{\"0\":[" + interstitial + "]},"
                + "\"video\":{\"2\":[\"fyber::fy-other::9.0\"],\"0_2\":[" + video + "]}}}";
    }

    /** The game's switches: the feature, the external flow for variant 0 of each ad type, and its pacing. */
    static void switchOnForVariant0(String flowSwitch) {
        UnityGame.CONFIG.features.add("CustomAdapter");
        UnityGame.CONFIG.runtime.put("admon_custom_adapter_flow_switch", flowSwitch);
        // Any variant: start at once, a line a second, 2 live requests, drop after 4 other shows, flush after an
        // hour, track every user.
        for (String adType : new String[]{"banner", "inter", "w2e"}) {
            UnityGame.CONFIG.runtime.put("admon_eca_" + adType + "_cont", ":0:1:2:4:3600:1");
        }
    }

    /** The MAX config a previous session saved: variant 0 ad units bn-0, it-0 (rvb-0), rv-0, ao-0. */
    static void writeMaxConfig(Activity activity) throws Exception {
        File maxConfig = new File(activity.getFilesDir(), "admon/10-prod-config.json");
        maxConfig.getParentFile().mkdirs();
        Files.write(maxConfig.toPath(), ("{\"version\":3,\"publicationDate\":\"2024-05-01\",\"maxAds\":[{"
                + "\"banners\":[{\"buildNum\":0,\"d\":[\"bn-0\"]}],"
                + "\"interstitials\":[{\"buildNum\":0,\"d\":{\"it\":[\"it-0\"],\"rvb\":[\"rvb-0\"]}}],"
                + "\"videos\":[{\"buildNum\":0,\"d\":[\"rv-0\"]}],"
                + "\"appOpen\":[{\"buildNum\":0,\"d\":[\"ao-0\"]}]}]}").getBytes(StandardCharsets.UTF_8));
    }

    /** Waits until a tracked event ("k:p:c:o:f:g:s") matches the pattern. */
    static void awaitMatching(Activity activity, String regex) throws Exception {
        UnityGame.await(() -> {
            try {
                return UnityGame.tracked(activity).stream().anyMatch(e -> e.matches(regex));
            } catch (Exception e) {
                return false;
            }
        });
    }

    /** Whether the SDKs that nothing but the custom adapter starts (Unity Ads, Vungle, Fyber, Chartboost, HyBid) run. */
    static boolean ownSdksStarted() {
        return UnityAds.isInitialized() && VungleAds.isInitialized() && InneractiveAdManager.wasInitialized()
                && Chartboost.isSdkStarted() && HyBid.isInitialized();
    }

    static String read(File file) throws Exception {
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    @After
    public void clearLines() {
        MaxCustomNetworks.clear();
    }

    @Test
    public void maxLoadsAndShowsThePreCachedAdsOfTheNetworks() throws Exception {
        switchOnForVariant0(":::0:0:0");
        Activity activity = Robolectric.buildActivity(CUnityPlayerActivity.class).setup().get();
        writeMaxConfig(activity);
        // Saved by the previous session's download; the config server has a newer one for the next session.
        File saved = new File(activity.getFilesDir(), "custom_adapter_wc_v2.json");
        Files.write(saved.toPath(), customAdapterConfig("\"inmobi::501::3.0\"", "\"vungle::vg-it::4.0\"",
                "\"unity::un-rv::5.0\"").getBytes(StandardCharsets.UTF_8));
        String next = customAdapterConfig("\"chartboost::cb-bn::3.5\"", "\"ironsource::is-it::4.5\"", "\"gam::gam-rv::6.0\"");
        StubServer.start();
        StubServer.putFile("cdn.example", "/ps_core_web/runtime/10/prod/custom_adapter_wc_v2_0.json",
                next.getBytes(StandardCharsets.UTF_8));
        // The MAX dashboard's custom network lines: the placement id carries the floor (2nd "_" field).
        MaxCustomNetworks.put("bn-0", MAX_ADAPTER, "ps_2.0_bn");
        MaxCustomNetworks.put("it-0", MAX_ADAPTER, "ps_2.0_it");
        MaxCustomNetworks.put("rvb-0", MAX_ADAPTER, "ps_9.0_rvb");
        MaxCustomNetworks.put("rv-0", MAX_ADAPTER, "ps_2.0_rv");

        UnityGame game = UnityGame.start(activity);
        UnityAdmonMediation unity = UnityAdmonMediation.Companion.getInstance();

        // The nine SDKs start with the config's app ids: five only this feature starts, four report their callback.
        UnityGame.await(CustomAdapterMaxTest::ownSdksStarted);
        for (String network : new String[]{"inmobi", "ironsource", "gam", "bidmachine"}) {
            UnityGame.awaitTracked(activity, "ps_custom_adapter_external::init_callback:" + network + ":success");
        }

        // Each ad type's waterfall pre-caches its line for variant 0; the first line of every start finds the SDKs
        // still starting, so the load comes in a later iteration.
        awaitMatching(activity, "ps_custom_adapter_external:banner:load:inmobi:[^:]*:3.0:501@.*");
        awaitMatching(activity, "ps_custom_adapter_external:interstitial:load:vungle:[^:]*:4.0:vg-it@.*");
        awaitMatching(activity, "ps_custom_adapter_external:w2e:load:unity:[^:]*:5.0:un-rv@.*");

        // MAX's retried loads are answered from the pool when its best ad meets the line's floor.
        UnityGame.awaitTracked(activity, "ps_custom_adapter_external:interstitial:load_max:vungle::4.0:it-0@ps_2.0_it@");
        UnityGame.awaitTracked(activity, "ps_custom_adapter_external:w2e:load_max:unity::5.0:rv-0@ps_2.0_rv@");
        assertTrue(unity.showInterstitial());
        assertEquals("onAdRevenuePaid INTERSTITIAL it-0 PsMaxCustomAdapter it-0 0.004000000000 INTER",
                game.await("onAdRevenuePaid INTERSTITIAL"));
        game.await("onInterstitialAdHidden");
        UnityGame.awaitTracked(activity, "max_ilrd:it-0:INTERSTITIAL:it-0:PsMaxCustomAdapter@vungle.::0.004");
        UnityGame.awaitTracked(activity, "ps_custom_adapter_external:interstitial:view:vungle:2.0@4.0:");
        UnityGame.awaitTracked(activity, "ps_custom_adapter_external:interstitial:close:vungle:::it-0@ps_2.0_it@");

        assertTrue(unity.showRewardedVideo());
        assertEquals("onAdRevenuePaid VIDEO_1 rv-0 PsMaxCustomAdapter rv-0 0.005000000000 REWARDED",
                game.await("onAdRevenuePaid VIDEO_1"));
        // The network's reward reaches MAX (the grant itself needs 5 s on view, the mediation's own rule).
        UnityGame.awaitTracked(activity, "ad_tracking_max:w2e:grant_approved:::PsMaxCustomAdapter:rv-0@");
        game.await("onRewardedVideoAdHidden");
        UnityGame.awaitTracked(activity, "max_ilrd:rv-0:VIDEO_1:rv-0:PsMaxCustomAdapter@unity.::0.005");

        // The banner's first load came before the pool had one (MAX does not retry banners); showing it loads again.
        unity.showBanner();
        UnityGame.awaitTracked(activity, "ps_custom_adapter_external:banner:load_max:inmobi::3.0:bn-0@ps_2.0_bn@");
        assertEquals("onAdRevenuePaid BANNER bn-0 PsMaxCustomAdapter bn-0 0.003000000000 BANNER",
                game.await("onAdRevenuePaid BANNER"));
        UnityGame.awaitTracked(activity, "ps_custom_adapter_external:banner:view:inmobi:2.0@3.0:");

        // A line whose floor is above every pre-cached ad gets no fill.
        UnityGame.awaitTracked(activity, "ps_custom_adapter_external:interstitial:request_ping::success::rvb-0@ps_9.0_rvb@");
        assertTrue(UnityGame.tracked(activity).stream().noneMatch(e -> e.contains("load_max") && e.contains("rvb-0")));

        // The download (10 s after the start) saves the server's config for the next session.
        UnityGame.awaitTracked(activity, "ad_tracking_dev:ps_custom_adapter:json_download_success:");
        UnityGame.await(() -> {
            try {
                return read(saved).contains("ironsource::is-it::4.5");
            } catch (Exception e) {
                return false;
            }
        });
    }
}
