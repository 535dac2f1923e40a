package in.mellavo.admon.mediation.max;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.applovin.mediation.ads.MaxAdView;

import in.mellavo.admon.AdmonMediation;
import in.mellavo.admon.model.adUnitModel.AdUnitBanner;
import in.mellavo.admon.unity.UnityAdmonMediation;
import in.mellavo.admon.unity.UnityGame;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.stream.Stream;

/** Banner with MAX multiple banners and the price-ceiling banner, as Unity calls it. */
@Config(instrumentedPackages = "in.mellavo.admon.mediation.max.test.multiplebanner")
@RunWith(RobolectricTestRunner.class)
public class MaxMultipleBannerTest {
    @Test
    public void thePoolShowsItsBannerRefreshesItAndThePriceCeilingCapsItsLoads() throws Exception {
        // Multiple banners for banner variant 0: from day 0, no memory floor, 3 banners, refresh and reload every
        // second, floors from 2 loaded, every user tracked, payers and non-payers. The control set is variant 5's.
        MaxSession.CONFIG.features.add("MultipleBannerCaching");
        MaxSession.CONFIG.runtime.put("admon_multiple_banner_cont", "5:0:-1:1:30:30:2:1.0:1_1");
        MaxSession.CONFIG.runtime.put("admon_multiple_banner_var", "0:0:-1:3:1:1:2:1.0:1_1");
        // Price ceiling for variant 0: from day 0, one impression bucket that needs 1 impression and keeps the last
        // 5, multipliers 1, a 10 % refresh, a ceiling of at least 2.5 CPM, a floor of at most 0.5 CPM.
        MaxSession.CONFIG.features.add("PriceCeilingBanner");
        MaxSession.CONFIG.runtime.put("ampcb_control_compiled", "5:0:0:0^1:0^5:0=0.0^1.0_1.0:0=0.0^1.0_1.0:10:2.5:0.5");
        MaxSession.CONFIG.runtime.put("ampcb_var_compiled", "0:0:0:0^1:0^5:0=0.0^1.0_1.0:0=0.0^1.0_1.0:10:2.5:0.5");
        Activity activity = MaxSession.activity();
        UnityGame game = MaxSession.start(activity, MaxSession.config("{\"banners\":[{\"buildNum\":0,\"d\":[\"bn-a\",\"bn-b\",\"bn-c\"]}],"
                + "\"interstitials\":[{\"buildNum\":0,\"d\":{\"it\":[\"it-0\"],\"rvb\":[\"rvb-0\"]}}],"
                + "\"videos\":[{\"buildNum\":0,\"d\":[\"rv-0\"]}],"
                + "\"appOpen\":[{\"buildNum\":0,\"d\":[\"ao-0\"]}]}"));
        UnityAdmonMediation unity = UnityAdmonMediation.Companion.getInstance();
        UnityGame.awaitTracked(activity, "ad_tracking_max:banner:ad_unit_init:3@1:success:0@0@0:bn-a@banner_0");
        UnityGame.awaitTracked(activity, "ad_tracking_max:banner:load:");

        assertTrue(unity.showBanner());
        UnityGame.await(() -> MaxSession.banner(activity, "banner_0") != null
                && MaxSession.banner(activity, "banner_0").getVisibility() == View.VISIBLE);
        MaxAdView banner = MaxSession.banner(activity, "banner_0");
        game.await("onAdRevenuePaid banner_0 bn-a AppLovin bn-a 0.000000000000 BANNER");
        UnityGame.awaitTracked(activity, "ad_tracking_max:banner:show::::bn-a");

        // The first impression sets the ceiling; the reload a second later asks for ads under it, and the refresh
        // puts the new one in view.
        UnityGame.awaitTracked(activity, "ad_tracking_max:banner:price_ceiling_set:2.5:0.0:0.0:d");
        UnityGame.awaitTracked(activity, "ad_tracking_max:banner:pcf_set:0@1:2.5@::bn-a@banner_0");
        UnityGame.awaitTracked(activity, "ad_tracking_max:banner:view:");
        AdUnitBanner unit = (AdUnitBanner) AdmonMediation.Companion.getInstance().getMediation()
                .getSingleMediationDecisionMaker().getAdUnitForName("banner_0");
        assertEquals("2.5", unit.getCpmCeil());

        // A pause takes the pool off screen and saves the price history; the return brings the banner back.
        unity.onAppPause();
        UnityGame.await(() -> banner.getVisibility() == View.GONE);
        UnityGame.awaitTracked(activity, "ad_tracking_max:banner:hidden::::bn-a");
        JSONObject pcb = new JSONObject(UnityGame.admonFile(activity, "10-max_pcb.json"));
        assertEquals(2.5, pcb.getDouble("currentCPMCeil"), 0);
        assertTrue(pcb.getBoolean("hasFeatureStartedForPCBv2"));
        unity.onAppResume(true);
        UnityGame.await(() -> banner.getVisibility() == View.VISIBLE);

        assertTrue(unity.hideBanner());
        UnityGame.await(() -> banner.getVisibility() == View.GONE);
        // The refresh and reload the shown banners had scheduled still come, and bring nothing back.
        UnityGame.await(() -> Stream.of("banner_0", "banner_1", "banner_2").map(name -> (AdUnitBanner) AdmonMediation.Companion
                .getInstance().getMediation().getSingleMediationDecisionMaker().getAdUnitForName(name))
                .noneMatch(u -> u.getShowScheduled() || u.getLoadScheduled() || u.getLoadInProgress()));
        assertEquals(View.GONE, banner.getVisibility());
    }
}
