/*
 * Covers a channel's contents list and the screens its rows open: the browser, the slide show,
 * mail and the AR screen in viewer mode, plus deleting downloaded content. listOf builds the
 * shared start: it opens a channel and waits for its downloads. It then marks the given content
 * ids as detected through ApplicationManager and opens the list. row, open and back find a row by
 * title, click it and leave through the back button. Each step runs the device briefly so the new
 * activity is on top before it is read.
 */
package com.pelnetia.connect.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnetia.connect.Flows;
import com.pelnetia.connect.R;
import com.pelnetia.connect.config.parser.Content;
import com.pelnetia.connect.core.ApplicationManager;
import com.pelnetia.connect.core.MarkerResourceLoader;
import com.pelnetia.connect.core.ObjectResourceLoader;
import com.pelnetia.connect.core.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Map;

import jp.torrerix.math.Matrix4x4;
import server.StubServer;
import start.Device;

import static com.pelnetia.connect.activities.ARActivityTest.handler;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The contents list, and the browser, slide show and viewer that it opens. */
@RunWith(RobolectricTestRunner.class)
public class ContentsTest {

    private final Device device = new Device(null);

    /** The channel's AR screen once its files are in and the contents were detected, then its contents list. */
    private ContentsListActivity listOf(int channel, String... detected) throws Exception {
        // No marker is given, so contents count as detected only through the registrations below.
        ARActivity ar = Flows.openChannel(device, channel, null);
        TextView downloading = ar.findViewById(R.id.ar_downloading_label);
        // Running 2500 ms first lets the downloading label appear, so the following wait is not
        // met at once before the download has begun.
        device.run(2500);
        assertTrue(device.runUntil(() -> downloading.getVisibility() != View.VISIBLE, 15000));
        for (String id : detected) {
            // Each id is registered as detected for the currently selected channel.
            ApplicationManager.getDefaultManager().registerContentIdAsDetected(id, ApplicationManager.getDefaultManager().getCurrentSelectedChannel());
        }
        device.tap(ar.findViewById(R.id.ar_contentlist_button));
        assertTrue(device.runUntil(() -> device.top() instanceof ContentsListActivity, 3000));
        ContentsListActivity list = (ContentsListActivity) device.top();
        // The list has a header row, so it must hold more than detected.length children: with two
        // ids, at least three.
        assertTrue(device.runUntil(() -> ((ListView) list.findViewById(R.id.contentlist_list_view)).getChildCount() > detected.length, 3000));
        return list;
    }

    /** The list position (the header counts) of the row with the title. */
    private static int row(ContentsListActivity list, String title) {
        ListView rows = list.findViewById(R.id.contentlist_list_view);
        // Index 0 is the header, so the search starts at 1; a title with no row fails the test.
        for (int i = 1; i < rows.getChildCount(); i++) {
            if (title.equals(((TextView) rows.getChildAt(i).findViewById(R.id.list_item_content_title)).getText().toString())) {
                return i;
            }
        }
        throw new AssertionError("No row " + title);
    }

    private Activity open(ContentsListActivity list, String title) {
        // performItemClick takes the list position, header included, as row returns it; the 200 ms
        // run lets the next activity start.
        shadowOf((ListView) list.findViewById(R.id.contentlist_list_view)).performItemClick(row(list, title));
        device.run(200);
        return device.top();
    }

    private void back() {
        device.tap(device.top().findViewById(R.id.back_button));
        device.run(200);
    }

    @Test
    public void theListShowsDetectedContentsAndOpensTheBrowserAndTheSlideShow() throws Exception {
        ContentsListActivity list = listOf(1, "c4", "c6");
        ListView rows = list.findViewById(R.id.contentlist_list_view);
        // The header plus the two detected contents, c4 and c6.
        assertEquals(3, rows.getChildCount());
        assertTrue(((TextView) rows.getChildAt(1).findViewById(R.id.list_item_content_valid_date)).getText().toString().endsWith("まで"));

        Activity browser = open(list, "ウェブページ");
        assertTrue(browser instanceof BrowserActivity);
        WebView web = browser.findViewById(R.id.browser_web_view);
        // The browser must load the content's page and resume its WebView.
        assertEquals("http://localhost:18080/primary/page.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).wasOnResumeCalled());
        device.tap(browser.findViewById(R.id.browser_reload_button));
        assertEquals(1, shadowOf(web).getReloadInvocations());
        // With history to go back in, the back button must call goBack once; reload is counted the
        // same way on the shadow.
        shadowOf(web).setCanGoBack(true);
        device.tap(browser.findViewById(R.id.browser_back_button));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertEquals(View.VISIBLE, browser.findViewById(R.id.browser_open_button).getVisibility());
        device.tap(browser.findViewById(R.id.browser_open_button));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.run(100);
        Intent page = device.outsideIntents.get(device.outsideIntents.size() - 1);
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://localhost:18080/primary/page.html", page.getDataString());
        back();

        SlideShowActivity slides = (SlideShowActivity) open(list, "スライドショー");
        ViewGroup images = slides.findViewById(R.id.slideshow_images_container);
        // The slide show holds two images, and its block view must go away once it is ready.
        assertEquals(2, images.getChildCount());
        assertTrue(device.runUntil(() -> slides.findViewById(R.id.slideshow_block_view).getVisibility() != View.VISIBLE, 3000));
        device.tap(slides.findViewById(R.id.slideshow_next_button));
        // currentIndex is private and read by reflection; next moves it from 0 to 1.
        assertTrue(device.runUntil(() -> ReflectionHelpers.<Integer>getField(slides, "currentIndex") == 1, 3000));
        device.tap(slides.findViewById(R.id.slideshow_comment_button));
        assertEquals("2枚目のスライド", ((TextView) slides.findViewById(R.id.slideshow_comment_text)).getText().toString());
        assertEquals(View.VISIBLE, slides.findViewById(R.id.slideshow_comment_view).getVisibility());
        // A fling of 300 goes back to the first slide, and the comment text follows it.
        device.fling(slides, 300);
        assertTrue(device.runUntil(() -> ReflectionHelpers.<Integer>getField(slides, "currentIndex") == 0, 3000));
        assertEquals("1枚目のスライド", ((TextView) slides.findViewById(R.id.slideshow_comment_text)).getText().toString());

        device.tap(slides.findViewById(R.id.slideshow_camera_button));
        // The camera button puts a photo preview into the slide show's container; after it is
        // closed, the URL button opens the browser.
        assertTrue(device.runUntil(() -> ((ViewGroup) slides.findViewById(R.id.slideshow_photo_preview_container)).getChildCount() > 0, 3000));
        device.tap(slides.findViewById(R.id.photo_preview_close_button));
        device.tap(slides.findViewById(R.id.slideshow_url_button));
        assertTrue(device.runUntil(() -> device.top() instanceof BrowserActivity, 3000));
    }

    @Test
    public void theListOpensMailAndTheViewerAndDeletesWhatIsSelected() throws Exception {
        ContentsListActivity list = listOf(0, "c1", "c2", "c3");
        // The log count before the mail row, so the log it sends sits at this index.
        int logs = StubServer.takenLogs.size();
        // With the profile left out of logs, the sex field is sent as -.
        Util.updateIncludeUserProfileInLogStatus(false);
        open(list, "メール");
        assertEquals("mailto:present@pelnetia.example", device.outsideIntents.get(device.outsideIntents.size() - 1).getDataString());
        assertTrue(device.runUntil(() -> StubServer.takenLogs.size() > logs, 5000));
        Map<String, String> log = StubServer.takenLogs.get(logs);
        assertEquals("c3", log.get("contentId"));
        assertEquals("ch1", log.get("channelId"));
        assertEquals("-", log.get("sex"));

        ARActivity viewer = (ARActivity) open(list, "CG");
        // The CG row reopens ARActivity in Viewer mode, which must come to handle content c2.
        assertEquals(ARActivity.ARViewType.Viewer, viewer.getViewType());
        assertTrue(device.runUntil(() -> "c2".equals(handler(viewer).getCurrentHandlingContentId()), 5000));
        float x = viewer.getWindow().getDecorView().getWidth() / 2f, y = viewer.getWindow().getDecorView().getHeight() / 3f;
        // A drag 80 pixels to the right over three samples, from mid-width a third of the way
        // down.
        device.touch(viewer, new float[] { 0, x, y }, new float[] { 50, x + 40, y }, new float[] { 100, x + 80, y });
        // The pan turned the object.
        jp.torrerix.cg.Node flick = ReflectionHelpers.getField(handler(viewer), "flickNode");
        assertFalse(flick.getTransformation().nearlyEquals(Matrix4x4.getIdentity(), 1e-9));
        // A pinch of factor 2 must raise the viewer's object scale above 1.5.
        device.pinch(viewer, 2f);
        device.run(200);
        assertTrue(handler(viewer).getObjectScale() > 1.5f);
        back();

        Content movie = ApplicationManager.getDefaultManager().getApplication().getContent("c1");
        File marker = new File(MarkerResourceLoader.getPath("c1", "m1.pgm"));
        File clip = new File(ObjectResourceLoader.getPathForObject("c1", "v1.webm"));
        // Before deleting, the movie content c1 has its marker m1.pgm and clip v1.webm on disk.
        assertTrue(marker.exists() && clip.exists());
        ListView rows = list.findViewById(R.id.contentlist_list_view);
        View delete = list.findViewById(R.id.contentlist_delete_button);
        // Bulk delete starts disabled; the row's own delete button selects the content and enables
        // it.
        assertFalse(delete.isEnabled());
        rows.getChildAt(row(list, movie.getTitle())).findViewById(R.id.list_item_delete_button).performClick();
        assertTrue(delete.isEnabled());
        // Delete asks first; its positive button removes both files, after which another dialog is
        // showing.
        delete.performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.run(200);
        assertFalse(marker.exists() || clip.exists());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The deleted contents leave the selection.
        assertFalse(delete.isEnabled());
    }
}
