package in.mellavo.admon.multiMediation;

import static in.mellavo.admon.multiMediation.MultiMediationGame.awaitEvent;
import static in.mellavo.admon.multiMediation.MultiMediationGame.count;
import static in.mellavo.admon.multiMediation.MultiMediationGame.onUnityThread;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import in.mellavo.admon.AdmonMediation;
import in.mellavo.admon.constants.PostBidConstants;
import in.mellavo.admon.feature.DataBaseHelper;
import in.mellavo.admon.unity.UnityAdmonMediation;
import in.mellavo.admon.unity.UnityGame;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import zalsalor.CUnityPlayerActivity;

/**
 * Post-bid (InMobi, BidMachine and AdMob compete, the winner shows), its postbid_ilrd revenue and its
 * pause/resume, as Unity calls them. Multi-mediation runs MAX alone here, so AdMob is a post-bid network. The class
 * has its own Robolectric sandbox (the extra instrumented package only sets it apart); all tests share one start.
 */
@Config(instrumentedPackages = "in.mellavo.admon.multiMediation.pb")
@RunWith(RobolectricTestRunner.class)
public class PostBidTest {

    /** The game's AdMob post-bid interstitial: the project's placeholder id. */
    private static final String ADMOB_INTERSTITIAL = PostBidConstants.INSTANCE.getPB_ADMOB_PLACEMENT_ID().get("10_0").get(1);

    private static Activity activity;
    private UnityGame game;
    private UnityAdmonMediation unity;

    @Before
    public void start() throws Exception {
        if (activity == null) {
            UnityGame.CONFIG.features.add("MultiMediation");
            UnityGame.CONFIG.features.add("PostBid");
            UnityGame.CONFIG.experiments.put("admon_multi_mediation_v2", 1);
            UnityGame.CONFIG.experiments.put("admon_postbid", 1);
            UnityGame.CONFIG.runtime.put("admon_multimed_var1", "MX::-1:0:-1");
            UnityGame.CONFIG.runtime.put("admon_multi_inter_set1",
                    "0:0_0:PBIT0:1:0_2:1.0_0.5@1.2_0.8:1_1:0.6:2_2:1:0.5:0.6:0:::::1_1");
            UnityGame.CONFIG.runtime.put("admon_multi_w2e_set1", "0:0_0:PBRV0:1:0_2:1.0_0.5@1.2_0.8:1_1:0.6:2_2:0");
            // Day 0 on, all countries, 3 s between checks, session-start floor 1.1x the average; AdMob's floor
            // 1.5x for interstitials (it outbids) and 0.5x for rewarded (it loses), AdMob from 500 MB free.
            UnityGame.CONFIG.runtime.put("admon_pb_it_var1", "0_0:im_bd_am:25:3:-1:1.1:1.0_1.05:0.9_0.95:0:1.5:1.0:0:500");
            UnityGame.CONFIG.runtime.put("admon_pb_rv_var1", "0_0:im_am:25:3:-1:1.1:1.0_1.05:0.9_0.95:0:0.5:1.0:0:500");
            activity = Robolectric.buildActivity(CUnityPlayerActivity.class).setup().get();
            // Post-bid needs 5 impressions of the ad type: average CPM 2.0 (interstitial) and 4.0 (rewarded).
            MultiMediationGame.writeOldHistory(activity, "{\"interstitialCPMs\":[2.0,2.0,2.0,2.0,2.0,2.0],"
                    + "\"rewardedVideoCPMs\":[4.0,4.0,4.0,4.0,4.0,4.0]}");
        }
        MultiMediationGame.setFreeMemory(activity, 2048);
        boolean first = !AdmonMediation.Companion.getInstance().isInitialized();
        game = UnityGame.start(activity);
        unity = UnityAdmonMediation.Companion.getInstance();
        if (first) {
            // The first rounds finish within one test (Robolectric clears the main looper between tests).
            awaitEvent(activity, "ad_tracking_pb:interstitial:load:", ":am@");
            awaitEvent(activity, "ad_tracking_pb:w2e:load:", ":am@");
        }
    }

    @Test
    public void interstitialNetworksCompeteAndAdmobsHigherBidShows() throws Exception {
        // The floor is 1.1x the 2.0 average: InMobi bids it, BidMachine 0.01 above, AdMob's 1.5x floor is 3.3.
        awaitEvent(activity, "ad_tracking_pb:interstitial:load:", ":im@2.2:");
        awaitEvent(activity, "ad_tracking_pb:interstitial:load:", ":bd@2.21:");
        awaitEvent(activity, "ad_tracking_pb:interstitial:load:", ":am@3.3:");
        // Each beaten ad is told it lost and destroyed.
        awaitEvent(activity, "ad_tracking_pb:interstitial:destroy:", ":im@2.2:");
        awaitEvent(activity, "ad_tracking_pb:interstitial:destroy:", ":bd@2.21:");
        long viewRequests = count(activity, "ad_tracking_admon_postbid:interstitial:view_request:", "");
        long rounds = count(activity, "ad_tracking_admon_postbid:interstitial:request:", ":view_or_not_highest@");

        assertTrue(onUnityThread(unity::showInterstitial));
        game.await("onInterstitialAdDisplayed");
        assertEquals("onAdRevenuePaid PBIT0 pb_it_adUnit AdMob " + ADMOB_INTERSTITIAL + " 0.0033 ", game.await("onAdRevenuePaid PBIT0 "));
        game.await("onInterstitialAdHidden");
        awaitEvent(activity, "postbid_ilrd:" + ADMOB_INTERSTITIAL + ":interstitial:pb_it_adUnit:AdMob.:");
        // The shown ad is gone: a fresh round goes out.
        UnityGame.await(() -> count(activity, "ad_tracking_admon_postbid:interstitial:request:", ":view_or_not_highest@") > rounds);
        // The show was view-requested once.
        assertEquals(viewRequests + 1, count(activity, "ad_tracking_admon_postbid:interstitial:view_request:", ""));
    }

    @Test
    public void pauseKeepsTheRequestIds() throws Exception {
        unity.onAppPause();
        for (String key : new String[] {"PB_RID_1", "PB_RID_3"}) {
            String requestId = DataBaseHelper.Companion.getFromSettings(key);
            assertTrue(key + "=" + requestId, requestId != null && requestId.matches("\\d+"));
        }
        unity.onAppResume(true);
    }
}
