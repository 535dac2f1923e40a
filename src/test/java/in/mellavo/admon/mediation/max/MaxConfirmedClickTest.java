/*
 * Seeds yesterday's banner history at a 5 % CTR and starts the MAX session with the ConfirmedClick
 * feature. It then checks that a shown banner gets a clickable plain overlay drawn above it, that
 * hiding takes both off screen, and that the pause stores the guard's tracking draw.
 */
package in.mellavo.admon.mediation.max;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.applovin.mediation.ads.MaxAdView;

import in.mellavo.admon.feature.DataBaseHelper;
import in.mellavo.admon.unity.UnityAdmonMediation;
import in.mellavo.admon.unity.UnityGame;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Confirmed click (the banner CTR guard) on a MAX banner, as Unity calls it. */
@Config(instrumentedPackages = "in.mellavo.admon.mediation.max.test.confirmedclick")
@RunWith(RobolectricTestRunner.class)
public class MaxConfirmedClickTest {
    /** Banner variant 0: from day 0, 50 impressions in 7 days, AppLovin up to 3 % CTR, overlay on, no other unit. */
    static final String SET = "0:0_0:50@7:ap_3.0:1:0@:1.0";

    /** The plain view the guard lays over the banner, or null. */
    private static View overlay(Activity activity) {
        // Returns the first content child whose class is exactly View; the exact-class test skips
        // MaxAdView and every other View subclass, which instanceof would not.
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i).getClass() == View.class) return content.getChildAt(i);
        }
        return null;
    }

    @Test
    public void aBannerClickedTooOftenYesterdayGetsAClickBlockingOverlay() throws Exception {
        MaxSession.CONFIG.features.add("ConfirmedClick");
        // Set 1 keeps SET's values with its leading 0 turned to 5, so only set 2 carries variant
        // 0.
        MaxSession.CONFIG.runtime.put("admon_confirmed_click_set1", SET.replaceFirst("^0:", "5:"));
        MaxSession.CONFIG.runtime.put("admon_confirmed_click_set2", SET);
        Activity activity = MaxSession.activity();
        // Yesterday: 200 banner impressions, 10 clicks (5 % CTR).
        MaxSession.bannerHistoryOfYesterday(activity, 200, 10);
        UnityGame game = MaxSession.start(activity, MaxSession.PLAIN);
        UnityAdmonMediation unity = UnityAdmonMediation.Companion.getInstance();
        // The 5.0 is yesterday's CTR, 10 clicks over 200 impressions, which is above the 3.0
        // AppLovin cap in SET.
        UnityGame.awaitTracked(activity, "ad_tracking_max:confirmed_click:session_start:5.0::banner:");

        assertTrue(unity.showBanner());
        UnityGame.await(() -> overlay(activity) != null && overlay(activity).getVisibility() == View.VISIBLE);
        MaxAdView banner = MaxSession.banner(activity, "BANNER");
        assertNotNull(banner);
        View overlay = overlay(activity);
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(overlay.isClickable());
        // A higher child index draws the overlay over the banner, so it takes the banner's
        // touches.
        assertTrue(content.indexOfChild(overlay) > content.indexOfChild(banner));
        // ViewGroup.LayoutParams does not override equals, so this checks that the overlay shares
        // the banner's own params object and sits exactly on it.
        assertEquals(banner.getLayoutParams(), overlay.getLayoutParams());
        UnityGame.awaitTracked(activity, "ad_tracking_max:confirmed_click:bn_unclickable:5.0:200:50@7@ap_3.0:bn-0");

        assertTrue(unity.hideBanner());
        UnityGame.await(() -> overlay.getVisibility() == View.GONE && banner.getVisibility() == View.GONE);

        // The pause keeps the guard's tracking draw for the next session.
        unity.onAppPause();
        UnityGame.await(() -> DataBaseHelper.Companion.getInstance().primitiveSettings
                .getStringOrNull("ADMON_FEATURES_DATA_STORE") != null);
        // The features store holds JSON whose cc entry is itself a JSON string, hence the two
        // parses.
        JSONObject cc = new JSONObject(new JSONObject(DataBaseHelper.Companion.getInstance().primitiveSettings
                .getStringOrNull("ADMON_FEATURES_DATA_STORE")).getString("cc"));
        assertEquals(1.0, cc.getDouble("trackingFraction"), 0);
        assertEquals(1, cc.getInt("trackingFlag"));
        assertTrue(game.received.stream().noneMatch(r -> r.equals("onBannerAdClicked")));
    }
}
