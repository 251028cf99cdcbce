/*
 * Runs the loaders' requests against the stub server. A bare CUOBaseLoader should report
 * completion once per load call. ChannelLoader should fail once with a parse error when served a
 * web page. VersionLoader and AppMarketLoader should report errors with no network or with an
 * unusable server address. The callbacks append to a shared events list, and each test compares
 * its contents and order after running the device loop.
 */
package com.pelnetia.connect.cuo;

import android.content.Context;
import android.net.ConnectivityManager;

import com.pelnetia.connect.Config;
import com.pelnetia.connect.core.AppMarketLoader;
import com.pelnetia.connect.core.ApplicationManager;
import com.pelnetia.connect.core.ChannelLoader;
import com.pelnetia.connect.core.VersionLoader;
import com.pelnetia.connect.network.RequestOperation;
import com.pelnetia.connect.util.ErrorObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import start.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The loaders' request runs, as the splash and the AR screen start them. */
@RunWith(RobolectricTestRunner.class)
public class CUOBaseLoaderTest {

    private final Device device = new Device(null);
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Receives the callbacks' events in arrival order; JUnit builds a fresh instance, and so a
     * fresh list, for each test method.
     */
    private final List<String> events = new ArrayList<>();

    @Test
    public void aLoaderRunsEachOfItsLoadsToTheEnd() throws Exception {
        Device.startServer();
        ApplicationManager.getDefaultManager().setContext(context);
        // Records only completedAllRequests and ignores the error list it receives.
        CUOBaseLoader loader = new CUOBaseLoader(context, null) {
            @Override
            public void completedAllRequests(List<RequestOperation> errors) {
                events.add("done");
            }
        };
        // A single request for the version file on the primary server, with an empty header map.
        List<CUOHttpRequestObject> requests = Collections.singletonList(
                new CUOHttpRequestObject(new URL(Config.ASC_PRIMARY_SERVER_URL + "/" + Config.ASC_VERSION_FILE_NAME), new HashMap<String, String>()));
        loader.load(requests);
        assertTrue(device.runUntil(() -> events.size() == 1, 5000));
        // The same list is loaded again and must reach completedAllRequests a second time, so a
        // loader can run again after a finished run.
        loader.load(requests);
        assertTrue(device.runUntil(() -> events.size() == 2, 5000));
    }

    @Test
    public void aChannelFileThatIsNoJsonFailsOnce() throws Exception {
        Device.startServer();
        ApplicationManager.getDefaultManager().setContext(context);
        // The server's web page stands in for a channel file that is not JSON.
        ApplicationManager.getDefaultManager().setContentServerUrl(Config.ASC_PRIMARY_SERVER_URL + "/page.html?");
        // Records the start, the end of parsing, and the error code; download progress is ignored.
        new ChannelLoader(context, new ChannelLoader.ChannelLoaderDelegate() {
            public void didStartLoading() {
                events.add("start");
            }

            public void didDownload(double totalBytes) {
            }

            public void didFinishParsing() {
                events.add("parsed");
            }

            public void didFailDownloading(ErrorObject error) {
                events.add(error.getErrorCode());
            }
        }).loadChannel();
        // After the first two events, 200 ms more of running shows that neither a second failure
        // nor a parsed event follows.
        assertTrue(device.runUntil(() -> events.size() == 2, 5000));
        device.run(200);
        assertEquals(List.of("start", ChannelLoader.ErrorCode.ParseError), events);
    }

    @Test
    public void offlineTheStartComesBeforeTheFailureAndABadUrlFails() {
        ApplicationManager.getDefaultManager().setContext(context);
        // A null active network makes the device report no connection.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ApplicationManager.getDefaultManager().setContentServerUrl(Config.ASC_PRIMARY_SERVER_URL);
        new VersionLoader(context, new VersionLoader.VersionLoaderDelegate() {
            public void didStartLoading() {
                events.add("start");
            }

            public void didFinishParsingVersion(String version) {
            }

            public void didFailLoadingWithError(ErrorObject error) {
                events.add(error.getErrorCode());
            }

            public void didDownloadWithProgress(float progress) {
            }
        }).loadVersion();
        device.run(100);
        // The start event must come before the NotConnectedToInternetError.
        assertEquals(List.of("start", CUOBaseLoader.ErrorCode.NotConnectedToInternetError), events);

        events.clear();
        // The null network set above still holds, yet with a server address that is no URL the
        // expected code is ParseError. This delegate records nothing on start, so that code is the
        // only event.
        ApplicationManager.getDefaultManager().setContentServerUrl("no server");
        new AppMarketLoader(context, new AppMarketLoader.AppMarketLoaderDelegate() {
            public void didFinishParsing(String appStoreUrl) {
            }

            public void didDownload(double progress) {
            }

            public void didStartLoading() {
            }

            public void didFailDownloading(ErrorObject error) {
                events.add(error.getErrorCode());
            }
        }).loadAppMarket();
        device.run(100);
        assertEquals(List.of(AppMarketLoader.ErrorCode.ParseError), events);
    }
}
