package in.mellavo.admon.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import in.mellavo.admon.AdmonMediation;
import in.mellavo.admon.AdmonMediationSettings;
import in.mellavo.admon.data.MediationData;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import stubserver.StubServer;
import zalsalor.CUnityPlayerActivity;

/**
 * Start, as Unity calls it, from a fresh process: this class gets its own Robolectric sandbox (the extra
 * instrumented package only sets it apart), so the mediation's singletons are new here.
 */
@Config(instrumentedPackages = "in.mellavo.admon.unity.start")
@RunWith(RobolectricTestRunner.class)
public class AdmonStartTest {

    @Test
    public void startFailsWithoutTheActivityThenStartsFromTheCachedConfig() throws Exception {
        StubServer.start();
        UnityGame game = new UnityGame();
        UnityAdmonMediation unity = UnityAdmonMediation.Companion.getInstance();
        unity.setCallbacks(game, game, game);
        UnityGame.CONFIG.experiments.put("admon_inter_max", 1);
        UnityGame.CONFIG.experiments.put("admon_w2e_max", 1);

        // Unity initializes before it hands over its activity: the start fails and can be called again.
        unity.initialize(new UnityAdmonConfig(UnityGame.CONFIG));
        game.await("onInitializationFailed");
        assertFalse(AdmonMediation.Companion.getInstance().isInitialized());

        // The config a previous session saved; the config server has none for this run (404).
        Activity activity = Robolectric.buildActivity(CUnityPlayerActivity.class).setup().get();
        File cached = new File(activity.getFilesDir(), "admon/10-prod-config.json");
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), ("{\"version\":3,\"publicationDate\":\"2024-05-01\",\"maxAds\":[{"
                + "\"banners\":[{\"buildNum\":0,\"d\":[\"bn-0\"]}],"
                + "\"interstitials\":[{\"buildNum\":0,\"d\":{\"it\":[\"it-0\"],\"rvb\":[\"rvb-0\"]}},"
                + "{\"buildNum\":0,\"d\":{\"it\":[\"it-1a\",\"it-1b\"],\"rvb\":[\"rvb-1\"]}}],"
                + "\"videos\":[{\"buildNum\":0,\"d\":[\"rv-0\"]},{\"buildNum\":999,\"d\":[\"rv-1\"]}],"
                + "\"appOpen\":[{\"buildNum\":0,\"d\":[\"ao-0\"]}]}]}").getBytes(StandardCharsets.UTF_8));

        AdmonMediationSettings.Companion.setActivity(activity);
        unity.initialize(new UnityAdmonConfig(UnityGame.CONFIG));
        JSONObject session = new JSONObject(game.await("onInitialized ").substring("onInitialized ".length()));

        // The session JSON carries the no-ads packs of the game's runtime, sorted by position.
        JSONObject noAds = session.getJSONObject("noAdsPricing");
        assertEquals("[1,2]", noAds.getJSONArray("napp").toString());
        assertEquals("[7,30]", noAds.getJSONArray("napd").toString());
        assertEquals("[0.99,4.99]", noAds.getJSONArray("nappr").toString());

        // MAX alone, with the cached config: interstitial variant 1; video variant 1 needs build 999, so 0.
        MediationData data = AdmonMediation.Companion.getInstance().getMediation().getMediationData();
        assertEquals(Arrays.asList("it-1a", "it-1b"), data.getInterstitialAdUnit());
        assertEquals(Arrays.asList("rvb-0"), data.getRvBackfillAdUnit());
        assertEquals(0, data.getVideoVariant());
        assertEquals(Arrays.asList("rv-0"), data.getVideoAdUnit());
        UnityGame.await(() -> StubServer.received().stream().anyMatch(r -> r.path.equals("/misc_web_server/configs/prod/admon/wp/config.json")));

        // The launch is tracked, and so are the health checks of the start (the game turned health tracking on).
        UnityGame.awaitTracked(activity, "ad_tracking_max::hard_launch:true");
        UnityGame.awaitTracked(activity, "ad_tracking_max:health:config_loaded:");
        UnityGame.awaitTracked(activity, "ad_tracking_max:health:config_downloaded:false:HTTP-404");
        UnityGame.awaitTracked(activity, "ad_tracking_max:health:config_opted:0@1@1@0:0@1@0@0:d@d@d@d:");
        UnityGame.awaitTracked(activity, "ad_tracking_max:health:feature_runtime:NoAdsPricing:true:");
        assertEquals(1, game.received.stream().filter(r -> r.startsWith("onInitialized")).count());
    }
}
