// The host example: it plays the part of the Unity game, which loads this plug-in, and of Android, which starts it.
// It launches the manifest's launcher activity under Robolectric and prints what the Unity stand-in receives.
// Run it with the README's start command; it is not one of the tests.
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void start() throws Exception {
        // Android's part: find the launcher activity in the manifest and launch it.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        List<ResolveInfo> found = pm.queryIntentActivities(launch, 0);
        String activityName = found.isEmpty() ? "zalsalor.CUnityPlayerActivity" : found.get(0).activityInfo.name;
        @SuppressWarnings("unchecked")
        Class<? extends android.app.Activity> activityClass =
                (Class<? extends android.app.Activity>) Class.forName(activityName);
        android.app.Activity activity = Robolectric.buildActivity(activityClass, launch).setup().get();
        System.out.println("Host: started " + activity.getClass().getName()
                + " (" + activity.getString(activity.getApplicationInfo().labelRes) + ")");

        // --- Notifications (renlevia): the game's start-up calls for this part ---
        in.mellavo.GameSpecific.setActivity(activity);
        renlevia.RenleViaManager.Initialize();
        renlevia.NotificationChannelManager.Initialize();
        renlevia.NotificationPermission.init();
        // --- end of notifications ---

        // --- Game library (library, in.mellavo): the game's start-up calls for this part ---
        library.User.setContext(activity);
        library.Game.setContext(activity);
        library.Track.setContext(activity);
        in.mellavo.Experiment.setContext(activity);
        library.InstallReferrer.setInstallConnectionContext(activity);
        library.InstallReferrer.sendInstallTimeStampTracking();
        library.WriteableCallBackInfo.getListOfCallBacksFromFile();
        library.WriteableCallBackInfo.executeListOfCallBacks();
        // Android runs the main loop, where the install referrer service answers.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        // --- end of game library ---

        // --- Flutter, privacy, cross-promo and crux plugins: the game's start-up calls for this part ---
        co.mellavo.crux_sdk_android.configProvider.GameLogger.setLogger(new in.mellavo.GameLogger());
        co.mellavo.crux_sdk_android.configProvider.ConfigProvider.Companion.initialiseSDKConfig(
                new co.mellavo.crux_sdk_android.configProvider.GlobalSettings());
        library.SupportUserInfo.setContext(activity);
        com.fenrera.wordpal.pspn.XPromoUtil.setActivity(activity);
        in.mellavo.flutter.FlutterBridge.setActivity(activity);
        co.mellavo.crux_sdk_android.compliance.CompliancePlugin cmp = new co.mellavo.crux_sdk_android.compliance.CompliancePlugin();
        cmp.init(activity, "host-settings", "");
        cmp.initialiseCallbacks(new co.mellavo.crux_sdk_android.compliance.ComplianceCMPCallbacks() {
            public void onConsentsReceivedCallback(co.mellavo.crux_sdk_android.utils.CruxNativeResponse r) { System.out.println("Host: CMP consents " + r.getData()); }
            public void onCMPResponseCallback(co.mellavo.crux_sdk_android.utils.CruxNativeResponse r) { System.out.println("Host: CMP answer " + r.getData()); }
            public void onCMPInitialisedCallback(co.mellavo.crux_sdk_android.utils.CruxNativeResponse r) { System.out.println("Host: CMP started " + r.getData()); }
            public void onTCStringResponseCallback(co.mellavo.crux_sdk_android.utils.CruxNativeResponse r) { System.out.println("Host: CMP TC string " + r.getData()); }
        });
        cmp.initialiseCMP(activity);
        cmp.showCMPIfNeeded(activity);
        co.mellavo.crux_sdk_android.safemode.SafeModePlugin safeMode = new co.mellavo.crux_sdk_android.safemode.SafeModePlugin();
        safeMode.initialiseCallbacks(new co.mellavo.crux_sdk_android.safemode.SafeModeCallback() {
            public void onTriggerPause() { System.out.println("Host: safe mode pause"); }
            public void onUpdateAvailable() { System.out.println("Host: update available"); }
            public void onNoUpdateAvailable() { System.out.println("Host: no update available"); }
        });
        safeMode.checkForUpdates(activity);
        co.mellavo.crux_sdk_android.psProfiler.PsProfilerPlugin profiler = new co.mellavo.crux_sdk_android.psProfiler.PsProfilerPlugin();
        profiler.registerLoadTimestamp();
        profiler.initialiseCallbacks(new co.mellavo.crux_sdk_android.psProfiler.PsProfilerCallback() {
            public void onMemoryInfoReceived(co.mellavo.crux_sdk_android.utils.CruxNativeResponse r) { System.out.println("Host: memory " + r.getData()); }
        });
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        // --- end of Flutter, privacy, cross-promo and crux plugins ---

        // --- Ad mediation (in.mellavo.admon): the game's start-up calls for this part ---
        in.mellavo.admon.AdmonMediationSettings.Companion.setActivity(activity);
        in.mellavo.admon.unity.UnityAdmonMediation admon = in.mellavo.admon.unity.UnityAdmonMediation.Companion.getInstance();
        java.util.concurrent.CountDownLatch admonStarted = new java.util.concurrent.CountDownLatch(1);
        admon.setCallbacks(new in.mellavo.admon.unity.callbacks.UnityMediationListeners() {
            public void onInitialized(String session) { System.out.println("Host: admon onInitialized " + session); admonStarted.countDown(); }
            public void onInitializationFailed() { System.out.println("Host: admon onInitializationFailed"); admonStarted.countDown(); }
            public void onAdAvailabilityChanged(boolean it, boolean rv) { System.out.println("Host: admon onAdAvailabilityChanged " + it + " " + rv); }
            public void onAdRevenuePaid(String ad, String unit, String network, String placement, String revenue, String format) { System.out.println("Host: admon onAdRevenuePaid " + ad + " " + revenue); }
        }, new in.mellavo.admon.unity.callbacks.UnityFeatureListeners() {
            public void rvAfterRewardData(String data) { System.out.println("Host: admon rvAfterRewardData " + data); }
            public void rvCoolDownPayersData(String data) { System.out.println("Host: admon rvCoolDownPayersData " + data); }
        }, new in.mellavo.admon.unity.callbacks.UnityAudioMediationListeners() {
            public void onAudioAdLoaded() { System.out.println("Host: admon onAudioAdLoaded"); }
        });
        admon.initialize(new in.mellavo.admon.unity.UnityAdmonConfig(new in.mellavo.admon.unity.GameConfigProxy()));
        // The answer comes on the plug-in's threads; Android runs the main loop meanwhile.
        for (int i = 0; i < 2000 && !admonStarted.await(10, java.util.concurrent.TimeUnit.MILLISECONDS); i++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
        }
        // --- end of ad mediation ---

        System.out.println("Host: the game received " + UnityPlayer.messages.size() + " message(s)");
    }
}
