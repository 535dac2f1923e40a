/*
 * Receives data-privacy calls from Flutter and hands them to GameSpecific for delivery to the
 * game. handleMoPubDartCall dispatches on the "a" argument and returns whether it handled the
 * call; only "updateMopubConsentStatus" is handled, turning the opted-out string into a consent
 * flag.
 */
package in.mellavo.common;

import android.util.Log;

import in.mellavo.GameSpecific;

import io.flutter.plugin.common.MethodCall;

import org.json.JSONException;

import renlevia.Constants;

public class PSPrivacy {
    private static final String FLUTTER_ROUTE_NAME = "data_privacy";

    public static void sendDataPrivacyStatesToGame(String jsonString) {
        Log.d(Constants.TAG,"Flutter call back to native:" + jsonString);
        GameSpecific.updateUserPrivacyDataFromDart(jsonString);
    }


    /* MOPUB */
    public static boolean handleMoPubDartCall(MethodCall call) {
        final String method_name = (String) call.argument("a");
        // The "a" argument must be non-null, since switching on a null String throws
        // NullPointerException.
        switch (method_name) {
            case "updateMopubConsentStatus":
                try {
                    return updateCurrentConsentStatusFromDart((String) call.argument("optedOut"), (String) call.argument("optReason"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A JSON failure while sending consent still counts as handled.
                    return true;
                }
        }
        return false;
    }

    /**
     * Receives the consent update from Flutter and passes it on to the game.
     */
    private static boolean updateCurrentConsentStatusFromDart(final String isOptedOutString , final String personalizedAdConsent) throws JSONException {
        Log.d(Constants.TAG,"CCPA: DATA_PRIVACY: CONSENT: got call from dart to native: " + isOptedOutString + ":" + personalizedAdConsent);
        // Only the exact string "true" means opted out: "true" gives false, while "false" or
        // "TRUE" give true.
        final boolean dataPrivacyEnabled = !isOptedOutString.equals("true");
        GameSpecific.UpdateUserConsentStatus(dataPrivacyEnabled, personalizedAdConsent);
        return true;
    }
}
