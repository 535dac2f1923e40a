package in.mellavo.admon.multiMediation;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.os.Looper;

import in.mellavo.admon.AdmonMediation;
import in.mellavo.admon.AdmonMediationSettings;
import in.mellavo.admon.unity.UnityAdmonConfig;
import in.mellavo.admon.unity.UnityAdmonMediation;
import in.mellavo.admon.unity.UnityGame;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** The device's and the game's side of the multi-mediation tests, beside the shared {@link UnityGame}. */
final class MultiMediationGame {

    private MultiMediationGame() {
    }

    /**
     * {@link UnityGame#start} with the looper run as {@link #await} runs it: hands the activity over, registers the
     * listeners and, the first time, initializes with {@link UnityGame#CONFIG}; waits until started.
     */
    static UnityGame start(Activity activity) throws Exception {
        StubServer.start();
        UnityGame game = new UnityGame();
        AdmonMediationSettings.Companion.setActivity(activity);
        UnityAdmonMediation unity = UnityAdmonMediation.Companion.getInstance();
        unity.setCallbacks(game, game, game);
        if (!AdmonMediation.Companion.getInstance().isInitialized()) {
            unity.initialize(new UnityAdmonConfig(UnityGame.CONFIG));
            await(() -> AdmonMediation.Companion.getInstance().isInitialized());
        }
        return game;
    }

    /** The device reports this much free memory (Robolectric reports none, and the unit start-up waits for 500 MB). */
    static void setFreeMemory(Activity activity, long megabytes) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.availMem = megabytes * 1048576L;
        info.totalMem = 2 * info.availMem;
        shadowOf(activity.getSystemService(ActivityManager.class)).setMemoryInfo(info);
    }

    /**
     * The ad history an earlier (Flutter) build of game 10 left in app_flutter, which the mediation migrates into
     * admonData.db at its first start: CPMs of the last impressions per ad type.
     */
    static void writeOldHistory(Activity activity, String json) throws Exception {
        write(new File(activity.getFilesDir().getParentFile(), "app_flutter/flutter-10-HistoricalClient.json"), json);
    }

    /** The ad-unit table (the runtime's "psg" object) a previous session stored. */
    static void writeStoredAdUnitTable(Activity activity, String psg) throws Exception {
        write(new File(activity.getFilesDir(), "AD_UNIT_JSON_STORE.json"), psg);
    }

    static String storedAdUnitTable(Activity activity) throws Exception {
        File file = new File(activity.getFilesDir(), "AD_UNIT_JSON_STORE.json");
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    private static void write(File file, String content) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Runs the main looper one message at a time until the condition holds; fails after 20 s. Before each message
     * the coroutine workers are let finish what they are doing: on a device the SDKs answer a load or close an ad
     * long after the code that asked has gone on, while the stand-ins answer at once.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            long check = System.currentTimeMillis() + 50;
            while (System.currentTimeMillis() < check) {
                if (shadowOf(Looper.getMainLooper()).isIdle()) {
                    Thread.sleep(5);
                } else {
                    long settled = System.currentTimeMillis() + 200;
                    do Thread.sleep(1); while (workerRunning() && System.currentTimeMillis() < settled);
                    shadowOf(Looper.getMainLooper()).runOneTask();
                }
            }
        }
    }

    /** Whether a coroutine worker thread is running (not parked, waiting or sleeping). */
    private static boolean workerRunning() {
        ThreadGroup root = Thread.currentThread().getThreadGroup();
        while (root.getParent() != null) root = root.getParent();
        Thread[] threads = new Thread[root.activeCount() + 32];
        int count = root.enumerate(threads, true);
        for (int i = 0; i < count; i++) {
            if (threads[i].getName().startsWith("DefaultDispatcher-worker") && threads[i].getState() == Thread.State.RUNNABLE) {
                return true;
            }
        }
        return false;
    }

    /** The first callback Unity received that starts with the prefix, once it has arrived. */
    static String awaitReceived(UnityGame game, String prefix) throws InterruptedException {
        String[] found = new String[1];
        await(() -> {
            for (String r : game.received) {
                if (r.startsWith(prefix)) {
                    found[0] = r;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Makes a call on Unity's own thread (the plug-in's callers are not the UI thread) and waits for its answer. */
    static boolean onUnityThread(BooleanSupplier call) throws InterruptedException {
        AtomicReference<Boolean> result = new AtomicReference<>();
        new Thread(() -> result.set(call.getAsBoolean()), "UnityMain").start();
        await(() -> result.get() != null);
        return result.get();
    }

    /** Waits for a tracked event ("k:p:c:o:f:g:s") that starts with the prefix and holds every part. */
    static String awaitEvent(Activity activity, String prefix, String... parts) throws Exception {
        String[] found = new String[1];
        await(() -> {
            try {
                for (String e : UnityGame.tracked(activity)) {
                    if (!e.startsWith(prefix)) continue;
                    boolean all = true;
                    for (String part : parts) all &= e.contains(part);
                    if (all) {
                        found[0] = e;
                        return true;
                    }
                }
                return false;
            } catch (Exception e) {
                return false;
            }
        });
        return found[0];
    }

    /** The number of tracked events that start with the prefix and hold the part. */
    static long count(Activity activity, String prefix, String part) {
        try {
            return UnityGame.tracked(activity).stream().filter(e -> e.startsWith(prefix) && e.contains(part)).count();
        } catch (Exception e) {
            return -1;
        }
    }
}
