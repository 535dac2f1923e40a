package in.mellavo.admon.feature.video.rvCoolDownPayers;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import in.mellavo.admon.unity.GameConfigProxy;
import in.mellavo.admon.unity.UnityGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

/**
 * RV cool-down for payers when the backend's score predates the last purchase: the score is not used. This class
 * gets its own Robolectric sandbox (the extra instrumented package only sets it apart), so the mediation starts here
 * with this config.
 */
@Config(instrumentedPackages = "in.mellavo.admon.feature.test.stalescore")
@RunWith(RobolectricTestRunner.class)
public class StalePayerScoreTest {

    @Test
    public void scoreFromBeforeThePurchaseLeavesTheBaseCap() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        GameConfigProxy config = new GameConfigProxy() {
            @Override public long purchaseTimestamp() { return now - 10 * 86_400L; }
        };
        config.features.add("RVCoolDownPayers");
        config.runtime.put("admon_payer_rv_cooldown_var1", "7:1:1:0_3_7_14:1_1_1_1:3_3_3_3:0.5_0.5_0.5_0.5:0_0_1_1:5_5_10_10:1");
        config.runtime.put("admon_payer_rv_cooldown_var2", "7:1:1:0_3_7_14:1_1_1_1:3_3_3_3:0.5_0.5_0.5_0.5:0_0_1_1:5_5_10_10:1");
        config.experiments.put("admon_payer_rv_cooldown", 1);
        StubServer.start();
        StubServer.putRecord("payerScore", "{\"m\":\"{\\\"id\\\":\\\"v6\\\",\\\"sc\\\":0.2,\\\"lu\\\":" + (now - 20 * 86_400L) + "}\"}");

        Activity activity = UnityGame.nextActivity(null);
        UnityGame game = UnityGame.start(activity, config);

        assertEquals("{\"incrementCapsUsed\":1,\"additionalCapsUsed\":1,\"additionalRewardUsed\":10}",
                game.await("rvCoolDownPayersData ").substring("rvCoolDownPayersData ".length()));
        UnityGame.awaitTracked(activity, "ad_tracking_max:admon_payer_RV_cooldown:-1.0@-1.0@0:");
    }
}
