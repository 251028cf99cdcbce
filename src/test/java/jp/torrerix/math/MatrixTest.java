/*
 * Checks the math library by applying matrices and vectors to points and comparing them with
 * hand-worked results. It covers product order and in-place aliasing, inverse, determinant and
 * transpose, row-major element access, and axis-angle rotation. It also covers interpolation of
 * rotations and transformations, vector operations and their errors, and 2-D line intersection
 * with a perspective quad map.
 */
package jp.torrerix.math;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class MatrixTest {

    /**
     * Compares each component within 1e-9.
     */
    private static void assertVector(double x, double y, double z, Vector3 v) {
        assertEquals(x, v.x, 1e-9);
        assertEquals(y, v.y, 1e-9);
        assertEquals(z, v.z, 1e-9);
    }

    /**
     * getFrom3 lifts the point so that translations apply, as the translation tests show.
     */
    private static Vector3 apply(Matrix4x4 m, Vector3 p) {
        return m.multiply(Vector4.getFrom3(p)).extract3();
    }

    @Test
    public void productsKeepTheirOrderAndAliasing() {
        Matrix4x4 t = Matrix4x4.getTranslation3(new Vector3(1, 0, 0));
        Matrix4x4 s = Matrix4x4.getScaling3(new Vector3(2, 2, 2));
        // t·s scales first, then translates; s·t translates first.
        assertVector(3, 2, 2, apply(t.multiply(s), new Vector3(1, 1, 1)));
        assertVector(4, 2, 2, apply(s.multiply(t), new Vector3(1, 1, 1)));
        Matrix4x4 inPlace = t.clone();
        // Passing the same matrix as both operands and as the result still yields T·T, so the x
        // translation is 1 + 1 = 2.
        inPlace.multiply(inPlace, inPlace);
        assertVector(2, 0, 0, inPlace.extractTranslation3());
        // The clone kept t itself unchanged.
        assertEquals(1.0, t.e14, 0.0);

        Matrix3x4 projection = new Matrix3x4(1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0);
        // t·T(3,1,1) translates by (4,1,1), so (1,0,0,1) goes to (5,1,1); the 3×4 projection drops
        // w.
        assertVector(5, 1, 1, projection.multiply(t.multiply(Matrix4x4.getTranslation3(new Vector3(3, 1, 1)))).multiply(new Vector4(1, 0, 0, 1)));
        Matrix2x2 rotation = Matrix2x2.getRotation(-Math.PI / 2);
        // Turning by −π/2 maps (x, y) to (y, −x), so (1,2) becomes (2,−1).
        Vector2 turned = rotation.multiply(new Vector2(1, 2));
        assertEquals(2, turned.x, 1e-9);
        assertEquals(-1, turned.y, 1e-9);
    }

    @Test
    public void inverseAndTranspose() throws Exception {
        Matrix4x4 m = Matrix4x4.getTranslation3(new Vector3(1, 2, 3)).multiply(Matrix4x4.getRotation3(0.7, new Vector3(1, 1, 0)))
                .multiply(Matrix4x4.getScaling3(new Vector3(2, 3, 4)));
        assertTrue(m.multiply(m.invert()).nearlyEquals(Matrix4x4.getIdentity(), 1e-9));
        // Rotation and translation have determinant 1, so only the scale counts: 2 × 3 × 4 = 24.
        assertEquals(24.0, m.getDeterminant(), 1e-9);
        Matrix4x4 transposed = m.transpose();
        // Transposing swaps row and column, so e14 lands in e41 and e32 in e23.
        assertEquals(m.e14, transposed.e41, 0.0);
        assertEquals(m.e32, transposed.e23, 0.0);
        // [[1,2],[3,4]] has determinant −2, so it is invertible.
        assertTrue(new Matrix2x2(1, 2, 3, 4).multiply(new Matrix2x2(1, 2, 3, 4).invert()).nearlyEquals(Matrix2x2.getIdentity(), 1e-12));
        assertTrue(Matrix3x3.getRotation2(0.3).multiply(Matrix3x3.getRotation2(0.3).transpose()).nearlyEquals(Matrix3x3.getIdentity(), 1e-12));

        // A singular matrix gives non-finite elements instead of an exception.
        Matrix4x4 singular = Matrix4x4.getScaling3(new Vector3(1, 0, 1)).invert();
        assertTrue(singular.containsInfiniteElement() || singular.containsNaNElement());
        // [[1,2],[2,4]] has determinant 1·4 − 2·2 = 0.
        assertTrue(new Matrix2x2(1, 2, 2, 4).invert().containsNaNElement() || new Matrix2x2(1, 2, 2, 4).invert().containsInfiniteElement());
    }

    @Test
    public void elementsAreRowMajor() {
        double[] elements = new double[16];
        for (int i = 0; i < 16; i++) {
            elements[i] = i;
        }
        // Elements 0 to 15 fill rows in turn: row 1, column 3 is index 1·4 + 3 = 7, named e24
        // one-based.
        Matrix4x4 m = new Matrix4x4(elements);
        assertEquals(7.0, m.e24, 0.0);
        assertEquals(7.0, m.get(1, 3), 0.0);
        // Row 3, column 0 is index 3·4 + 0 = 12, named e41.
        m.set(3, 0, 42);
        assertEquals(42.0, m.e41, 0.0);
        assertEquals(42.0, m.getElements()[12], 0.0);
        try {
            // Row 4 is outside 0 to 3.
            m.get(4, 0);
            fail();
        } catch (IndexOutOfBoundsException expected) {
        }
    }

    @Test
    public void rotationFromAxisAndAngle() throws Exception {
        // A quarter turn about z (any length) takes x to y, right-handed.
        assertVector(0, 1, 0, apply(Matrix4x4.getRotation3(Math.PI / 2, new Vector3(0, 0, 5)), new Vector3(1, 0, 0)));
        // T(1,1)·R(π)·T(−1,−1) turns about (1,1): the origin goes to (−1,−1), then (1,1), then
        // (2,2).
        Matrix4x4 turnAboutPoint = Matrix4x4.getTranslation3(new Vector3(1, 1, 0))
                .multiply(Matrix4x4.getRotation3(Math.PI, new Vector3(0, 0, 1)))
                .multiply(Matrix4x4.getTranslation3(new Vector3(-1, -1, 0)));
        assertVector(2, 2, 0, apply(turnAboutPoint, new Vector3(0, 0, 0)));
        try {
            // A zero axis gives no direction to turn about.
            Matrix4x4.getRotation3(1.0, new Vector3());
            fail();
        } catch (IllegalDirectionVectorException expected) {
        }
    }

    @Test
    public void theRotationAxisFillsItsResultAndAZeroScaleFadesIn() throws Exception {
        Matrix3x3 turn = Matrix3x3.getRotation(Math.PI / 2, new Vector3(0, 0, 1));
        Vector3 axis = new Vector3();
        // A quarter turn about z yields the z axis, written into the vector passed in.
        turn.getRotationAxis(0.0, axis);
        assertVector(0, 0, 1, axis);
        // From the zero matrix there is no scale to divide out: the target fades in.
        assertTrue(Matrix3x3.interpolateRotationScalings(Matrix3x3.getZero(), turn, 0.5).nearlyEquals(turn.multiply(0.5), 1e-9));
    }

    @Test
    public void interpolationRunsFromOneTransformationToTheOther() throws Exception {
        Matrix4x4 from = Matrix4x4.getTranslation3(new Vector3(0, 0, 0));
        Matrix4x4 to = Matrix4x4.getTranslation3(new Vector3(2, 0, 0)).multiply(Matrix4x4.getRotation3(Math.PI / 2, new Vector3(0, 0, 1)));
        assertTrue(Matrix4x4.interpolateTransformation3(from, to, 0, 1e-8).nearlyEquals(from, 1e-9));
        assertTrue(Matrix4x4.interpolateTransformation3(from, to, 1, 1e-8).nearlyEquals(to, 1e-9));
        Matrix4x4 half = Matrix4x4.interpolateTransformation3(from, to, 0.5, 1e-8);
        // Halfway, the translation (2,0,0) halves to (1,0,0) and the quarter turn halves to π/4.
        assertVector(1, 0, 0, half.extractTranslation3());
        assertVector(Math.cos(Math.PI / 4), Math.sin(Math.PI / 4), 0, half.extract3x3().multiply(new Vector3(1, 0, 0)));
    }

    @Test
    public void vectorsAreNotChangedByTheirOperations() throws Exception {
        Vector3 v = new Vector3(3, 0, 4);
        // (3,0,4) has length 5, so it normalizes to (0.6, 0, 0.8).
        assertVector(0.6, 0, 0.8, v.normalize());
        assertVector(-3, 0, -4, v.negate());
        // Neither normalize nor negate changed v.
        assertVector(3, 0, 4, v);
        assertVector(0, 0, 1, new Vector3(1, 0, 0).getCrossProduct(new Vector3(0, 1, 0)));
        // A vector almost exactly opposite still gives π within 1e-9.
        assertEquals(Math.PI, new Vector3(1, 0, 0).getAngleBetween(new Vector3(-1, -1e-17, 0)), 1e-9);
        assertFalse(new Vector3(Double.NaN, 0, 0).isFinite());
        try {
            new Vector3().normalize();
            fail();
        } catch (ZeroVectorException expected) {
        }
        try {
            new Vector2().normalize();
            fail();
        } catch (ZeroVectorException expected) {
        }
    }

    @Test
    public void linesMeetAndQuadsMapThroughPerspective() throws Exception {
        Line2 a = new Line2(new Vector2(0, 0), new Vector2(2, 2));
        // The direction from (0,0) to (2,2) is unit length, at distance 1 from the origin.
        assertEquals(1.0, a.getDirection().getDistance(new Vector2()), 1e-12);
        // y = x meets x + y = 4 at (2,2).
        Vector2 meet = Line2.getIntersection(a, new Line2(new Vector2(0, 4), new Vector2(4, 0)));
        assertEquals(2, meet.x, 1e-9);
        assertEquals(2, meet.y, 1e-9);
        // y = x + 1 is parallel to y = x, so there is no finite crossing point.
        Vector2 parallel = Line2.getIntersection(a, new Line2(new Vector2(0, 1), new Vector2(1, 2)));
        assertFalse(Double.isFinite(parallel.x) && Double.isFinite(parallel.y));
        try {
            // Two equal points define no line.
            new Line2(new Vector2(1, 1), new Vector2(1, 1));
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // Unit-square corners map to the quad's vertices in order: (1,1) goes to the third, (3,2),
        // and (1,0) to the second, (4,0).
        Perspective perspective = new Perspective(new Quad2(new Vector2(0, 0), new Vector2(4, 0), new Vector2(3, 2), new Vector2(0, 3)));
        Vector2 corner = perspective.getConvertedPoint(new Vector2(1, 1));
        assertEquals(3, corner.x, 1e-9);
        assertEquals(2, corner.y, 1e-9);
        Vector2 edge = perspective.getConvertedPoint(new Vector2(1, 0));
        assertEquals(4, edge.x, 1e-9);
        assertEquals(0, edge.y, 1e-9);
        try {
            // Line3 likewise rejects two equal points.
            new Line3(new Vector3(1, 1, 1), new Vector3(1, 1, 1));
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
