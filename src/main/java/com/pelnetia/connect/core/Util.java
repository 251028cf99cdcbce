/*
 * Static helpers for an Android app: byte and Java-serialized object files, one-time flags and a
 * launch counter in shared preferences, fixed Japanese error dialogs and profile choice lists, and
 * small view utilities. The context and preferences always come from
 * ApplicationManager.getDefaultManager(), so that manager must be ready before any of these
 * methods run. Most flag pairs work the same way: the should method reads a boolean that defaults
 * to false and returns its negation, and the matching update method writes it with a synchronous
 * commit. The profile choice lists begin with the same unknown value that loadUserProfile uses as
 * its default.
 */
package com.pelnetia.connect.core;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelnetia.connect.Config;
import com.pelnetia.connect.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import jp.torrerix.util.BitmapResizer;

/**
 * Only static members; no instance state is kept, and persistent state lives in the shared
 * preferences or in files under the cache directory.
 */
public class Util {
	/**
	 * Returns false unconditionally, so any code gated on it takes the normal-device path.
	 */
	public static boolean isLowSpecDevice() {
		return false;
	}

	/**
	 * Only Show_Channel_Parse_Result is on; every other point returns false, and a null argument
	 * throws NullPointerException at the switch.
	 */
	public static boolean isDebugMode(DebugPoint debugPoint) {
		switch (debugPoint) {
			case Show_Channel_Parse_Result:
				return true;
			case Show_Config_Parse_Result:
				return false;
			case Always_Load_Config_From_Local:
				return false;
			case Always_download_Resources:
				return false;
			case Always_show_userProfile_dialog:
				return false;
			case Always_show_rating_dialog:
				return false;
			case Do_not_save_photo_to_album:
				return false;
			case Do_not_send_log:
				return false;
		}
		
		// Every constant is handled above, so this return exists only because the compiler needs a
		// result after the switch.
		return false;
	}

	public enum DebugPoint {
		Show_Channel_Parse_Result,
		Show_Config_Parse_Result,
		Always_Load_Config_From_Local,
		Always_download_Resources,
		Always_show_userProfile_dialog,
		Always_show_rating_dialog,
		Do_not_save_photo_to_album,
		Do_not_send_log
	}

	/**
	 * The getContextPath method strips this absolute path as a prefix, so both must agree on the
	 * same cache directory.
	 */
	public static String getCuoCacheHomeDirectory() {
		return ApplicationManager.getDefaultManager().getContext().getCacheDir().getAbsolutePath();
	}

	/**
	 * mkdirs runs on every call and its result is ignored, so the path is returned even if the
	 * directory could not be created; an existing directory is left as is.
	 */
	public static String getResourceDirectoryPath() {
		String path = getCuoCacheHomeDirectory() + "/" + Config.ASC_LOCAL_RESOURCE_DIRECTORY_NAME;
		new File(path).mkdirs();

		return path;
	}

	/**
	 * Returns false on any IOException, including a failed close, so true means the bytes were
	 * written and flushed by close; an existing file is truncated by FileOutputStream, and a
	 * missing parent directory makes createNewFile fail.
	 */
	public static boolean writeBytes(String path, byte[] bytes) {
		File file = new File(path);
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				return false;
			}
		}

		OutputStream os = null;
		try {
			os = new BufferedOutputStream(new FileOutputStream(path));
			os.write(bytes);
		} catch (IOException e) {
			return false;
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Reads the file in 64 KB chunks into a growing buffer; a 100 KB file takes reads of 65536 and
	 * 36864 bytes before read returns -1, and null is returned if the file is missing, a read
	 * fails or closing fails.
	 */
	public static byte[] loadBytes(String path) {
		File file = new File(path);
		if (!file.exists()) {
			return null;
		}

		byte[] tmp = new byte[64 * 1024]; // 64KB
		InputStream is = null;
		ByteArrayOutputStream buffer = null;
		byte[] bytes = null;
		try {
			is = new BufferedInputStream(new FileInputStream(file));
			buffer = new ByteArrayOutputStream();
			int r;
			while ((r = is.read(tmp)) >= 0) {
				buffer.write(tmp, 0, r); // can NOT use write(tmp), because the 3rd parameter r means bytes actually read
			}
			bytes = buffer.toByteArray();
		} catch (IOException e) {
		} finally {
			try {
				if (is != null) {
					is.close();
				}
				if (buffer != null) {
					buffer.close();
				}
			} catch (IOException e) {
				bytes = null;
			}
		}

		return bytes;
	}

	/**
	 * The object must be Serializable, since NotSerializableException is an IOException and leads
	 * to false; a failed close also turns the result to false.
	 */
	public static boolean saveObjectToLocal(Object object, String path) {
		File file = new File(path);
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				Logs.log("failed to create file");
				return false;
			}
		}

		ObjectOutputStream objOut = null;
		boolean saved = false;
		try {
			objOut = new ObjectOutputStream(new FileOutputStream(file));
			objOut.writeObject(object);
			saved = true;
		} catch (IOException e) {
			// Returning here still runs the finally block, so the stream is closed on this path
			// too.
			return false;
		} finally {
			if (objOut != null) {
				try {
					objOut.close();
				} catch (IOException e) {
					saved = false;
				}
			}
		}

		return saved;
	}

	/**
	 * Returns null when the file is missing, unreadable or names a class that cannot be found; the
	 * caller must cast the result, and a failed close still returns the object.
	 */
	public static Object loadObjectFromLocal(String path) {
		File file = new File(path);
		if (!file.exists()) {
			return null;
		}

		Object o = null;
		ObjectInputStream objIn = null;
		try {
			objIn = new ObjectInputStream(new FileInputStream(file));
			o = objIn.readObject();
		} catch (IOException e) {
		} catch (ClassNotFoundException e) {
		} finally {
			if (objIn != null) {
				try {
					objIn.close();
				} catch (IOException e) {
				}
			}
		}

		return o;
	}

	/**
	 * Strips the cache directory prefix and keeps the leading slash, so "<cache>/res/a.png"
	 * becomes "/res/a.png"; any path not starting with the prefix is returned unchanged.
	 */
	public static String getContextPath(String originalPath) {
		String newPath = originalPath;
		String prefixPath = getCuoCacheHomeDirectory();
		if (originalPath.startsWith(prefixPath)) {
			newPath = originalPath.substring(prefixPath.length());
		}

		return newPath;
	}

	/**
	 * Each flag below is written with commit, which writes to disk before returning.
	 */
	public static boolean shouldShowUserProfileView() {
		return !ApplicationManager.getDefaultManager().getSharedPreferences().getBoolean("ASC_USER_PROFILE_SHOWN", false);
	}

	public static void updateUserProfileViewStatus(boolean done) {
		ApplicationManager.getDefaultManager().getSharedPreferences().edit().putBoolean("ASC_USER_PROFILE_SHOWN", done).commit();
	}

	public static boolean shouldShowGDPRView() {
		return !ApplicationManager.getDefaultManager().getSharedPreferences().getBoolean("ASC_GDPR_ACCEPTED", false);
	}

	public static void updateGDPRViewStatus(boolean done) {
		ApplicationManager.getDefaultManager().getSharedPreferences().edit().putBoolean("ASC_GDPR_ACCEPTED", done).commit();
	}

	public static boolean shouldShowTutorialView() {
		return !ApplicationManager.getDefaultManager().getSharedPreferences().getBoolean("ASC_Tutorial_SHOWN", false);
	}

	public static void updateTutorialViewStatus(boolean done) {
		ApplicationManager.getDefaultManager().getSharedPreferences().edit().putBoolean("ASC_Tutorial_SHOWN", done).commit();
	}

	/**
	 * True only when the stored count equals the configured value exactly, so once the count
	 * passes it the dialog no longer shows unless the debug point is on.
	 */
	public static boolean shouldShowRatingView() {
		return getNumberOfLaunchedTimes() == Config.ASC_NUMBER_OF_APP_LAUNCHED_TIMES_FOR_RATING
				|| isDebugMode(DebugPoint.Always_show_rating_dialog);
	}

	/**
	 * Stores the given value as is; the caller is responsible for computing the incremented count.
	 */
	public static void updateNumberOfLaunchedTimes(int numberOfLaunchedTimes) {
		ApplicationManager.getDefaultManager().getSharedPreferences().edit().putInt("ASC_APP_LAUNCHED_TIMES", numberOfLaunchedTimes).commit();
		Logs.log("Updated number of app launched times to: %d", numberOfLaunchedTimes);
	}


	public static int getNumberOfLaunchedTimes() {
		return ApplicationManager.getDefaultManager().getSharedPreferences().getInt("ASC_APP_LAUNCHED_TIMES", 0);
	}

	public static boolean shouldShowDoubleTapFullScreenAlert() {
		return !ApplicationManager.getDefaultManager().getSharedPreferences().getBoolean("ASC_DOUBLE_TAP_FULL_SCREEN_SHOWN", false);
	}

	public static void updateDoubleTapFullScreenAlertStatus(boolean done) {
		ApplicationManager.getDefaultManager().getSharedPreferences().edit().putBoolean("ASC_DOUBLE_TAP_FULL_SCREEN_SHOWN", done).commit();
	}

	public static boolean shouldShowSetDateAlert() {
		return !ApplicationManager.getDefaultManager().getSharedPreferences().getBoolean("ASC_SET_DATE_SHOWN", false);
	}

	public static void updateSetDateAlertStatus(boolean done) {
		ApplicationManager.getDefaultManager().getSharedPreferences().edit().putBoolean("ASC_SET_DATE_SHOWN", done).commit();
	}

	public static boolean shouldShowWiFiPreferredAlert() {
		return !ApplicationManager.getDefaultManager().getSharedPreferences().getBoolean("ASC_WIFI_PREFERRED_SHOWN", false);
	}

	public static void updateWiFiPreferredAlertStatus(boolean done) {
		ApplicationManager.getDefaultManager().getSharedPreferences().edit().putBoolean("ASC_WIFI_PREFERRED_SHOWN", done).commit();
	}

	public static boolean shouldShowCanNotDetectWhileDownloadingAlert() {
		return !ApplicationManager.getDefaultManager().getSharedPreferences().getBoolean("ASC_CAN_NOT_DETECT_WHILE_DOWNLOADING_SHOWN", false);
	}

	public static void updateCanNotDetectWhileDownloadingAlertStatus(boolean done) {
		ApplicationManager.getDefaultManager().getSharedPreferences().edit().putBoolean("ASC_CAN_NOT_DETECT_WHILE_DOWNLOADING_SHOWN", done).commit();
	}

	/**
	 * Unlike the other flags this one defaults to true and is returned without negation.
	 */
	public static boolean shouldIncludeUserProfileInLog() {
		return ApplicationManager.getDefaultManager().getSharedPreferences().getBoolean("ASC_INCLUDE_USER_PROFILE_IN_LOG", true);
	}

	public static void updateIncludeUserProfileInLogStatus(boolean should) {
		ApplicationManager.getDefaultManager().getSharedPreferences().edit().putBoolean("ASC_INCLUDE_USER_PROFILE_IN_LOG", should).commit();
	}

	public static String getDateString(Date date) {
		// A new formatter is built on each call, so no SimpleDateFormat instance is shared between
		// threads; the pattern holds literal CJK characters between the year, month and day
		// fields.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");
		return sdf.format(date);
	}

	/**
	 * All three fields go into one editor and one commit, so they are stored together.
	 */
	public static void saveUserProfile(UserProfile userProfile) {
		SharedPreferences settings = ApplicationManager.getDefaultManager().getSharedPreferences();
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(Config.ASC_USER_DEFAULT_USER_PROFILE_SEX, userProfile.getSex());
		editor.putString(Config.ASC_USER_DEFAULT_USER_PROFILE_AGE, userProfile.getAge());
		editor.putString(Config.ASC_USER_DEFAULT_USER_PROFILE_AREA, userProfile.getArea());

		editor.commit();
	}

	/**
	 * A missing key falls back to the unknown value, so none of the three fields comes back null.
	 */
	public static UserProfile loadUserProfile() {
		SharedPreferences settings = ApplicationManager.getDefaultManager().getSharedPreferences();
		String sex = settings.getString(Config.ASC_USER_DEFAULT_USER_PROFILE_SEX, Config.ASC_USER_PROFILE_UNKNOWN_VALUE);
		String age = settings.getString(Config.ASC_USER_DEFAULT_USER_PROFILE_AGE, Config.ASC_USER_PROFILE_UNKNOWN_VALUE);
		String area = settings.getString(Config.ASC_USER_DEFAULT_USER_PROFILE_AREA, Config.ASC_USER_PROFILE_UNKNOWN_VALUE);

		return new UserProfile(sex, age, area);
	}
	
	public static void saveGooglePlayUrl(String url) {
		SharedPreferences settings = ApplicationManager.getDefaultManager().getSharedPreferences();
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(Config.ASC_USER_DEFAULT_APP_STORE_URL, url);

		editor.commit();
	}

	public static String loadGooglePlayUrl() {
		SharedPreferences settings = ApplicationManager.getDefaultManager().getSharedPreferences();
		// Null means no URL has been saved yet.
		String url = settings.getString(Config.ASC_USER_DEFAULT_APP_STORE_URL, null);

		return url;
	}

	/**
	 * Returns early when the view is already in the target state; a show starts from alpha 0 and
	 * fades to 1, a hide fades to 0, and duration is in seconds, so 0.25 gives 250 ms.
	 */
	public static void animateView(final View view, float duration, final boolean hides) {
		if (hides && view.getVisibility() != View.VISIBLE) {
			return;
		}

		if (!hides && view.getVisibility() == View.VISIBLE) {
			return;
		}

		if (!hides) {
			view.setAlpha(0);
			view.setVisibility(View.VISIBLE);
			view.invalidate();
		}

		int millisecond = (int)(duration * 1000);
		view.animate().setDuration(millisecond).alpha(hides ? 0 : 1).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// After a hide the alpha is put back to 1 so that later setVisibility(VISIBLE)
				// calls from elsewhere show the view fully opaque.
				if (hides) {
					view.setVisibility(View.INVISIBLE);
					view.setAlpha(1);
					view.invalidate();
				}
			}
		}).start();
	}

	/**
	 * Each alert helper builds a titled dialog with a single OK button that calls the given
	 * listener; the context must be able to host a dialog, such as an Activity.
	 */
	public static void showNetworkErrorAlert(Context context, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle("エラー");
		alert.setMessage("ネットワークに接続できません。接続状況をご確認ください。");
		alert.setPositiveButton("OK", listener);
		alert.show();
	}

	public static void showServerErrorAlert(Context context, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle("エラー");
		alert.setMessage("サーバに接続できません。しばらく経ってから、再度お試しください。");
		alert.setPositiveButton("OK", listener);
		alert.show();
	}

	public static void showDiskRemainingTooLowErrorAlert(Context context, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle("エラー");
		alert.setMessage("ディスク容量が足りません。不要なファイルを削除するなどして再度お試しください。");
		alert.setPositiveButton("OK", listener);
		alert.show();
	}

	public static void showMailUnavailableErrorAlert(Context context, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle("エラー");
		alert.setMessage("メールが利用できません。端末の設定をご確認ください。");
		alert.setPositiveButton("OK", listener);
		alert.show();
	}

	public static void showUnableToSaveToPhotoAlbumAlert(Context context, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle("エラー");
		alert.setMessage("写真を保存できませんでした。");
		alert.setPositiveButton("OK", listener);
		alert.show();
	}

	/**
	 * Arrays.asList gives a fixed-size list, so add or remove throws
	 * UnsupportedOperationException; index 0 is the unknown value.
	 */
	public static List<String> getUserProfileSexList() {
		return Arrays.asList(new String[] {
				Config.ASC_USER_PROFILE_UNKNOWN_VALUE,
				"男性", "女性"
		});
	}

	/**
	 * The unknown value followed by 26 five-year bands from "0 - 4" to "125 - 129", 27 entries in
	 * all.
	 */
	public static List<String> getUserProfileAgeList() {
		return Arrays.asList(new String[] {
				Config.ASC_USER_PROFILE_UNKNOWN_VALUE,
				"0 - 4",
				"5 - 9",
				"10 - 14",
				"15 - 19",
				"20 - 24",
				"25 - 29",
				"30 - 34",
				"35 - 39",
				"40 - 44",
				"45 - 49",
				"50 - 54",
				"55 - 59",
				"60 - 64",
				"65 - 69",
				"70 - 74",
				"75 - 79",
				"80 - 84",
				"85 - 89",
				"90 - 94",
				"95 - 99",
				"100 - 104",
				"105 - 109",
				"110 - 114",
				"115 - 119",
				"120 - 124",
				"125 - 129",
		});
	}

	/**
	 * The unknown value followed by 47 prefecture names, 48 entries in all.
	 */
	public static List<String> getUserProfileAreaList() {
		return Arrays.asList(new String[] {
				Config.ASC_USER_PROFILE_UNKNOWN_VALUE,
				"北海道",
				"青森県",
				"岩手県",
				"宮城県",
				"秋田県",
				"山形県",
				"福島県",
				"茨城県",
				"栃木県",
				"群馬県",
				"埼玉県",
				"千葉県",
				"東京都",
				"神奈川県",
				"新潟県",
				"富山県",
				"石川県",
				"福井県",
				"山梨県",
				"長野県",
				"岐阜県",
				"静岡県",
				"愛知県",
				"三重県",
				"滋賀県",
				"京都府",
				"大阪府",
				"兵庫県",
				"奈良県",
				"和歌山県",
				"鳥取県",
				"島根県",
				"岡山県",
				"広島県",
				"山口県",
				"徳島県",
				"香川県",
				"愛媛県",
				"高知県",
				"福岡県",
				"佐賀県",
				"長崎県",
				"熊本県",
				"大分県",
				"宮崎県",
				"鹿児島県",
				"沖縄県"
		});
	}

	/**
	 * Minutes are not wrapped into hours, so 125 gives "2:05" and 3725 gives "62:05".
	 */
	public static String getTimeFormatted(int seconds) {
		int sec = seconds % 60;
		return String.format("%d:%02d", seconds / 60, sec);
	}

	/**
	 * Builds a vertical column of eleven help images whose sizes are set only once the container
	 * has been laid out, and returns the container for the caller to attach.
	 */
	public static ViewGroup createContentViewForHelp(Context context) {
		final LinearLayout linear = new LinearLayout(context);
		linear.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		linear.setOrientation(LinearLayout.VERTICAL);

		int[] helpImageViewIds = new int[] {
				R.drawable.help_01,
				R.drawable.help_02,
				R.drawable.help_03,
				R.drawable.help_04,
				R.drawable.help_05,
				R.drawable.help_06,
				R.drawable.help_07,
				R.drawable.help_08,
				R.drawable.help_09,
				R.drawable.help_10,
				R.drawable.help_11,
		};
		for (int id : helpImageViewIds) {
			ImageView imageView = new ImageView(context);
			BitmapFactory.Options options = new BitmapFactory.Options();
			// With inJustDecodeBounds set, decodeResource only fills outWidth and outHeight and
			// does not keep a bitmap.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(context.getResources(), id, options);
	        // With a ratio of 1.0 the requested size equals the measured size, so a 1080 by 1920
	        // image is requested at 1080 by 1920.
	        double ratio = 1.0;
	        int newWidth = (int) (options.outWidth * ratio);
	        int newHeight = (int) (options.outHeight * ratio);
	        imageView.setImageBitmap(BitmapResizer.decodeSampledBitmapFromResource(context.getResources(), id, newWidth, newHeight));
	        
	        imageView.setAdjustViewBounds(true);
	        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
	        // Zero size keeps each image hidden until the layout listener gives it a width and
	        // height.
	        imageView.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
	        linear.addView(imageView);
		}

		// Once the container is laid out, size each image to the container width, keeping its aspect ratio
		linear.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// The casts hold because the loop above adds only ImageViews holding bitmaps; the
				// listener is never removed, so it runs on every layout pass of the tree.
				for (int i = 0; i < linear.getChildCount(); i++) {
					ImageView imageView = (ImageView)(linear.getChildAt(i));
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)(imageView.getLayoutParams());
					BitmapDrawable drawable = (BitmapDrawable)(imageView.getDrawable());
			        Bitmap bitmap = drawable.getBitmap();
			        
			        int oldWidth = params.width, oldHeight = params.height;
			        params.width = linear.getWidth();
			        // The height follows the bitmap's aspect ratio: a 1000 by 1500 bitmap in a
			        // 720-wide container gets a height of 1080, and a container width of 0 gives
			        // 0.
			        params.height = (int) ((float) bitmap.getHeight() * params.width / bitmap.getWidth());
			        // Only a change asks for another layout, or each layout pass would start the next.
			        if (params.width != oldWidth || params.height != oldHeight) {
			        	imageView.setLayoutParams(params);
			        }
				}
			}
	    });

		return linear;
	}

	/**
	 * Returns the text after the last slash: "a/b/c.png" gives "c.png", a string with no slash is
	 * returned whole since lastIndexOf gives -1, and a trailing slash gives an empty string.
	 */
	public static String getLastPathComponent(String str) {
		return str.substring(str.lastIndexOf("/") + 1, str.length());
	}
	
	/**
	 * The view must have a parent that is a ViewGroup; with no parent this throws
	 * NullPointerException, and any other kind of parent throws ClassCastException.
	 */
	public static void removeFromSuperView(View view) {
		((ViewGroup)view.getParent()).removeView(view);
	}
}
