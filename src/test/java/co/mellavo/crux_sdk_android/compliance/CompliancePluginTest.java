/*
 * Checks the consent plugin's path from init, through initialiseCMP and showCMPIfNeeded, to the
 * four game callbacks. Each callback is recorded as a string in the game list, and next reads them
 * back one at a time. The banner's answer is chosen in advance through
 * UsercentricsBanner.setUserInteraction. The first test follows the settings-id path, including
 * the second layer opened from the Dart privacy screen. The second checks that a rule-set id alone
 * also initialises the CMP, and that empty ids produce no callback at all.
 */
package co.mellavo.crux_sdk_android.compliance;

import static in.mellavo.flutter.FlutterHost.dart;
import static in.mellavo.flutter.FlutterHost.lastMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import co.mellavo.crux_sdk_android.utils.CruxNativeResponse;

import com.usercentrics.sdk.UsercentricsBanner;
import com.usercentrics.sdk.UsercentricsUserInteraction;

import in.mellavo.flutter.FlutterHost;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The consent CMP over Usercentrics answers the game's callbacks, also for the second layer the privacy screen opens. */
@RunWith(RobolectricTestRunner.class)
public class CompliancePluginTest {

    private Activity activity;
    /** The game's callbacks: each event as "name data". */
    private final List<String> game = new ArrayList<>();
    /**
     * Each callback stores its name, a space and its data, so next can split the event back apart.
     */
    private final ComplianceCMPCallbacks callbacks = new ComplianceCMPCallbacks() {
        @Override
        public void onConsentsReceivedCallback(CruxNativeResponse response) {
            game.add("consents " + response.getData());
        }

        @Override
        public void onCMPResponseCallback(CruxNativeResponse response) {
            game.add("response " + response.getData());
        }

        @Override
        public void onCMPInitialisedCallback(CruxNativeResponse response) {
            game.add("initialised " + response.getData());
        }

        @Override
        public void onTCStringResponseCallback(CruxNativeResponse response) {
            game.add("tcString " + response.getData());
        }
    };

    @Before
    public void start() throws Exception {
        // Each test gets a fresh game activity from FlutterHost.
        activity = FlutterHost.startGame();
    }

    @Test
    public void consentIsCollectedOnceAndTheSecondLayerAnswersTheGame() throws Exception {
        CompliancePlugin plugin = new CompliancePlugin();
        // A settings id is given and the rule-set id is left empty; the initialised data echoes
        // the id back under ucSettings.
        plugin.init(activity, "uc-settings-1", "");
        plugin.initialiseCallbacks(callbacks);
        plugin.initialiseCMP(activity);
        JSONObject initialised = next("initialised");
        assertTrue(initialised.getBoolean("success"));
        assertTrue(initialised.getBoolean("shouldShowCMP"));
        assertEquals("uc-settings-1", initialised.getJSONObject("ucSettings").getString("settingsId"));

        UsercentricsBanner.setUserInteraction(UsercentricsUserInteraction.ACCEPT_ALL);
        // The first call shows the banner and reports ACCEPT_ALL; the second, with consent already
        // given, only returns the stored consents.
        plugin.showCMPIfNeeded(activity);
        assertEquals("ACCEPT_ALL", next("response").getJSONObject("consentResponse").getString("userInteraction"));
        plugin.showCMPIfNeeded(activity);
        assertTrue(next("consents").has("consents"));
        plugin.getTCStringInCallback();
        // In this setup the TC string comes back as an empty string rather than missing.
        assertEquals("", next("tcString").getString("tcString"));

        // On the privacy screen the player opens the settings: Flutter closes and the second layer shows.
        UsercentricsBanner.setUserInteraction(UsercentricsUserInteraction.DENY_ALL);
        // The Dart call returns 1 once handled; DENY_ALL is set just before, so the second layer
        // answers with it after Flutter is told to close.
        assertEquals(1, dart("openPrivacySettings", null).result);
        assertEquals("{\"route\":\"closeFlutterApp\"}", lastMessage());
        // The response arrives asynchronously, so the test waits for it before next idles and
        // reads it.
        FlutterHost.waitUntil(() -> !game.isEmpty());
        assertEquals("DENY_ALL", next("response").getJSONObject("consentResponse").getString("userInteraction"));
    }

    @Test
    public void aRuleSetStartsTheCmpAndNoIdStartsNothing() throws Exception {
        CompliancePlugin plugin = new CompliancePlugin();
        // Here callbacks are set before init, the reverse of the first test, and the CMP still
        // initialises.
        plugin.initialiseCallbacks(callbacks);
        plugin.init(activity, "", "uc-rules-1");
        plugin.initialiseCMP(activity);
        assertTrue(next("initialised").getBoolean("success"));

        plugin.init(activity, "", "");
        plugin.initialiseCMP(activity);
        // Flushing posted work means any late callback would land before the list is checked for
        // emptiness.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new ArrayList<String>(), game);
    }

    /** The only event the game got since the last one read, which must be name; its data. */
    private JSONObject next(String name) throws Exception {
        // The looper is idled first so that callbacks posted to the main thread are recorded.
        // Exactly one event is required, so an extra or a missing callback fails here. The
        // substring skips the name and its space.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, game.size());
        String event = game.remove(0);
        assertTrue(event, event.startsWith(name + " "));
        return new JSONObject(event.substring(name.length() + 1));
    }
}
