/*
 * Tests the QMD parser on small text inputs. Valid data is a QMD header line followed by one
 * number per line, blank lines aside. Each number becomes an animation, and a node built for an
 * index plays that animation with a stopped manual player.
 */
package jp.torrerix.cg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class QMDTest {

    @Test
    public void aGoodFileGivesItsAnimationsEachWithAStoppedPlayerThatRenderingAdvances() throws Exception {
        // Two non-blank lines after the header give two animations, and animation 1 lasts 1.5.
        QMD qmd = new QMD("QMD\n2.0\n\n1.5\n".getBytes(StandardCharsets.UTF_8));
        assertEquals(2, qmd.getNumberOfAnimations());
        QMD.Node node = qmd.createNode(1);
        assertEquals(1, node.getAnimationIndex());
        Player player = node.getPlayer();
        assertTrue(player instanceof ManualPlayer);
        assertEquals(1.5, player.getDuration(), 0.0);
        assertFalse(player.isPlaying());

        player.play();
        Thread.sleep(50);
        // Rendering the node advances its playing player, so its clock moves past zero.
        assertEquals(1, node.createRenderUnits().size());
        assertTrue(player.getCurrentTime() > 0.0);
    }

    @Test
    public void aBadFileIsRejected() {
        // Rejected in turn: empty data, a wrong header, a header alone, a non-number and a
        // negative duration.
        for (String data : new String[] { "", "MQD\n1.0\n", "QMD\n", "QMD\nlong\n", "QMD\n-1\n" }) {
            try {
                new QMD(data.getBytes(StandardCharsets.UTF_8));
                fail(data);
            } catch (IllegalArgumentException expected) {
            }
        }
        try {
            // Null data fails with the same exception type.
            new QMD(null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
