package in.mellavo.admon.mediation.max;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.applovin.mediation.ads.MaxAdView;

import in.mellavo.admon.AdmonMediation;
import in.mellavo.admon.AdmonMediationSettings;
import in.mellavo.admon.feature.DataBaseHelper;
import in.mellavo.admon.unity.GameConfigProxy;
import in.mellavo.admon.unity.UnityAdmonConfig;
import in.mellavo.admon.unity.UnityAdmonMediation;
import in.mellavo.admon.unity.UnityGame;
import in.mellavo.admon.util.MediationUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

import stubserver.StubServer;
import zalsalor.CUnityPlayerActivity;

/**
 * A MAX-alone session as the game starts it: the config a previous session cached (the config server has none for
 * the run), then the game's start calls with {@link #CONFIG}. Each test class that uses it runs in its own sandbox,
 * where the mediation starts once.
 */
final class MaxSession {
    private MaxSession() {
    }

    /** The game's config: {@link GameConfigProxy} with the DT build flags and the install time a test may set. */
    static final class GameConfig extends GameConfigProxy {
        boolean dtBuild;
        int dtBuildNumber;
        long installTimestamp = 1_700_000_000L;

        @Override public boolean dtBuild() { return dtBuild; }
        @Override public int dtBuildNumber() { return dtBuildNumber; }
        @Override public long installTimestamp() { return installTimestamp; }
    }

    static final GameConfig CONFIG = new GameConfig();

    /** The cached config for client 0 (Android) with the given maxAds entry, e.g. {"banners":[...],...}. */
    static String config(String androidMaxAds) {
        return "{\"version\":3,\"publicationDate\":\"2024-05-01\",\"maxAds\":[" + androidMaxAds + "]}";
    }

    /** One variant 0 per format, one ad unit each. */
    static final String PLAIN = config("{\"banners\":[{\"buildNum\":0,\"d\":[\"bn-0\"]}],"
            + "\"interstitials\":[{\"buildNum\":0,\"d\":{\"it\":[\"it-0\"],\"rvb\":[\"rvb-0\"]}}],"
            + "\"videos\":[{\"buildNum\":0,\"d\":[\"rv-0\"]}],"
            + "\"appOpen\":[{\"buildNum\":0,\"d\":[\"ao-0\"]}]}");

    static Activity activity() {
        return Robolectric.buildActivity(CUnityPlayerActivity.class).setup().get();
    }

    /**
     * Writes the cached config, hands the activity over, registers the game's listeners and, the first time,
     * initializes with {@link #CONFIG}; waits until started.
     */
    static UnityGame start(Activity activity, String cachedConfig) throws Exception {
        UnityGame game = begin(activity, cachedConfig);
        UnityGame.await(() -> AdmonMediation.Companion.getInstance().isInitialized());
        return game;
    }

    /**
     * As {@link #start}, but the main thread stays still: the start returns before MAX's answer to its
     * initialization (due on the main thread) has run.
     */
    static UnityGame startBeforeMaxAnswers(Activity activity, String cachedConfig) throws Exception {
        UnityGame game = begin(activity, cachedConfig);
        UnityGame.waitFor(() -> AdmonMediation.Companion.getInstance().isInitialized());
        return game;
    }

    private static UnityGame begin(Activity activity, String cachedConfig) throws Exception {
        StubServer.start();
        File cached = new File(activity.getFilesDir(), "admon/10-prod-config.json");
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), cachedConfig.getBytes(StandardCharsets.UTF_8));
        UnityGame game = new UnityGame();
        AdmonMediationSettings.Companion.setActivity(activity);
        UnityAdmonMediation unity = UnityAdmonMediation.Companion.getInstance();
        unity.setCallbacks(game, game, game);
        if (!AdmonMediation.Companion.getInstance().isInitialized()) unity.initialize(new UnityAdmonConfig(CONFIG));
        return game;
    }

    /**
     * What yesterday's session left in the mediation's history (admonData.db): banner impressions and clicks.
     * Call before the start.
     */
    static void bannerHistoryOfYesterday(Activity activity, long impressions, long clicks) {
        AdmonMediationSettings.Companion.setActivity(activity);
        DataBaseHelper history = DataBaseHelper.Companion.getInstance();
        history.primitiveSettings.putString("FLUTTER_MIGRATION_STATUS_v2", "1");
        history.database.getAggregatedImpressionDataQueries().insert(0.001 * impressions, impressions, clicks,
                MediationUtil.INSTANCE.getDMinusNthDayMidnightTimestamp(1L), 2L, 2L, 1L, "BANNER");
    }

    /** Runs the main looper for about the given real time (the SDK stand-ins and the code's timers run meanwhile). */
    static void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    /** The banner views in the activity's content view. */
    static List<MaxAdView> banners(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        List<MaxAdView> banners = new ArrayList<>();
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            if (child instanceof MaxAdView) banners.add((MaxAdView) child);
        }
        return banners;
    }

    /** The banner view of the placement, or null. */
    static MaxAdView banner(Activity activity, String placement) {
        for (MaxAdView banner : banners(activity)) if (placement.equals(banner.getPlacement())) return banner;
        return null;
    }

    /** Waits until an event ("k:p:c:o:f:g:s") matching the regular expression has been tracked. */
    static void awaitTracked(Activity activity, String regex) throws InterruptedException {
        UnityGame.await(() -> {
            try {
                return UnityGame.tracked(activity).stream().anyMatch(e -> e.matches(regex));
            } catch (Exception e) {
                return false;
            }
        });
    }
}
