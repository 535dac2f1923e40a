// Part of the Google Mobile Ads stand-in: custom event lines, as the AdMob UI sets them in an ad unit's mediation
// group (adapter class, "parameter" and "label" server parameters), and the making of the adapter a line names.
// On a load of such an ad unit GMA makes the adapter (no-arg), initializes it once per class and asks it: the line is
// the ad unit's mediation group, so the adapter's answer (loaded or failed) is GMA's answer. An ad it loaded is shown
// through the adapter, whose events answer through the ad's callbacks on the main thread (see InterstitialAd,
// RewardedAd, AdView). The response's ad source is "Custom Event".
package com.google.android.gms.ads.mediation;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.AdapterResponseInfo;
import com.google.android.gms.ads.ResponseInfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class CustomEvents {
    /** Ad unit id to {adapter class name, parameter, label}. */
    private static final Map<String, String[]> lines = new HashMap<>();
    private static final Set<String> initialized = new HashSet<>();

    private CustomEvents() {
    }

    /** Makes a custom event line (adapter class, its "parameter" and "label") the ad unit's mediation group. */
    public static synchronized void put(String adUnitId, String adapterClassName, String parameter, String label) {
        lines.put(adUnitId, new String[]{adapterClassName, parameter, label});
    }

    public static synchronized void clear() {
        lines.clear();
    }

    /** The adapter of the ad unit's custom event line, made and initialized; null when the ad unit has none. */
    public static Adapter adapterFor(Context context, String adUnitId) {
        String[] line;
        boolean first;
        synchronized (CustomEvents.class) {
            line = lines.get(adUnitId);
            first = line != null && !initialized.contains(line[0]);
            if (first) {
                initialized.add(line[0]);
            }
        }
        if (line == null) {
            return null;
        }
        Adapter adapter;
        try {
            adapter = (Adapter) Class.forName(line[0]).getConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            return null;
        }
        if (first) {
            adapter.initialize(context, new InitializationCompleteCallback() {
                @Override
                public void onInitializationSucceeded() {
                }

                @Override
                public void onInitializationFailed(String errorMessage) {
                }
            }, Collections.singletonList(new MediationConfiguration()));
        }
        return adapter;
    }

    /** The server parameters of the ad unit's custom event line. */
    public static synchronized Bundle serverParameters(String adUnitId) {
        String[] line = lines.get(adUnitId);
        Bundle parameters = new Bundle();
        if (line != null) {
            parameters.putString("parameter", line[1]);
            parameters.putString("label", line[2]);
        }
        return parameters;
    }

    /** The response of a load the custom event's adapter filled. */
    public static synchronized ResponseInfo responseInfo(String adUnitId) {
        String[] line = lines.get(adUnitId);
        return new ResponseInfo(UUID.randomUUID().toString(),
                new AdapterResponseInfo("Custom Event", line == null ? "" : line[0]));
    }
}
