/*
 * Checks that an AnchorNodeTransition run by NodeTransitionManager starts once and moves its node
 * by the eased rate. Also checks that Layouts.sizeFillRectCenter scales a size to cover a rect
 * around its centre. Finally checks that Maths.matrix3x3RotationConstrainWithAxis splits a
 * rotation into a part kept to an axis and a remainder written to an out matrix.
 */
package com.pelnetia.connect.tbk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.torrerix.cg.Node;
import jp.torrerix.math.Matrix3x3;
import jp.torrerix.math.Matrix4x4;
import jp.torrerix.math.Rect2;
import jp.torrerix.math.Vector2;
import jp.torrerix.math.Vector3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TransitionsTest {

    @Test
    public void aTransitionStartsOnceAndMovesByItsEasedRate() {
        Node root = new Node();
        Node start = new Node();
        Node goal = new Node();
        Node moving = new Node();
        root.addChild(start);
        root.addChild(goal);
        root.addChild(moving);
        // The goal sits 10 units along x from the start node, which stays at the origin.
        goal.setTransformation(Matrix4x4.getTranslation3(new Vector3(10, 0, 0)));
        // A one-element array lets the anonymous subclass count onStart calls.
        final int[] starts = { 0 };
        // Duration 1 with a squaring ease: at time 0.5 the rate is 0.25, and 0.25 × 10 = 2.5.
        NodeTransition transition = new AnchorNodeTransition(moving, start, goal, Matrix4x4.getIdentity(), 1, rate -> rate * rate, null) {
            @Override
            public void onStart() {
                super.onStart();
                starts[0]++;
            }
        };
        NodeTransitionManager manager = new NodeTransitionManager(root);
        manager.start(transition);
        // One update of 0.5 after start must have called onStart exactly once.
        manager.update(0.5f);
        assertEquals(1, starts[0]);
        // Half the time, a quarter of the way.
        assertEquals(2.5, moving.getTransformation().extractTranslation3().x, 1e-6);
    }

    @Test
    public void aFillRectCoversItsTargetAndTheConstraintGivesItsCounterRotation() throws Exception {
        // Covering a 1 × 1 square with a 2 × 1 size takes scale max(1/2, 1/1) = 1, giving 2 × 1
        // centred at x 0.5, so min x is 0.5 - 1 = -0.5.
        Rect2 fill = Layouts.sizeFillRectCenter(new Vector2(2, 1), new Rect2(new Vector2(0, 0), new Vector2(1, 1)));
        assertEquals(2, fill.getSize().x, 1e-6);
        assertEquals(1, fill.getSize().y, 1e-6);
        assertEquals(-0.5, fill.getMinX(), 1e-6);

        // A quarter turn about z kept to the x axis leaves no turn; the counter-rotation is the turn.
        Matrix3x3 turn = Matrix3x3.getRotation(Math.PI / 2, new Vector3(0, 0, 1));
        // Out parameter that the call fills with the counter-rotation.
        Matrix3x3 opposite = new Matrix3x3();
        Matrix3x3 kept = Maths.matrix3x3RotationConstrainWithAxis(turn, new Vector3(1, 0, 0), opposite);
        assertTrue(kept.nearlyEquals(Matrix3x3.getIdentity(), 1e-6));
        // The matrix's text is the failure message.
        assertTrue(opposite.toString(), opposite.nearlyEquals(turn, 1e-6));
    }
}
