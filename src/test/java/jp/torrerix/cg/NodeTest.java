/*
 * Tests the scene-graph node: reparenting, composing transformations from root to leaf, and the
 * order of render units. Elements built by `element` write their name into `rendered` when drawn,
 * so a render pass can be checked by name and order.
 */
package jp.torrerix.cg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.torrerix.math.Matrix4x4;
import jp.torrerix.math.Vector3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NodeTest {

    /**
     * Filled in render order by the elements' renderInLocalCoords, and cleared between passes.
     */
    private final List<String> rendered = new ArrayList<>();

    private Element element(final String name) {
        return new Element() {
            @Override
            protected void renderInLocalCoords() {
                rendered.add(name);
            }
        };
    }

    @Test
    public void addingAChildTakesItFromItsOldParent() {
        Node a = new Node();
        Node b = new Node();
        Node child = new Node();
        a.addChild(child);
        // Adding to b detaches the child from a.
        b.addChild(child);
        assertTrue(a.getChildren().isEmpty());
        assertSame(b, child.getParent());
        // Node(Node) wraps the child itself, not a copy.
        Node wrapper = new Node(child);
        assertSame(wrapper, child.getParent());
        assertTrue(b.getChildren().isEmpty());
        child.removeFromParent();
        assertNull(child.getParent());
        // A second removal on a node that has no parent must not throw.
        child.removeFromParent();
    }

    @Test
    public void worldTransformationsComposeDownTheTree() {
        Node root = new Node();
        root.translate(1, 0, 0);
        Node child = new Node();
        child.scale(2);
        root.addChild(child);
        // World = root T(1,0,0) × child S(2), so e11 is 2 and e14 is 1.
        Matrix4x4 world = child.getTransformationToWorld();
        assertEquals(2.0, world.e11, 1e-12);
        assertEquals(1.0, world.e14, 1e-12);

        Matrix4x4 wanted = Matrix4x4.getTranslation3(new Vector3(5, 5, 5));
        // The local transformation is solved through the parent: root⁻¹ × T(5,5,5) = T(4,5,5),
        // which replaces the scale.
        child.setTransformationToWorld(wanted);
        assertTrue(child.getTransformationToWorld().nearlyEquals(wanted, 1e-12));
        assertEquals(4.0, child.getTransformation().e14, 1e-12);
    }

    @Test
    public void renderUnitsComeInTreeOrderAndSkipDisabledSubtrees() {
        Node root = new Node(element("root"));
        Node first = new Node(element("first"));
        first.addChild(new Node(element("first.child")));
        Node second = new Node(element("second"));
        root.addChild(first);
        root.addChild(second);
        root.addElement(element("root2"));

        for (RenderUnit unit : root.createRenderUnits()) {
            unit.render();
        }
        // A node's own elements come first in the order they were added, then its children
        // depth-first.
        assertEquals(Arrays.asList("root", "root2", "first", "first.child", "second"), rendered);

        rendered.clear();
        // Disabling first skips it and its child, but not its sibling.
        first.setEnabled(false);
        for (RenderUnit unit : root.createRenderUnits()) {
            unit.render();
        }
        assertEquals(Arrays.asList("root", "root2", "second"), rendered);
        assertFalse(first.isEnabled());
    }

    @Test
    public void eachStandardSettingIsNew() {
        // Compared by identity: each call must build a new object.
        assertFalse(StandardRenderSetting.createStandardSetting() == StandardRenderSetting.createStandardSetting());
    }
}
