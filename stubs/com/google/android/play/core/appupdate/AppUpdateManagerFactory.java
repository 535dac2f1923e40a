// Stand-in for Google Play in-app updates (com.google.android.play.core.appupdate): the factory.
package com.google.android.play.core.appupdate;

import android.content.Context;

public class AppUpdateManagerFactory {
    public static AppUpdateManager create(Context context) {
        if (context == null) {
            throw new NullPointerException("context");
        }
        return new AppUpdateManager();
    }
}
