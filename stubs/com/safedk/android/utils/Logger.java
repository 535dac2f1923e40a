// Stand-in for SafeDK's logger (com.safedk.android.utils.Logger), which its build tool's generated wrappers call: it
// writes to the Android log.
package com.safedk.android.utils;

import android.util.Log;

public class Logger {
    private static final String TAG = "SafeDK";

    public static void d(String message) {
        Log.d(TAG, message);
    }
}
