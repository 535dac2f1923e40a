package in.mellavo.admon.feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.applovin.sdk.AppLovinSdk;

import in.mellavo.admon.AdmonMediation;
import in.mellavo.admon.Mediation;
import in.mellavo.admon.data.MediationData;
import in.mellavo.admon.unity.GameConfigProxy;
import in.mellavo.admon.unity.UnityAdmonMediation;
import in.mellavo.admon.unity.UnityGame;

import org.json.JSONObject;
import org.junit.Before;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Ad features of a non-paying player, as the game's config turns them on: force close, limited ad types, memory
 * and sound tracking, UID2, word master, RV after reward, ad surfacing, banner request tracking and IT availability.
 * This class gets its own Robolectric sandbox (the extra instrumented package only sets it apart), so the mediation
 * starts here with this config. Each test is its own class (so its own JVM and a fresh start): Robolectric clears
 * the main looper between tests, dropping the ad reloads a test before left queued.
 */
public abstract class AdFeatures {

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
    static JSONObject session;
    static Activity activity;

    UnityGame game;
    UnityAdmonMediation unity;
    Mediation mediation;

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

    void awaitTrackedMatching(String regex) throws InterruptedException {
        UnityGame.await(() -> {
            try {
                return UnityGame.tracked(activity).stream().anyMatch(e -> e.matches(regex));
            } catch (Exception e) {
                return false;
            }
        });
    }

    /** Shows an interstitial and runs the ad network's answers one at a time, up to the one that puts it on screen. */
    void showInterstitialAndKeepItOpen() throws Exception {
        UnityGame.await(() -> mediation.isInterstitialAvailable(false));
        MediationData data = mediation.getMediationData();
        unity.setScreenAfterAppPause("");
        assertTrue(unity.showInterstitial());
        for (int i = 0; i < 100 && !data.getScreenAfterAppPause().equals("IT"); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals("IT", data.getScreenAfterAppPause());
    }

    @SuppressWarnings("unchecked")
    Map<String, String> appLovinExtraParameters() {
        try {
            Object settings = AppLovinSdk.getInstance(activity).getSettings();
            Field field = settings.getClass().getDeclaredField("extraParameters");
            field.setAccessible(true);
            return (Map<String, String>) field.get(settings);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    String showRewardedVideo() throws Exception {
        UnityGame.await(() -> mediation.isRewardedVideoAvailable(false));
        int before = game.received.size();
        assertTrue(unity.showRewardedVideo());
        UnityGame.await(() -> game.received.subList(before, game.received.size()).stream()
                .anyMatch(r -> r.startsWith("rvAfterRewardData ")));
        return game.received.subList(before, game.received.size()).stream()
                .filter(r -> r.startsWith("rvAfterRewardData ")).findFirst().get().substring("rvAfterRewardData ".length());
    }

    void dismissPopupWithW2e(MediationData data, int taken) throws Exception {
        unity.onAction("{\"action\":\"onPopupDismissed\",\"popup\":\"rvAfterReward\",\"dismissAction\":\"w2e_trigger\"}");
        UnityGame.await(() -> data.getNumW2eDoneFromPopupForDay() == taken);
    }

    void clearPuzzles(MediationData data, int count) throws Exception {
        for (int i = 0; i < count; i++) {
            int gap = data.getPopupShownPuzzleGap();
            unity.onAction("{\"action\":\"onPuzzleClear\",\"puzzleType\":\"main\",\"puzzleTime\":60}");
            UnityGame.await(() -> data.getPopupShownPuzzleGap() == Math.max(gap - 1, 0));
        }
    }
}
