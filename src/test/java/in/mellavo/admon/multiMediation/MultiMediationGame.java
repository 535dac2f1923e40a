package in.mellavo.admon.multiMediation;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;

import in.mellavo.admon.unity.UnityGame;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** The device's and the game's side of the multi-mediation tests, beside the shared {@link UnityGame}. */
final class MultiMediationGame {

    private MultiMediationGame() {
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

    /** Makes a call on Unity's own thread (the plug-in's callers are not the UI thread) and waits for its answer. */
    static boolean onUnityThread(BooleanSupplier call) throws InterruptedException {
        AtomicReference<Boolean> result = new AtomicReference<>();
        new Thread(() -> result.set(call.getAsBoolean()), "UnityMain").start();
        UnityGame.await(() -> result.get() != null);
        return result.get();
    }

    /** Waits for a tracked event ("k:p:c:o:f:g:s") that starts with the prefix and holds every part. */
    static String awaitEvent(Activity activity, String prefix, String... parts) throws Exception {
        String[] found = new String[1];
        UnityGame.await(() -> {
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
