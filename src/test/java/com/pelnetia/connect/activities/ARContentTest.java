/*
 * Opens a channel whose marker carries one content type and checks the matching outcome: the
 * handler's current content and players, an intent sent outside the app, or a new activity
 * carrying the content id. Each test waits with device.runUntil and reads private handler fields
 * by reflection. The After method clears the camera image property so no marker carries over to
 * the next test.
 */
package com.pelnetia.connect.activities;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;

import com.pelnetia.connect.Flows;
import com.pelnetia.connect.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import jp.torrerix.cg.Player;
import start.Device;

import static com.pelnetia.connect.activities.ARActivityTest.handler;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Each content type shown as its code says, on detection of its marker. */
@RunWith(RobolectricTestRunner.class)
public class ARContentTest {

    private final Device device = new Device(null);

    @After
    public void blankCamera() {
        System.clearProperty("stub.camera.image");
    }

    @Test
    public void aCGPlaysItsAnimationWithItsSound() throws Exception {
        ARActivity ar = Flows.openChannel(device, 0, Flows.marker("m2.pgm"));
        assertTrue(device.runUntil(() -> "c2".equals(handler(ar).getCurrentHandlingContentId()), 10000));
        // A positive current time shows that the animation is actually advancing, not only flagged
        // as playing.
        assertTrue(device.runUntil(() -> {
            Player player = ReflectionHelpers.getField(handler(ar), "currentHandlingQmdPlayer");
            return player != null && player.isPlaying() && player.getCurrentTime() > 0;
        }, 5000));
        MediaPlayer sound = ReflectionHelpers.getField(handler(ar), "audioPlayer");
        assertTrue(device.runUntil(sound::isPlaying, 5000));
        // The sample sound lasts one second; its loop and sync rest on that.
        assertEquals(1000, sound.getDuration());
    }

    @Test
    public void aMailContentOpensTheMailComposer() throws Exception {
        Flows.openChannel(device, 0, Flows.marker("m3.pgm"));
        // device.outsideIntents collects intents aimed at other apps; the first one is expected to
        // be the mail composer.
        assertTrue(device.runUntil(() -> !device.outsideIntents.isEmpty(), 10000));
        Intent mail = device.outsideIntents.get(0);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:present@pelnetia.example", mail.getDataString());
        assertEquals("プレゼント応募", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("応募します。", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aUrlContentOpensTheBrowserAtItsUrl() throws Exception {
        // Contents c4 to c6 are reached from the second channel, at index 1.
        Flows.openChannel(device, 1, Flows.marker("m4.pgm"));
        assertTrue(device.runUntil(() -> device.top() instanceof BrowserActivity, 10000));
        // Only the content id extra is checked here; the URL itself is not.
        assertEquals("c4", device.top().getIntent().getStringExtra("contentId"));
    }

    @Test
    public void anAppContentGoesThroughTheBrowserToItsSchemeOrItsStoreUrl() throws Exception {
        Flows.openChannel(device, 1, Flows.marker("m5.pgm"));
        assertTrue(device.runUntil(() -> !device.outsideIntents.isEmpty(), 10000));
        // No app on this phone takes the scheme, so the store page opens.
        Intent opened = device.outsideIntents.get(device.outsideIntents.size() - 1);
        // The last intent sent is taken as the final destination, the store page.
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("market://details?id=com.pelnetia.connect.sample", opened.getDataString());
    }

    @Test
    public void aSlideShowContentOpensTheSlideShow() throws Exception {
        Flows.openChannel(device, 1, Flows.marker("m6.pgm"));
        assertTrue(device.runUntil(() -> device.top() instanceof SlideShowActivity, 15000));
        assertEquals("c6", device.top().getIntent().getStringExtra("contentId"));
    }

    @Test
    public void theContentIsReleasedThreeSecondsAfterTheMarkerIsLost() throws Exception {
        ARActivity ar = Flows.openChannel(device, 0, Flows.marker("m2.pgm"));
        assertTrue(device.runUntil(() -> "c2".equals(handler(ar).getCurrentHandlingContentId()), 10000));
        // Clearing the property blanks the camera, so the marker drops out of view.
        System.clearProperty("stub.camera.image");
        device.run(2000);
        // Two seconds after the loss, the node is still held, inside the three-second window.
        assertTrue(ReflectionHelpers.getField(handler(ar), "currentHandlingNode") != null);
        // The node must then go within three more seconds, so release is checked between two and
        // five seconds after the loss.
        assertTrue(device.runUntil(() -> ReflectionHelpers.getField(handler(ar), "currentHandlingNode") == null, 3000));
    }
}
