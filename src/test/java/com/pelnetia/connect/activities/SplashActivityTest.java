/*
 * Tests the launch path from the splash screen. It covers loading with the progress bar, the
 * first-launch popups, and the minimum-version and rating alerts. It also covers the offline and
 * server-down alerts. The stub server starts before every test. launchAgain fakes a later launch:
 * it marks the popups as seen, saves a store URL and sets the launch count before Device.launch.
 * Most tests then wait for an alert, press one of its buttons and check the next screen, the
 * intents sent out of the app or the stored launch count.
 */
package com.pelnetia.connect.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelnetia.connect.Config;
import com.pelnetia.connect.R;
import com.pelnetia.connect.core.ApplicationManager;
import com.pelnetia.connect.core.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import server.StubServer;
import start.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private final Device device = new Device(null);

    @Before
    public void startServer() throws Exception {
        Device.startServer();
    }

    /** A launch after the first, with the store URL an earlier launch saved and the given launch count. */
    private void launchAgain(int launchedTimes) {
        // The manager is given the application as its context before Util writes the stored
        // values.
        ApplicationManager.getDefaultManager().setContext(RuntimeEnvironment.getApplication());
        Util.updateGDPRViewStatus(true);
        Util.updateUserProfileViewStatus(true);
        Util.updateTutorialViewStatus(true);
        Util.saveGooglePlayUrl("market://details?id=com.pelnetia.connect");
        // The count is stored as given; the rating tests pass one below Config's rating count.
        Util.updateNumberOfLaunchedTimes(launchedTimes);
        device.launch();
    }

    private static AlertDialog latestAlert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void firstLaunchShowsThePopupsInTurnThenOpensTheChannelList() {
        // The log count before launch, so the launch's log sits at this index.
        int logs = StubServer.takenLogs.size();
        SplashActivity splash = (SplashActivity) device.launch();
        View gdpr = splash.findViewById(R.id.gdpr_accept_button);
        assertTrue(device.runUntil(gdpr::isShown, 20000));
        // Every phase has filled its part of the bar.
        assertEquals(10000, ((ProgressBar) splash.findViewById(R.id.splash_progress)).getProgress());

        gdpr.performClick();
        // Each popup shows only once the previous one is closed: GDPR, then the profile, then the
        // tutorial.
        assertTrue(splash.findViewById(R.id.user_profile_later_button).isShown());
        splash.findViewById(R.id.user_profile_later_button).performClick();
        assertTrue(splash.findViewById(R.id.tutorial_close_button).isShown());
        splash.findViewById(R.id.tutorial_close_button).performClick();

        assertTrue(device.runUntil(() -> device.top() instanceof ChannelListActivity, 10000));
        assertTrue(device.runUntil(() -> StubServer.takenLogs.size() > logs, 10000));
        // The first log has actionId 0 and, with no profile given, sex -; the channel list then
        // shows two channels.
        assertEquals("0", StubServer.takenLogs.get(logs).get("actionId"));
        assertEquals("-", StubServer.takenLogs.get(logs).get("sex"));
        assertEquals(2, ((android.widget.GridView) device.top().findViewById(R.id.channel_list_grid)).getCount());
    }

    @Test
    public void aMinimumVersionAboveTheAppsShowsTheUpdateAlertAndStops() throws Exception {
        // The installed version name is lowered to 0.9.9 so that the required minimum lies above
        // it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("com.pelnetia.connect").versionName = "0.9.9";
        launchAgain(0);

        assertTrue(device.runUntil(() -> latestAlert() != null && latestAlert().isShowing(), 20000));
        // The positive button opens the saved store URL out of the app, and the splash stays on
        // top.
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.run(500);
        assertEquals(Intent.ACTION_VIEW, device.outsideIntents.get(0).getAction());
        assertEquals("market://details?id=com.pelnetia.connect", device.outsideIntents.get(0).getDataString());
        assertTrue(device.top() instanceof SplashActivity);
    }

    @Test
    public void theLaunchThatReachesTheRatingCountShowsTheRatingDialog() {
        // One below the rating count, so this launch reaches it.
        launchAgain(Config.ASC_NUMBER_OF_APP_LAUNCHED_TIMES_FOR_RATING - 1);

        assertTrue(device.runUntil(() -> latestAlert() != null && latestAlert().isShowing(), 20000));
        // "Later" leaves the count, so the next launch asks again.
        latestAlert().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertTrue(device.runUntil(() -> device.top() instanceof ChannelListActivity, 5000));
        assertEquals(Config.ASC_NUMBER_OF_APP_LAUNCHED_TIMES_FOR_RATING - 1, Util.getNumberOfLaunchedTimes());
        assertTrue(device.outsideIntents.isEmpty());
    }

    @Test
    public void ratingOpensTheStoreAndGoesOnWhenTheUserComesBack() {
        launchAgain(Config.ASC_NUMBER_OF_APP_LAUNCHED_TIMES_FOR_RATING - 1);
        assertTrue(device.runUntil(() -> latestAlert() != null && latestAlert().isShowing(), 20000));

        // Rating raises the stored count to the rating count and opens the store.
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.run(200);
        assertEquals("market://details?id=com.pelnetia.connect", device.outsideIntents.get(0).getDataString());
        assertEquals(Config.ASC_NUMBER_OF_APP_LAUNCHED_TIMES_FOR_RATING, Util.getNumberOfLaunchedTimes());
        SplashActivity splash = (SplashActivity) device.top();
        // Coming back from the store goes on to the permission request.
        device.returnFromOutside();
        ShadowActivity.PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission();
        assertNotNull(asked);
        // The camera permission dialog pauses the splash; coming back from it asks nothing again.
        device.returnFromOutside();
        assertSame(asked, shadowOf(splash).getLastRequestedPermission());
        assertTrue(device.runUntil(() -> device.top() instanceof ChannelListActivity, 5000));
    }

    @Test
    public void offlineALaunchShowsTheNetworkAlertAndOpensTheSavedChannelList() {
        launchAgain(0);
        assertTrue(device.runUntil(() -> device.top() instanceof ChannelListActivity, 20000));
        ChannelListActivity online = (ChannelListActivity) device.top();
        // No active network makes the next launch offline; it must still open a new channel list,
        // show the network alert and stay there.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        launchAgain(0);
        assertTrue(device.runUntil(() -> device.top() instanceof ChannelListActivity && device.top() != online, 20000));
        Activity offline = device.top();
        assertEquals("ネットワークに接続できません。接続状況をご確認ください。",
                ((TextView) latestAlert().findViewById(android.R.id.message)).getText().toString());
        device.run(1000);
        assertSame(offline, device.top());
    }

    @Test
    public void decliningTheRatingSetsTheCountAndGoesOn() {
        launchAgain(Config.ASC_NUMBER_OF_APP_LAUNCHED_TIMES_FOR_RATING - 1);
        assertTrue(device.runUntil(() -> latestAlert() != null && latestAlert().isShowing(), 20000));

        // Declining also stores the rating count before the channel list opens.
        latestAlert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(device.runUntil(() -> device.top() instanceof ChannelListActivity, 5000));
        assertEquals(Config.ASC_NUMBER_OF_APP_LAUNCHED_TIMES_FOR_RATING, Util.getNumberOfLaunchedTimes());
    }

    @Test
    public void withTheServerDownTheSplashTriesTheSecondaryThenShowsTheServerError() {
        // With the server stopped, the splash must switch the content server URL to the secondary
        // one and show the server alert without reaching the channel list.
        Device.stopServer();
        try {
            SplashActivity splash = (SplashActivity) device.launch();
            assertTrue(device.runUntil(() -> latestAlert() != null && latestAlert().isShowing(), 20000));
            assertEquals(Config.ASC_SECONDARY_SERVER_URL, ApplicationManager.getDefaultManager().getContentServerUrl());
            assertEquals("サーバに接続できません。しばらく経ってから、再度お試しください。",
                    ((TextView) latestAlert().findViewById(android.R.id.message)).getText().toString());
            assertFalse(device.top() instanceof ChannelListActivity);
        } finally {
            Device.stopServer();
        }
    }
}
