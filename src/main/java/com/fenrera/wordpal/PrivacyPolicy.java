/*
 * Relays privacy-policy data between native Android code, a Flutter module and Unity. showPrivacy
 * builds a JSON message routed to the Flutter "privacy" screen. updateChosenCountry,
 * updateAgeRange and acceptPrivacyPolicy each send a JSON event whose "type" field tells the Unity
 * object "UIController" which change happened, through its CapturePrivacyPolicyEvents method.
 * UpdateConsentInformation asks the Google ads consent SDK to refresh consent information. The
 * only shared state is ccpaBackToggle.
 */
package com.fenrera.wordpal;

import android.content.Context;

import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.unity3d.player.UnityPlayer;

import in.mellavo.flutter.FlutterBridge;
import in.mellavo.flutter.FlutterViewActivity;

import org.json.JSONObject;

public class PrivacyPolicy
{

    /**
     * Last ccpaToggle passed to showPrivacy, kept for other code to read; it stays 0 until the
     * first call.
     */
    public static int ccpaBackToggle = 0;

    public static void showPrivacy(String countryRegion, String countryCode, String selectedOpt, int ccpaToggle){
        JSONObject privacyInfo = new JSONObject();
        ccpaBackToggle = ccpaToggle;
        try
        {
            privacyInfo.put("route", "privacy");

            privacyInfo.put("theme", FlutterViewActivity.FLUTTER_THEME);
            // The same region value goes out under both "r" and "tr"; every value here, including
            // the fixed "10" and "0" below, is sent as a string.
            privacyInfo.put("r", countryRegion);
            privacyInfo.put("tr", countryRegion);

            privacyInfo.put("g", "10");

            privacyInfo.put("c", "0");

            privacyInfo.put("cc", countryCode);

            privacyInfo.put("su", selectedOpt);

        } catch(Exception e)
        {
            e.printStackTrace();
        }

        FlutterBridge.sendDataToFlutterModule(privacyInfo.toString(), true);

    }

    public static void updateChosenCountry(String countryCode){
        JSONObject updateInfo = new JSONObject();
        try
        {
            updateInfo.put("type", "updateCountry");
            updateInfo.put("cc", countryCode);
        } catch(Exception e)
        {
            e.printStackTrace();
        }
        // All three Unity events share this target, so Unity tells them apart by the "type" key
        // alone.
        UnityPlayer.UnitySendMessage("UIController", "CapturePrivacyPolicyEvents", updateInfo.toString());
    }

    public static void updateAgeRange(String cmin, String cmax){
        JSONObject updateInfo = new JSONObject();
        try
        {
            updateInfo.put("type", "updateAgeRange");
            // Age bounds are forwarded exactly as given, with no parsing or range check.
            updateInfo.put("cmin", cmin);
            updateInfo.put("cmax", cmax);
        } catch(Exception e)
        {
            e.printStackTrace();
        }
        UnityPlayer.UnitySendMessage("UIController", "CapturePrivacyPolicyEvents", updateInfo.toString());
    }

    public static void acceptPrivacyPolicy(){
        JSONObject acceptEvent = new JSONObject();
        try {
            acceptEvent.put("type", "acceptPrivacyPolicy");
        } catch(Exception e) {
            e.printStackTrace();
        }
        UnityPlayer.UnitySendMessage("UIController", "CapturePrivacyPolicyEvents", acceptEvent.toString());
    }

    /**
     * Neither callback changes the consent status recorded for the user, whether the update
     * succeeds or fails.
     */
    public static void UpdateConsentInformation(Context appContext) {
        String _publisherId = "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX";
        String[] pubIds = {_publisherId};

        final ConsentInformation consentInformation = ConsentInformation.getInstance(appContext);
        consentInformation.requestConsentInfoUpdate(pubIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                ConsentInformation.getInstance(appContext).getAdProviders();
            }
            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                ConsentInformation.getInstance(appContext).getAdProviders();
            }
        });
    }
}
