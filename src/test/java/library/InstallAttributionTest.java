/*
 * Feeds an install referrer to the game in two ways, through InstallReferrerClient's stored value
 * and through the INSTALL_REFERRER broadcast. Each test then checks the utm_ values kept in
 * palprefs and the lines the tracking host receives. Missing fields and an absent player show up
 * as literal markers in the tracked text.
 */
package library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.adjust.sdk.AdjustReferrerReceiver;
import com.android.installreferrer.api.InstallReferrerClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;
import java.time.Duration;

/** The install's referrer, from Google Play's referrer service or from the INSTALL_REFERRER broadcast, is kept and tracked. */
@RunWith(RobolectricTestRunner.class)
public class InstallAttributionTest extends LibraryRun {

    /**
     * Host of the tracking server that serverGets watches for each expected line.
     */
    private static final String TRACKING = "track.gameserver.example";

    @Test
    public void playReferrerIsKeptAndTrackedHalfAMinuteLater() throws Exception {
        // utm_content holds JSON whose source is itself escaped JSON with data d1 and nonce n1.
        String content = "{\"app\":\"a1\",\"t\":\"17\",\"source\":\"{\\\"data\\\":\\\"d1\\\",\\\"nonce\\\":\\\"n1\\\"}\"}";
        // Values are URL-encoded so that "=" and "&" inside them do not split the referrer;
        // 1700000000 is the timestamp later seen in the install line.
        InstallReferrerClient.setInstallReferrer("utm_source=g5play&utm_medium=cpc&utm_campaign=spring&utm_term="
                + URLEncoder.encode("ab==", "UTF-8") + "&utm_content=" + URLEncoder.encode(content, "UTF-8"), 1700000000L);

        // The context is set before tracking is started; idling the looper then runs what was
        // posted to it.
        InstallReferrer.setInstallConnectionContext(activity);
        InstallReferrer.sendInstallTimeStampTracking();
        shadowOf(Looper.getMainLooper()).idle();

        SharedPreferences prefs = activity.getSharedPreferences("palprefs", 0);
        assertEquals("g5play", prefs.getString("utm_source", null));
        assertEquals("cpc", prefs.getString("utm_medium", null));
        assertEquals("spring", prefs.getString("utm_campaign", null));
        // An encoded "=" stays inside its value.
        assertEquals("ab==", prefs.getString("utm_term", null));
        // utm_content comes back decoded, exactly the JSON that was encoded.
        assertEquals(content, prefs.getString("utm_content", null));
        // The code tracks it after a 30 s timer; a loaded machine may take a minute more to send it.
        serverGets(TRACKING, ":install:g5play:cpc:1700000000:", 30 + 60);
        // Built from utm_content: source's data d1 and nonce n1, then t 17 and app a1, after
        // utm_source g5play and utm_campaign spring.
        serverGets(TRACKING, ":fb_amm:g5play:spring:d1:n1:17:a1:", 10);
    }

    @Test
    public void referrerBroadcastReachesAdjustAndIsKeptAndTracked() throws Exception {
        String referrer = "utm_source=g5ad&utm_medium=banner&utm_term=ref&utm_content=ab12&utm_campaign=fall";

        // Sent to the game's own package only, so the receivers the manifest declares get it.
        activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(activity.getPackageName()).putExtra("referrer", referrer));
        shadowOf(Looper.getMainLooper()).idle();

        // The same referrer string also reaches the AdjustReferrerReceiver.
        assertTrue(AdjustReferrerReceiver.referrers.contains(referrer));
        SharedPreferences prefs = activity.getSharedPreferences("palprefs", 0);
        assertEquals("g5ad", prefs.getString("utm_source", null));
        assertEquals("ref", prefs.getString("utm_term", null));
        assertEquals("ab12", prefs.getString("utm_content", null));
        serverGets(TRACKING, ":install:g5ad:banner:ref:ab12:fall:", 10);
        // No player yet: the referral code is reported missing a minute later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // Without playerInfo2.txt the referral code is reported missing, with ab12 from
        // utm_content.
        serverGets(TRACKING, ":install:code:missing:refid:ab12:", 10);
    }

    @Test
    public void knownPlayerReactivatesAndEscapedOrMissingReferrersAreRead() throws Exception {
        // A player file with refId p5 makes this install a reactivation.
        gameWrites("playerInfo2.txt", "refId:p5,");

        // The referrer arrives percent-encoded as a whole; %3D and %26 are decoded back to "=" and
        // "&" before the pairs are read.
        activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(activity.getPackageName())
                .putExtra("referrer", "utm_source%3Dg5esc%26utm_term%3Dref%26utm_content%3Dcd34"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        // Fields absent from the referrer, medium and campaign here, appear as null in the tracked
        // line.
        serverGets(TRACKING, ":react:g5esc:null:ref:cd34:null:", 10);
        serverGets(TRACKING, ":install:code:validating:server:cd34:auto:", 10);

        // A broadcast with no referrer extra is still tracked, as p5's reactivation from an
        // unknown source.
        activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(activity.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        serverGets(TRACKING, "p5:react:unknown:", 10);
    }
}
