// Stand-in for the Play Install Referrer client (com.android.installreferrer.api.InstallReferrerClient). There is no
// Play Store here: a run sets the referrer the store would hold with setInstallReferrer. startConnection answers the
// listener on the main thread: OK once a referrer is set, SERVICE_UNAVAILABLE before. The install begin time is the
// app's first install time from the package manager.
package com.android.installreferrer.api;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

public class InstallReferrerClient {
    private static volatile String installReferrer;
    private static volatile long referrerClickTimestampSeconds;

    private final Context context;
    private volatile boolean connected;

    private InstallReferrerClient(Context context) {
        this.context = context;
    }

    /** What the Play Store holds for this install: the referrer string and when its link was clicked. */
    public static void setInstallReferrer(String referrer, long clickTimestampSeconds) {
        installReferrer = referrer;
        referrerClickTimestampSeconds = clickTimestampSeconds;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public void startConnection(final InstallReferrerStateListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (installReferrer == null) {
                listener.onInstallReferrerSetupFinished(InstallReferrerResponse.SERVICE_UNAVAILABLE);
            } else {
                connected = true;
                listener.onInstallReferrerSetupFinished(InstallReferrerResponse.OK);
            }
        });
    }

    public ReferrerDetails getInstallReferrer() throws RemoteException {
        if (!connected) {
            throw new IllegalStateException("Service not connected. Please start a connection before using the service.");
        }
        long installBeginSeconds;
        try {
            installBeginSeconds = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).firstInstallTime / 1000;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RemoteException(e.getMessage());
        }
        return new ReferrerDetails(installReferrer, referrerClickTimestampSeconds, installBeginSeconds);
    }

    public void endConnection() {
        connected = false;
    }

    public static class Builder {
        private final Context context;

        private Builder(Context context) {
            this.context = context;
        }

        public InstallReferrerClient build() {
            return new InstallReferrerClient(context);
        }
    }

    public static final class InstallReferrerResponse {
        public static final int OK = 0;
        public static final int SERVICE_UNAVAILABLE = 1;
        public static final int FEATURE_NOT_SUPPORTED = 2;

        private InstallReferrerResponse() {
        }
    }
}
