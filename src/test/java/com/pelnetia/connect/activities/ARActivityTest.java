/*
 * Runs the AR screen under Robolectric: each test opens a channel through Flows.openChannel with a
 * marker image or a blank camera, then polls with device.runUntil. The static helpers read private
 * fields of the activity, its handler and its player view by reflection, and ARContentTest shares
 * them.
 */
package com.pelnetia.connect.activities;

import android.view.View;

import com.pelnetia.connect.Flows;
import com.pelnetia.connect.R;
import com.pelnetia.connect.core.ARViewHandler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;

import jp.torrerix.cg.TextureAnimator;
import server.StubServer;
import start.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ARActivityTest {

    private final Device device = new Device(null);

    /**
     * Clears the camera image property so the next test does not start with this test's marker in
     * view.
     */
    @After
    public void blankCamera() {
        System.clearProperty("stub.camera.image");
    }

    static ARViewHandler handler(ARActivity ar) {
        return ReflectionHelpers.getField(ar, "handler");
    }

    static boolean moviePlays(ARActivity ar) {
        TextureAnimator animator = ReflectionHelpers.getField(ar.getPlayerControlView(), "animator");
        // The animator is null until a movie is attached, which counts as not playing.
        return animator != null && animator.getPlayer().isPlaying();
    }

    /**
     * Scans every log the server has taken so far for an entry with this content id.
     */
    static boolean logged(String contentId) {
        for (Map<String, String> log : StubServer.takenLogs) {
            if (contentId.equals(log.get("contentId"))) return true;
        }
        return false;
    }

    @Test
    public void theMarkerInTheCameraIsDetectedAndItsMovieStarts() throws Exception {
        ARActivity ar = Flows.openChannel(device, 0, Flows.marker("m1.pgm"));
        assertTrue(device.runUntil(() -> ar.getFlashView().getVisibility() == View.VISIBLE, 10000));
        assertTrue(device.runUntil(() -> moviePlays(ar), 5000));
        assertEquals("c1", handler(ar).getCurrentHandlingContentId());
        assertEquals(View.VISIBLE, ar.getCameraButton().getVisibility());
        assertTrue(device.runUntil(() -> logged("c1"), 5000));
    }

    @Test
    public void aBlankCameraSparklesAndShowsNoContent() throws Exception {
        // Counting the logs first limits the check below to entries sent during this test.
        int logs = StubServer.takenLogs.size();
        ARActivity ar = Flows.openChannel(device, 0, null);
        Object effects = ReflectionHelpers.getField(handler(ar), "detectionEffectHandler");
        // The effect list may still be null before the effect starts, so both null and empty count
        // as not yet.
        assertTrue(device.runUntil(() -> ((List<?>) ReflectionHelpers.getField(effects, "detectionEffectNodesArray")) != null
                && !((List<?>) ReflectionHelpers.getField(effects, "detectionEffectNodesArray")).isEmpty(), 10000));
        assertNull(handler(ar).getCurrentHandlingContentId());
        for (Map<String, String> log : StubServer.takenLogs.subList(logs, StubServer.takenLogs.size())) {
            assertEquals("0", log.get("actionId"));
        }
    }
}
