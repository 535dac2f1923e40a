/*
 * Extends the Unity player activity to use an RGBX_8888 window format and to keep every
 * SurfaceView in the Unity frame layout from being drawn on top of the window. It also passes the
 * result of permission request 3225 to NotificationPermission as a single granted flag.
 */
package zalsalor;

import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayerActivity;

import renlevia.NotificationPermission;

public class CUnityPlayerActivity extends UnityPlayerActivity {
    @Override
    public void onCreate(Bundle bundle) {
        // Must run first, because it sets up the Unity player whose frame layout is walked below.
        super.onCreate(bundle);

        // A 32-bit pixel format with no alpha channel.
        getWindow().setFormat(PixelFormat.RGBX_8888);
        configureSurfaceViews(mUnityPlayer.getFrameLayout());
    }

    // The answer to NotificationPermission's request (code 3225) goes on to the game.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a first result of PERMISSION_GRANTED counts as granted; an empty result array, as
        // from a cancelled request, is passed on as denied.
        if (requestCode == 3225)
            NotificationPermission.callBackOnRequestPermissionResult(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
    }

    // Recursively keeps every SurfaceView below the window's other views.
    private void configureSurfaceViews(ViewGroup viewGroup) {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            if (child instanceof SurfaceView) {
                SurfaceView surface = (SurfaceView) child;
                surface.setZOrderOnTop(false);
            }
            // Descends depth-first into nested containers, so SurfaceViews at any depth are
            // reached.
            if (child instanceof ViewGroup) {
                ViewGroup nextGroup = (ViewGroup) child;
                configureSurfaceViews(nextGroup);
            }
        }
    }
}
