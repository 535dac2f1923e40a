/*
 * Checks the callback queue. While the game is paused, calls meant for Unity are written to
 * QuestCenter/CallBackQueue.txt instead of being sent. After resume the stored list is read back
 * and delivered as one underscore-joined message, each entry ending in an id that the game passes
 * back to have it removed. While the game is visible the shown calls go straight to
 * UnityPlayer.messages, except pspn.FlutterActionAddCash, which is queued even then. LibraryRun
 * supplies game, activity and unityGets.
 */
package in.mellavo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import library.LibraryRun;
import library.WriteableCallBackInfo;

/** Calls for the game wait in the callback queue file while it is hidden, and reach Unity when it takes them. */
@RunWith(RobolectricTestRunner.class)
public class CallbackQueueTest extends LibraryRun {

    @Test
    public void callsWhileTheGameIsHiddenWaitInTheQueueUntilTheGameTakesThem() throws Exception {
        game.pause();
        GameSpecific.UpdateUserConsentStatus(true, "npa");
        QuestsSDKCommunicator.sendCallBack("PspnFlutterBridge", "HandleAddCash", "{\"cash\":50}");
        // Nothing reaches Unity while the game is paused.
        assertTrue(UnityPlayer.messages.isEmpty());
        assertTrue(new File(activity.getFilesDir(), "QuestCenter/CallBackQueue.txt").exists());

        // The game is back, in a new process, and takes the stored calls.
        WriteableCallBackInfo.listOfCallBacks = null;
        game.resume();
        WriteableCallBackInfo.getListOfCallBacksFromFile();
        WriteableCallBackInfo.executeListOfCallBacks();
        // Each entry reads Object.Method:data:id, and the consent data joins the boolean and the
        // string with $; splitting on "_" works because no entry here contains an underscore.
        String[] calls = unityGets("NativeCallbackManager", "ParseInfoFromStorageAndExecuteCallBacks").split("_");
        assertEquals(2, calls.length);
        assertTrue(calls[0], calls[0].startsWith("NativeCallbackManager.UpdateUserConsent:true$npa:"));
        assertTrue(calls[1], calls[1].startsWith("PspnFlutterBridge.HandleAddCash:{\"cash\":50}:"));

        // It has run them and removes them from the queue.
        GameSpecific.removeFunctionCallFromQueue(id(calls[0]) + "_" + id(calls[1]));
        WriteableCallBackInfo.listOfCallBacks = null;
        WriteableCallBackInfo.getListOfCallBacksFromFile();
        // Re-reading from the file shows the removal was written back, not only made in memory.
        assertTrue(WriteableCallBackInfo.listOfCallBacks.isEmpty());
    }

    @Test
    public void callsWhileTheGameIsVisibleGoStraightToUnityUnlessAlwaysQueued() throws Exception {
        GameSpecific.UpdateUserConsentStatus(false, "pa");
        QuestsSDKCommunicator.sendCallBack("PspnFlutterBridge", "HandleAddCash", "{\"cash\":5}");
        GameSpecific.sendCallBack("quests.OpenQuest", "q1");
        GameSpecific.updateUserPrivacyDataFromDart("{\"ccpa\":1}");
        GameSpecific.sendCallBack("pspn.FlutterActionAddCash", "7");

        // The consent boolean and string reach Unity joined by $, as "false$pa".
        assertArrayEquals(new String[] {"NativeCallbackManager", "UpdateUserConsent", "false$pa"}, UnityPlayer.messages.get(0));
        assertArrayEquals(new String[] {"PspnFlutterBridge", "HandleAddCash", "{\"cash\":5}"}, UnityPlayer.messages.get(1));
        // GameSpecific.sendCallBack wraps the name and data into one HandleFunctionCallFromNative
        // message, joined by a colon.
        assertArrayEquals(new String[] {"NativeCallbackManager", "HandleFunctionCallFromNative", "quests.OpenQuest:q1"}, UnityPlayer.messages.get(2));
        assertArrayEquals(new String[] {"NativeCallbackManager", "SendDataToCCPAv3", "{\"ccpa\":1}"}, UnityPlayer.messages.get(3));
        // Four messages and not five: FlutterActionAddCash did not go to Unity but waits in the
        // list.
        assertEquals(4, UnityPlayer.messages.size());
        assertEquals("pspn.FlutterActionAddCash", WriteableCallBackInfo.listOfCallBacks.get(0).methodName);
    }

    private static String id(String call) {
        // The id is whatever follows the last colon, so a colon inside the data does not break it.
        return call.substring(call.lastIndexOf(':') + 1);
    }
}
