package in.mellavo.admon.mediation.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import in.mellavo.admon.unity.UnityGame;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import kotlinx.serialization.json.JsonArray;
import stubserver.StubServer;
import zalsalor.CUnityPlayerActivity;

/**
 * The remote config's cached file and its refresh. The game starts in test mode, so the staging config is
 * used (the production one stays absent from the server for the start test); this class gets its own Robolectric
 * sandbox for that start (the extra instrumented package only sets it apart).
 */
@Config(instrumentedPackages = "in.mellavo.admon.mediation.config.test")
@RunWith(RobolectricTestRunner.class)
public class ConfigDownloadManagerTest {

    private static final String PATH = "/misc_web_server/configs/staging/admon/wp/config.json";
    private Activity activity;
    private File cached;

    private static final String INVALID = "ad_tracking_max:health:config_downloaded:false:Admon--Successful-but-invalid-config";

    @Before
    public void start() throws Exception {
        // The server has a config without version and date, so the start's own download saves nothing.
        StubServer.putFile("configs.example", PATH, "{\"maxAds\":[]}".getBytes(StandardCharsets.UTF_8));
        activity = Robolectric.buildActivity(CUnityPlayerActivity.class).setup().get();
        UnityGame.CONFIG.testMode = true;
        UnityGame.start(activity);
        UnityGame.awaitTracked(activity, INVALID);
        cached = new File(activity.getFilesDir(), "admon/10-staging-config.json");
        cached.getParentFile().mkdirs();
    }

    private long invalidDownloads() throws Exception {
        return UnityGame.tracked(activity).stream().filter(e -> e.startsWith(INVALID)).count();
    }

    private String cachedText() throws Exception {
        return new String(Files.readAllBytes(cached.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void aValidDownloadIsCachedForTheNextLoadAndAnInvalidOneIsNot() throws Exception {
        // An unreadable cached file gives no config; a download without version and date is reported, not saved.
        Files.write(cached.toPath(), "{\"maxAds\":[".getBytes(StandardCharsets.UTF_8));
        long invalid = invalidDownloads();
        ConfigDownloadManager first = new ConfigDownloadManager();
        first.initialize();
        assertNull(first.getRuntimeArray("maxAds"));
        UnityGame.await(() -> {
            try {
                return invalidDownloads() > invalid;
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals("{\"maxAds\":[", cachedText());

        // A valid config is saved; it takes effect at the next load, as in the next session.
        String config = "{\"version\":4,\"publicationDate\":\"2024-06-01\",\"maxAds\":[{\"banners\":[],"
                + "\"interstitials\":[{\"d\":{\"it\":[\"it-new\"]}}],\"videos\":[],\"appOpen\":[]}]}";
        StubServer.putFile("configs.example", PATH, config.getBytes(StandardCharsets.UTF_8));
        ConfigDownloadManager second = new ConfigDownloadManager();
        second.initialize();
        assertNull(second.getRuntimeArray("maxAds"));
        UnityGame.await(() -> {
            try {
                return cachedText().contains("it-new");
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals(new JSONObject(config).toString(), new JSONObject(cachedText()).toString());

        ConfigDownloadManager next = new ConfigDownloadManager();
        next.initialize();
        JsonArray maxAds = next.getRuntimeArray("maxAds");
        assertEquals(1, maxAds.size());
        assertEquals(new JSONObject(config).getJSONArray("maxAds").toString(), maxAds.toString());
    }
}
