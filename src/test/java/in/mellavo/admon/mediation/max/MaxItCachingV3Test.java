package in.mellavo.admon.mediation.max;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import in.mellavo.admon.unity.UnityAdmonMediation;
import in.mellavo.admon.unity.UnityGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Interstitial under interstitial caching v3, as Unity calls it. */
@Config(instrumentedPackages = "in.mellavo.admon.mediation.max.test.itcaching")
@RunWith(RobolectricTestRunner.class)
public class MaxItCachingV3Test {
    /**
     * Caching set for interstitial variant 0: from day 0, no memory gate, up to 3 interstitials, loaded buckets
     * 0/1/2, 25 price impressions, floors on, no rewarded video as interstitial, the video backfill as interstitial
     * from day 0, one low-CPM reload after a close, no country excluded, a new interstitial every second, and memory
     * bucket -1 MB for 3 interstitials. Sets 1 and 3 are for other variants.
     */
    static final String SET = "0:0_0:-1:3:0_1_2:25:1:0.0_0.5@0.9_1.0@1.2_1.2:4.0_2.0@6.0_5.0@100.0_10.0:2_4_5:0_0"
            + ":-1_-1:2_2:0.9_0.9:0.3_0.4:1:IT0_IT1_IT2:1:0.0:-1:1_1:1:0:2_64:-1.0_1.8:0.2_1.0:-1:3600:0:0:-1:3";

    @Test
    public void interstitialsJoinThePoolOneByOneAndTheGameIsShownOneOfThem() throws Exception {
        MaxSession.CONFIG.features.add("ITCachingV3");
        MaxSession.CONFIG.runtime.put("admon_caching_inter_set1_compiled", SET.replaceFirst("^0:", "5:"));
        MaxSession.CONFIG.runtime.put("admon_caching_inter_set2_compiled", SET);
        MaxSession.CONFIG.runtime.put("admon_caching_inter_set3_compiled", SET.replaceFirst("^0:", "6:"));
        Activity activity = MaxSession.activity();
        UnityGame game = MaxSession.start(activity, MaxSession.config("{\"banners\":[{\"buildNum\":0,\"d\":[\"bn-0\"]}],"
                + "\"interstitials\":[{\"buildNum\":0,\"d\":{\"it\":[\"it-a\",\"it-b\",\"it-c\"],\"rvb\":[\"rvb-0\"]}}],"
                + "\"videos\":[{\"buildNum\":0,\"d\":[\"rv-0\"]}],"
                + "\"appOpen\":[{\"buildNum\":0,\"d\":[\"ao-0\"]}]}"));
        UnityAdmonMediation unity = UnityAdmonMediation.Companion.getInstance();

        // interstitial_0 and the backfill load at the start, the other two follow a second apart.
        UnityGame.awaitTracked(activity, "ad_tracking_max:multiple_interstitials:ad_unit_init:3@1:success:0@0@0:it-a@interstitial_0");
        MaxSession.awaitTracked(activity, "ad_tracking_max:multiple_interstitials:load:\\d@\\d@true@3:.*:rvb-0@RV_BACKFILL@");
        UnityGame.awaitTracked(activity, "ad_tracking_max:multiple_interstitials:ad_unit_init:3@2:success:1@0@0:it-b@interstitial_1");
        UnityGame.awaitTracked(activity, "ad_tracking_max:multiple_interstitials:ad_unit_init:3@3:success:1@0@0:it-c@interstitial_2");
        UnityGame.awaitTracked(activity, "ad_tracking_max:multiple_interstitials:load:3@3@true@3:");
        UnityGame.awaitTracked(activity, "ad_tracking_max:multiple_interstitials:ad_unit_init:3@3:completed::");

        game.received.clear();
        assertTrue(unity.showInterstitial());
        game.await("onInterstitialAdHidden");
        assertTrue(game.received.contains("onInterstitialAdDisplayed"));
        String revenue = game.await("onAdRevenuePaid interstitial_");
        assertTrue(revenue, revenue.matches("onAdRevenuePaid interstitial_([012]) it-([abc]) AppLovin it-\\2 0.000000000000 INTER"));
        String shown = revenue.split(" ")[2] + "@" + revenue.split(" ")[1];
        // The shown one loads again (its second request), and the close checks the pool for a low-CPM reload.
        MaxSession.awaitTracked(activity, "ad_tracking_max:multiple_interstitials:request:2@3@true@3:0@2:.*:" + shown + "@");
        UnityGame.awaitTracked(activity, "ad_tracking_max:multiple_interstitials:ad_destroy:");
        MaxSession.awaitTracked(activity, "ad_tracking_max:multiple_interstitials:load:3@3@true@3:.*:" + shown + "@");
        game.await("onAdAvailabilityChanged true ");
    }
}
