/*
 * Static helpers that compare dates, parsed from "yyyy/MM/dd HH:mm:ss" strings in the default time
 * zone, against a range or a base date, and compare the installed app's dotted version name with a
 * minimum. The date helpers share isDateWithinDates, which returns null for unparsable input.
 */
package com.pelnetia.connect.cuo;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.pelnetia.connect.core.Logs;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CUOUtil {

	public enum DateCompare {
		inside_range, 
		before_start_date, 
		after_end_date 
	}

	public static DateCompare isCurrentDateWithinDates (String startDateString, String endDateString) {

		Date currentTime = new Date();
		return isDateWithinDates(currentTime, startDateString, endDateString);
	}

	public static DateCompare isDateWithinDates (Date targetDate, String startDateString, String endDateString) {
		
		// A new lenient formatter is made on each call, so no other thread shares it; a month of
		// 13 rolls into the next year.
		DateFormat strFormatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.JAPANESE);
		Date startDate;
		Date endDate;

		try {
			startDate = strFormatter.parse(startDateString);
			endDate = strFormatter.parse(endDateString);

		} catch (ParseException e) {
			//something went wrong, just return and let the client fix it
			return null;
		}

		// Both ends are inclusive: a target equal to the start or the end is inside_range.
		if (startDate.after(targetDate)) {
			return DateCompare.before_start_date;
		} 
		else if (targetDate.after(endDate)) {
			return DateCompare.after_end_date;
		}

		return DateCompare.inside_range;
	}

	public static boolean isDateAfterBaseDate (Date targetDate, String baseDateString) {

		DateFormat strFormatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.JAPANESE);
		// Formatting drops milliseconds, so only the end check can decide. A target 500 ms into
		// the base's second counts as after, and an unparsable base gives false.
		String strDisplayDate = strFormatter.format(targetDate);

		DateCompare compare = isDateWithinDates(targetDate, strDisplayDate, baseDateString);

		if (compare == DateCompare.after_end_date) {
			return true;
		}

		//if we have reach this point then return false

		return false;
	}

	public static Date getDateFromString(String dateString) {
		DateFormat strFormatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.JAPANESE);
		Date date = null;
		try {
			date = strFormatter.parse(dateString);
		} catch (ParseException e) {
			// do nothing
		}
		
		return date;
	}
	
	public static boolean isAppVersionHigherThanMinVersion(Context context, String minVersion) {

		PackageInfo packageInfo = null;
		try {
			packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return true;
		}
        
		String currentVersion = packageInfo.versionName;
		Logs.log("current: %s min: %s", currentVersion, minVersion);
        
        // Components compare as numbers, so min 1.2 is below current 1.10 and this returns true.
        // Equal versions also return true, and a non-numeric part such as "2-beta" throws
        // NumberFormatException.
        String[] mins = minVersion.split("\\.", 0);
        String[] curs = currentVersion.split("\\.", 0);
        
        int len = Math.min(mins.length, curs.length);
        Logs.log("len:%d mins:%s", len, mins[0]);
        
        int min, cur;
        for (int i=0;i<len;i++){
        	min = Integer.parseInt(mins[i]);
        	cur = Integer.parseInt(curs[i]);
        	Logs.log("index:%d min:%d current:%d", i, min, cur);
        	
        	if (min < cur) {
        		return true;
        	}
        	
        	if (min > cur) {
        		return false;
        	}
        }
        
        // When the shared components are equal, a longer minimum decides: min 1.2.1 against
        // current 1.2 is false, while 1.2 against 1.2.0 is true.
        if (mins.length > curs.length) {
        	return false;
        }

        //both are equal
        return true;
	     
	}
}
