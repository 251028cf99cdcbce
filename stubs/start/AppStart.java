/*
 * The start: launches the app under Robolectric as the device does, against stubs/server, and lets
 * it run for start.seconds (20 by default). Run it with stubs/start/run.
 */
package start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Device.startServer();
        Device device = new Device(new File("target/screens"));
        device.launch();
        for (int second = 0; second < Integer.getInteger("start.seconds", 20); second += 5) {
            device.run(5000);
            device.screenshot();
        }
    }
}
