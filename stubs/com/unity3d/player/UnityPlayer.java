// Stand-in for the Unity engine's player (com.unity3d.player.UnityPlayer), which loads this plug-in and is not served.
// Called members only: the current activity, UnitySendMessage (printed and kept for reading back) and the frame layout.
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;

    /** Every message sent to the game, as {object, method, text}, in the order sent. */
    public static final List<String[]> messages = new ArrayList<>();

    public UnityPlayer(Context context) {
        super(context);
        // The engine renders into a SurfaceView nested in its own layout; here it asks to be drawn on top,
        // so that the host's ordering of it can be seen.
        FrameLayout renderLayout = new FrameLayout(context);
        SurfaceView renderSurface = new SurfaceView(context);
        renderSurface.setZOrderOnTop(true);
        renderLayout.addView(renderSurface);
        addView(renderLayout);
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage " + gameObject + "." + method + ": " + message);
        synchronized (messages) {
            messages.add(new String[] {gameObject, method, message});
        }
    }

    public FrameLayout getFrameLayout() {
        return this;
    }
}
