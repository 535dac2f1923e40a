package in.mellavo.admon.feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import in.mellavo.admon.unity.UnityGame;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Iterator;

/** One test in its own class and JVM; config and helpers in {@link AdFeatures}. */
@Config(instrumentedPackages = "in.mellavo.admon.feature.test.ads")
@RunWith(RobolectricTestRunner.class)
public class AdFeaturesSessionTest extends AdFeatures {

    @Test
    public void sessionDataCarriesSurfacingPopupAndWordMasterSettings() throws Exception {
        assertEquals(12, session.getJSONObject("asb").getInt("bsp"));
        // The interstitial surfacing values travel in the object that holds itsp.
        JSONObject interstitial = null;
        for (Iterator<String> keys = session.keys(); keys.hasNext(); ) {
            JSONObject value = session.optJSONObject(keys.next());
            if (value != null && value.has("itsp")) interstitial = value;
        }
        assertNotNull(interstitial);
        assertEquals(5, interstitial.getInt("itsp"));
        assertEquals("30", interstitial.getString("itcd"));

        JSONObject rvAfterReward = session.getJSONObject("rvAfterReward");
        assertEquals("[1.5,2,3]", rvAfterReward.getJSONArray("rvAfterRewardMultipliers").toString());
        assertEquals(3, rvAfterReward.getInt("rvAfterCrossDelay"));
        assertEquals(1, rvAfterReward.getInt("rvAfterOnlyButtonClose"));

        // First session of the day of a non-payer with no clears yet: bucket 0, sorted tiles, auto trigger off.
        JSONObject wordMaster = session.getJSONObject("wordMasterWithAds");
        assertEquals("[2,4]", wordMaster.getJSONArray("gtn").toString());
        assertEquals("[8]", wordMaster.getJSONArray("drtn").toString());
        assertFalse(wordMaster.has("attn"));
        UnityGame.awaitTracked(activity, "ad_tracking_max:word_master:eligibility:2@4:8:0.0@0:");
    }
}
