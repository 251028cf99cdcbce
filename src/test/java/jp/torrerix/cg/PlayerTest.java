/*
 * Tests player timing and delegate rules on two players: ManualPlayer, which is advanced by
 * explicit update steps, and ActualTimePlayer, which follows the wall clock. The shared delegate
 * logs loop and finish events with the player's class name into `events`, so each test checks both
 * the clock and the callbacks it caused.
 */
package jp.torrerix.cg;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class PlayerTest {

    private final List<String> events = new ArrayList<>();

    private final Player.Delegate delegate = new Player.Delegate() {
        @Override
        public void didFinishPlaying(Player player) {
            events.add("finish:" + player.getClass().getSimpleName());
        }

        @Override
        public void didLoop(Player player) {
            events.add("loop:" + player.getClass().getSimpleName());
        }
    };

    @Test
    public void aPlayerLoopsItsCountThenFinishesAtTheEnd() {
        ManualPlayer player = new ManualPlayer(2.0);
        player.setDelegate(delegate);
        player.setNumberOfLoops(1);
        player.update(1.0);
        // An update before play leaves the clock at zero.
        assertEquals(0.0, player.getCurrentTime(), 0.0);
        player.play();
        // With duration 2 and one loop, 2.5 s wraps once, leaving 0.5 and one loop event.
        player.update(2.5);
        assertEquals(0.5, player.getCurrentTime(), 1e-12);
        assertEquals(List.of("loop:ManualPlayer"), events);
        // 0.5 + 2.0 passes the end with no loops left, so the player stops exactly at 2.0 and
        // reports finish.
        player.update(2.0);
        assertEquals(List.of("loop:ManualPlayer", "finish:ManualPlayer"), events);
        assertFalse(player.isPlaying());
        assertEquals(2.0, player.getCurrentTime(), 0.0);
    }

    @Test
    public void realTimeCountsAtTheScaleItPassedUnderAndAClearedDelegateHearsNothing() {
        ActualTimePlayer player = new ActualTimePlayer(100.0);
        player.setDelegate(delegate);
        // Passing null replaces the delegate, so nothing is heard afterwards.
        player.setDelegate(null);
        player.play();
        // Ten seconds pass at scale 1, then the scale drops to 0.
        ReflectionHelpers.setField(player, "lastTime", System.currentTimeMillis() / 1000.0 - 10);
        player.setScale(0);
        assertEquals(10.0, player.getCurrentTime(), 0.5);
        player.setScale(1);
        // Another 100 s at scale 1 carries the clock past the duration of 100, so reading the time
        // ends playback.
        ReflectionHelpers.setField(player, "lastTime", System.currentTimeMillis() / 1000.0 - 100);
        player.getCurrentTime();
        assertFalse(player.isPlaying());
        assertTrue(events.isEmpty());
    }

    @Test
    public void aNegativeCountLoopsForever() {
        ManualPlayer player = new ManualPlayer(1.0);
        player.addDelegate(delegate);
        // −1 loops without end: 10.5 s at duration 1 wraps ten times, giving ten loop events while
        // the player keeps playing.
        player.setNumberOfLoops(-1);
        player.play();
        player.update(10.5);
        assertEquals(10, events.size());
        assertTrue(player.isPlaying());
        // Returns true because the delegate was registered.
        assertTrue(player.removeDelegate(delegate));
    }

    @Test
    public void pausingKeepsTheFlagAcrossOnPauseAndOnResume() {
        final List<String> calls = new ArrayList<>();
        // Overrides the hooks only to record when the base class calls them.
        AbstractPlayer player = new ManualPlayer(1.0) {
            @Override
            public void doPlay() {
                calls.add("doPlay");
            }

            @Override
            public void doPause() {
                calls.add("doPause");
            }
        };
        player.play();
        // A second play while already playing calls no hook.
        player.play();
        // onPause calls doPause but keeps the playing flag, so onResume can call doPlay again.
        player.onPause();
        assertTrue(player.isPlaying());
        player.onResume();
        player.pause();
        assertEquals(List.of("doPlay", "doPause", "doPlay", "doPause"), calls);
        // No delegate was ever set on this player.
        assertSame(null, player.getDelegate());
    }
}
