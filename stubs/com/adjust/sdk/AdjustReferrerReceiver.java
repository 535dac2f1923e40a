// Stand-in for Adjust's install referrer receiver (com.adjust.sdk.AdjustReferrerReceiver), a cloud attribution service
// that can't be had here: it logs and keeps each referrer it is given for reading back.
package com.adjust.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdjustReferrerReceiver extends BroadcastReceiver {
    private static final String TAG = "Adjust";

    /** The "referrer" extra of every broadcast received, in order. */
    public static final List<String> referrers = Collections.synchronizedList(new ArrayList<>());

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        if (referrer == null) {
            return;
        }
        Log.d(TAG, "Referrer to send: " + referrer);
        referrers.add(referrer);
    }
}
