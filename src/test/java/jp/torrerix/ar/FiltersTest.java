/*
 * Checks two pose filters and a bilinear image sampler against hand-worked numbers. The filter
 * tests set the half-life and estimation limits first, feed x translations built by `at`, and read
 * e14, the x translation of each result.
 */
package jp.torrerix.ar;

import org.junit.Test;

import jp.torrerix.math.Matrix4x4;
import jp.torrerix.math.Vector3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class FiltersTest {

    /**
     * A pure translation to (x, 0, 1), so e14 of a filtered result is the smoothed x.
     */
    private static Matrix4x4 at(double x) {
        return Matrix4x4.getTranslation3(new Vector3(x, 0, 1));
    }

    @Test
    public void aMeanFilterMovesHalfWayInAHalfLifeAndEstimatesOnlyForAWhile() {
        MeanFilter filter = new MeanFilter();
        filter.setTranslationHalfLife(0.1);
        filter.setMaxEstimationTime(10);
        assertFalse(filter.filter().isValid());
        // The first sample has no elapsed time (NaN), so it is taken as it is.
        assertEquals(0.0, filter.filter(true, at(0), Double.NaN).getTransformation().e14, 0.0);
        // One half-life later the output covers half the gap: 0 + (1 − 0) × 0.5 = 0.5.
        assertEquals(0.5, filter.filter(true, at(1), 0.1).getTransformation().e14, 1e-9);

        // An unseen frame 0.1 s later is inside the ten-second window, so 0.5 is carried forward
        // and flagged as estimated.
        Filter.Result estimate = filter.filter(false, null, 0.1);
        assertTrue(estimate.isValid() && estimate.isEstimated());
        assertEquals(0.5, estimate.getTransformation().e14, 1e-9);

        filter.setMaxEstimationTime(0);
        assertFalse(filter.filter(false, null, 0.1).isValid());
    }

    @Test
    public void aViewDependentFilterSmoothsTranslationAndIsInvalidWhenNothingWasSeen() {
        ViewDependentFilter filter = new ViewDependentFilter();
        filter.setTranslationHalfLife(0.1);
        filter.setMaxEstimationTime(0);
        assertFalse(filter.filter().isValid());
        assertTrue(filter.filter(at(0)).isValid());
        // Two half-lives cover three quarters of the gap: 0 + 1 × (1 − 0.25) = 0.75.
        assertEquals(0.75, filter.filter(true, at(1), 0.2).getTransformation().e14, 1e-9);
        assertFalse(filter.filter(false, null, 0.1).isValid());
    }

    @Test
    public void theInterpolatorBlendsBetweenPixelCentres() {
        Image gray = new Image(2, 1, PixelFormat.LUMINANCE, new byte[] { 0, (byte) 255 });
        BilinearImageInterpolator interpolator = new BilinearImageInterpolator();
        // x = 1.0 lies midway between the pixel centres 0.5 and 1.5, so bytes 0 and 255, read as 0
        // and 1, average to 0.5.
        assertEquals(0.5, interpolator.getInterpolatedValue(gray, 1.0, 0.5, 0), 1e-9);
        // x = 0.2 is left of the first centre and yields pixel 0's value alone.
        assertEquals(0.0, interpolator.getInterpolatedValue(gray, 0.2, 0.5, 0), 1e-9);
        // RGB luminance weighs green most.
        Image rgb = new Image(1, 1, PixelFormat.RGB, new byte[] { 0, (byte) 255, 0 });
        assertEquals(0.587, interpolator.getInterpolatedLuminance(rgb, 0.5, 0.5), 1e-9);
    }
}
