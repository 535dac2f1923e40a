package in.mellavo.admon.util.tracking;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import in.mellavo.admon.AdmonMediation;
import in.mellavo.admon.unity.UnityGame;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import stubserver.StubServer;
import zalsalor.CUnityPlayerActivity;

/** The tracking queue in tracking_data.bin and its batched sync to the tracking server. */
@RunWith(RobolectricTestRunner.class)
public class TrackingManagerTest {

    private Activity activity;
    private TrackingManager tracking;

    @Before
    public void start() throws Exception {
        activity = Robolectric.buildActivity(CUnityPlayerActivity.class).setup().get();
        UnityGame.start(activity);
        tracking = TrackingManager.Companion.getInstance();
    }

    /** The queued entries of tracking_data.bin: [trackId, s]. */
    private List<String[]> queue() throws Exception {
        List<String[]> out = new ArrayList<>();
        JSONObject file = UnityGame.trackingQueue(activity);
        if (file == null) return out;
        // An empty queue is saved without the key.
        JSONArray pending = file.optJSONArray("pendingTracking");
        for (int i = 0; pending != null && i < pending.length(); i++) {
            JSONObject entry = pending.getJSONObject(i);
            out.add(new String[] {String.valueOf(entry.getInt("trackId")), entry.getJSONObject("trackingEvent").getString("s")});
        }
        return out;
    }

    /** Whether an event with this s is queued; null while the file can't be read. */
    private Boolean queued(String s) {
        try {
            return queue().stream().anyMatch(e -> e[1].equals(s));
        } catch (Exception e) {
            return null;
        }
    }

    /** How many repeats the tracking has dropped (it logs each). */
    private static long duplicatesLogged() {
        return ShadowLog.getLogsForTag("Admon").stream().filter(l -> l.msg.contains("Duplicate tracking detected")).count();
    }

    @Test
    public void syncSendsBatchesOf500AndTheReplyRemovesWhatItAcknowledges() throws Exception {
        // Sync until no earlier sync is in flight (two batches sent at once start with the same entry, and the
        // later reply finds the queue moved on and removes nothing); a fresh sync also keeps the 180 s timer quiet.
        tracking.track("ad_tracking_max", "queue_test", "settle", "", "", "", "settle", "", "");
        UnityGame.await(() -> Boolean.TRUE.equals(queued("settle")));
        UnityGame.await(() -> {
            try {
                UnityGame.blocking(c -> tracking.forceSyncToServer(c));
                Thread.sleep(200);
            } catch (InterruptedException e) {
                return false;
            }
            return Boolean.FALSE.equals(queued("settle"));
        });

        // Each track is saved in its own coroutine, so the 501 are queued in no set order: the order is the file's.
        for (int i = 0; i <= 500; i++) {
            tracking.track("ad_tracking_max", "queue_test", "event", "", "", "", "q" + i, "", "");
        }
        List<List<String[]>> read = new ArrayList<>();
        UnityGame.await(() -> {
            try {
                List<String[]> queue = queue();
                if (queue.stream().filter(e -> e[1].matches("q\\d+")).count() < 501) return false;
                return read.add(queue);
            } catch (Exception e) {
                return false;
            }
        });
        List<String[]> before = read.get(0);
        int sent = StubServer.received().size();

        UnityGame.blocking(c -> tracking.forceSyncToServer(c));

        StubServer.Request post = StubServer.received().stream().skip(sent)
                .filter(r -> r.host.equals("track.adsync.example")).findFirst().get();
        JSONObject data = new JSONObject(post.form("data"));
        assertEquals("track", data.getString("c"));
        assertEquals("sync", data.getString("a"));
        JSONObject d = data.getJSONObject("d");
        assertEquals("10", d.getString("gid"));
        assertEquals("track-1", d.getString("rid"));
        assertEquals(AdmonMediation.Companion.getInstance().getAdmonConfig().syncId(), d.getString("gps"));
        assertEquals("hash-1", d.getString("uh"));
        assertEquals(before.get(0)[0], d.getString("tid"));
        assertEquals(500, d.getString("tr").split("\\^").length);
        // The reply acknowledges those 500: the queue now starts with the first entry that was not sent.
        List<String> sentIds = before.subList(0, 500).stream().map(e -> e[0]).collect(Collectors.toList());
        UnityGame.await(() -> {
            try {
                List<String[]> now = queue();
                return !now.isEmpty() && now.get(0)[0].equals(before.get(500)[0])
                        && now.stream().noneMatch(e -> sentIds.contains(e[0]));
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void aRepeatOfTheLastEventIsNotQueuedAgain() throws Exception {
        // A repeat is the same event in the same second, so both are tracked at once (each is saved on a background
        // thread, in no set order); the next event follows once the repeat was dropped.
        long duplicates = duplicatesLogged();
        tracking.track("ad_tracking_max", "queue_test", "repeat", "", "", "", "twice", "", "");
        tracking.track("ad_tracking_max", "queue_test", "repeat", "", "", "", "twice", "", "");
        UnityGame.await(() -> duplicatesLogged() > duplicates);
        tracking.track("ad_tracking_max", "queue_test", "repeat", "", "", "", "after", "", "");
        UnityGame.await(() -> Boolean.TRUE.equals(queued("after")));
        assertEquals(1, queue().stream().filter(e -> e[1].equals("twice")).count());
    }

    @Test
    public void theQueueOfTheLastSessionIsLoadedAndAnUnreadableOneIsDropped() throws Exception {
        // The running manager may rewrite the same file meanwhile: write and load until the load sees this file.
        File file = new File(activity.getFilesDir(), "admon/tracking_data.bin");
        file.getParentFile().mkdirs();
        TrackingDataManager data = new TrackingDataManager();
        UnityGame.await(() -> write(file, "{\"pendingTracking\":[{\"trackingEvent\":{\"k\":\"ad_tracking_max\",\"p\":\"\","
                + "\"c\":\"hard_launch\",\"o\":\"\",\"f\":\"\",\"g\":\"\",\"s\":\"1\",\"b\":\"0\",\"cc\":1700000000,"
                + "\"rid\":\"track-1\",\"t\":0},\"trackId\":7}],\"lastSync\":1700000000,\"trackingIndex\":7}")
                && data.loadData() && data.getPendingCount() == 1 && data.getLastSync() == 1700000000L);
        assertEquals(7, data.getPendingTracking(500).get(0).getTrackId());

        UnityGame.await(() -> write(file, "{\"pendingTracking\":[{") && !data.loadData());
        assertEquals(0, data.getPendingCount());
    }

    private static boolean write(File file, String content) {
        try {
            Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
