package in.mellavo.admon.multiMediation;

import static in.mellavo.admon.multiMediation.MultiMediationGame.awaitEvent;
import static in.mellavo.admon.multiMediation.MultiMediationGame.onUnityThread;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.google.android.gms.ads.AdView;

import in.mellavo.admon.AdmonMediation;
import in.mellavo.admon.adSources.admob.AdmobFunctionality;
import in.mellavo.admon.feature.DataBaseHelper;
import in.mellavo.admon.multiMediation.adTypeModels.BannerModel;
import in.mellavo.admon.unity.UnityAdmonMediation;
import in.mellavo.admon.unity.UnityGame;
import in.mellavo.admon.util.MediationUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import stubserver.StubServer;
import zalsalor.CUnityPlayerActivity;

/**
 * Multi-mediation (AdMob first, then MAX) and its consent, banner, interstitial, rewarded and
 * revenue paths, as Unity calls them. The class has its own Robolectric sandbox (the extra instrumented package only
 * sets it apart), so the mediation starts fresh here, once, without consent and with the game's runtimes for banner,
 * interstitial and rewarded caching; all tests share that start and its activity.
 */
@Config(instrumentedPackages = "in.mellavo.admon.multiMediation.mm")
@RunWith(RobolectricTestRunner.class)
public class MultiMediationTest {

    /**
     * The runtime's ad-unit table: a banner with two ceiling units, and a second banner; MXIT1's id is blank, so its
     * loads fail.
     */
    private static final String STORED_TABLE = "{\"bn\":[{\"d\":{\"ver\":\"0\",\"banner\":{\"AMBN0\":{\"d\":\"am-bn-0\","
            + "\"fl\":[\"am-bn-c1:1.0\",\"am-bn-c2:3.0\"]},\"AMBN1\":{\"d\":\"am-bn-1\"}}}}],"
            + "\"it\":[{\"d\":{\"ver\":\"0\",\"inter\":{\"AMIT0\":{\"d\":\"am-it-0\"},\"MXIT0\":{\"d\":\"mx-it-0\"},"
            + "\"MXIT1\":{\"d\":\" \"}}}}],"
            + "\"rv\":[{\"d\":{\"ver\":\"0\",\"video\":{\"AMRV0\":{\"d\":\"am-rv-0\"},\"MXRV0\":{\"d\":\"mx-rv-0\"}}}}]}";
    /** What the runtime host serves now: the same units, and an app-open table for the next session. */
    private static final String SERVED_TABLE = STORED_TABLE.substring(0, STORED_TABLE.length() - 1)
            + ",\"ao\":[{\"d\":{\"ver\":\"0\",\"appopen\":{\"AMAO0\":{\"d\":\"am-ao-0\"}}}}]}";

    private static Activity activity;
    private UnityGame game;
    private UnityAdmonMediation unity;

    @Before
    public void start() throws Exception {
        if (activity == null) {
            UnityGame.CONFIG.features.add("MultiMediation");
            UnityGame.CONFIG.consent = false;
            UnityGame.CONFIG.experiments.put("admon_multi_mediation_v2", 1);
            UnityGame.CONFIG.runtime.put("admon_multimed_var1", "AM_MX::-1:0:-1");
            // Caching sets of variant 0, 1 s apart: banner showing the earliest loaded, with price ceiling (5 imps,
            // ceil 1.5x/1.2x, floor 0.5x), interstitial (AdMob first) and rewarded (MAX first) with load buckets 0/2
            // and their floor multipliers.
            UnityGame.CONFIG.runtime.put("admon_multi_banner_set1", "0:0_0:AMBN0:1:1:30:30:-1::0_5::1.5_1.2:0.5_0.5::10");
            UnityGame.CONFIG.runtime.put("admon_multi_inter_set1",
                    "0:0_0:AMIT0_MXIT0_MXIT1:1:0_2:1.0_0.5@1.2_0.8:1_1:0.6:2_2:1:0.5:0.6:0:::::1_1");
            UnityGame.CONFIG.runtime.put("admon_multi_w2e_set1", "0:0_0:MXRV0_AMRV0:1:0_2:1.0_0.5@1.2_0.8:0.5_0.5:0.6:2_2:0");
            activity = Robolectric.buildActivity(CUnityPlayerActivity.class).setup().get();
            MultiMediationGame.writeOldHistory(activity, "{\"interstitialCPMs\":[2.0,2.0,2.0,2.0,2.0,2.0],"
                    + "\"rewardedVideoCPMs\":[4.0,4.0,4.0,4.0,4.0,4.0],\"bannerCPMs\":[1.0,1.0,1.0,1.0,1.0,1.0]}");
            MultiMediationGame.writeStoredAdUnitTable(activity, STORED_TABLE);
            StubServer.start();
            StubServer.putFile("runtime.example", "/ps_core_web/runtime/10/prod/runtime.json",
                    ("{\"psg\":" + SERVED_TABLE + ",\"other\":{}}").getBytes(StandardCharsets.UTF_8));
        }
        boolean first = !AdmonMediation.Companion.getInstance().isInitialized();
        // At the first start the device reports no free memory until AMIT0 has loaded: the interstitial units after
        // it wait for 500 MB, so their floors follow the loaded AMIT0.
        if (!first) MultiMediationGame.setFreeMemory(activity, 2048);
        game = UnityGame.start(activity);
        unity = UnityAdmonMediation.Companion.getInstance();
        if (first) {
            awaitEvent(activity, "ad_tracking_admon_admob:interstitial:load:", ":am-it-0@");
            MultiMediationGame.setFreeMemory(activity, 2048);
            // Robolectric clears the main looper between tests, so the start-up's loads (the controllers report
            // their units once all are initialized), MXIT1's first retries and the rewarded units' loads (MXRV0 first,
            // then AMRV0 with a floor from the loaded MXRV0) happen here, in one test's time.
            awaitEvent(activity, "ad_tracking_admon::placement_type_info:");
            awaitEvent(activity, "ad_tracking_admon_max:interstitial:request:", ":retry_request@other_multiplier@no_floor@");
            awaitEvent(activity, "ad_tracking_admon_max:w2e:load:", ":mx-rv-0@");
            awaitEvent(activity, "ad_tracking_admon_admob:w2e:load:", ":am-rv-0@");
        }
    }

    @Test
    public void startStoresTheServedAdUnitTableStartsAdmobAndMaxAndLoadsWithFloorsAndCeiling() throws Exception {
        assertEquals("1", DataBaseHelper.Companion.getFromSettings("multi_mediation_flag"));
        // The served table is stored for the next session, its "psg" part only.
        UnityGame.await(() -> {
            try {
                return MultiMediationGame.storedAdUnitTable(activity).equals(SERVED_TABLE);
            } catch (Exception e) {
                return false;
            }
        });
        // AdMob starts first; MAX starts when its first unit is initialized.
        awaitEvent(activity, "ad_tracking_admon::init_callback::1:MAX~true@IS~false@ADMOB~true");
        // Floors from the migrated history (2.0 CPM): AdMob's first unit at 1.0x of it, MAX's next one at 0.5x of
        // the loaded AdMob unit; MAX's stand-in fills at the floor.
        awaitEvent(activity, "ad_tracking_admon_admob:interstitial:request:",
                ":initial_request@other_multiplier@floor_multiplier_1@1.0@2.0@", ":am-it-0@");
        awaitEvent(activity, "ad_tracking_admon_max:interstitial:request:",
                ":initial_request@other_multiplier@floor_multiplier_2@0.5@1.0@", ":mx-it-0@");
        awaitEvent(activity, "ad_tracking_admon_max:interstitial:load:", ":AppLovin@1.0:mx-it-0@");
        // The banner's ceiling (1.5x the 1.0 banner average) picks the table's closest higher ceiling unit.
        awaitEvent(activity, "ad_tracking_admon_admob:banner:request:",
                ":initial_request@other_multiplier@floor_multiplier_1@0.5@0.5@ceil_multiplier_1@1.5@1.5@", ":am-bn-c2@");
    }

    @Test
    public void consentOfTheStartAndEachGrantAndRevokeReachMaxAndAdmob() throws Exception {
        // The game started without consent.
        assertFalse(AppLovinPrivacySettings.hasUserConsent(activity));
        assertFalse(AdmobFunctionality.Companion.getUserConsentStatus());
        unity.grantConsent();
        UnityGame.await(() -> AppLovinPrivacySettings.hasUserConsent(activity) && AdmobFunctionality.Companion.getUserConsentStatus());
        unity.revokeConsent();
        UnityGame.await(() -> !AppLovinPrivacySettings.hasUserConsent(activity) && !AdmobFunctionality.Companion.getUserConsentStatus());
    }

    @Test
    public void failedLoadIsRetriedAndLosesItsFloorOverTheBucketCap() {
        // MXIT1's loads failed and the start ran its retries (the retry count ends the field before the reason):
        // retries 1 and 2 are within the bucket's cap of 2 and keep a floor; retry 3 goes without one.
        String request = "ad_tracking_admon_max:interstitial:request:";
        assertTrue(MultiMediationGame.count(activity, "ad_tracking_admon_max:interstitial:load_fail:", "Invalid-ad-unit-id@:-.MXIT1") > 0);
        assertTrue(MultiMediationGame.count(activity, request, "@2:retry_request@other_multiplier@floor_multiplier_") > 0);
        assertTrue(MultiMediationGame.count(activity, request, "@3:retry_request@other_multiplier@no_floor@") > 0);
    }

    @Test
    public void bannerShowsTheCeilingUnitAndHides() throws Exception {
        awaitEvent(activity, "ad_tracking_admon_admob:banner:load:", ":am-bn-c2@");
        // A second banner that loads later (load times are whole seconds) does not take the first one's place.
        long firstLoaded = MediationUtil.INSTANCE.getCurrentTimestamp();
        UnityGame.await(() -> MediationUtil.INSTANCE.getCurrentTimestamp() > firstLoaded);
        BannerModel banners = MultiMediationDecisionMaker.Companion.instanceOf().bannerAdModelOf();
        assertTrue(onUnityThread(() -> {
            try {
                return UnityGame.<Boolean>blocking(c -> banners.initAdUnit("AMBN1", 1, c));
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }));
        awaitEvent(activity, "ad_tracking_admon_admob:banner:load:", ":am-bn-1@");
        onUnityThread(unity::showBanner);
        ViewGroup container = ((ViewGroup) activity.findViewById(android.R.id.content))
                .findViewWithTag("admob_banner_container");
        AdView banner = (AdView) container.getChildAt(0);
        UnityGame.await(() -> container.getVisibility() == View.VISIBLE && banner.getVisibility() == View.VISIBLE);
        assertEquals("am-bn-c2", banner.getAdUnitId());
        assertTrue(awaitEvent(activity, "ad_tracking_admon_admob:banner:view_request:").endsWith(":am-bn-c2@AMBN0~0.5"));
        awaitEvent(activity, "admob_ilrd:am-bn-c2:banner:am-bn-c2:AdMob.:");

        assertTrue(onUnityThread(unity::hideBanner));
        UnityGame.await(() -> banner.getVisibility() == View.GONE);
        awaitEvent(activity, "ad_tracking_admon_admob:banner:hidden:");
    }

    @Test
    public void interstitialShowsTheHighestLoadedUnitThenReloadsIt() throws Exception {
        // AMIT0 filled at 2.0 (its floor), MXIT0 at 1.0.
        awaitEvent(activity, "ad_tracking_admon_max:interstitial:load:", ":mx-it-0@");
        String request = "ad_tracking_admon_admob:interstitial:request:";
        long reloads = MultiMediationGame.count(activity, request, ":view@");

        assertTrue(onUnityThread(unity::showInterstitial));
        game.await("onInterstitialAdHidden");
        assertEquals("onAdRevenuePaid AMIT0 am-it-0 AdMob am-it-0 0.002 ", game.await("onAdRevenuePaid AMIT0 "));
        game.await("onInterstitialAdDisplayed");
        awaitEvent(activity, "admob_ilrd:am-it-0:interstitial:am-it-0:AdMob.:");
        // The shown unit is requested again.
        UnityGame.await(() -> MultiMediationGame.count(activity, request, ":view@") > reloads);
    }

    @Test
    public void rewardedVideoShowsTheHighestLoadedUnitAndAShortViewIsNotGranted() throws Exception {
        // MXRV0 filled at 4.0 (its floor), AMRV0 at 1.0 (floor 0.5x of MXRV0, times AdMob's fix of 0.5).
        assertTrue(onUnityThread(unity::showRewardedVideo));
        game.await("onRewardedVideoAdDisplayed");
        assertEquals("onAdRevenuePaid MXRV0 mx-rv-0 AppLovin mx-rv-0 0.004 REWARDED", game.await("onAdRevenuePaid "));
        game.await("rvAfterRewardData ");
        awaitEvent(activity, "max_ilrd:mx-rv-0:w2e:mx-rv-0:AppLovin.:");
        // The network rewarded the user, but the video closed before 5 s: the game grants nothing.
        awaitEvent(activity, "ad_tracking_admon_max:w2e:grant_approved:");
        assertEquals("onRewardedVideoAdHidden false", game.await("onRewardedVideoAdHidden"));
    }

    @Test
    public void eligibilityFollowsTheRuntimeRules() {
        MultiMediationEligibility eligibility = MultiMediationEligibility.Companion.getInstance();
        int phase = AdmonMediation.Companion.getInstance().getApplicationData().getCurrentPhase();
        try {
            UnityGame.CONFIG.experiments.put("admon_multi_mediation_v2", 0);
            assertFalse("control", eligibility.loadRuntimesAndCheckEligible());
            UnityGame.CONFIG.experiments.put("admon_multi_mediation_v2", 1);
            assertFalse("country off", check(eligibility, "AM_MX::us:0:-1"));
            assertTrue("US only", check(eligibility, "AM_MX::1:0:-1"));
            assertFalse("memory", check(eligibility, "AM_MX::-1:4096:-1"));
            assertFalse("phase", check(eligibility, "AM_MX::-1:0:" + phase));
            // An install-source rule whose day range holds the non-paying user sets the order.
            assertTrue(check(eligibility, "AM_MX:com.android.vending@0_0&0_100000@MX_AM:-1:0:-1"));
            assertEquals(Arrays.asList("MX", "AM"), eligibility.getEligibleMediationList());
            assertEquals("MXIT0", eligibility.getDefaultAdUnitName(1));
        } finally {
            assertTrue(check(eligibility, "AM_MX::-1:0:-1"));
        }
        assertEquals(Arrays.asList("AM", "MX"), eligibility.getEligibleMediationList());
    }

    private static boolean check(MultiMediationEligibility eligibility, String runtime) {
        UnityGame.CONFIG.runtime.put("admon_multimed_var1", runtime);
        return eligibility.loadRuntimesAndCheckEligible();
    }
}
