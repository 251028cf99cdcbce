/*
 * Plays a sample WebM clip and a WAV sound through the player wrappers. Each test pumps the main
 * looper so that their callbacks run. The files are resolved under the directory named by the
 * stub.data system property.
 */
package jp.torrerix.cg;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** WebMPlayer on the native stand-in, with the stand-in server's sample clip. */
@RunWith(RobolectricTestRunner.class)
public class WebMPlayerTest {

    @Test
    public void theSampleClipPlaysToItsEndAndLoops() throws Exception {
        File clip = new File(System.getProperty("stub.data"), "primary/resources/object/movies/v1.webm");
        WebMTextureAnimator animator = new WebM(clip.getPath()).createTextureAnimator();
        WebMPlayer player = animator.getPlayer();
        // The texture takes the clip's frame width of 64 pixels.
        assertEquals(64, animator.getTexture().getImageWidth());
        assertEquals(2.0, player.getDuration(), 0.05);
        final List<String> events = new ArrayList<>();
        player.setDelegate(new Player.Delegate() {
            public void didFinishPlaying(Player p) {
                events.add("finish");
            }

            public void didLoop(Player p) {
                events.add("loop");
            }
        });
        // One loop: the expected events are one loop and then a finish.
        player.setNumberOfLoops(1);
        player.play();
        // Polls for up to 8 s of wall time. Each round idles the looper 20 ms and sleeps 20 ms, so
        // that both posted callbacks and real time move on.
        long end = System.currentTimeMillis() + 8000;
        while (!events.contains("finish") && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertEquals(List.of("loop", "finish"), events);
        assertFalse(player.isPlaying());
        // At the end the clock stands exactly at the duration, so the control view rewinds first.
        assertEquals(player.getDuration(), player.getCurrentTime(), 0.0);

        // Seeking still works on a finished player.
        player.setCurrentTime(1.0);
        assertEquals(1.0, player.getCurrentTime(), 1e-9);
        player.release();
        // Release must clear the synchronization timer, which is checked by reflection.
        assertNull(ReflectionHelpers.<Object>getField(player, "textureSynchronizationTimer"));
        // The second argument asks for alpha support, which the player reports back.
        WebMPlayer alpha = new WebMPlayer(clip.getPath(), true);
        assertTrue(alpha.isSupportingAlpha());
        alpha.release();
    }

    @Test
    public void aFinishedMediaPlayerPlaysAgainAfterRewind() throws Exception {
        android.media.MediaPlayer sound = new android.media.MediaPlayer();
        // The stream is closed once the data source is set.
        try (FileInputStream in = new FileInputStream(new File(System.getProperty("stub.data"), "primary/resources/object/s1.wav"))) {
            sound.setDataSource(in.getFD());
        }
        sound.prepare();
        MediaPlayer player = new MediaPlayer(sound);
        player.play();
        // Advances the main looper 1.1 s; by then the player must have stopped with its clock at
        // the duration.
        shadowOf(Looper.getMainLooper()).idleFor(1100, TimeUnit.MILLISECONDS);
        assertFalse(player.isPlaying());
        assertEquals(player.getDuration(), player.getCurrentTime(), 0.0);

        // Rewinding a finished player lets play start both the wrapper and the underlying platform
        // player.
        player.rewind();
        player.play();
        assertTrue(player.isPlaying());
        assertTrue(sound.isPlaying());
    }
}
