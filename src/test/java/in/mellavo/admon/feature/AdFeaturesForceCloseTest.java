package in.mellavo.admon.feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import in.mellavo.admon.AdmonMediation;
import in.mellavo.admon.feature.forceClose.ForceClose;
import in.mellavo.admon.unity.UnityGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import zalsalor.CUnityPlayerActivity;

/** One test in its own class and JVM; config and helpers in {@link AdFeatures}. */
@Config(instrumentedPackages = "in.mellavo.admon.feature.test.ads")
@RunWith(RobolectricTestRunner.class)
public class AdFeaturesForceCloseTest extends AdFeatures {

    @Test
    public void forceCloseBringsTheGameBackOverAnInterstitialLeftOpenWhilePaused() throws Exception {
        ForceClose forceClose = AdmonMediation.Companion.getInstance().getFeatureController().forceCloseOf();

        // The game comes back before the time: the pending close is dropped.
        showInterstitialAndKeepItOpen();
        unity.onAppPause();
        unity.onAppResume(true);

        // The game is paused behind the next ad and the ad stays open past its 1 s: it is closed, and only it (the
        // time of the ad before came first).
        showInterstitialAndKeepItOpen();
        unity.onAppPause();
        UnityGame.waitFor(forceClose::didForceCloseAd);
        shadowOf(Looper.getMainLooper()).idle();
        Intent back = shadowOf(activity).getNextStartedActivity();
        assertEquals(CUnityPlayerActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP,
                back.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        assertNull(shadowOf(activity).getNextStartedActivity());
        UnityGame.awaitTracked(activity, "ad_tracking_max:interstitial:close::true@");
        unity.onAppResume(true);
    }
}
