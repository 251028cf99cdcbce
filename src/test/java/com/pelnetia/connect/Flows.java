package com.pelnetia.connect;

import android.view.ViewGroup;

import com.pelnetia.connect.activities.ARActivity;
import com.pelnetia.connect.activities.ChannelListActivity;
import com.pelnetia.connect.core.ApplicationManager;
import com.pelnetia.connect.core.Util;

import org.robolectric.RuntimeEnvironment;

import start.Device;

import static org.junit.Assert.assertTrue;

/** The ways into the app that the tests share: a launch after the first run, a channel's AR screen. */
public final class Flows {

    private Flows() {
    }

    public static ChannelListActivity launchToChannelList(Device device) throws Exception {
        Device.startServer();
        ApplicationManager.getDefaultManager().setContext(RuntimeEnvironment.getApplication());
        Util.updateGDPRViewStatus(true);
        Util.updateUserProfileViewStatus(true);
        Util.updateTutorialViewStatus(true);
        device.launch();
        assertTrue(device.runUntil(() -> device.top() instanceof ChannelListActivity, 20000));
        return (ChannelListActivity) device.top();
    }

    /** Opens the AR screen of the channel at the given place in the list, with the camera showing the image (null: blank). */
    public static ARActivity openChannel(Device device, int index, String cameraImage) throws Exception {
        if (cameraImage == null) {
            System.clearProperty("stub.camera.image");
        } else {
            System.setProperty("stub.camera.image", cameraImage);
        }
        ChannelListActivity list = launchToChannelList(device);
        ViewGroup grid = list.findViewById(R.id.channel_list_grid);
        assertTrue(device.runUntil(() -> grid.getChildCount() > index, 5000));
        device.tap(grid.getChildAt(index).findViewById(R.id.list_item_channel_icon));
        assertTrue(device.runUntil(() -> device.top() instanceof ARActivity, 5000));
        return (ARActivity) device.top();
    }

    public static String marker(String name) {
        return System.getProperty("stub.data") + "/primary/resources/marker/" + name;
    }
}
