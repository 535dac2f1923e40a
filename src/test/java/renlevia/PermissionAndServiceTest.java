/*
 * Tests how the game asks for notification permission, how it reads channel state, and the two
 * services declared in the manifest. The permission test runs a disabled-then-granted sequence:
 * requestNotifPermissionPopup starts a system request with code 3225, and the activity's
 * onRequestPermissionsResult reports the answer to Unity's NotificationPermissionCallback as
 * "true" or "false". Channel queries go through NotificationChannelManager, and blocking is
 * simulated by recreating a channel at importance none. The service test resolves the classes from
 * the manifest by name and by intent action, then starts them with Robolectric.
 */
package renlevia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.Settings;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowService;

import java.util.Arrays;
import java.util.List;

/** The notification permission and channels as the game asks for them, and the two services. */
@RunWith(RobolectricTestRunner.class)
public class PermissionAndServiceTest extends GameRun {

    @Test
    public void permissionRequestAnswersTheGameAndChannelsAreReported() throws Exception {
        NotificationManager manager = notificationManager();
        // While the notification manager reports notifications enabled, no popup is needed and
        // requestNotifPermissionPopup returns false.
        assertTrue(RenleViaManager.AreNotificationsEnabled());
        assertTrue(NotificationPermission.isNotifPermGrantedAndroid());
        assertFalse(NotificationPermission.requestNotifPermissionPopup());

        // Disabling notifications flips both checks, and the popup call returns true after asking
        // for POST_NOTIFICATIONS.
        shadowOf(manager).setNotificationsEnabled(false);
        assertFalse(RenleViaManager.AreNotificationsEnabled());
        assertFalse(NotificationPermission.isNotifPermGrantedAndroid());
        assertTrue(NotificationPermission.requestNotifPermissionPopup());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(3225, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, request.requestedPermissions);
        // No result has arrived yet, so no Don't-allow tap is recorded.
        assertFalse(NotificationPermission.hasUserTappedOnDontAllowOnNotifPermPopupOnce());

        // The player allows it; Android answers the activity that asked.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(manager).setNotificationsEnabled(true);
        // The activity forwards a result with code 3225 to Unity as the string "true".
        activity.onRequestPermissionsResult(3225, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("true", unityGot("NativeCallbackManager", "NotificationPermissionCallback"));

        // RequestNotificationsPermission opens the system notification settings for the app's
        // package instead of the permission popup.
        RenleViaManager.RequestNotificationsPermission();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals("com.fenrera.wordpal", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        hideGame();
        push("friendData", "{\"message\":\"Kim is now your friend\"}");
        // After a notification has been posted, channels wordwars_channel_1 through
        // wordwars_channel_6 all exist.
        List<String> ids = Arrays.asList(NotificationChannelManager.getAllChannelsIDs());
        for (int i = 1; i <= 6; i++) assertTrue(ids.toString(), ids.contains("wordwars_channel_" + i));
        assertFalse(NotificationChannelManager.isChannelBlocked("wordwars_channel_3"));
        // The player turns the chat channel off in the system settings.
        manager.createNotificationChannel(new NotificationChannel("wordwars_channel_3", "wordwars_channel_3", NotificationManager.IMPORTANCE_NONE));
        // Recreating an existing id at IMPORTANCE_NONE counts as blocked, and it is the only
        // blocked channel reported.
        assertTrue(NotificationChannelManager.isChannelBlocked("wordwars_channel_3"));
        assertArrayEquals(new String[] {"wordwars_channel_3"}, NotificationChannelManager.getBlockedChannelNames());
    }

    @Test
    public void deniedPermissionIsReportedAsFalse() {
        // With notifications disabled, the popup call starts a request.
        shadowOf(notificationManager()).setNotificationsEnabled(false);
        assertTrue(NotificationPermission.requestNotifPermissionPopup());

        activity.onRequestPermissionsResult(3225, new String[] {Manifest.permission.POST_NOTIFICATIONS}, new int[] {PackageManager.PERMISSION_DENIED});
        // A later grant for another permission under request code 17 does not change the reported
        // answer, which stays "false".
        activity.onRequestPermissionsResult(17, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});

        assertEquals("false", unityGot("NativeCallbackManager", "NotificationPermissionCallback"));
    }

    @Test
    public void servicesDeclaredInTheManifestRun() throws Exception {
        // The service is looked up by its manifest class name, so renaming it in the manifest
        // breaks this test.
        Intent start = new Intent().setClassName(app.getPackageName(), "com.fenrera.wordpal.AlarmService");
        ResolveInfo alarmService = app.getPackageManager().resolveService(start, 0);
        Service service = Robolectric.buildService(Class.forName(alarmService.serviceInfo.name).asSubclass(Service.class), start)
                .create().startCommand(0, 1).get();
        ShadowService shadow = shadowOf(service);
        // The foreground notification appears asynchronously after startCommand, so the test waits
        // for it.
        waitFor(() -> shadow.getLastForegroundNotification() != null);

        Notification n = shadow.getLastForegroundNotification();
        // The foreground notification uses id 10010 and a channel named "App restart" with no
        // sound.
        assertEquals(10010, shadow.getLastForegroundNotificationId());
        assertEquals("Updating messages...", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        NotificationChannel channel = notificationManager().getNotificationChannel(n.getChannelId());
        assertEquals("App restart", channel.getName().toString());
        assertNull(channel.getSound());

        // The job service is found by its ACTION_EXECUTE intent filter, and the first match is
        // built.
        List<ResolveInfo> jobs = app.getPackageManager().queryIntentServices(
                new Intent("com.firebase.jobdispatcher.ACTION_EXECUTE").setPackage(app.getPackageName()), 0);
        JobService job = (JobService) Robolectric.buildService(Class.forName(jobs.get(0).serviceInfo.name).asSubclass(Service.class)).create().get();
        JobParameters params = new JobParameters() { };
        // Both callbacks return false, and onStartJob logs "job started" under Constants.TAG.
        assertFalse(job.onStartJob(params));
        assertFalse(job.onStopJob(params));
        assertNotNull(ShadowLog.getLogsForTag(Constants.TAG).stream().filter(l -> l.msg.equals("job started")).findFirst().orElse(null));
    }
}
