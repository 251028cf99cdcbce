/*
 * Walks the settings screen and the screens its rows open, the user profile editor, and the
 * calendar the AR screen opens. openSettings reaches settings from the channel list. openRow
 * clicks a row by position and returns the activity on top after a short run, and back leaves
 * through that activity's back button. Rows 0 to 4 open, in order, the profile, help, an inquiry
 * mail, the support page in the browser and the licenses.
 */
package com.pelnetia.connect.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.pelnetia.connect.Config;
import com.pelnetia.connect.Flows;
import com.pelnetia.connect.R;
import com.pelnetia.connect.core.Util;
import com.squareup.timessquare.CalendarPickerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import start.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings and the screens it opens, and the calendar. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private final Device device = new Device(null);

    private SettingsActivity openSettings() throws Exception {
        Activity list = Flows.launchToChannelList(device);
        device.tap(list.findViewById(R.id.channel_list_setting_button));
        assertTrue(device.runUntil(() -> device.top() instanceof SettingsActivity, 3000));
        return (SettingsActivity) device.top();
    }

    private Activity openRow(SettingsActivity settings, int row) {
        ListView rows = settings.findViewById(R.id.settings_list);
        shadowOf(rows).performItemClick(row);
        device.run(100);
        return device.top();
    }

    private void back() {
        device.tap(device.top().findViewById(R.id.back_button));
        device.run(100);
    }

    @Test
    public void theSettingsShowTheVersionAndOpenEachRow() throws Exception {
        SettingsActivity settings = openSettings();
        // The version text must end with the app's version name, 1.0.0.
        assertTrue(((TextView) settings.findViewById(R.id.settings_version_text_view)).getText().toString().endsWith("1.0.0"));

        assertTrue(openRow(settings, 0) instanceof UserProfileActivity);
        back();
        Activity help = openRow(settings, 1);
        assertTrue(help instanceof HelpActivity);
        ViewGroup pages = (ViewGroup) ((ScrollView) help.findViewById(R.id.help_scroll)).getChildAt(0);
        // The help scroll view wraps one container whose children are the pages; eleven are
        // expected.
        assertEquals(11, pages.getChildCount());
        back();
        openRow(settings, 2);
        // Index 0 is the first intent this test sent out of the app; address and subject come from
        // Config, and the body must name the platform followed by a space.
        Intent mail = device.outsideIntents.get(0);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + Config.ASC_INQUIRY_MAIL_ADDRESS, mail.getDataString());
        assertEquals(Config.ASC_INQUIRY_MAIL_TITLE, mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Android "));
        Activity support = openRow(settings, 3);
        assertTrue(support instanceof BrowserActivity);
        assertEquals(Config.ASC_SUPPORT_PAGE_URL, shadowOf((android.webkit.WebView) support.findViewById(R.id.browser_web_view)).getLastLoadedUrl());
        back();
        Activity license = openRow(settings, 4);
        assertTrue(license instanceof LicenseActivity);
        back();
        // After leaving the licenses, settings must be on top again.
        assertTrue(device.top() instanceof SettingsActivity);
    }

    @Test
    public void aProfileChoiceIsSavedAtOnceAndTheSwitchEnablesTheRows() throws Exception {
        Activity profile = openRow(openSettings(), 0);
        View sex = profile.findViewById(R.id.user_profile_sex);
        // The sex row opens a dialog list; choosing position 2 must close it, show the choice in
        // the row and save it at once.
        sex.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView choices = dialog.findViewById(R.id.dialog_user_profile_list_view);
        shadowOf(choices).performItemClick(2);
        assertFalse(dialog.isShowing());
        assertEquals(Util.getUserProfileSexList().get(2), ((TextView) sex.findViewById(R.id.user_profile_item_selected)).getText().toString());
        assertEquals(Util.getUserProfileSexList().get(2), Util.loadUserProfile().getSex());

        Switch include = profile.findViewById(R.id.user_profile_valid_switch);
        TextView sexLabel = sex.findViewById(R.id.user_profile_item_label);
        // The switch writes the log setting straight away and turns the rows off and on with it.
        include.setChecked(false);
        assertFalse(Util.shouldIncludeUserProfileInLog());
        assertFalse(sex.isEnabled());
        // The label color while disabled is kept to compare with the enabled one.
        int disabledColor = sexLabel.getCurrentTextColor();
        include.setChecked(true);
        assertTrue(Util.shouldIncludeUserProfileInLog());
        assertTrue(profile.findViewById(R.id.user_profile_area).isEnabled());
        // A disabled row looks so.
        assertNotEquals(disabledColor, sexLabel.getCurrentTextColor());
    }

    @Test
    public void theCalendarOffersOnlyDaysWithContentAndReturnsTheChoice() throws Exception {
        ARActivity ar = Flows.openChannel(device, 1, null);
        device.tap(ar.findViewById(R.id.ar_calender_button));
        assertTrue(device.runUntil(() -> device.top() instanceof CalendarActivity, 3000));
        CalendarActivity calendar = (CalendarActivity) device.top();
        CalendarPickerView picker = calendar.findViewById(R.id.calendar_picker);
        TextView month = calendar.findViewById(R.id.calendar_selected_day_text_view);
        Calendar day = Calendar.getInstance();
        // Calendar.MONTH counts from zero, hence the + 1; March, index 2, prints as 03 through
        // %02d.
        assertEquals(String.format("%d年%02d月", day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1), month.getText().toString());

        // The second channel's contents end today: later days are not offered.
        int today = day.get(Calendar.DAY_OF_MONTH);
        // Tomorrow must be refused by selectDate; when tomorrow is the 1st, the picker moves to
        // the next month first and back afterwards.
        day.add(Calendar.DAY_OF_YEAR, 1);
        if (day.get(Calendar.DAY_OF_MONTH) == 1) {
            device.tap(calendar.findViewById(R.id.calendar_next_button));
        }
        assertFalse(picker.selectDate(day.getTime()));
        if (day.get(Calendar.DAY_OF_MONTH) == 1) {
            device.tap(calendar.findViewById(R.id.calendar_previous_button));
        }
        // day is today again, checked below through its day of month.
        day.add(Calendar.DAY_OF_YEAR, -1);
        // A fling to the right shows the month before; the next button comes back.
        String thisMonth = month.getText().toString();
        // The title must change on a fling of 300 and return with the next button.
        device.fling(calendar, 300);
        assertFalse(thisMonth.equals(month.getText().toString()));
        device.tap(calendar.findViewById(R.id.calendar_next_button));
        assertEquals(thisMonth, month.getText().toString());
        // A mostly vertical fling keeps the month.
        float x = calendar.getWindow().getDecorView().getWidth() / 2f, y = calendar.getWindow().getDecorView().getHeight() / 3f;
        // The drag moves 300 pixels down but only 20 across, so the month must stay.
        device.touch(calendar, new float[] { 0, x, y - 150 }, new float[] { 20, x + 10, y }, new float[] { 40, x + 20, y + 150 });
        assertEquals(thisMonth, month.getText().toString());
        assertEquals(today, day.get(Calendar.DAY_OF_MONTH));
        assertTrue(picker.selectDate(day.getTime()));

        device.tap(calendar.findViewById(R.id.calender_ok_button));
        assertTrue(device.runUntil(() -> device.top() == ar, 3000));
        assertEquals(Activity.RESULT_OK, shadowOf(calendar).getResultCode());
        // Dividing by 86400000, the milliseconds in a day, turns both times into day numbers; the
        // tolerance of 1 allows for time of day and zone.
        assertEquals(day.getTimeInMillis() / 86400000, shadowOf(calendar).getResultIntent().getLongExtra("selectedDate", 0) / 86400000, 1);

        device.tap(ar.findViewById(R.id.ar_calender_button));
        assertTrue(device.runUntil(() -> device.top() instanceof CalendarActivity && device.top() != calendar, 3000));
        CalendarActivity again = (CalendarActivity) device.top();
        // A second calendar closed with OK straight away must report RESULT_CANCELED.
        device.tap(again.findViewById(R.id.calender_ok_button));
        assertTrue(device.runUntil(() -> device.top() == ar, 3000));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
    }
}
