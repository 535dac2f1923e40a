package in.mellavo.admon.feature;

import static org.junit.Assert.assertEquals;

import in.mellavo.admon.data.MediationData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** One test in its own class and JVM; config and helpers in {@link AdFeatures}. */
@Config(instrumentedPackages = "in.mellavo.admon.feature.test.ads")
@RunWith(RobolectricTestRunner.class)
public class AdFeaturesRvAfterRewardTest extends AdFeatures {

    @Test
    public void rvAfterRewardPopupFollowsItsPuzzleGapAndDailyLimit() throws Exception {
        MediationData data = mediation.getMediationData();
        assertEquals("{\"rvAfterPopup\":true,\"rvAfterPopupType\":1}", showRewardedVideo());
        // The player takes the popup's offer; the next reward within the gap gets no popup.
        dismissPopupWithW2e(data, 1);
        assertEquals("{\"rvAfterPopup\":false,\"rvAfterPopupType\":-1}", showRewardedVideo());

        // Gap 1 puzzle: two clears later the popup is back, until the second offer taken ends the day's.
        clearPuzzles(data, 2);
        assertEquals("{\"rvAfterPopup\":true,\"rvAfterPopupType\":1}", showRewardedVideo());
        dismissPopupWithW2e(data, 2);
        clearPuzzles(data, 2);
        assertEquals("{\"rvAfterPopup\":false,\"rvAfterPopupType\":-1}", showRewardedVideo());
    }
}
