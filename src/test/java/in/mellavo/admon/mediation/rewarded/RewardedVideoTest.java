package in.mellavo.admon.mediation.rewarded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.amazon.device.ads.DTBAdResponse;
import com.applovin.mediation.ads.MaxRewardedAd;

import in.mellavo.admon.AdmonMediation;
import in.mellavo.admon.feature.historicalClient.HistoricalClient;
import in.mellavo.admon.mediation.max.model.AndroidMaxBanners;
import in.mellavo.admon.mediation.max.model.AndroidMaxInterstitials;
import in.mellavo.admon.model.adUnitModel.AdUnit;
import in.mellavo.admon.unity.UnityAdmonMediation;
import in.mellavo.admon.unity.UnityGame;
import in.mellavo.admon.util.MediationUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.Map;

import kotlin.Pair;
import zalsalor.CUnityPlayerActivity;

/**
 * Rewarded video, revenue and APS bids with MAX alone, as Unity calls them. Own sandbox (the instrumented
 * package only sets it apart): a session with video variant 1 (rv-1a, rv-1b), interstitial variant 1 (it-1, rvb-1),
 * banner variant 0, APS runtimes for those variants, and RV after reward in its watch-button mode.
 */
@Config(instrumentedPackages = "in.mellavo.admon.mediation.rewarded")
@RunWith(RobolectricTestRunner.class)
public class RewardedVideoTest {

    /** The grant the mediation tracks for VIDEO_1. */
    private static final String GRANT = "ad_tracking_max:w2e:grant:.*:rv-1a@VIDEO_1@.*";

    /** The session's video and interstitial units, loaded when a test starts; VIDEO_1 (rv-1a) is shown first. */
    private static final String[] UNITS = {"rv-1a", "rv-1b", "it-1", "rvb-1"};

    private Activity activity;
    private UnityAdmonMediation unity;
    private UnityGame game;
    private AdUnit video1;

    @Before
    public void start() throws Exception {
        activity = Robolectric.buildActivity(CUnityPlayerActivity.class).setup().get();
        if (!AdmonMediation.Companion.getInstance().isInitialized()) {
            UnityGame.CONFIG.experiments.put("admon_inter_max", 1);
            UnityGame.CONFIG.experiments.put("admon_w2e_max", 1);
            UnityGame.CONFIG.runtime.put("aapsev_bn", "0");
            UnityGame.CONFIG.runtime.put("aapsev_it", "1_2");
            UnityGame.CONFIG.runtime.put("aapsev_rv", "1");
            // RV after reward: no meter popup before calendar day 999, the watch button (v1) for every non-payer.
            String rvAfterReward = "999:0_1:14:0.5:1.5^2^3:0.3:0:1:1:0:0:0_1:0:0:0:0_1:0:0";
            UnityGame.CONFIG.features.add("RVAfterReward");
            UnityGame.CONFIG.experiments.put("admon_w2e_multi_bonus", 1);
            UnityGame.CONFIG.runtime.put("aw2e_multi_bonus_var1", rvAfterReward);
            UnityGame.CONFIG.runtime.put("aw2e_multi_bonus_var2", rvAfterReward);
            RewardedSession.writeCachedConfig(activity);
        }
        game = UnityGame.start(activity);
        unity = UnityAdmonMediation.Companion.getInstance();
        RewardedSession.awaitLoaded(UNITS);
        video1 = AdmonMediation.Companion.getInstance().getMediation().getAdUnitForAdUnitId("rv-1a");
    }

    @After
    public void finish() throws Exception {
        RewardedSession.awaitLoaded(UNITS);
    }

    /** How many revenues of VIDEO_1 the mediation has taken from MAX (it logs each as it takes it). */
    private static long video1Paid() {
        return ShadowLog.getLogsForTag("Admon").stream().filter(l -> l.msg.endsWith("Ad Revenue Paid - VIDEO_1")).count();
    }

    @Test
    public void watchedRewardedVideoIsGrantedAndItsRevenueReported() throws Exception {
        // The history keeps one impression of a kind per second: this one must not fall in the second of a test before.
        long second = MediationUtil.INSTANCE.getCurrentTimestamp();
        UnityGame.waitFor(() -> MediationUtil.INSTANCE.getCurrentTimestamp() > second);
        HistoricalClient history = AdmonMediation.Companion.getInstance().getFeatureController().getHistoricalClient();
        Pair<Integer, Double> rows = UnityGame.blocking(c -> history.getImpsRevenueSumForAdType(3, 1000, 3, 1, c));
        long grants = RewardedSession.tracked(activity, GRANT);

        RewardedSession.idle();
        long paid = video1Paid();
        assertTrue(unity.showRewardedVideo());
        // The SDK shows the ad, then pays (each queued on the main thread); the user watches 5 s and closes it.
        UnityGame.runUntil(() -> video1Paid() > paid);
        UnityGame.waitFor(() -> game.received.stream().anyMatch(r -> r.startsWith("onAdRevenuePaid ")));
        UnityGame.waitFor(() -> video1.getAdTimeSinceView() >= 5);
        assertTrue(game.received.stream().noneMatch(r -> r.startsWith("onRewardedVideoAdHidden")));
        RewardedSession.idle();

        assertEquals("onRewardedVideoAdHidden true", game.await("onRewardedVideoAdHidden"));
        assertTrue(game.received.contains("onRewardedVideoAdDisplayed"));
        assertEquals("rvAfterRewardData {\"rvAfterPopup\":true,\"rvAfterPopupType\":3}", game.await("rvAfterRewardData"));
        assertEquals("onAdRevenuePaid VIDEO_1 rv-1a AppLovin rv-1a 0.000000000000 REWARDED", game.await("onAdRevenuePaid"));
        RewardedSession.awaitTracked(activity, GRANT, grants);
        // ILRD: network placement, placement, ad unit, network.screen, creative id, and the revenue for want of an
        // encrypted CPM.
        String ilrd = UnityGame.awaitTracked(activity, "max_ilrd:rv-1a:VIDEO_1:rv-1a:AppLovin.");
        assertTrue(ilrd, ilrd.endsWith("::0.0"));
        // The impression's row in admonData.db: w2e slot, MAX source.
        UnityGame.await(() -> {
            try {
                Pair<Integer, Double> now = UnityGame.blocking(c -> history.getImpsRevenueSumForAdType(3, 1000, 3, 1, c));
                return now.getFirst() == rows.getFirst() + 1;
            } catch (InterruptedException e) {
                return false;
            }
        });
    }

    @Test
    public void rewardedVideoClosedAtOnceIsNotGranted() throws Exception {
        RewardedSession.idle();
        assertTrue(unity.showRewardedVideo());
        RewardedSession.idle();

        // The SDK's reward came, but the ad was closed within 5 s.
        assertEquals("onRewardedVideoAdHidden false", game.await("onRewardedVideoAdHidden"));
        // The closed unit loads again for the next show.
        UnityGame.await(() -> AdmonMediation.Companion.getInstance().getMediation().isRewardedVideoAvailable(false));
    }

    @Test
    public void closeTheSdkHasNotSentIsReportedOnResumeAndOnlyOnce() throws Exception {
        RewardedSession.idle();
        assertTrue(unity.showRewardedVideo());
        UnityGame.runUntil(() -> !video1.getLoaded());
        // The game comes back before the SDK's reward and close: the resume closes the ad, without a reward.
        unity.onAppPause();
        unity.onAppResume(true);
        UnityGame.waitFor(() -> game.received.contains("onRewardedVideoAdHidden false"));

        // The SDK's late reward and close, then the reload that follows the close.
        long availability = game.received.stream().filter(r -> r.startsWith("onAdAvailabilityChanged")).count();
        RewardedSession.idle();
        UnityGame.await(() -> game.received.stream().filter(r -> r.startsWith("onAdAvailabilityChanged")).count() > availability);
        assertEquals(1, game.received.stream().filter(r -> r.startsWith("onRewardedVideoAdHidden")).count());
    }

    @Test
    public void apsBidsGoWithTheFirstLoadsOfTheEligibleFormats() throws Exception {
        // Eligible by the session's variants: banner 0, interstitial 1, video 1. Only INTERSTITIAL and VIDEO_1 bid.
        assertTrue(RewardedSession.localExtra(MaxRewardedAd.getInstance("rv-1a", activity), "amazon_ad_response") instanceof DTBAdResponse);
        assertNull(RewardedSession.localExtra(MaxRewardedAd.getInstance("rv-1b", activity), "amazon_ad_response"));
        Object interstitial = adObject(AndroidMaxInterstitials.INSTANCE, "it-1");
        assertTrue(RewardedSession.localExtra(interstitial, "amazon_ad_response") instanceof DTBAdResponse);
        assertNull(RewardedSession.localExtra(adObject(AndroidMaxInterstitials.INSTANCE, "rvb-1"), "amazon_ad_response"));

        // The banner bids too (on each of its loads).
        unity.showBanner();
        UnityGame.await(() -> {
            try {
                Object banner = adObject(AndroidMaxBanners.INSTANCE, "bn-0");
                return banner != null && RewardedSession.localExtra(banner, "amazon_ad_response") instanceof DTBAdResponse;
            } catch (Exception e) {
                return false;
            }
        });
        unity.hideBanner();
    }

    /** The MAX ad object the platform object keeps for the ad unit id. */
    private static Object adObject(Object platform, String adUnitId) throws Exception {
        for (String name : new String[] {"adUnitIdToAdObjMap", "adUnitIdToViewMap"}) {
            try {
                Field field = platform.getClass().getDeclaredField(name);
                field.setAccessible(true);
                return ((Map<?, ?>) field.get(platform)).get(adUnitId);
            } catch (NoSuchFieldException e) {
                // the other form
            }
        }
        throw new AssertionError("no ad objects in " + platform);
    }
}
