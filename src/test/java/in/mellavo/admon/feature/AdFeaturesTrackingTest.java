package in.mellavo.admon.feature;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import in.mellavo.admon.unity.UnityGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** One test in its own class and JVM; config and helpers in {@link AdFeatures}. */
@Config(instrumentedPackages = "in.mellavo.admon.feature.test.ads")
@RunWith(RobolectricTestRunner.class)
public class AdFeaturesTrackingTest extends AdFeatures {

    @Test
    public void trackingFeaturesReportMemorySoundBannerRequestsAndInterstitialAvailability() throws Exception {
        UnityGame.awaitTracked(activity, "ad_tracking_max:memory_tracking_session_start:");
        // Banner request tracking fraction 1: every banner request is tracked.
        UnityGame.awaitTracked(activity, "ad_tracking_max:banner:request:");
        // The crash-phase runtime does not parse, so limited ad types stays off and says so.
        UnityGame.awaitTracked(activity,
                "ad_crashes_bounce:feature_eligibility:selective_de_init::Mismatch-in-runtime-values::0@");

        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, max / 2, 0);
        UnityGame.await(() -> mediation.isInterstitialAvailable(false));
        assertTrue(unity.showInterstitial());
        UnityGame.awaitTracked(activity, "ad_tracking_max:interstitial:sound_tracking:start:" + (max / 2 * 100 / max) + ":");
        awaitTrackedMatching("ad_tracking_max:memory_tracking:[^:]*:[^:]*:INTERSTITIAL@[^:]*:view:.*");

        // An ad opportunity in cool-down still reports that an interstitial is ready.
        UnityGame.await(() -> mediation.isInterstitialAvailable(false));
        unity.onAction("{\"action\":\"adOpportunity\",\"coolDownStatus\":true,\"adType\":\"INTERSTITIAL\"}");
        awaitTrackedMatching("ad_tracking_max:interstitial:puzzle_clear:[^:]*:available@true@true:.*");
    }
}
