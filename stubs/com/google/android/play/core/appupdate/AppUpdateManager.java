// Stand-in for Google Play in-app updates (com.google.android.play.core.appupdate): no Play Store
// here; the update info answers on the main thread with "no update available" unless a run sets
// another availability through setUpdateAvailability.
package com.google.android.play.core.appupdate;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.play.core.install.model.UpdateAvailability;

public class AppUpdateManager {
    private static volatile int updateAvailability = UpdateAvailability.UPDATE_NOT_AVAILABLE;

    public static void setUpdateAvailability(int availability) {
        updateAvailability = availability;
    }

    AppUpdateManager() {
    }

    public Task<AppUpdateInfo> getAppUpdateInfo() {
        final TaskCompletionSource<AppUpdateInfo> source = new TaskCompletionSource<>();
        final int availability = updateAvailability;
        new Handler(Looper.getMainLooper()).post(() -> source.setResult(new AppUpdateInfo(availability)));
        return source.getTask();
    }
}
