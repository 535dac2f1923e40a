/*
 * Launches CUnityPlayerActivity through Robolectric's create, start and resume setup. It checks
 * that the window uses the opaque RGBX_8888 format and that every SurfaceView under the content
 * view is not ordered on top of the window. collectSurfaces walks the view tree depth first to
 * gather them.
 */
package zalsalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.PixelFormat;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CUnityPlayerActivityTest {

    @Test
    public void launchKeepsTheEngineSurfaceBelowAndTheWindowOpaque() {
        CUnityPlayerActivity activity = Robolectric.buildActivity(CUnityPlayerActivity.class).setup().get();

        assertEquals(PixelFormat.RGBX_8888, activity.getWindow().getAttributes().format);
        List<SurfaceView> surfaces = new ArrayList<>();
        collectSurfaces(((ViewGroup) activity.findViewById(android.R.id.content)), surfaces);
        // Without this check an empty list would let the loop below pass without testing anything.
        assertFalse(surfaces.isEmpty());
        for (SurfaceView surface : surfaces) {
            assertFalse(surface.isZOrderedOnTop());
        }
    }

    private static void collectSurfaces(ViewGroup group, List<SurfaceView> out) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof SurfaceView) out.add((SurfaceView) child);
            // SurfaceView is not a ViewGroup, so only containers are descended into.
            if (child instanceof ViewGroup) collectSurfaces((ViewGroup) child, out);
        }
    }
}
