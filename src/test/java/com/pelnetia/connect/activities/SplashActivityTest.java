package com.pelnetia.connect.activities;

import android.view.View;

import com.pelnetia.connect.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StubServer;
import start.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Device.startServer();
    }

    @Test
    public void firstLaunchShowsThePopupsThenOpensTheChannelList() {
        Device device = new Device(null);
        SplashActivity splash = (SplashActivity) device.launch();

        assertTrue(device.runUntil(() -> splash.findViewById(R.id.popup_container).getVisibility() == View.VISIBLE
                && ((android.view.ViewGroup) splash.findViewById(R.id.popup_container)).getChildAt(1).getVisibility() == View.VISIBLE, 20000));
        splash.findViewById(R.id.gdpr_accept_button).performClick();
        device.run(100);
        splash.findViewById(R.id.user_profile_later_button).performClick();
        device.run(100);
        splash.findViewById(R.id.tutorial_close_button).performClick();

        assertTrue(device.runUntil(() -> device.top() instanceof ChannelListActivity, 10000));
        assertTrue(device.runUntil(() -> !StubServer.takenLogs.isEmpty(), 10000));
        assertEquals("0", StubServer.takenLogs.get(0).get("actionId"));
    }
}
