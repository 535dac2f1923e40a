package in.mellavo.admon.feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.applovin.sdk.AppLovinSdk;

import in.mellavo.admon.AdmonMediation;
import in.mellavo.admon.Mediation;
import in.mellavo.admon.data.MediationData;
import in.mellavo.admon.feature.forceClose.ForceClose;
import in.mellavo.admon.unity.GameConfigProxy;
import in.mellavo.admon.unity.UnityAdmonMediation;
import in.mellavo.admon.unity.UnityGame;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Iterator;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;
import zalsalor.CUnityPlayerActivity;

/**
 * A20 ad features of a non-paying player, as the game's config turns them on: force close, limited ad types, memory
 * and sound tracking, UID2, word master, RV after reward, ad surfacing, banner request tracking and IT availability.
 * This class gets its own Robolectric sandbox (the extra instrumented package only sets it apart), so the mediation
 * starts here with this config.
 */
@Config(instrumentedPackages = "in.mellavo.admon.feature.test.ads")
@RunWith(RobolectricTestRunner.class)
public class AdFeaturesTest {

    private static final GameConfigProxy CONFIG = new GameConfigProxy() {
        @Override public String userEmail() { return " Some.One+ads@gmail.com"; }
    };
    static {
        // switch:payer_nonpayer:cohort buckets:seconds:networks:rv in it:rv in it seconds
        CONFIG.features.add("ForceClose");
        CONFIG.runtime.put("admon_force_close_inter_set1", "1:1_1:0:1:all:0:1");
        CONFIG.runtime.put("admon_force_close_inter_set2", "1:1_1:0:1:all:0:1");
        CONFIG.experiments.put("admon_inter_force_close", 1);
        CONFIG.features.add("LimitedAdTypesInit");
        for (String key : new String[] {"admon_limited_ad_types_init_var1", "admon_limited_ad_types_init_var2",
                "admon_limited_ad_types_init_country_var1", "admon_limited_ad_types_init_country_var2"}) {
            CONFIG.runtime.put(key, "7:1_2_3_4:30:2:3_3_3_3:5_5_5_5:1:1");
        }
        CONFIG.experiments.put("admon_limited_ad_types_init", 1);
        CONFIG.features.add("MemoryTracking");
        CONFIG.runtime.put("amtus", "1:1");
        CONFIG.experiments.put("admon_memory_tracking", 1);
        CONFIG.features.add("SoundTracking");
        CONFIG.experiments.put("admon_sound_tracking", 1);
        CONFIG.runtime.put("admon_banner_request_tracking_fraction", "1");
        CONFIG.features.add("UIDIntegration");
        CONFIG.runtime.put("admon_uid_integration_var1", "al|im|mf|od:0");
        CONFIG.runtime.put("admon_uid_integration_var2", "al:0");
        CONFIG.experiments.put("admon_uid_integration", 1);
        CONFIG.features.add("WordMasterWithAds");
        CONFIG.experiments.put("admon_word_master", 1);
        // payer_nonpayer min days (gate, double, auto trigger off), clears-per-day buckets, tiles per bucket
        CONFIG.runtime.put("admon_word_master_var1", "0_0:0_0:-1_-1:0^0:5_3^4_2:6^8:1^1");
        // meter popup: day 0, everyone, 7 days, ratio 100, multipliers, speed, 2 a day, ui 1, gap 1 puzzle;
        // button only off; cross delay 3 s, button close, day 0, everyone; animations on
        CONFIG.features.add("RVAfterReward");
        CONFIG.runtime.put("aw2e_multi_bonus_var1", "0:1_1:7:100:1.5^2^3:0.3:2:1:1:1:0:0_0:3:1:0:1_1:1:1");
        CONFIG.runtime.put("aw2e_multi_bonus_var2", "0:1_1:7:100:2^3:0.3:2:1:1:1:0:0_0:3:1:0:1_1:1:1");
        CONFIG.experiments.put("admon_w2e_multi_bonus", 1);
        CONFIG.features.add("AdSurfacingBanner");
        CONFIG.runtime.put("banner_surfacing_var1", "12");
        CONFIG.experiments.put("admon_banner_surfacing", 1);
        CONFIG.features.add("AdSurfacingInterstitial");
        CONFIG.runtime.put("interstitial_surfacing_var1", "5:3_6:2:30");
        CONFIG.runtime.put("interstitial_surfacing_var2", "6:3_6:2:45");
        CONFIG.experiments.put("admon_inter_surfacing", 1);
    }

    /** The session JSON Unity got at the start, and the game's activity (a new one each test). */
    private static JSONObject session;
    private static Activity activity;

    private UnityGame game;
    private UnityAdmonMediation unity;
    private Mediation mediation;

    @Before
    public void start() throws Exception {
        activity = UnityGame.nextActivity(activity);
        game = UnityGame.start(activity, CONFIG);
        if (session == null) {
            session = new JSONObject(game.await("onInitialized ").substring("onInitialized ".length()));
            // The start's UID2 exchange answers on the main looper, which Robolectric clears after each test.
            UnityGame.awaitTracked(activity, "ad_tracking_id:uid:advertising_token::success::");
        }
        unity = UnityAdmonMediation.Companion.getInstance();
        mediation = AdmonMediation.Companion.getInstance().getMediation();
    }

    /** Waits without running the main looper, so posted ad callbacks stay queued; fails after 10 s. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(10);
        }
    }

    private void awaitTrackedMatching(String regex) throws InterruptedException {
        UnityGame.await(() -> {
            try {
                return UnityGame.tracked(activity).stream().anyMatch(e -> e.matches(regex));
            } catch (Exception e) {
                return false;
            }
        });
    }

    /** Shows an interstitial and runs the ad network's answers one at a time, up to the one that puts it on screen. */
    private void showInterstitialAndKeepItOpen() throws Exception {
        UnityGame.await(() -> mediation.isInterstitialAvailable(false));
        MediationData data = mediation.getMediationData();
        unity.setScreenAfterAppPause("");
        assertTrue(unity.showInterstitial());
        for (int i = 0; i < 100 && !data.getScreenAfterAppPause().equals("IT"); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals("IT", data.getScreenAfterAppPause());
    }

    @Test
    public void sessionDataCarriesSurfacingPopupAndWordMasterSettings() throws Exception {
        assertEquals(12, session.getJSONObject("asb").getInt("bsp"));
        // The interstitial surfacing values travel in the object that holds itsp.
        JSONObject interstitial = null;
        for (Iterator<String> keys = session.keys(); keys.hasNext(); ) {
            JSONObject value = session.optJSONObject(keys.next());
            if (value != null && value.has("itsp")) interstitial = value;
        }
        assertNotNull(interstitial);
        assertEquals(5, interstitial.getInt("itsp"));
        assertEquals("30", interstitial.getString("itcd"));

        JSONObject rvAfterReward = session.getJSONObject("rvAfterReward");
        assertEquals("[1.5,2,3]", rvAfterReward.getJSONArray("rvAfterRewardMultipliers").toString());
        assertEquals(3, rvAfterReward.getInt("rvAfterCrossDelay"));
        assertEquals(1, rvAfterReward.getInt("rvAfterOnlyButtonClose"));

        // First session of the day of a non-payer with no clears yet: bucket 0, sorted tiles, auto trigger off.
        JSONObject wordMaster = session.getJSONObject("wordMasterWithAds");
        assertEquals("[2,4]", wordMaster.getJSONArray("gtn").toString());
        assertEquals("[8]", wordMaster.getJSONArray("drtn").toString());
        assertFalse(wordMaster.has("attn"));
        UnityGame.awaitTracked(activity, "ad_tracking_max:word_master:eligibility:2@4:8:0.0@0:");
    }

    @Test
    public void trackingFeaturesReportMemorySoundBannerRequestsAndInterstitialAvailability() throws Exception {
        UnityGame.awaitTracked(activity, "ad_tracking_max:memory_tracking_session_start:");
        // Banner request tracking fraction 1: every banner request is tracked.
        UnityGame.awaitTracked(activity, "ad_tracking_max:banner:request:");
        // The crash-phase runtime does not parse, so limited ad types stays off and says so.
        UnityGame.awaitTracked(activity,
                "ad_crashes_bounce:feature_eligibility:selective_de_init::Mismatch-in-runtime-values::0@");

        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, max / 2, 0);
        UnityGame.await(() -> mediation.isInterstitialAvailable(false));
        assertTrue(unity.showInterstitial());
        UnityGame.awaitTracked(activity, "ad_tracking_max:interstitial:sound_tracking:start:" + (max / 2 * 100 / max) + ":");
        awaitTrackedMatching("ad_tracking_max:memory_tracking:[^:]*:[^:]*:INTERSTITIAL@[^:]*:view:.*");

        // An ad opportunity in cool-down still reports that an interstitial is ready.
        UnityGame.await(() -> mediation.isInterstitialAvailable(false));
        unity.onAction("{\"action\":\"adOpportunity\",\"coolDownStatus\":true,\"adType\":\"INTERSTITIAL\"}");
        awaitTrackedMatching("ad_tracking_max:interstitial:puzzle_clear:[^:]*:available@true@true:.*");
    }

    @Test
    public void forceCloseBringsTheGameBackOverAnInterstitialLeftOpenWhilePaused() throws Exception {
        ForceClose forceClose = AdmonMediation.Companion.getInstance().getFeatureController().forceCloseOf();

        // The game is paused behind the ad and the ad stays open past its 1 s.
        showInterstitialAndKeepItOpen();
        unity.onAppPause();
        waitFor(forceClose::didForceCloseAd);
        shadowOf(Looper.getMainLooper()).idle();
        Intent back = shadowOf(activity).getNextStartedActivity();
        assertEquals(CUnityPlayerActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP,
                back.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        UnityGame.awaitTracked(activity, "ad_tracking_max:interstitial:close::true@");
        unity.onAppResume(true);

        // The game comes back before the time: the pending close is dropped.
        showInterstitialAndKeepItOpen();
        unity.onAppPause();
        unity.onAppResume(true);
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void uidTokenMadeFromTheEmailHashGoesToTheAdNetworks() throws Exception {
        UnityGame.awaitTracked(activity, "ad_tracking_id:uid:advertising_token::success::");
        // The operator gets the hash of the normalized address: trimmed, lower case, no dots or +tag for Gmail.
        String expectedHash = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256")
                .digest("someone@gmail.com".getBytes(StandardCharsets.UTF_8)));
        StubServer.Request generate = StubServer.received().stream()
                .filter(r -> r.path.equals("/v2/token/client-generate")).findFirst().get();
        assertEquals("prod.uid.example", generate.host);
        assertEquals(expectedHash, new JSONObject(generate.body).getString("email_hash"));
        String token = AdmonMediation.Companion.getInstance().getFeatureController().getFeaturePlatform().getUIDToken();
        assertFalse(token.isEmpty());

        // The next ad request hands the token to AppLovin.
        UnityGame.await(() -> mediation.isInterstitialAvailable(false));
        assertTrue(unity.showInterstitial());
        UnityGame.await(() -> token.equals(appLovinExtraParameters().get("uid2_token")));
    }

    @SuppressWarnings("unchecked")
    private Map<String, String> appLovinExtraParameters() {
        try {
            Object settings = AppLovinSdk.getInstance(activity).getSettings();
            Field field = settings.getClass().getDeclaredField("extraParameters");
            field.setAccessible(true);
            return (Map<String, String>) field.get(settings);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void rvAfterRewardPopupFollowsItsPuzzleGapAndDailyLimit() throws Exception {
        MediationData data = mediation.getMediationData();
        assertEquals("{\"rvAfterPopup\":true,\"rvAfterPopupType\":1}", showRewardedVideo());
        // The player takes the popup's offer; the next reward within the gap gets no popup.
        dismissPopupWithW2e(data, 1);
        assertEquals("{\"rvAfterPopup\":false,\"rvAfterPopupType\":-1}", showRewardedVideo());

        // Gap 1 puzzle: two clears later the popup is back, until the second offer taken ends the day's.
        clearPuzzles(data, 2);
        assertEquals("{\"rvAfterPopup\":true,\"rvAfterPopupType\":1}", showRewardedVideo());
        dismissPopupWithW2e(data, 2);
        clearPuzzles(data, 2);
        assertEquals("{\"rvAfterPopup\":false,\"rvAfterPopupType\":-1}", showRewardedVideo());
    }

    private String showRewardedVideo() throws Exception {
        UnityGame.await(() -> mediation.isRewardedVideoAvailable(false));
        int before = game.received.size();
        assertTrue(unity.showRewardedVideo());
        UnityGame.await(() -> game.received.subList(before, game.received.size()).stream()
                .anyMatch(r -> r.startsWith("rvAfterRewardData ")));
        return game.received.subList(before, game.received.size()).stream()
                .filter(r -> r.startsWith("rvAfterRewardData ")).findFirst().get().substring("rvAfterRewardData ".length());
    }

    private void dismissPopupWithW2e(MediationData data, int taken) throws Exception {
        unity.onAction("{\"action\":\"onPopupDismissed\",\"popup\":\"rvAfterReward\",\"dismissAction\":\"w2e_trigger\"}");
        UnityGame.await(() -> data.getNumW2eDoneFromPopupForDay() == taken);
    }

    private void clearPuzzles(MediationData data, int count) throws Exception {
        for (int i = 0; i < count; i++) {
            int gap = data.getPopupShownPuzzleGap();
            unity.onAction("{\"action\":\"onPuzzleClear\",\"puzzleType\":\"main\",\"puzzleTime\":60}");
            UnityGame.await(() -> data.getPopupShownPuzzleGap() == Math.max(gap - 1, 0));
        }
    }
}
