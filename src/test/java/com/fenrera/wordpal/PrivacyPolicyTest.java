/*
 * Checks the game's privacy and help-center screens through FlutterHost. A native call stores the
 * screen's arguments, openFlutterScreen sends them to Dart as a JSON route message, and Dart calls
 * back into native code. Native code forwards each of the player's answers to the Unity
 * UIController as a typed JSON event. The consent update through the ads consent library is
 * expected to leave the status UNKNOWN. The help-center test shows that a contact stored earlier
 * from Dart fills cn and ce, while the email passed in is kept separately.
 */
package com.fenrera.wordpal;

import static in.mellavo.flutter.FlutterHost.args;
import static in.mellavo.flutter.FlutterHost.dart;
import static in.mellavo.flutter.FlutterHost.lastMessage;
import static in.mellavo.flutter.FlutterHost.unity;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import in.mellavo.flutter.FlutterHost;


import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import library.SupportUserInfo;

/** The privacy and help-center screens, the player's answers to the game, and the consent update. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyPolicyTest {

    private Activity activity;

    @Before
    public void start() throws Exception {
        activity = FlutterHost.startGame();
    }

    @Test
    public void privacyScreenOpensAndTheAnswersReachTheGame() throws Exception {
        // showPrivacy only stores the arguments; the screen opens with openFlutterScreen. "eu"
        // appears under both r and tr, "DE" as cc and "2" as su, while theme, g and c are not the
        // argument values as passed.
        PrivacyPolicy.showPrivacy("eu", "DE", "2", 1);
        FlutterHost.openFlutterScreen(activity);
        assertEquals("{\"route\":\"privacy\",\"theme\":\"green\",\"r\":\"eu\",\"tr\":\"eu\",\"g\":\"10\",\"c\":\"0\",\"cc\":\"DE\",\"su\":\"2\"}",
                lastMessage());

        // Each handled Dart call returns 1, and each answer is checked against the message sent to
        // that Unity object and method.
        assertEquals(1, dart("updateChosenCountry", args("cc", "FR")).result);
        assertEquals("{\"type\":\"updateCountry\",\"cc\":\"FR\"}", unity("UIController", "CapturePrivacyPolicyEvents"));
        assertEquals(1, dart("updateAgeRange", args("cmin", "18", "cmax", "24")).result);
        assertEquals("{\"type\":\"updateAgeRange\",\"cmin\":\"18\",\"cmax\":\"24\"}", unity("UIController", "CapturePrivacyPolicyEvents"));
        assertEquals(1, dart("acceptPrivacyPolicy", null).result);
        assertEquals("{\"type\":\"acceptPrivacyPolicy\"}", unity("UIController", "CapturePrivacyPolicyEvents"));

        PrivacyPolicy.UpdateConsentInformation(activity);
        shadowOf(Looper.getMainLooper()).idle();
        // The update runs on the main looper and leaves the status UNKNOWN in this environment.
        assertEquals(ConsentStatus.UNKNOWN, ConsentInformation.getInstance(activity).getConsentStatus());
    }

    @Test
    public void helpCenterOpensWithTheStoredContactAndCloses() throws Exception {
        // The player gave a contact in the help center before.
        dart("updateNameEmail", args("name", "Ann", "email", "ann@mail.example"));

        SupportUserInfo.openHelpCenter("r1", "t7", "p7", "Bob", "bob@mail.example", true, "cannot log in", "3.1", "en",
                "android", "14", "Pixel", "{}", "g7", "auth1", "sig1");
        FlutterHost.openFlutterScreen(activity);
        JSONObject screen = new JSONObject(lastMessage());
        assertEquals("helpCenter", screen.getString("route"));
        // Ann's contact comes from the earlier Dart call, while email keeps the address passed to
        // openHelpCenter.
        assertEquals("Ann", screen.getString("cn"));
        assertEquals("ann@mail.example", screen.getString("ce"));
        assertEquals("bob@mail.example", screen.getString("email"));
        // The boolean true arrives as "1"; auth1 lands under createdAt and sig1 under gsConfig, so
        // the argument order decides which key each value gets.
        assertEquals("1", screen.getString("pnp"));
        assertEquals("cannot log in", screen.getString("issue"));
        assertEquals("auth1", screen.getString("createdAt"));
        assertEquals("sig1", screen.getString("gsConfig"));

        SupportUserInfo.closeFlutterApp();
        // Closing sends a message holding only the route.
        assertEquals("{\"route\":\"closeFlutterApp\"}", lastMessage());
    }
}
