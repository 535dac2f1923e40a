package in.mellavo.admon.mediation.max;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import in.mellavo.admon.AdmonMediation;
import in.mellavo.admon.data.MediationData;
import in.mellavo.admon.unity.UnityAdmonMediation;
import in.mellavo.admon.unity.UnityGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;

/**
 * MAX features that shape the session's ad units, with MAX alone: DT build, early cohort, confirmed click's
 * alternate banner and selective init.
 */
@Config(instrumentedPackages = "in.mellavo.admon.mediation.max.test.session")
@RunWith(RobolectricTestRunner.class)
public class MaxSessionFeaturesTest {
    @Test
    public void dtBuildEarlyCohortAndConfirmedClickPickTheAdUnitsAndSelectiveInitStartsMaxWithThemOnly() throws Exception {
        // A DT build 250 installed two days ago, in variant 1 of each format. DT build covers banner and video
        // variant 1 (interstitial only variant 5); the early cohort (up to day 7) covers banner and interstitial
        // variant 1 (video only variant 5).
        MaxSession.CONFIG.dtBuild = true;
        MaxSession.CONFIG.dtBuildNumber = 250;
        MaxSession.CONFIG.installTimestamp = System.currentTimeMillis() / 1000 - 2 * 86400;
        MaxSession.CONFIG.features.addAll(Arrays.asList("DTBuild", "EarlyCohort", "SelectiveInit", "ConfirmedClick"));
        MaxSession.CONFIG.runtime.put("adm_seg_dt", "1:5:1");
        MaxSession.CONFIG.runtime.put("amec", "1:1:5:7");
        // Confirmed click for banner variant 1: AppLovin up to 3 % CTR over 50 impressions in 7 days, then the
        // alternate unit bn-alt. Yesterday's banners had 5 % CTR.
        MaxSession.CONFIG.runtime.put("admon_confirmed_click_set1", "5:0_0:50@7:ap_3.0:1:0@:1.0");
        MaxSession.CONFIG.runtime.put("admon_confirmed_click_set2", "1:0_0:50@7:ap_3.0:1:1@bn-alt:1.0");
        MaxSession.CONFIG.experiments.put("admon_selective_init", 1);
        MaxSession.CONFIG.experiments.put("admon_banner_max", 1);
        MaxSession.CONFIG.experiments.put("admon_inter_max", 1);
        MaxSession.CONFIG.experiments.put("admon_w2e_max", 1);
        Activity activity = MaxSession.activity();
        MaxSession.bannerHistoryOfYesterday(activity, 200, 10);
        // The interstitial order holds an empty entry, which is skipped.
        UnityGame game = MaxSession.start(activity, MaxSession.config(
                "{\"banners\":[{\"buildNum\":0,\"d\":[\"bn-0\"]},"
                + "{\"buildNum\":0,\"order\":\"ec_dt^ec\",\"d\":[\"bn-d\"],\"ec\":[\"bn-ec\"],\"ec_dt\":[\"bn-ecdt\"]}],"
                + "\"interstitials\":[{\"buildNum\":0,\"d\":{\"it\":[\"it-0\"],\"rvb\":[\"rvb-0\"]}},"
                + "{\"buildNum\":0,\"order\":\"d_dt^^ec.2\",\"d\":{\"it\":[\"it-d\"],\"rvb\":[\"rvb-d\"]},"
                + "\"d_dt\":{\"it\":[\"it-ddt\"],\"rvb\":[\"rvb-ddt\"]},\"ec\":{\"it\":[\"it-ec\"],\"rvb\":[\"rvb-ec\"]}}],"
                + "\"videos\":[{\"buildNum\":0,\"d\":[\"rv-0\"]},"
                + "{\"buildNum\":0,\"order\":\"ec^d_dt\",\"d\":[\"rv-d\"],\"ec\":[\"rv-ec\"],\"d_dt\":[\"rv-ddt\"]}],"
                + "\"appOpen\":[{\"buildNum\":0,\"d\":[\"ao-0\"]}]}"));

        // The DT build number stands for the app's build in this session.
        assertEquals(250, AdmonMediation.Companion.getInstance().getApplicationData().getBuildNumber());
        MediationData data = AdmonMediation.Companion.getInstance().getMediation().getMediationData();
        assertEquals("ec_dt", data.getBannerUserType());
        assertEquals(Collections.singletonList("bn-ecdt"), data.getBannerAdUnit());
        assertEquals("ec", data.getInterstitialUserType());
        assertEquals(Collections.singletonList("it-ec"), data.getInterstitialAdUnit());
        assertEquals("d_dt", data.getVideoUserType());
        assertEquals(Collections.singletonList("rv-ddt"), data.getVideoAdUnit());
        // The video backfill follows the video's user type.
        assertEquals(Collections.singletonList("rvb-ddt"), data.getRvBackfillAdUnit());

        // Too many banner clicks: MAX gets the alternate banner unit instead. It starts with this session's ad units
        // only (no app-open ad here), and they serve.
        UnityGame.awaitTracked(activity, "ad_tracking_max:confirmed_click:alt_adunit_init:5.0:200:50@7@ap_3.0:bn-alt");
        UnityGame.awaitTracked(activity, "ad_tracking_max:selective_init:selective_init:bn-alt:it-ec:rv-ddt@rvb-ddt:");
        assertTrue(UnityAdmonMediation.Companion.getInstance().showBanner());
        game.await("onAdRevenuePaid BANNER bn-alt AppLovin bn-alt 0.000000000000 BANNER");
        assertTrue(UnityAdmonMediation.Companion.getInstance().showInterstitial());
        game.await("onAdRevenuePaid INTERSTITIAL it-ec AppLovin it-ec 0.000000000000 INTER");
    }
}
