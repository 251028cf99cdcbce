/*
 * Lets the user pick one day from a month-by-month calendar and returns it to the calling activity
 * as a result. onCreate builds the picker, wires up the buttons and a fling detector, then calls
 * updateCalendar, which rebuilds the picker for the month held in curDisplayingCalendar. next and
 * previous shift that month and call updateCalendar again. A day can be selected only inside the
 * application's min and max valid dates, and only when at least one content's marker covers it.
 * The OK button returns the chosen day in milliseconds under "selectedDate". Backing out, or
 * confirming without a selection, returns RESULT_CANCELED.
 */
package com.pelnetia.connect.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.pelnetia.connect.R;
import com.pelnetia.connect.config.parser.Application;
import com.pelnetia.connect.config.parser.Content;
import com.pelnetia.connect.core.ApplicationManager;
import com.pelnetia.connect.core.Logs;
import com.pelnetia.connect.cuo.CUOUtil;
import com.squareup.timessquare.CalendarPickerView;

import java.util.Calendar;
import java.util.Date;

public class CalendarActivity extends Activity {
    private CalendarPickerView picker;
    private TextView selectedDayTextView;
    private GestureDetector gestureDetector;

    /**
     * First day of the month currently shown. Its time of day stays whatever it was when the
     * activity was created. next and previous move it, and updateCalendar reads it.
     */
    private Calendar curDisplayingCalendar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar);

        // current displaying month
        curDisplayingCalendar = Calendar.getInstance();
        // Pinning the day to 1 keeps month steps exact. Calendar.add clamps the day, so from a
        // 31st one step into a 30-day month lands on the 30th, and the shown range would drift
        // from then on.
        curDisplayingCalendar.set(Calendar.DATE, 1);

        // setting up the calendar
        picker = (CalendarPickerView) findViewById(R.id.calendar_picker);
        // Runs for each date the picker shows, and parses the application's valid-date bounds
        // again on each call.
        picker.setDateSelectableFilter(new CalendarPickerView.DateSelectableFilter() {
            @Override
            public boolean isDateSelectable(Date date) {
                Application application = ApplicationManager.getDefaultManager().getApplication();

                // 1. minimum valid date
                Date minValidDate = CUOUtil.getDateFromString(application.getMinValidDate());
                if (minValidDate.after(date)) {
                    return false;
                }

                // 2. maximum valid date
                Date maxValidDate = CUOUtil.getDateFromString(application.getMaxValidDate());
                if (date.after(maxValidDate)) {
                    return false;
                }

                // 3. contents
                for (Content content : application.getContents()) {
                    // The day must fall inside the content's marker range. The content's object,
                    // however, is tested against today rather than against the day being checked.
                    // So an object that is not valid now keeps its marker days unselectable in
                    // every month.
                    if (CUOUtil.isDateWithinDates(date, content.getMarker().getValidStartDate(), content.getMarker().getValidEndDate()) == CUOUtil.DateCompare.inside_range
                            && CUOUtil.isDateWithinDates(new Date(), content.getObject().getValidStartDate(), content.getObject().getValidEndDate()) == CUOUtil.DateCompare.inside_range) {
                        Logs.log("contain");
                        return true;
                    }
                }
                // No content matched, which includes an application with no contents at all.
                return false;
            }
        });
        picker.setOnInvalidDateSelectedListener(null);

        // setting up buttons
        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        findViewById(R.id.calendar_previous_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                previous();
            }
        });

        findViewById(R.id.calendar_next_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                next();
            }
        });

        selectedDayTextView = (TextView) findViewById(R.id.calendar_selected_day_text_view);

        findViewById(R.id.calender_ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Date selectedDate = picker.getSelectedDate();

                Intent returnIntent = new Intent();
                Bundle bundle = new Bundle();

                // With no day picked, the caller still gets an intent, but it is empty and comes
                // with RESULT_CANCELED, the same code the back button sends.
                if (selectedDate != null){
                    // return the selected date to the caller
                    bundle.putLong("selectedDate", selectedDate.getTime());
                    returnIntent.putExtras(bundle);
                    setResult(RESULT_OK, returnIntent);
                }else{
                    setResult(RESULT_CANCELED, returnIntent);
                }
                finish();
            }
        });

        // detectors
        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A rightward fling (positive x velocity) goes back a month and a leftward one goes
                // forward. A mostly vertical fling leaves the month as it is.
                if (Math.abs(velocityY) > Math.abs(velocityX)) {
                    return super.onFling(e1, e2, velocityX, velocityY);
                }
                // For example, velocityX 800 and velocityY 200 count as horizontal and rightward,
                // so the previous month is shown.
                if (velocityX > 0) {
                    previous();
                } else {
                    next();
                }

                return super.onFling(e1, e2, velocityX, velocityY);
            }
        });

        // update everything
        updateCalendar();
    }

    public void updateCalendar() {
        // determine the start date and end date
        Calendar calendar = (Calendar) curDisplayingCalendar.clone();
        Date startCalendarDate = calendar.getTime();
        calendar.add(Calendar.MONTH, 1);
        Date endCalendarDate = calendar.getTime();

        // String of month
        selectedDayTextView.setText(DateFormat.format("yyyy年MM月", curDisplayingCalendar));

        // update the calendar picker
        picker.init(startCalendarDate, endCalendarDate);
    }

    public void next() {
        curDisplayingCalendar.add(Calendar.MONTH, 1);
        updateCalendar();
    }

    public void previous() {
        curDisplayingCalendar.add(Calendar.MONTH, -1);
        updateCalendar();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        // Activity.onTouchEvent only sees touches that no child view consumed, so only those
        // touches reach the fling detector.
        return super.onTouchEvent(event);
    }

}
