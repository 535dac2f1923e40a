package in.mellavo.admon.unity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import in.mellavo.admon.AdmonMediation;
import in.mellavo.admon.AdmonMediationSettings;
import in.mellavo.admon.unity.callbacks.UnityAudioMediationListeners;
import in.mellavo.admon.unity.callbacks.UnityFeatureListeners;
import in.mellavo.admon.unity.callbacks.UnityMediationListeners;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import stubserver.StubServer;
import zalsalor.CUnityPlayerActivity;

/**
 * The game's (Unity's) side of the ad mediation in tests: the listeners it registers, which keep every callback as
 * "name args", and its start-up calls. The mediation is a process-wide singleton and Robolectric keeps one class
 * loader for all test classes of a run, so it starts once, with {@link #CONFIG}; later starts only hand over the
 * test's activity and re-register the listeners.
 */
public final class UnityGame implements UnityMediationListeners, UnityFeatureListeners, UnityAudioMediationListeners {

    /** The config the game passes at the start: game 10, consent, health tracking, no-ads pricing variant 1. */
    public static final GameConfigProxy CONFIG = new GameConfigProxy();
    static {
        CONFIG.experiments.put("admon_health_tracking", 1);
        CONFIG.features.add("NoAdsPricing");
        CONFIG.experiments.put("admon_no_ads_pricing", 1);
        CONFIG.runtime.put("admon_no_ads_pricing_set_1", "2_1:30_7:500_100:4.99_0.99:1_0");
    }

    /** Every callback Unity received, in arrival order (they arrive on the plug-in's pool threads). */
    public final List<String> received = new CopyOnWriteArrayList<>();

    /** Hands the activity over, registers the listeners and, the first time, initializes; waits until started. */
    public static UnityGame start(Activity activity) throws Exception {
        return start(activity, CONFIG);
    }

    /** As start(activity), with the given config for the first start (for a class in its own sandbox). */
    public static UnityGame start(Activity activity, GameConfigProxy config) throws Exception {
        StubServer.start();
        UnityGame game = new UnityGame();
        AdmonMediationSettings.Companion.setActivity(activity);
        UnityAdmonMediation unity = UnityAdmonMediation.Companion.getInstance();
        unity.setCallbacks(game, game, game);
        if (!AdmonMediation.Companion.getInstance().isInitialized()) {
            unity.initialize(new UnityAdmonConfig(config));
            await(() -> AdmonMediation.Companion.getInstance().isInitialized());
        }
        return game;
    }

    /** Runs the main looper until the condition holds; fails after 60 s. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        until(condition, () -> {
            while (!shadowOf(Looper.getMainLooper()).isIdle()) runNextTask();
        });
    }

    /** Waits without running the main looper, so that what is queued there (an ad's close) stays; fails after 60 s. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        until(condition, () -> { });
    }

    /** Runs the main looper's tasks one by one until the condition holds (the rest stay queued); fails after 60 s. */
    public static void runUntil(BooleanSupplier condition) throws InterruptedException {
        until(condition, () -> {
            if (!shadowOf(Looper.getMainLooper()).isIdle()) runNextTask();
        });
    }

    /**
     * Runs the main looper's next task once no coroutine worker is in the middle of the project's code: on a device an
     * SDK answers a load or show long after the code that asked has done its part (a request clears the unit's loaded
     * flag after the SDK call), while the stand-ins answer with the next task. Fails after 60 s.
     */
    private static void runNextTask() {
        long end = System.currentTimeMillis() + 60_000;
        while (projectCodeRunning()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            LockSupport.parkNanos(1_000_000);
        }
        shadowOf(Looper.getMainLooper()).runOneTask();
    }

    private static boolean projectCodeRunning() {
        ThreadGroup root = Thread.currentThread().getThreadGroup();
        while (root.getParent() != null) root = root.getParent();
        Thread[] threads = new Thread[root.activeCount() + 32];
        for (int i = root.enumerate(threads, true) - 1; i >= 0; i--) {
            // Running, or held up by a lock another thread has (the main thread waits here, so holds none).
            Thread.State state = threads[i].getState();
            if (!threads[i].getName().startsWith("DefaultDispatcher-worker") || state != Thread.State.RUNNABLE && state != Thread.State.BLOCKED) continue;
            for (StackTraceElement frame : threads[i].getStackTrace()) {
                if (frame.getClassName().startsWith("in.mellavo.admon.")) return true;
            }
        }
        return false;
    }

    private static void until(BooleanSupplier condition, Runnable step) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            step.run();
            Thread.sleep(10);
        }
    }

    /** The first received callback that starts with the prefix, once it has arrived. */
    public String await(String prefix) throws InterruptedException {
        await(() -> first(prefix) != null);
        return first(prefix);
    }

    private String first(String prefix) {
        for (String r : received) if (r.startsWith(prefix)) return r;
        return null;
    }

    /** Calls a suspend function to its end, e.g. {@code blocking(c -> client.getX(1, c))}. */
    @SuppressWarnings("unchecked")
    public static <T> T blocking(Function<Continuation<? super T>, Object> call) throws InterruptedException {
        return (T) BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, continuation) -> call.apply((Continuation<? super T>) continuation));
    }

    /**
     * A new game activity for the next test. Robolectric gives each test its own files folder, while the app keeps
     * one: the mediation's folder (files/admon) of the previous activity is carried over.
     */
    public static Activity nextActivity(Activity previous) throws Exception {
        Activity activity = Robolectric.buildActivity(CUnityPlayerActivity.class).setup().get();
        File from = previous == null ? null : new File(previous.getFilesDir(), "admon");
        File[] files = from == null ? null : from.listFiles();
        if (files != null) {
            File to = new File(activity.getFilesDir(), "admon");
            to.mkdirs();
            for (File file : files) {
                if (file.isFile()) Files.copy(file.toPath(), new File(to, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return activity;
    }

    /** A file of the mediation's in the activity's files/admon folder, "" when absent. */
    public static String admonFile(Activity activity, String name) throws Exception {
        File file = new File(activity.getFilesDir(), "admon/" + name);
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    /**
     * Tracking events of this run (this sandbox's sync id) as "k:p:c:o:f:g:s": those POSTed to the tracking server
     * and those still queued in tracking_data.bin, each once (by its trackId).
     */
    public static List<String> tracked(Activity activity) throws Exception {
        List<String> events = new ArrayList<>();
        String syncId = AdmonMediation.Companion.getInstance().getAdmonConfig().syncId();
        // The queue is read first, so that an event sent and acknowledged meanwhile is still among the POSTs.
        JSONObject queued = trackingQueue(activity);
        Set<Integer> trackIds = new HashSet<>();
        for (StubServer.Request r : StubServer.received()) {
            if (!r.host.equals("track.adsync.example") || r.form("data") == null) continue;
            JSONObject d = new JSONObject(r.form("data")).getJSONObject("d");
            if (!syncId.equals(d.optString("gps"))) continue;
            // A batch is the queue's head in order, and the queue's trackIds follow on one another from tid.
            String[] entries = d.getString("tr").split("\\^");
            for (int i = 0; i < entries.length; i++) {
                String[] f = entries[i].split(":", -1);
                if (f.length > 8 && trackIds.add(d.getInt("tid") + i)) events.add(String.join(":", java.util.Arrays.copyOfRange(f, 1, 8)));
            }
        }
        if (queued != null) {
            // An empty queue is saved without the key.
            JSONArray pending = queued.optJSONArray("pendingTracking");
            for (int i = 0; pending != null && i < pending.length(); i++) {
                if (!trackIds.add(pending.getJSONObject(i).getInt("trackId"))) continue;
                JSONObject e = pending.getJSONObject(i).getJSONObject("trackingEvent");
                events.add(e.getString("k") + ":" + e.getString("p") + ":" + e.getString("c") + ":" + e.getString("o")
                        + ":" + e.getString("f") + ":" + e.getString("g") + ":" + e.getString("s"));
            }
        }
        return events;
    }

    /**
     * The queue saved in tracking_data.bin, null while there is none. The code rewrites the file on its own thread,
     * emptying it first, and it is never empty once written: a read that is empty or doesn't parse reads again.
     */
    public static JSONObject trackingQueue(Activity activity) throws Exception {
        long end = System.currentTimeMillis() + 60_000;
        while (new File(activity.getFilesDir(), "admon/tracking_data.bin").exists()) {
            try {
                return new JSONObject(admonFile(activity, "tracking_data.bin"));
            } catch (JSONException e) {
                if (System.currentTimeMillis() > end) throw e;
                Thread.sleep(1);
            }
        }
        return null;
    }

    /** Waits until an event that starts with the prefix ("k:p:c...") has been tracked. */
    public static String awaitTracked(Activity activity, String prefix) throws Exception {
        String[] found = new String[1];
        await(() -> {
            try {
                for (String e : tracked(activity)) if (e.startsWith(prefix)) { found[0] = e; return true; }
                return false;
            } catch (Exception e) {
                return false;
            }
        });
        return found[0];
    }

    private void add(String event) {
        received.add(event);
    }

    @Override public void onInitialized(String data) { add("onInitialized " + data); }
    @Override public void onInitializationFailed() { add("onInitializationFailed"); }
    @Override public void onInterstitialAdDisplayed() { add("onInterstitialAdDisplayed"); }
    @Override public void onInterstitialAdHidden() { add("onInterstitialAdHidden"); }
    @Override public void onInterstitialAdClicked() { add("onInterstitialAdClicked"); }
    @Override public void onInterstitialAdDisplayFailed(String error) { add("onInterstitialAdDisplayFailed " + error); }
    @Override public void onRewardedVideoAdDisplayed() { add("onRewardedVideoAdDisplayed"); }
    @Override public void onRewardedVideoAdHidden(boolean grantApproved) { add("onRewardedVideoAdHidden " + grantApproved); }
    @Override public void onRewardedVideoAdClicked() { add("onRewardedVideoAdClicked"); }
    @Override public void onRewardedVideoAdDisplayFailed(String error) { add("onRewardedVideoAdDisplayFailed " + error); }
    @Override public void onBannerAdExpanded() { add("onBannerAdExpanded"); }
    @Override public void onBannerAdCollapsed() { add("onBannerAdCollapsed"); }
    @Override public void onBannerAdClicked() { add("onBannerAdClicked"); }
    @Override public void onBannerAdDisplayFailed(String error) { add("onBannerAdDisplayFailed " + error); }
    @Override public void onAdAvailabilityChanged(boolean interstitial, boolean rewardedVideo) { add("onAdAvailabilityChanged " + interstitial + " " + rewardedVideo); }
    @Override public void onAdRevenuePaid(String adName, String adUnitId, String networkName, String networkPlacement, String revenue, String formatLabel) {
        add("onAdRevenuePaid " + adName + " " + adUnitId + " " + networkName + " " + networkPlacement + " " + revenue + " " + formatLabel);
    }
    @Override public void showXPromoAd() { add("showXPromoAd"); }
    @Override public void onAppOpenAdDisplayed() { add("onAppOpenAdDisplayed"); }
    @Override public void onAppOpenAdHidden() { add("onAppOpenAdHidden"); }
    @Override public void onAppOpenAdDisplayFailed(String error) { add("onAppOpenAdDisplayFailed " + error); }
    @Override public void onAppOpenAdClicked() { add("onAppOpenAdClicked"); }
    @Override public void rvCoolDownPayersData(String data) { add("rvCoolDownPayersData " + data); }
    @Override public void rvAfterRewardData(String data) { add("rvAfterRewardData " + data); }
    @Override public void onAudioAdLoaded() { add("onAudioAdLoaded"); }
    @Override public void onAudioAdDisplayed() { add("onAudioAdDisplayed"); }
    @Override public void onAudioAdClosed() { add("onAudioAdClosed"); }
    @Override public void updateAudioAdsGameSideRuntime(String str) { add("updateAudioAdsGameSideRuntime " + str); }
    @Override public void showAudioAdToasterOnStart(int audioCountdownTime, int logoPosition) { add("showAudioAdToasterOnStart " + audioCountdownTime + " " + logoPosition); }
    @Override public void showAudioAdToasterOnEnd(int logoPosition) { add("showAudioAdToasterOnEnd " + logoPosition); }
}
