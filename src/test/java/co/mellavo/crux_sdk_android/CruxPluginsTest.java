/*
 * Drives the game's native start-up plugins under Robolectric and checks what reaches the game's
 * callbacks. Both tests share one SafeModePlugin, which setUp wires to append one word per
 * callback to safeModeEvents. The first test runs the update check twice, around a change of the
 * availability set on AppUpdateManager. It then exercises the profiler's load timestamp and its
 * memory report, with process memory supplied by the DeviceMemory shadow. The second test restarts
 * the app and uses a temporary SecurityManager to refuse the process exit, so the relaunch intent
 * can still be inspected afterwards.
 */
package co.mellavo.crux_sdk_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.os.Debug;
import android.os.Looper;

import co.mellavo.crux_sdk_android.configProvider.ConfigProvider;
import co.mellavo.crux_sdk_android.configProvider.GameLogger;
import co.mellavo.crux_sdk_android.configProvider.GlobalSettings;
import co.mellavo.crux_sdk_android.psProfiler.PsProfilerCallback;
import co.mellavo.crux_sdk_android.psProfiler.PsProfilerPlugin;
import co.mellavo.crux_sdk_android.safemode.SafeModeCallback;
import co.mellavo.crux_sdk_android.safemode.SafeModePlugin;
import co.mellavo.crux_sdk_android.utils.CruxNativeResponse;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.install.model.UpdateAvailability;

import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import zalsalor.CUnityPlayerActivity;

/** The game's crux start-up (logger, config, safe mode, profiler) and the safe-mode restart. */
@RunWith(RobolectricTestRunner.class)
public class CruxPluginsTest {

    private Activity activity;
    /**
     * Assertions compare the whole list, so each callback must append exactly one word, in the
     * order the calls arrive.
     */
    private final List<String> safeModeEvents = new ArrayList<>();
    private final SafeModePlugin safeMode = new SafeModePlugin();

    @Before
    public void start() {
        // setup() takes the activity through create, start and resume, so the plugins are handed a
        // live activity.
        activity = Robolectric.buildActivity(CUnityPlayerActivity.class).setup().get();
        safeMode.initialiseCallbacks(new SafeModeCallback() {
            @Override
            public void onTriggerPause() {
                safeModeEvents.add("pause");
            }

            @Override
            public void onUpdateAvailable() {
                safeModeEvents.add("update");
            }

            @Override
            public void onNoUpdateAvailable() {
                safeModeEvents.add("noUpdate");
            }
        });
    }

    @Test
    @Config(shadows = DeviceMemory.class)
    public void startUpCallsAnswerTheGameCallbacks() throws Exception {
        GameLogger.setLogger(new in.mellavo.GameLogger());
        ConfigProvider.Companion.initialiseSDKConfig(new GlobalSettings());

        // The first check runs before availability is raised and is expected to give "noUpdate";
        // the second runs after it and gives "update".
        safeMode.checkForUpdates(activity);
        AppUpdateManager.setUpdateAvailability(UpdateAvailability.UPDATE_AVAILABLE);
        try {
            shadowOf(Looper.getMainLooper()).idle();
            safeMode.checkForUpdates(activity);
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // The availability is static on AppUpdateManager, so it is put back in finally or it
            // would carry into later tests.
            AppUpdateManager.setUpdateAvailability(UpdateAvailability.UPDATE_NOT_AVAILABLE);
        }
        assertEquals(Arrays.asList("noUpdate", "update"), safeModeEvents);

        PsProfilerPlugin profiler = new PsProfilerPlugin();
        // No start time exists before registerLoadTimestamp is called, so the response reports
        // failure.
        assertFalse(profiler.getLoadStartTimestamp().getSuccess());
        long before = System.currentTimeMillis();
        profiler.registerLoadTimestamp();
        double startTimestamp = profiler.getLoadStartTimestamp().getData().getDouble("startTimestamp");
        // The timestamp is in seconds with a fraction, so the bounds are the wall-clock
        // milliseconds before and after, each divided by 1000.
        assertTrue(startTimestamp >= before / 1000.0 && startTimestamp <= System.currentTimeMillis() / 1000.0);

        // Capacity one means a second memory report would make add throw; poll waits up to 10 s
        // because the report arrives asynchronously.
        BlockingQueue<CruxNativeResponse> memory = new ArrayBlockingQueue<>(1);
        profiler.initialiseCallbacks(new PsProfilerCallback() {
            @Override
            public void onMemoryInfoReceived(CruxNativeResponse response) {
                memory.add(response);
            }
        });
        profiler.getMemoryInfo(activity);
        CruxNativeResponse info = memory.poll(10, TimeUnit.SECONDS);
        assertTrue(info.getSuccess());
        JSONObject data = info.getData();
        // 203 is 48 + 120 + 35, the shadow's three PSS sizes in units of 1024 kB. extraInfo must
        // end in the native and other figures, 120 and 35, after some leading digits. The report's
        // text is the failure message.
        assertTrue(data.toString(), data.getInt("usedMemory") >= 203 && data.has("freeMemory") && data.getString("extraInfo").matches("\\d+_120_35"));
    }

    @Test
    public void restartPausesTheGameThenRelaunchesTheLauncherActivityAndExits() {
        safeMode.restartApp(activity, activity);
        assertEquals(Arrays.asList("pause"), safeModeEvents);
        // Nothing has been launched yet, because the relaunch only happens once the looper is
        // advanced.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The process ends 2 s later; here its exit is refused, to see what came before it.
        SecurityManager none = System.getSecurityManager();
        // The empty checkPermission overrides let every other action through, so only checkExit
        // throws.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // Advancing the clock 2 s runs the delayed restart; the refused System.exit then
            // throws out of idleFor, carrying the status in its message.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            fail("no exit");
        } catch (SecurityException e) {
            // The app exits with status 2.
            assertEquals("exit 2", e.getMessage());
        } finally {
            // The previous manager is restored in finally so that later tests and the runner can
            // exit normally.
            System.setSecurityManager(none);
        }
        Intent relaunch = shadowOf(activity).getNextStartedActivity();
        assertEquals(CUnityPlayerActivity.class.getName(), relaunch.getComponent().getClassName());
        // Only these two flag bits are compared; any other flags on the intent are ignored.
        int restartFlags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(restartFlags, relaunch.getFlags() & restartFlags);
    }

    /** The device's part: this process's memory as Android reports it, which Robolectric's ActivityManager has not. */
    @Implements(ActivityManager.class)
    public static class DeviceMemory extends ShadowActivityManager {
        /**
         * Returns the same single entry whatever pids are asked for. Debug.MemoryInfo PSS fields
         * are in kB, so 48 * 1024 means 48 MB.
         */
        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            Debug.MemoryInfo info = new Debug.MemoryInfo();
            info.dalvikPss = 48 * 1024;
            info.nativePss = 120 * 1024;
            info.otherPss = 35 * 1024;
            return new Debug.MemoryInfo[] {info};
        }
    }
}
