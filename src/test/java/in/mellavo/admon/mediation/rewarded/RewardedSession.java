package in.mellavo.admon.mediation.rewarded;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.json.JSONObject;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import in.mellavo.admon.AdmonMediation;
import in.mellavo.admon.Mediation;
import in.mellavo.admon.unity.UnityGame;
import in.mellavo.admon.unity.UnityAdmonMediation;

/** Helpers of the rewarded, mid-puzzle and APS tests: the session's cached config, saved counters, waits. */
final class RewardedSession {
    private RewardedSession() {
    }

    /** The MAX config a previous session saved: per variant banner, interstitial (it, rvb), video and app-open units. */
    static void writeCachedConfig(Activity activity) throws Exception {
        File cached = new File(activity.getFilesDir(), "admon/10-prod-config.json");
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), ("{\"version\":3,\"publicationDate\":\"2024-05-01\",\"maxAds\":[{"
                + "\"banners\":[{\"buildNum\":0,\"d\":[\"bn-0\"]}],"
                + "\"interstitials\":[{\"buildNum\":0,\"d\":{\"it\":[\"it-0\"],\"rvb\":[\"rvb-0\"]}},"
                + "{\"buildNum\":0,\"d\":{\"it\":[\"it-1\"],\"rvb\":[\"rvb-1\"]}}],"
                + "\"videos\":[{\"buildNum\":0,\"d\":[\"rv-0a\",\"rv-0b\"]},{\"buildNum\":0,\"d\":[\"rv-1a\",\"rv-1b\"]}],"
                + "\"appOpen\":[{\"buildNum\":0,\"d\":[\"ao-0\"]}]}]}").getBytes(StandardCharsets.UTF_8));
    }

    /** The session counters the pause saves to 10-applicationData.json (the app is resumed again). */
    static JSONObject savedCounters(Activity activity) throws Exception {
        UnityAdmonMediation unity = UnityAdmonMediation.Companion.getInstance();
        unity.onAppPause();
        JSONObject saved = new JSONObject(UnityGame.admonFile(activity, "10-applicationData.json"));
        unity.onAppResume(true);
        return saved;
    }

    /** Waits (running the main looper) until the ad units have loaded: where a test starts, and what it leaves. */
    static void awaitLoaded(String... adUnitIds) throws InterruptedException {
        Mediation mediation = AdmonMediation.Companion.getInstance().getMediation();
        UnityGame.await(() -> Arrays.stream(adUnitIds).map(mediation::getAdUnitForAdUnitId).allMatch(u -> u != null && u.getLoaded()));
    }

    /** How many tracked events ("k:p:c:o:f:g:s") match the pattern. */
    static long tracked(Activity activity, String regex) throws Exception {
        return UnityGame.tracked(activity).stream().filter(e -> e.matches(regex)).count();
    }

    /** Waits (running the main looper) until more events than before match the pattern. */
    static void awaitTracked(Activity activity, String regex, long before) throws Exception {
        UnityGame.await(() -> {
            try {
                return tracked(activity, regex) > before;
            } catch (Exception e) {
                return false;
            }
        });
    }

    /** Runs the main looper's tasks that are due, so that nothing of a test is left for the next. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A local extra parameter the code set on a MAX ad object of the stand-in (what the SDK received). */
    static Object localExtra(Object maxAdObject, String key) throws Exception {
        Object holder = maxAdObject;
        Field field;
        try {
            field = holder.getClass().getDeclaredField("localExtraParameters");
        } catch (NoSuchFieldException e) {
            Field state = holder.getClass().getDeclaredField("state");
            state.setAccessible(true);
            holder = state.get(holder);
            field = holder.getClass().getDeclaredField("localExtraParameters");
        }
        field.setAccessible(true);
        Map<?, ?> extras = (Map<?, ?>) field.get(holder);
        synchronized (extras) {
            return extras.get(key);
        }
    }
}
