/*
 * Keeps a queue of pending calls for the Unity "NativeCallbackManager" object, saved with Java
 * serialization to QuestCenter/CallBackQueue.txt under the app's files directory. The constructor
 * appends each new entry to the shared static list, and writeCallBackToQueue then saves the whole
 * list. getListOfCallBacksFromFile replaces the in-memory list with the saved one, and
 * executeListOfCallBacks sends all entries to Unity as one joined string. Removing an entry
 * changes only memory until the list is written again.
 */
package library;

import android.content.Context;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.UUID;

import renlevia.Util;

public class WriteableCallBackInfo implements Serializable {

    public static void writeCallBackToQueue(String callbackName, String encodedArguments) {
        new WriteableCallBackInfo(callbackName, encodedArguments);
        writeListOfCallBacksToFile();
    }

    /**
     * Removes only the first entry whose UUID text matches and does not touch the file.
     */
    public static void removeCallBackFromQueue(String identifier) {
        for (int i = 0; i < listOfCallBacks.size(); i++) {
            if (listOfCallBacks.get(i).identifier.toString().equals(identifier))
            {
                listOfCallBacks.remove(i);
                break;
            }

        }
    }
    /**
     * Overwrites the whole file with the current list; any failure is silently dropped, and
     * without a context nothing is written.
     */
    static public void writeListOfCallBacksToFile() {
        Context context = Util.getContext();
        if (context != null) {
            File myDirectory = new File(context.getFilesDir(), "QuestCenter");

            if (!myDirectory.exists()) {
                myDirectory.mkdir();
            }
            String loc = myDirectory.getPath() + "/CallBackQueue.txt";
            try (FileOutputStream fileOutputStream = new FileOutputStream(loc)) {
                ObjectOutputStream objectOutputStream = new ObjectOutputStream(
                        fileOutputStream);

                objectOutputStream.writeObject(listOfCallBacks);
                objectOutputStream.close();
            } catch (Exception e) {
            }
        }
    }

    static public void getListOfCallBacksFromFile() {
        Context context = Util.getContext();
        if (context != null) {
            File myDirectory = new File(context.getFilesDir(), "QuestCenter");
            if (!myDirectory.exists()) {
                myDirectory.mkdir();
            }
            String loc = myDirectory.getPath() + "/CallBackQueue.txt";
            // A missing file raises FileNotFoundException, an IOException, so the list keeps its
            // current value.
            try (FileInputStream fileInputStream = new FileInputStream(loc)) {

                ObjectInputStream objectInputStream = new ObjectInputStream(
                        fileInputStream);

                listOfCallBacks = (ArrayList<WriteableCallBackInfo>) objectInputStream.readObject();

                objectInputStream.close();

            } catch (IOException | ClassNotFoundException e) {
            }
        }

    }

    public String methodName;
    public String arguments;
    public UUID identifier;
    /**
     * Stays null until the first constructor call or a successful load from file.
     */
    public static ArrayList<WriteableCallBackInfo> listOfCallBacks;

    WriteableCallBackInfo(String methodName, String arguments) {
        this.methodName = methodName;
        this.arguments = arguments;
        this.identifier = UUID.randomUUID();
        // An empty list is swapped for a fresh one before this entry is appended.
        if (listOfCallBacks == null || listOfCallBacks.size() == 0) {
            listOfCallBacks = new ArrayList<WriteableCallBackInfo>();
        }
        listOfCallBacks.add(this);
    }

    // Joins all queued callbacks with "_"; the list must not be empty.
    private static String getListOfCallBacks() {
        String result = "";
        for (int i = 0; i < listOfCallBacks.size(); i++) {
            result += listOfCallBacks.get(i).toString() + "_";
        }
        result = result.substring(0, result.length() - 1);
        return result;
    }

    @Override
    public String toString() {
        // For example, method "onReward" with arguments "x" gives "onReward:x:" followed by the
        // UUID text.
        return methodName + ":" + arguments + ":" + this.identifier.toString();
    }

    public static void executeListOfCallBacks() {
        if (listOfCallBacks != null && listOfCallBacks.size() > 0) {
            // The list is not cleared here, so entries stay queued until removeCallBackFromQueue
            // drops them.
            UnityPlayer.UnitySendMessage("NativeCallbackManager", "ParseInfoFromStorageAndExecuteCallBacks", WriteableCallBackInfo.getListOfCallBacks());

        }
    }
}
