package in.mellavo.admon.feature.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import in.mellavo.admon.AdmonMediation;
import in.mellavo.admon.Mediation;
import in.mellavo.admon.unity.GameConfigProxy;
import in.mellavo.admon.unity.UnityAdmonMediation;
import in.mellavo.admon.unity.UnityGame;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubserver.StubServer;

/**
 * Rewarded-video features of a player who paid 10 days ago, in game 11: RV cool-down for payers with the score
 * the backend gives, reduced RV, RV caching and video surfacing. The cached ad config has no rewarded ad unit that
 * fills. This class gets its own Robolectric sandbox (the extra instrumented package only sets it apart), so the
 * mediation starts here with this config.
 */
@Config(instrumentedPackages = "in.mellavo.admon.feature.test.payer")
@RunWith(RobolectricTestRunner.class)
public class PayerRewardedFeaturesTest {

    private static final long NOW = System.currentTimeMillis() / 1000;
    private static final GameConfigProxy CONFIG = new GameConfigProxy() {
        @Override public int gameId() { return 11; }
        @Override public long purchaseTimestamp() { return NOW - 10 * 86_400L; }
    };
    static {
        // min days:model on:additional caps on:purchase day buckets:base caps:model caps:model thresholds:
        // additional caps:additional rewards:failure sampling
        CONFIG.features.add("RVCoolDownPayers");
        CONFIG.runtime.put("admon_payer_rv_cooldown_var1", "7:1:1:0_3_7_14:1_1_1_1:3_3_3_3:0.5_0.5_0.5_0.5:0_0_1_1:5_5_10_10:1");
        CONFIG.runtime.put("admon_payer_rv_cooldown_var2", "7:0:0:0_7:1_2:1_2:0.5_0.5:0_0:0_0:0");
        CONFIG.experiments.put("admon_payer_rv_cooldown", 1);
        CONFIG.features.add("ReducedRewardedVideo");
        CONFIG.runtime.put("admon_w2e_multi_deinit", "3");
        CONFIG.experiments.put("admon_w2e_multi_deinit", 1);
        CONFIG.features.add("RVCaching");
        CONFIG.runtime.put("arvc_var1", "1:0:1");
        CONFIG.runtime.put("arvc_var2", "0:0:0");
        CONFIG.experiments.put("admon_w2e_caching", 1);
        // Game 11's keys: payer and non-payer cohort buckets, then p/np pairs of the surfacing values.
        CONFIG.features.add("AdSurfacingVideo");
        CONFIG.runtime.put("w2e_surfacing_var1", "0_30:0_30:5:3:60:30:1:2:3:4:5_9:6_7");
        CONFIG.runtime.put("w2e_surfacing_var2", "0:0:1:1:1:1:1:1:1:1:1:1");
        CONFIG.experiments.put("admon_w2e_surfacing", 1);
    }

    private static JSONObject session;
    private static String coolDownData;
    private static Activity activity;

    private UnityGame game;
    private Mediation mediation;

    @Before
    public void start() throws Exception {
        Activity previous = activity;
        activity = UnityGame.nextActivity(previous);
        if (previous == null) {
            StubServer.start();
            // The backend's payer score, updated after the purchase.
            StubServer.putRecord("payerScore", "{\"m\":\"{\\\"id\\\":\\\"v7\\\",\\\"sc\\\":0.2,\\\"lu\\\":" + NOW + "}\"}");
            File cached = new File(activity.getFilesDir(), "admon/11-prod-config.json");
            cached.getParentFile().mkdirs();
            Files.write(cached.toPath(), ("{\"version\":3,\"publicationDate\":\"2024-05-01\",\"maxAds\":[{"
                    + "\"banners\":[{\"buildNum\":0,\"d\":[\"bn-0\"]}],"
                    + "\"interstitials\":[{\"buildNum\":0,\"d\":{\"it\":[\"it-0\"],\"rvb\":[\"rvb-0\"]}}],"
                    + "\"videos\":[{\"buildNum\":0,\"d\":[\"\"]}],"
                    + "\"appOpen\":[{\"buildNum\":0,\"d\":[\"ao-0\"]}]}]}").getBytes(StandardCharsets.UTF_8));
        }
        game = UnityGame.start(activity, CONFIG);
        if (previous == null) {
            session = new JSONObject(game.await("onInitialized ").substring("onInitialized ".length()));
            coolDownData = game.await("rvCoolDownPayersData ").substring("rvCoolDownPayersData ".length());
        }
        mediation = AdmonMediation.Companion.getInstance().getMediation();
    }

    @Test
    public void coolDownCapsForThePurchaseBucketFollowTheBackendScore() throws Exception {
        // Day 10 after the purchase is bucket 2; score 0.2 is under its threshold 0.5, so the model cap 3 applies.
        assertEquals("{\"incrementCapsUsed\":3,\"additionalCapsUsed\":1,\"additionalRewardUsed\":10}", coolDownData);
        StubServer.Request request = StubServer.received().stream()
                .filter(r -> r.host.equals("prod.service.example")).findFirst().get();
        JSONObject sent = new JSONObject(request.form("data"));
        assertEquals("payerScore", sent.getString("c"));
        assertEquals("get", sent.getString("a"));
        assertEquals("11", sent.getJSONObject("d").getString("gid"));
        assertEquals("track-1", sent.getJSONObject("d").getString("syncId"));
        UnityGame.awaitTracked(activity, "ad_tracking_max:admon_payer_RV_cooldown:0.2@0.2@1:");
    }

    @Test
    public void sessionDataCarriesTheVideoSurfacingValuesOfThePlayersCohort() throws Exception {
        JSONObject surfacing = session.getJSONObject("asv");
        assertEquals("5", surfacing.getString("plv"));
        assertEquals("3", surfacing.getString("nplv"));
        // Listed values are picked by cohort: both players' buckets start at day 0 and day 30.
        assertEquals("9", surfacing.getString("ptc"));
        assertEquals("7", surfacing.getString("nptc"));
    }

    @Test
    public void rewardedRequestWithoutARewardedFillIsServedByTheInterstitial() throws Exception {
        // Reduced RV: the rewarded backfill is not set up although the config names one.
        assertNull(mediation.getAdUnitForName("RV_BACKFILL"));
        assertNotNull(mediation.getAdUnitForName("INTERSTITIAL"));

        UnityGame.await(() -> mediation.isInterstitialAvailable(false));
        assertTrue(UnityAdmonMediation.Companion.getInstance().showRewardedVideo());
        game.await("onRewardedVideoAdDisplayed");
        UnityGame.awaitTracked(activity, "ad_tracking_max:w2e:view::");
        assertTrue(UnityGame.tracked(activity).stream()
                .anyMatch(e -> e.startsWith("ad_tracking_max:w2e:view::") && e.endsWith(":it-0@INTERSTITIAL@@1@0")));
    }
}
