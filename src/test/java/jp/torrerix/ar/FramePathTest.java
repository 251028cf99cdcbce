/*
 * Checks the camera frame path in two steps. First it converts a 2×2 NV21 frame to RGBA and checks
 * channels by byte offset. Then it runs the feature-point adjuster and counts, through its
 * factory, how many per-target filters are built. One filter should persist while the target is
 * seen and be dropped when it is missed. A new filter should be built when the target returns.
 */
package jp.torrerix.ar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static jp.torrerix.ar.EnginesTest.BLANK;
import static jp.torrerix.ar.EnginesTest.CAMERA;
import static jp.torrerix.ar.EnginesTest.frame;
import static jp.torrerix.ar.EnginesTest.frameOf;
import static jp.torrerix.ar.EnginesTest.marker;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FramePathTest {

    @Test
    public void nv21BecomesRgbaWithOpaqueAlpha() {
        // 2x2 luma: black, white, mid grey, light; one V,U pair for all four: red-shifted.
        byte[] nv21 = { 16, (byte) 235, (byte) 128, (byte) 180, (byte) 200, (byte) 128 };
        // Four pixels at four bytes each, in R, G, B, A order.
        byte[] rgba = new byte[16];
        CameraVideoStream.convertYUV420SPToRGBA(2, 2, nv21, rgba);
        // Y 16 with V 200: red only, from (1634 * 72) >> 10 = 114.
        assertArrayEquals(new byte[] { 114, 0, 0, (byte) 255 }, java.util.Arrays.copyOfRange(rgba, 0, 4));
        // Bytes 7 and 15 are the alpha channels of the second and fourth pixels.
        assertEquals((byte) 255, rgba[7]);
        assertEquals((byte) 255, rgba[15]);
        // Bytes 5 and 13 are the green channels of the second (Y 235) and fourth (Y 180) pixels; &
        // 0xff reads them unsigned.
        assertEquals(196, rgba[5] & 0xff);
        assertEquals(132, rgba[13] & 0xff);
    }

    @Test
    public void theAdjusterKeepsOneFilterPerTargetAndDropsItWhenTheTargetIsLost() throws Exception {
        // A one-slot array lets the anonymous factory count its calls, which a captured local int
        // could not.
        final int[] filters = { 0 };
        // As ARActivity builds it: no estimation, so a lost target is dropped at once.
        FeaturePointsEngine.Adjuster adjuster = new FeaturePointsEngine.Adjuster(new FilterFactory() {
            public Filter createFilter() {
                filters[0]++;
                ViewDependentFilter filter = new ViewDependentFilter();
                filter.setMaxEstimationTime(0);
                return filter;
            }
        });
        FeaturePointsEngine engine = new FeaturePointsEngine(CAMERA);
        FeaturePointsEngine.Target target = new FeaturePointsEngine.Target(marker("m1.pgm"));
        engine.addTarget(target);

        Image seen = frameOf(marker("m1.pgm"));
        // The first sighting makes the factory build this target's filter.
        List<FeaturePointsEngine.Result> adjusted = adjuster.adjustResults(engine.detectTargets(seen));
        assertSame(target, adjusted.get(0).getTarget());
        // A second sighting reuses that filter, so the count stays at 1.
        adjuster.adjustResults(engine.detectTargets(seen));
        assertEquals(1, filters[0]);

        // Lets time pass, so the blank frame comes after a nonzero gap.
        Thread.sleep(5);
        // Nothing is detected, and with zero estimation time the filter yields no result, so the
        // target is dropped.
        assertTrue(adjuster.adjustResults(engine.detectTargets(frame(BLANK))).isEmpty());
        // Seeing the marker again builds a fresh filter, bringing the count to 2.
        assertEquals(1, adjuster.adjustResults(engine.detectTargets(seen)).size());
        assertEquals(2, filters[0]);
    }
}
