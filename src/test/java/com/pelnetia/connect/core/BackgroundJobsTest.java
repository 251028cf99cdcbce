/*
 * Brings the app to its channel list through the Device helper and the stub server, then checks
 * three background jobs. The first is timed notifications posted to Robolectric's
 * NotificationManager. The second is log sending, where a failed log is pooled by Logger and
 * resent with the next one. The third is FileDeleter, which removes the stored files of channels
 * absent from the list it gets. Each wait runs the device loop until a condition holds or a time
 * limit passes.
 */
package com.pelnetia.connect.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.pelnetia.connect.Flows;
import com.pelnetia.connect.config.parser.Channel;
import com.pelnetia.connect.config.parser.PushNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import server.StubServer;
import start.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Notifications, the log pool and the file cleanup. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    private final Device device = new Device(null);

    /**
     * Formats the current time plus the given seconds in the yyyy/MM/dd HH:mm:ss form that
     * PushNotification takes. seconds * 1000L is computed as a long, so the product cannot
     * overflow int; -60 gives one minute ago.
     */
    private static String inSeconds(int seconds) {
        return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.JAPANESE).format(new Date(System.currentTimeMillis() + seconds * 1000L));
    }

    @Test
    public void aScheduledNotificationIsPostedWhenDueAndAPastOneNever() throws Exception {
        Flows.launchToChannelList(device);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        ApplicationManager.getDefaultManager().scheduleNotification(Arrays.asList(
                new PushNotification("past", inSeconds(-60)), new PushNotification("soon", inSeconds(3))));
        // Running 500 ms before the check gives the past notification time to be handled, so its
        // absence means it was dropped, not merely still pending.
        device.run(500);
        assertFalse(titles(manager).contains("past"));
        // "soon" is due 3 s ahead, inside the 5000 ms limit.
        assertTrue(device.runUntil(() -> titles(manager).contains("soon"), 5000));
    }

    /**
     * Gathers the content titles of every notification posted so far through Robolectric shadows;
     * String.valueOf writes "null" for a missing title.
     */
    private static List<String> titles(NotificationManager manager) {
        List<String> titles = new ArrayList<>();
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            titles.add(String.valueOf(shadowOf(notification).getContentTitle()));
        }
        return titles;
    }

    @Test
    public void aLogThatFailsIsKeptAndSentWithTheNext() throws Exception {
        Flows.launchToChannelList(device);
        // With the server down the first send fails, and the test waits until the pool holds
        // exactly that log.
        Device.stopServer();
        ApplicationManager.getDefaultManager().sendLog(new Log(new Date()));
        assertTrue(device.runUntil(() -> new Logger().getPooledLogs().size() == 1, 5000));

        Device.startServer();
        // The stub server's received count is read after the restart, so two more are expected:
        // the pooled log and the new one.
        int taken = StubServer.takenLogs.size();
        ApplicationManager.getDefaultManager().sendLog(new Log(new Date()));
        assertTrue(device.runUntil(() -> StubServer.takenLogs.size() == taken + 2, 5000));
        // Once both are sent, the pool is empty again.
        assertTrue(new Logger().getPooledLogs().isEmpty());
    }

    @Test
    public void theCleanupDeletesTheFilesOfChannelsThatLeftTheList() throws Exception {
        Flows.launchToChannelList(device);
        List<Channel> channels = ApplicationManager.getDefaultManager().getChannelConfig().getChannels();
        // The stub channel list must hold at least two channels; both thumbnails exist after
        // launch.
        File kept = new File(ChannelThumbnailLoader.getPath(channels.get(0)));
        File gone = new File(ChannelThumbnailLoader.getPath(channels.get(1)));
        assertTrue(kept.exists() && gone.exists());

        // Only the first channel is passed, in a new ArrayList copied from the subList view, so
        // the second counts as having left the list.
        new FileDeleter().deleteUnnecessaryFiles(new ArrayList<>(channels.subList(0, 1)));
        assertTrue(kept.exists());
        assertFalse(gone.exists());
        // Besides the thumbnail, the local config goes too: loading from local returns null only
        // for the dropped channel.
        assertTrue(ConfigLoader.loadApplicationFromLocal(channels.get(0)) != null);
        assertTrue(ConfigLoader.loadApplicationFromLocal(channels.get(1)) == null);
    }
}
