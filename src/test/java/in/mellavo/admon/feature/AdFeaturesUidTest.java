package in.mellavo.admon.feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import in.mellavo.admon.AdmonMediation;
import in.mellavo.admon.unity.UnityGame;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import stubserver.StubServer;

/** One test in its own class and JVM; config and helpers in {@link AdFeatures}. */
@Config(instrumentedPackages = "in.mellavo.admon.feature.test.ads")
@RunWith(RobolectricTestRunner.class)
public class AdFeaturesUidTest extends AdFeatures {

    @Test
    public void uidTokenMadeFromTheEmailHashGoesToTheAdNetworks() throws Exception {
        UnityGame.awaitTracked(activity, "ad_tracking_id:uid:advertising_token::success::");
        // The operator gets the hash of the normalized address: trimmed, lower case, no dots or +tag for Gmail.
        String expectedHash = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256")
                .digest("someone@gmail.com".getBytes(StandardCharsets.UTF_8)));
        StubServer.Request generate = StubServer.received().stream()
                .filter(r -> r.path.equals("/v2/token/client-generate")).findFirst().get();
        assertEquals("prod.uid.example", generate.host);
        assertEquals(expectedHash, new JSONObject(generate.body).getString("email_hash"));
        String token = AdmonMediation.Companion.getInstance().getFeatureController().getFeaturePlatform().getUIDToken();
        assertFalse(token.isEmpty());

        // The next ad request hands the token to AppLovin.
        UnityGame.await(() -> mediation.isInterstitialAvailable(false));
        assertTrue(unity.showInterstitial());
        UnityGame.await(() -> token.equals(appLovinExtraParameters().get("uid2_token")));
    }
}
