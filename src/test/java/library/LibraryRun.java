package library;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.installreferrer.api.InstallReferrerClient;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import in.mellavo.Experiment;
import renlevia.Util;
import stubserver.StubServer;
import zalsalor.CUnityPlayerActivity;

/**
 * The game as a new user starts it: Android launches the manifest's launcher activity, the server stand-in answers.
 * Helpers play the rest: files the game writes, waits for what reaches Unity or the server.
 */
public abstract class LibraryRun {

    protected ActivityController<CUnityPlayerActivity> game;
    protected CUnityPlayerActivity activity;

    @Before
    public void startGame() throws Exception {
        StubServer.start();
        synchronized (UnityPlayer.messages) {
            UnityPlayer.messages.clear();
        }
        endProcess();
        game = Robolectric.buildActivity(CUnityPlayerActivity.class).setup();
        activity = game.get();
    }

    /** Receivers and earlier tests leave their contexts and loaded data in the statics; each test is a new process. */
    @After
    public void endProcess() throws Exception {
        Util.setContext(null);
        User.setContext(null);
        Game.setContext(null);
        Track.setContext(null);
        Experiment.setContext(null);
        WriteableCallBackInfo.listOfCallBacks = null;
        InstallReferrerClient.setInstallReferrer(null, 0);
        clear(User.class, "user", null);
        clear(Game.class, "game", null);
        clear(Game.class, "muteStatusForPlayers", new HashSet<String>());
        clear(Track.class, "track", null);
        clear(Experiment.class, "experiment", null);
        clear(Experiment.class, "areExperimentsLoaded", false);
        clear(Experiment.class, "map", new HashMap<String, String>());
    }

    private static void clear(Class<?> owner, String field, Object value) throws Exception {
        Field f = owner.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** A file the game writes into its files folder. */
    protected void gameWrites(String name, String content) throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(activity.getFilesDir(), name))) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Runs the main looper, where Volley delivers, until Unity gets object.method; returns its text. */
    public static String unityGets(String object, String method) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (UnityPlayer.messages) {
                for (String[] m : UnityPlayer.messages) {
                    if (m[0].equals(object) && m[1].equals(method)) return m[2];
                }
            }
            Thread.sleep(20);
        }
        fail("Unity got no " + object + "." + method);
        return null;
    }

    /** Waits up to seconds for the server to get a request to host whose body holds text. */
    public static StubServer.Request serverGets(String host, String text, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            List<StubServer.Request> received = StubServer.received();
            for (StubServer.Request r : received) {
                if (r.host.equals(host) && (r.body.contains(text) || r.path.contains(text)
                        || (r.form("data") != null && r.form("data").contains(text)))) return r;
            }
            Thread.sleep(20);
        }
        fail("The server got no request to " + host + " with " + text);
        return null;
    }
}
