package in.mellavo.admon.mediation.max;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.applovin.mediation.ads.MaxAdView;

import in.mellavo.admon.AdmonMediation;
import in.mellavo.admon.unity.UnityAdmonMediation;
import in.mellavo.admon.unity.UnityGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Banner with MAX alone (a single banner), as Unity calls it. */
@Config(instrumentedPackages = "in.mellavo.admon.mediation.max.test.banner")
@RunWith(RobolectricTestRunner.class)
public class MaxBannerTest {
    /** The game's pause and return; waits until the return is tracked, which the resume does after the banner part. */
    private static void pauseAndResume(UnityAdmonMediation unity, Activity activity) throws Exception {
        long returns = returns(activity);
        unity.onAppPause();
        unity.onAppResume(true);
        UnityGame.await(() -> {
            try {
                return returns(activity) > returns;
            } catch (Exception e) {
                return false;
            }
        });
    }

    private static long returns(Activity activity) throws Exception {
        return UnityGame.tracked(activity).stream().filter(e -> e.matches("ad_tracking_max:[^:]*:game_return:.*:soft_launch:")).count();
    }

    @Test
    public void showBannerPutsTheMaxBannerOnScreenHideBannerTakesItOff() throws Exception {
        // The game asks for the banner as soon as the start returns, before MAX has answered: it comes once MAX is up.
        Activity activity = MaxSession.activity();
        UnityGame game = MaxSession.startBeforeMaxAnswers(activity, MaxSession.PLAIN);
        UnityAdmonMediation unity = UnityAdmonMediation.Companion.getInstance();
        assertTrue(AdmonMediation.Companion.getInstance().isInitialized());
        assertTrue(unity.showBanner());
        assertNull(MaxSession.banner(activity, "BANNER"));
        UnityGame.await(() -> MaxSession.banner(activity, "BANNER") != null
                && MaxSession.banner(activity, "BANNER").getVisibility() == View.VISIBLE);
        MaxAdView banner = MaxSession.banner(activity, "BANNER");
        assertEquals(1, MaxSession.banners(activity).size());
        assertEquals(Gravity.BOTTOM, ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);
        game.await("onAdRevenuePaid BANNER bn-0 AppLovin bn-0 0.000000000000 BANNER");
        UnityGame.awaitTracked(activity, "ad_tracking_max:banner:show::::bn-0");

        // A tap on the banner reaches the game; the click is the screen the app leaves for.
        banner.performClick();
        game.await("onBannerAdClicked");
        assertEquals("banner_click",
                AdmonMediation.Companion.getInstance().getMediation().getMediationData().getScreenAfterAppPause());

        assertTrue(unity.hideBanner());
        UnityGame.await(() -> banner.getVisibility() == View.GONE);
        UnityGame.awaitTracked(activity, "ad_tracking_max:banner:hidden::::bn-0");

        // A resume brings back only a banner the game left shown; shown again, it is the same view.
        pauseAndResume(unity, activity);
        assertEquals(View.GONE, banner.getVisibility());
        assertTrue(unity.showBanner());
        UnityGame.await(() -> banner.getVisibility() == View.VISIBLE);
        pauseAndResume(unity, activity);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(1, MaxSession.banners(activity).size());
    }
}
