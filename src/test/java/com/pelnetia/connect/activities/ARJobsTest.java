/*
 * Drives the AR screen end to end under Robolectric through a simulated Device. Each test opens a
 * channel through Flows, sometimes with a marker image for the stub camera, and waits for a
 * condition to hold. It then acts through taps, gestures or direct listener calls. Finally it
 * checks views, private fields read by reflection, or the intents the device recorded.
 * playingMovie and the statics from ARActivityTest give the common start of a playing movie.
 * Static state that tests change is reset after every test so it cannot leak into the next.
 */
package com.pelnetia.connect.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelnetia.connect.Flows;
import com.pelnetia.connect.R;
import com.pelnetia.connect.config.parser.Movie;
import com.pelnetia.connect.core.ApplicationManager;
import com.pelnetia.connect.core.ARViewHandler;
import com.pelnetia.connect.core.Util;
import com.squareup.timessquare.CalendarPickerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

import jp.torrerix.cg.Node;
import jp.torrerix.cg.TextureAnimator;
import jp.torrerix.math.Matrix4x4;
import server.StubServer;
import start.Device;

import static com.pelnetia.connect.activities.ARActivityTest.handler;
import static com.pelnetia.connect.activities.ARActivityTest.moviePlays;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The AR screen's controls, gestures and its other screens. */
@RunWith(RobolectricTestRunner.class)
public class ARJobsTest {

    /**
     * A fresh simulated device per test: JUnit 4 builds a new instance for each test method, so
     * tests share no device state.
     */
    private final Device device = new Device(null);

    @After
    public void blankCamera() {
        // The camera property, the static server delay and the orientation qualifier outlive a
        // test; clearing them keeps a marker, a slow server or landscape from carrying into the
        // next test.
        System.clearProperty("stub.camera.image");
        StubServer.delayMillis = 0;
        RuntimeEnvironment.setQualifiers("port");
    }

    /**
     * Opens the first channel with the m1.pgm marker before the camera and fails unless the movie
     * plays within 15000 ms; tests that need a running player start here.
     */
    private ARActivity playingMovie() throws Exception {
        ARActivity ar = Flows.openChannel(device, 0, Flows.marker("m1.pgm"));
        assertTrue(device.runUntil(() -> moviePlays(ar), 15000));
        return ar;
    }

    /**
     * The app's date string for today moved by offset days; adding to DAY_OF_YEAR carries across
     * years, so day(1) on the last day of a year gives the first day of the next.
     */
    private static String day(int offset) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, offset);
        return Util.getDateString(calendar.getTime());
    }

    /**
     * The view's bounds in screen coordinates: a 100×50 view at (10, 20) gives Rect(10, 20, 110,
     * 70), ready for Rect.intersects.
     */
    private static Rect onScreen(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    @Test
    public void theMarkersDownloadWithTheLabelShownAndRegisterWithTheEngine() throws Exception {
        Flows.launchToChannelList(device);
        // A one-second response delay keeps the downloads going long enough for the label and the
        // download view to be seen.
        StubServer.delayMillis = 1000;
        ARActivity ar = Flows.openChannel(device, 0, Flows.marker("m1.pgm"));
        TextView label = ar.findViewById(R.id.ar_downloading_label);
        assertTrue(device.runUntil(() -> label.getVisibility() == View.VISIBLE, 5000));
        // The marker is seen while its movie still downloads: the label and the download view
        // both show, apart.
        View objectDownload = ar.getObjectDownloadProgressView();
        assertTrue(device.runUntil(() -> objectDownload.isShown() && label.isShown(), 10000));
        // The label and the object download view must not overlap anywhere on screen.
        assertFalse(Rect.intersects(onScreen(label), onScreen(objectDownload)));
        // The marker leaves the camera; the label goes once the downloads are done.
        System.clearProperty("stub.camera.image");
        assertTrue(device.runUntil(() -> label.getVisibility() != View.VISIBLE, 20000));
        // A download that starts while a delayed hide is pending keeps its view.
        ar.getObjectDownloadProgressView().hide(0.2f);
        ar.getObjectDownloadProgressView().show();
        // The 500 ms run outlasts the 0.2 passed to hide, so a hide that show() left pending would
        // have applied before the check.
        device.run(500);
        assertEquals(View.VISIBLE, objectDownload.getVisibility());
        // engine is private, so it is read by reflection; three registered targets are expected
        // once the downloads are done.
        jp.torrerix.ar.FeaturePointsEngine engine = ReflectionHelpers.getField(ar, "engine");
        assertEquals(3, engine.getTargets().size());
    }

    @Test
    public void theMovieControlsPauseSeekAndPlay() throws Exception {
        ARActivity ar = playingMovie();
        View control = ar.getPlayerControlView();
        // The pause button must stop the player of the control's private animator.
        control.findViewById(R.id.player_control_pause_button).performClick();
        TextureAnimator animator = ReflectionHelpers.getField(ar.getPlayerControlView(), "animator");
        assertFalse(animator.getPlayer().isPlaying());

        SeekBar seekBar = control.findViewById(R.id.player_control_seek_bar);
        // The listener comes from the Robolectric shadow and is called in the order a user drag
        // gives: start tracking, change with fromUser true, stop tracking.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(seekBar);
        seekBar.setProgress(1);
        listener.onProgressChanged(seekBar, 1, true);
        listener.onStopTrackingTouch(seekBar);
        // Progress 1 stands for one second here: the player time must land within 0.05 of 1.0 and
        // the elapsed label must read 0:01.
        assertEquals(1.0, animator.getPlayer().getCurrentTime(), 0.05);
        assertTrue(device.runUntil(() -> "0:01".equals(((TextView) control.findViewById(R.id.player_control_elapsed_label)).getText().toString()), 2000));

        // Play resumes from the sought point, and the rest of the short movie then runs out.
        control.findViewById(R.id.player_control_play_button).performClick();
        assertTrue(animator.getPlayer().isPlaying());
        // At its end the movie opens its url in the browser.
        assertTrue(device.runUntil(() -> device.top() instanceof BrowserActivity, 5000));
        // The browser gets the movie's content id, c1, as its contentId extra.
        assertEquals("c1", device.top().getIntent().getStringExtra("contentId"));
    }

    @Test
    public void doubleTapMovesTheMovieToTheScreenAndBackReturnsItToTheMarker() throws Exception {
        ARActivity ar = Flows.openChannel(device, 0, Flows.marker("m1.pgm"));
        // A movie with its own matrix, given before the marker is seen.
        Matrix4x4 matrix = ((Movie) ApplicationManager.getDefaultManager().getApplication().getContent("c1").getObject()).getMatrix();
        // Setting e11 to 0.5 makes the content's matrix differ from a default one, so the
        // comparisons below can only pass if this exact matrix is applied.
        matrix.e11 = 0.5;
        assertTrue(device.runUntil(() -> moviePlays(ar), 15000));
        Node movie = ReflectionHelpers.getField(handler(ar), "currentHandlingNode");
        // In Marker mode the node's transformation must equal the content's matrix within 1e-9.
        assertTrue(movie.getTransformation().nearlyEquals(matrix, 1e-9));
        // A double tap switches to Screen mode, which replaces that transformation and starts the
        // UI hide timer.
        device.doubleTap(ar);
        assertEquals(ARViewHandler.ARMode.Screen, handler(ar).getArMode());
        assertFalse(movie.getTransformation().nearlyEquals(matrix, 1e-9));
        assertTrue(device.runUntil(() -> ar.getUiHideTimer() != null, 3000));

        // Back in Screen mode must return to Marker mode and restore the content's matrix rather
        // than finish the activity.
        ar.onBackPressed();
        assertEquals(ARViewHandler.ARMode.Marker, handler(ar).getArMode());
        assertTrue(movie.getTransformation().nearlyEquals(matrix, 1e-9));
        assertFalse(ar.isFinishing());
    }

    @Test
    public void aTapInScreenModeShowsTheControlsUntilTheWaitIsOver() throws Exception {
        // Held sideways, the wait is the shorter one.
        RuntimeEnvironment.setQualifiers("land");
        ARActivity ar = playingMovie();
        // Paused, so that the short movie does not end and open its page meanwhile.
        ar.getPlayerControlView().findViewById(R.id.player_control_pause_button).performClick();
        device.doubleTap(ar);
        View topBar = ar.findViewById(R.id.ar_top_bar);
        View camera = ar.getCameraButton();
        assertTrue(device.runUntil(() -> topBar.getVisibility() != View.VISIBLE, 3000));
        // getUiHideWaitTime gives seconds; times 1000 gives milliseconds, and held sideways it
        // must be 3.0 s, so 3000.
        long wait = (long) (ARActivity.getUiHideWaitTime(ar) * 1000);
        assertEquals(3000, wait);
        // The camera button must be hidden within the wait plus 3000 ms of slack.
        assertTrue(device.runUntil(() -> camera.getVisibility() != View.VISIBLE, wait + 3000));
        // A tap above the player control.
        float x = ar.getWindow().getDecorView().getWidth() / 2f, y = ar.getWindow().getDecorView().getHeight() / 4f;
        // Both samples share x and y and differ only in the leading value, 0 then 40, so the touch
        // presses and releases in place.
        device.touch(ar, new float[] { 0, x, y }, new float[] { 40, x, y });
        // The tap brings the controls back, and they must hide again after another full wait.
        assertTrue(device.runUntil(camera::isShown, 2000));
        assertTrue(device.runUntil(() -> camera.getVisibility() != View.VISIBLE, wait + 3000));
    }

    @Test
    public void pinchScalesTheObject() throws Exception {
        ARActivity ar = playingMovie();
        // A pinch of factor 2 must leave the object scale above 1.5.
        device.pinch(ar, 2f);
        assertTrue(handler(ar).getObjectScale() > 1.5f);
    }

    @Test
    public void theDayButtonsAndAFlingChangeTheDate() throws Exception {
        // Channel index 1 with no marker, so nothing is detected and only the date controls
        // matter.
        ARActivity ar = Flows.openChannel(device, 1, null);
        TextView label = ar.findViewById(R.id.ar_current_date_label);
        View noContent = ar.findViewById(R.id.ar_no_content_view);
        assertEquals(day(0), label.getText().toString());
        // The second channel's contents end today.
        device.tap(ar.findViewById(R.id.ar_next_day_button));
        assertEquals(day(1), label.getText().toString());
        // Tomorrow has no content, so the no-content view shows; back on today it turns INVISIBLE
        // rather than GONE.
        assertEquals(View.VISIBLE, noContent.getVisibility());
        // A fling of 300 moves the date back one day, from tomorrow to today.
        device.fling(ar, 300);
        assertEquals(day(0), label.getText().toString());
        assertEquals(View.INVISIBLE, noContent.getVisibility());
        device.tap(ar.findViewById(R.id.ar_previous_day_button));
        assertEquals(day(-1), label.getText().toString());
    }

    @Test
    public void theCalendarSetsTheDate() throws Exception {
        ARActivity ar = Flows.openChannel(device, 0, null);
        device.tap(ar.findViewById(R.id.ar_calender_button));
        assertTrue(device.runUntil(() -> device.top() instanceof CalendarActivity, 3000));
        Activity calendar = device.top();
        Calendar pick = Calendar.getInstance();
        // Picks yesterday, or tomorrow on the first of the month, so the day stays in the month
        // the picker opens on: on the 15th it picks the 14th, on the 1st the 2nd.
        pick.add(Calendar.DAY_OF_YEAR, pick.get(Calendar.DAY_OF_MONTH) > 1 ? -1 : 1);
        ((CalendarPickerView) calendar.findViewById(R.id.calendar_picker)).selectDate(pick.getTime());
        // OK must close the calendar and leave the picked day in the AR screen's date label.
        device.tap(calendar.findViewById(R.id.calender_ok_button));
        assertTrue(device.runUntil(() -> device.top() == ar, 3000));
        assertEquals(Util.getDateString(pick.getTime()), ((TextView) ar.findViewById(R.id.ar_current_date_label)).getText().toString());
    }

    @Test
    public void theListAndSettingsButtonsOpenTheirScreens() throws Exception {
        ARActivity ar = Flows.openChannel(device, 0, null);
        device.tap(ar.findViewById(R.id.ar_contentlist_button));
        assertTrue(device.runUntil(() -> device.top() instanceof ContentsListActivity, 3000));
        // Finishing the list must bring the AR screen back on top before the settings button is
        // tried.
        device.top().finish();
        assertTrue(device.runUntil(() -> device.top() == ar, 3000));
        device.tap(ar.findViewById(R.id.ar_setting_button));
        assertTrue(device.runUntil(() -> device.top() instanceof SettingsActivity, 3000));
    }

    @Test
    public void theCameraButtonSavesThePhotoAndItsPreviewShares() throws Exception {
        ARActivity ar = playingMovie();
        device.tap(ar.getCameraButton());
        // A photo taken while the movie plays must bring up the preview within 5000 ms.
        assertTrue(device.runUntil(() -> ar.getPhotoPreviewView() != null && ar.getPhotoPreviewView().isShown(), 5000));
        try (android.database.Cursor gallery = RuntimeEnvironment.getApplication().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            // The newest row of the external images store must be a non-empty .jpg under the
            // public Pictures directory; try-with-resources closes the cursor.
            assertTrue(gallery.moveToLast());
            File photo = new File(gallery.getString(gallery.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)));
            assertTrue(photo.isFile() && photo.length() > 0 && photo.getName().endsWith(".jpg"));
            assertTrue(photo.getPath().startsWith(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath()));
        }

        device.tap(ar.getPhotoPreviewView().findViewById(R.id.photo_preview_confirm_button));
        // The share intent is the last one the device recorded as leaving the app.
        Intent share = device.outsideIntents.get(device.outsideIntents.size() - 1);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The receiving app gets a content URI that it is allowed to read, not a private path.
        android.net.Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (java.io.InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(stream)) {
            // read returns -1 only at end of stream, so one byte read shows the URI resolves to
            // saved data.
            assertTrue(in.read() >= 0);
        }
        device.tap(ar.getPhotoPreviewView().findViewById(R.id.photo_preview_close_button));
        // Closing the preview must let the movie play again within 3000 ms.
        assertTrue(device.runUntil(() -> moviePlays(ar), 3000));
    }
}
