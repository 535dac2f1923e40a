// Stand-in for the Google consent SDK (com.google.ads.consent.ConsentInformation), whose consent server can't be had
// here. An update answers on the main thread: failed when a publisher id is not of the "pub-<digits>" form, else
// updated with the stored status. No server lists ad providers, so there are none. The status set is kept in
// SharedPreferences.
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class ConsentInformation {
    private static final String PREFS = "consent_information";
    private static final String KEY_STATUS = "consent_status";
    private static ConsentInformation instance;

    private final SharedPreferences prefs;

    private ConsentInformation(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentInformation(context);
        }
        return instance;
    }

    public void requestConsentInfoUpdate(String[] publisherIds, final ConsentInfoUpdateListener listener) {
        String badId = null;
        for (String publisherId : publisherIds) {
            if (publisherId == null || !publisherId.matches("pub-[0-9]+")) {
                badId = String.valueOf(publisherId);
                break;
            }
        }
        final String invalidId = badId;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (invalidId != null) {
                listener.onFailedToUpdateConsentInfo("Invalid publisher id: " + invalidId);
            } else {
                listener.onConsentInfoUpdated(getConsentStatus());
            }
        });
    }

    public List<AdProvider> getAdProviders() {
        return new ArrayList<>();
    }

    public void setConsentStatus(ConsentStatus consentStatus) {
        prefs.edit().putString(KEY_STATUS, consentStatus.name()).apply();
    }

    public ConsentStatus getConsentStatus() {
        return ConsentStatus.valueOf(prefs.getString(KEY_STATUS, ConsentStatus.UNKNOWN.name()));
    }
}
