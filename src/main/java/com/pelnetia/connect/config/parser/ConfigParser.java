/*
 * Turns a parsed JSON config into an Application that holds lists of Resource and Content objects,
 * or returns null when anything required is missing or malformed. parseConfig reads the resources
 * array first and then the contents array. Each goes through a helper that builds one entry per
 * JSON element and gives up on the whole list at the first bad element. Each content is built from
 * a marker parsed by getMarker and an object whose subclass getObject picks from its type string;
 * isMatrixStringValid checks matrix strings before getMatrix converts them. Only after both lists
 * exist does isResourceInfoConsistent cross-check resource ids, so resources must be parsed before
 * contents are validated. Field-by-field dumps go to the log only when the
 * Show_Config_Parse_Result debug point is on.
 */
package com.pelnetia.connect.config.parser;

import android.net.Uri;

import com.pelnetia.connect.core.Logs;
import com.pelnetia.connect.core.Util;

import java.util.ArrayList;
import java.util.List;

import jp.torrerix.math.Matrix4x4;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, and the class keeps no state between calls.
 */
public class ConfigParser {

	/**
	 * A missing or empty array counts as an empty list, not an error, so a config with neither key
	 * gives an Application with no resources and no contents. A present array with one bad element
	 * makes the whole call return null.
	 */
	public static Application parseConfig(JSONObject config) {

		Logs.log("Parsing config file...");

		List<Resource> resources;
		JSONArray rArray = tryGetJSONArray(config, "resources");
		if (isArrayAndContainsValue(rArray)) {
			// getResources fetches the array again itself; tryGetJSONArray only decides whether
			// parsing is needed, so the inner fetch cannot fail here.
			resources = getResources(config);
			if (resources == null) {
				Logs.log("Config parse error (resources)");
				return null;
			}
		} else {
			Logs.log("Contains no resources");
			resources = new ArrayList<Resource>();
		}

		List<Content> contents;
		JSONArray cArray = tryGetJSONArray(config, "contents");
		if (isArrayAndContainsValue(cArray)) {
			// As with resources, a null here means some element failed, and the partly parsed
			// lists are thrown away.
			contents = getContents(config);
			if (contents == null) {
				Logs.log("Config parse error (contents)");
				return null;
			}
		} else {
			Logs.log("Contains no contents");
			contents = new ArrayList<Content>();
		}

		// The Application is built before the consistency check because resource lookups by id go
		// through it.
		Application application = new Application(resources, contents);

		// Any content that points at a resource id missing from the resources list discards the
		// whole parse, even if every field parsed cleanly.
		if (!isResourceInfoConsistent(application)) {
			return null;
		}

		Logs.log("Config file parse completed.");
		return application;
	}

	/**
	 * Returns the array stored under the given key, or null if it is missing or not an array.
	 */
	private static JSONArray tryGetJSONArray(JSONObject config, String key) {
		JSONArray array;
		try {
			array = config.getJSONArray(key);
		} catch (JSONException e) {
			array = null;
		}
		return array;
	}

	private static boolean isArrayAndContainsValue(JSONArray array) {
		// It is null-safe, so the result of tryGetJSONArray can be passed straight in, and an
		// empty array is treated the same as a missing key.
		return array != null && array.length() > 0;
	}

	/**
	 * Returns the top-level appMinVersion string, or null when the key is absent; the debug log
	 * shows null in that case.
	 */
	private static String getAppMinVersion(JSONObject config) {

		String appMinVersion = null;
		try {
			appMinVersion = config.getString("appMinVersion");
		} catch (JSONException e) {
		}

		if (Util.isDebugMode(Util.DebugPoint.Show_Config_Parse_Result)) {
			Logs.log("appMinVersion: %s", appMinVersion);
		}
		return appMinVersion;
	}

	/**
	 * Reads the top-level googlePlayUrl string and parses it into a Uri.
	 */
	private static Uri getRatingUrl(JSONObject config) {

		String ratingUrl = null;
		try {
			ratingUrl = config.getString("googlePlayUrl");
		} catch (JSONException e) {
		}

		if (Util.isDebugMode(Util.DebugPoint.Show_Config_Parse_Result)) {
			Logs.log("ratingUrl: %s", ratingUrl);
		}
		return Uri.parse(ratingUrl);
	}

	/**
	 * Unlike resources and contents, an absent pushNotifications array gives null rather than an
	 * empty list. One element lacking message or notificationDateTime discards every notification.
	 */
	private static List<PushNotification> getPushNotifications(JSONObject config) {

		JSONArray array;
		try {
			array = config.getJSONArray("pushNotifications");
		} catch (JSONException e1) {
			return null;
		}

		List<PushNotification> pushNotifications = new ArrayList<PushNotification>(array.length());

		for (int i = 0; i < array.length(); i++) {
			String message;
			String notificationDateTime;
			try {
				JSONObject c = array.getJSONObject(i);

				message = c.getString("message");
				notificationDateTime = c.getString("notificationDateTime");

			} catch (JSONException e) {
				Logs.log("Config parse error (pushNotification)");
				return null;
			}

			PushNotification pushNotification = new PushNotification(message, notificationDateTime);

			if (Util.isDebugMode(Util.DebugPoint.Show_Config_Parse_Result)) {
				Logs.log("==== PushNotification ====");
				Logs.log("Message: %s", message);
				Logs.log("NotificationDateTime: %s", notificationDateTime);
				Logs.log("========");
			}

			pushNotifications.add(pushNotification);
		}
		return pushNotifications;
	}

	/**
	 * Builds one Resource per array element, in array order. The first element with a missing
	 * field or an unknown type string makes the whole method return null; duplicate ids are not
	 * rejected here.
	 */
	private static List<Resource> getResources(JSONObject config) {

		if (Util.isDebugMode(Util.DebugPoint.Show_Config_Parse_Result)) {
			Logs.log("==== Resources ====");
		}

		JSONArray array;
		try {
			array = config.getJSONArray("resources");
		} catch (JSONException e1) {
			return null;
		}

		List<Resource> resources = new ArrayList<Resource>(array.length());

		for (int i = 0; i < array.length(); i++) {

			Resource.ResourceType type;
			String resourceId;
			String fileName;
			String lastUpdate;

			try {
				JSONObject r = array.getJSONObject(i);

				// The type is checked before fileName and lastUpdate are read, so an unknown type
				// is reported with its raw string. The match is exact, so "WebM" becomes Undefined
				// and fails.
				type = Resource.getResourceType(r.getString("type"));
				resourceId = r.getString("id");

				if (type == Resource.ResourceType.Undefined) {
					Logs.log("Config parse error (resource). Undefined resource type: %s", r.getString("type"));
					return null;
				}

				fileName = r.getString("fileName");
				lastUpdate = r.getString("lastUpdate");

				if (Util.isDebugMode(Util.DebugPoint.Show_Config_Parse_Result)) {
					Logs.log("Id: %s", resourceId);
					Logs.log("type: %s", type);
					Logs.log("fileName: %s", fileName);
					Logs.log("lastUpdate: %s", lastUpdate);
					Logs.log("");
				}

			} catch (JSONException e) {
				Logs.log("Config parse error (resource).");
				return null;
			}

			Resource resource = new Resource(resourceId, type, fileName, lastUpdate);
			resources.add(resource);
		}

		if (Util.isDebugMode(Util.DebugPoint.Show_Config_Parse_Result)) {
			Logs.log("========");
		}

		return resources;
	}

	/**
	 * Each element needs id, title, a marker object and an object object. A JSONException from any
	 * of them, including a missing marker or object key, returns null with no log line; a null
	 * from getMarker or getObject is logged with the content id.
	 */
	private static List<Content> getContents(JSONObject config) {

		if (Util.isDebugMode(Util.DebugPoint.Show_Config_Parse_Result)) {
			Logs.log("==== Contents ====");
		}

		JSONArray array;
		try {
			array = config.getJSONArray("contents");
		} catch (JSONException e1) {
			return null;
		}

		List<Content> contents = new ArrayList<Content>(array.length());

		for (int i = 0; i < array.length(); i++) {

			String contentId;
			String title;
			Marker marker;
			com.pelnetia.connect.config.parser.Object object;

			try {
				JSONObject c = array.getJSONObject(i);

				contentId = c.getString("id");
				title = c.getString("title");
				marker = getMarker(c.getJSONObject("marker"));
				if (marker == null) {
					Logs.log("Config parse error (content) in marker for contentId: %s", contentId);
					return null;
				}

				object = getObject(c.getJSONObject("object"));
				if (object == null) {
					Logs.log("Config parse error (content) in object for contentId: %s", contentId);
					return null;
				}

			} catch (JSONException e) {
				return null;
			}

			if (Util.isDebugMode(Util.DebugPoint.Show_Config_Parse_Result)) {
				Logs.log("Id: %s", contentId);
				Logs.log("title: %s", title);
				Logs.log("\t====  Marker ====");
				Logs.log("\tresourceId: %s", marker.getResourceId());
				Logs.log("\tvalidStartDate: %s", marker.getValidStartDate());
				Logs.log("\tvalidEndDate: %s", marker.getValidEndDate());
				Logs.log("\t========");

				Logs.log("\t====  Object ====");
				// Only Movie, CG, Mail, URL and URLScheme are dumped field by field; a SlideShow
				// gets just the surrounding separators.
				if (object instanceof Movie) {
					Logs.log("\ttype: movie");
					Logs.log("\tresourceId: %s", ((Movie) object).getResourceId());
					Logs.log("\tautoDlStartDate: %s", ((Movie) object).getAutoDlStartDate());
					Logs.log("\tautoDlEndDate: %s", ((Movie) object).getAutoDlEndDate());
					Logs.log("\tvalidStartDate: %s", ((Movie) object).getValidStartDate());
					Logs.log("\tvalidEndDate: %s", ((Movie) object).getValidEndDate());
					Logs.log("\tmatrix:");
					Logs.log("%s", ((Movie) object).getMatrix());
					Logs.log("\ttakePictureEnabled: %s", ((Movie) object).isTakePictureEnabled() ? "YES" : "NO");
					Logs.log("\turl: %s", ((Movie) object).getUrl());
					Logs.log("\tbrowserEnabled: %s", ((Movie) object).isBrowserEnabled() ? "YES" : "NO");
				} else if (object instanceof CG) {
					Logs.log("\ttype: cg");
					Logs.log("\tresourceId: %s", ((CG) object).getResourceId());
					Logs.log("\tautoDlStartDate: %s", ((CG) object).getAutoDlStartDate());
					Logs.log("\tautoDlEndDate: %s", ((CG) object).getAutoDlEndDate());
					Logs.log("\tvalidStartDate: %s", ((CG) object).getValidStartDate());
					Logs.log("\tvalidEndDate: %s", ((CG) object).getValidEndDate());
					Logs.log("\tmatrix:");
					Logs.log("%s", ((CG) object).getMatrix());
					Logs.log("\tscreen matrix:");
					Logs.log("%s", ((CG) object).getScreenMatrix());
					Logs.log("\ttakePictureEnabled: %s", ((CG) object).isTakePictureEnabled() ? "YES" : "NO");
				} else if (object instanceof Mail) {
					Logs.log("\ttype: mail");
					Logs.log("\ttoAddress: %s", ((Mail) object).getToAddress());
					Logs.log("\ttitle: %s", ((Mail) object).getTitle());
					Logs.log("\tmessage: %s", ((Mail) object).getMessage());
					Logs.log("\tvalidStartDate: %s", ((Mail) object).getValidStartDate());
					Logs.log("\tvalidEndDate: %s", ((Mail) object).getValidEndDate());
				} else if (object instanceof URL) {
					Logs.log("\ttype: url");
					Logs.log("\turl: %s", ((URL) object).getUrl());
					Logs.log("\tbrowserEnabled: %s", ((URL) object).isBrowserEnabled() ? "YES" : "NO");
					Logs.log("\tvalidStartDate: %s", ((URL) object).getValidStartDate());
					Logs.log("\tvalidEndDate: %s", ((URL) object).getValidEndDate());
				} else if (object instanceof URLScheme) {
					Logs.log("\ttype: urlScheme");
					Logs.log("\turl: %s", ((URLScheme) object).getUrl());
					Logs.log("\tstoreUrl: %s", ((URLScheme) object).getStoreUrl());
					Logs.log("\tvalidStartDate: %s", ((URLScheme) object).getValidStartDate());
					Logs.log("\tvalidEndDate: %s", ((URLScheme) object).getValidEndDate());
				}
				Logs.log("\t========");
				Logs.log("");
			}

			// Contents keep the order of the JSON array.
			contents.add(new Content(contentId, title, marker, object));
		}

		if (Util.isDebugMode(Util.DebugPoint.Show_Config_Parse_Result)) {
			Logs.log("========");
		}

		return contents;
	}

	/**
	 * All three keys are required. The values are kept as raw strings, and no date format is
	 * checked.
	 */
	private static Marker getMarker(JSONObject jsonObject) {

		String resourceId;
		String validStartDate;
		String validEndDate;

		try {
			resourceId = jsonObject.getString("resourceId");
			validStartDate = jsonObject.getString("validStartDate");
			validEndDate = jsonObject.getString("validEndDate");
		} catch (JSONException e) {
			Logs.log("Config parse error (marker)");
			return null;
		}

		return new Marker(resourceId, validStartDate, validEndDate);
	}

	/**
	 * Dispatches on the type string: webm builds a Movie, qmd a CG, mail a Mail, url a URL, app a
	 * URLScheme and slideShow a SlideShow. Required fields are read in one try block, so any
	 * missing one returns null. Each optional field has its own try block or opt call with a
	 * default.
	 */
	private static com.pelnetia.connect.config.parser.Object getObject(JSONObject jsonObject) {

		// The empty default lets a missing type key fall through to the final branch instead of
		// throwing on equals.
		String objectType = "";
		try {
			objectType = jsonObject.getString("type");
		} catch (JSONException e2) {
		}

		if (objectType.equals("webm")) {

			String resourceId;
			String autoDlStartDate;
			String autoDlEndDate;
			String validStartDate;
			String validEndDate;
			String matrixString;
			boolean isTakePictureEnabled;

			try {
				resourceId = jsonObject.getString("resourceId");
				autoDlStartDate = jsonObject.getString("autoDlStartDate");
				autoDlEndDate = jsonObject.getString("autoDlEndDate");
				validStartDate = jsonObject.getString("validStartDate");
				validEndDate = jsonObject.getString("validEndDate");
				matrixString = jsonObject.getString("matrix");
				isTakePictureEnabled = jsonObject.getBoolean("takePictureEnabled");
			} catch (JSONException e) {
				Logs.log("Config parse error (object/movie)");
				return null;
			}

			// Validation runs before getMatrix because getMatrix calls Double.parseDouble without
			// catching NumberFormatException.
			if (!isMatrixStringValid(matrixString)) {
				Logs.log("Config parse error (object/movie) in matrix:%s for resourceId:%s", matrixString, resourceId);
				return null;
			}

			Matrix4x4 matrix = getMatrix(matrixString);

			// url and browserEnabled are optional: an absent url leaves null, and an absent
			// browserEnabled leaves false.
			Uri url = null;
			try {
				url = Uri.parse(jsonObject.getString("url"));
			} catch (JSONException e) {
			}

			boolean browserEnabled = false;
			try {
				browserEnabled = jsonObject.getBoolean("browserEnabled");
			} catch (JSONException e) {
			}

			return new Movie(resourceId, autoDlStartDate, autoDlEndDate, validStartDate, validEndDate, matrix, isTakePictureEnabled, url, browserEnabled);

		} else if (objectType.equals("qmd")) {

			String resourceId;
			String autoDlStartDate;
			String autoDlEndDate;
			String validStartDate;
			String validEndDate;
			String matrixString;
			String screenMatrixString;
			boolean isTakePictureEnabled;
			// soundResourceId starts as null so its absence can be detected further down.
			String soundResourceId = null;

			try {
				resourceId = jsonObject.getString("resourceId");
				autoDlStartDate = jsonObject.getString("autoDlStartDate");
				autoDlEndDate = jsonObject.getString("autoDlEndDate");
				validStartDate = jsonObject.getString("validStartDate");
				validEndDate = jsonObject.getString("validEndDate");
				matrixString = jsonObject.getString("matrix");
				screenMatrixString = jsonObject.getString("screenMatrix");
				isTakePictureEnabled = jsonObject.getBoolean("takePictureEnabled");
			} catch (JSONException e) {
				// Unlike the webm branch, this failure is not logged here; getContents logs it
				// with the content id.
				return null;
			}

			try {
				soundResourceId = jsonObject.getString("soundResourceId");
			} catch (JSONException e) {
			}

			if (!isMatrixStringValid(matrixString)) {
				Logs.log("Config parse error (object/qmd) in matrix:%s for resourceId:%s", matrixString, resourceId);
				return null;
			}
			if (!isMatrixStringValid(screenMatrixString)) {
				Logs.log("Config parse error (object/qmd) in screen matrix:%s for resourceId:%s", screenMatrixString, resourceId);
				return null;
			}

			// Both matrices have already passed validation, so these conversions do not throw.
			Matrix4x4 matrix = getMatrix(matrixString);
			Matrix4x4 screenMatrix = getMatrix(screenMatrixString);

			// hasAnimationIndex tells an absent key apart from an explicit 0, since animationIndex
			// is 0 in both cases.
			int animationIndex = 0;
			boolean hasAnimationIndex = true;
			try {
				animationIndex = jsonObject.getInt("animationIndex");
			} catch (JSONException e) {
				hasAnimationIndex = false;
			}

			// An absent or unreadable cgLoopTime leaves 0.
			int cgLoopTime = 0;
			try {
				cgLoopTime = jsonObject.getInt("cgLoopTime");
			} catch (Exception e) {
			}

			boolean isSoundSynchronized = false;
			int soundLoopTime = 0;
			// The sound options are read only when soundResourceId exists. Without it they stay
			// false and 0 even if the config sets them.
			if (soundResourceId != null) {
				try {
					isSoundSynchronized = jsonObject.getBoolean("isSoundSynchronized");
				} catch (JSONException e) {
				}

				try {
					soundLoopTime = jsonObject.getInt("soundLoopTime");
				} catch (JSONException e) {
				}
			}

			return new CG(resourceId, soundResourceId, autoDlStartDate, autoDlEndDate, validStartDate, validEndDate, matrix, screenMatrix, isTakePictureEnabled, animationIndex, hasAnimationIndex, cgLoopTime, isSoundSynchronized,
					soundLoopTime);

		} else if (objectType.equals("mail")) {

			String mailToAddress;
			String mailTitle;
			String mailMessage;
			String validStartDate;
			String validEndDate;

			// All five mail fields are required, and the dates stay raw strings.
			try {
				mailToAddress = jsonObject.getString("mailToAddress");
				mailTitle = jsonObject.getString("mailTitle");
				mailMessage = jsonObject.getString("mailMessage");
				validStartDate = jsonObject.getString("validStartDate");
				validEndDate = jsonObject.getString("validEndDate");
			} catch (JSONException e) {
				return null;
			}

			return new Mail(mailToAddress, mailTitle, mailMessage, validStartDate, validEndDate);
		} else if (objectType.equals("url")) {

			String urlString;
			String validStartDate;
			String validEndDate;
			boolean browserEnabled = false;

			// url
			try {
				urlString = jsonObject.getString("url");
				validStartDate = jsonObject.getString("validStartDate");
				validEndDate = jsonObject.getString("validEndDate");
			} catch (JSONException e) {
				return null;
			}
			Uri url = Uri.parse(urlString);

			// browserEnabled defaults to false when the key is absent.
			try {
				browserEnabled = jsonObject.getBoolean("browserEnabled");
			} catch (JSONException e) {
			}

			return new URL(url, browserEnabled, validStartDate, validEndDate);
		} else if (objectType.equals("app")) {

			String urlString, storeUrlString;
			String validStartDate;
			String validEndDate;

			// url
			try {
				// The app type reads the AndroidUrl and googlePlayUrl keys, both required, and
				// parses each into a Uri.
				urlString = jsonObject.getString("AndroidUrl");
				storeUrlString = jsonObject.getString("googlePlayUrl");
				validStartDate = jsonObject.getString("validStartDate");
				validEndDate = jsonObject.getString("validEndDate");
			} catch (JSONException e) {
				return null;
			}

			Uri url = Uri.parse(urlString);
			Uri storeUrl = Uri.parse(storeUrlString);

			return new URLScheme(url, storeUrl, validStartDate, validEndDate);
		} else if (objectType.equals("slideShow")) {

			List<String> resourceIds;
			String autoDlStartDate;
			String autoDlEndDate;
			String validStartDate;
			String validEndDate;
			boolean takePictureEnabled;
			try {
				// An empty resourceIds array is accepted and gives an empty list; these ids are
				// not checked against the resources later.
				resourceIds = getStringList(jsonObject.getJSONArray("resourceIds"));
				autoDlStartDate = jsonObject.getString("autoDlStartDate");
				autoDlEndDate = jsonObject.getString("autoDlEndDate");
				validStartDate = jsonObject.getString("validStartDate");
				validEndDate = jsonObject.getString("validEndDate");
				takePictureEnabled = jsonObject.getBoolean("takePictureEnabled");
			} catch (JSONException e) {
				return null;
			}

			// comments stays null when the key is absent or not an array, so null and an empty
			// list remain distinct.
			List<String> comments = null;
			if (jsonObject.optJSONArray("comments") != null) {
				comments = getStringList(jsonObject.optJSONArray("comments"));
			}

			Uri url = null;
			// With a null fallback, optString leaves url null when the key is absent, and
			// optBoolean gives false for an absent browserEnabled.
			String urlStr = jsonObject.optString("url", null);
			if (urlStr != null) {
				url = Uri.parse(urlStr);
			}

			boolean browserEnabled = jsonObject.optBoolean("browserEnabled");

			return new SlideShow(resourceIds, autoDlStartDate, autoDlEndDate, validStartDate, validEndDate, takePictureEnabled, url, browserEnabled, comments);
		} else {

			// A missing type key shows up in this log as an empty type.
			Logs.log("Config parse error (object) undefined type: %s", objectType);
			return null;
		}
	}

	/**
	 * Converts each element with JSONArray.getString and keeps array order. A JSONException here
	 * is rethrown as an Error rather than turned into a null like other parse failures.
	 */
	private static List<String> getStringList(JSONArray jsonArray) {

		List<String> list = new ArrayList<String>();
		for (int i = 0; i < jsonArray.length(); i++) {
			try {
				list.add(jsonArray.getString(i));
			} catch (JSONException e) {
				throw new Error("never happen");
			}
		}

		return list;
	}

	/**
	 * Needs 16 comma-separated pieces, each a number. String.split drops trailing empty pieces, so
	 * 16 values followed by a comma still count as 16.
	 */
	private static boolean isMatrixStringValid(String matrixString) {

		// Every piece is parsed before the count is checked, so "1,2,x" fails on the number, while
		// fifteen valid numbers fail on the count. Double.parseDouble trims surrounding
		// whitespace, so spaces after the commas are accepted.
		String[] arrayItems = matrixString.split(",");
		try {
			for (String item : arrayItems) {
				Double.parseDouble(item);
			}
		} catch (NumberFormatException e) {
			return false;
		}
		return arrayItems.length == 16;
	}

	/**
	 * Expects a string already accepted by isMatrixStringValid and passes the 16 values to
	 * Matrix4x4 in the order they appear. A wrong count returns the identity matrix instead of
	 * failing.
	 */
	private static Matrix4x4 getMatrix(String matrixString) {

		String[] strArray = matrixString.split(",");

		if (strArray.length != 16) {
			Logs.log("XML parse error (movie) in matrix (invalid number of elements): %s", matrixString);
			return Matrix4x4.getIdentity();
		}

		double[] doubleArray = new double[16];

		for (int i = 0; i < 16; i++) {
			doubleArray[i] = Double.parseDouble(strArray[i]);
		}

		return new Matrix4x4(doubleArray);
	}

	/**
	 * Checks that every marker resource id, and the resource id of each Movie or CG object, names
	 * a Resource; a null from Application.getResource counts as missing. Other object types are
	 * not checked. The loop continues after a miss, so every missing id is logged before false is
	 * returned.
	 */
	private static boolean isResourceInfoConsistent(Application application) {

		boolean isConsistent = true;

		for (Content content : application.getContents()) {

			if (application.getResource(content.getMarker().getResourceId()) == null) {

				Logs.log("Resource not found in config file for marker's resourceId: %s", content.getMarker().getResourceId());
				isConsistent = false;
			}

			if (content.getObject() instanceof Movie) {

				if (application.getResource(((Movie) content.getObject()).getResourceId()) == null) {

					Logs.log("Resource not found in config file for movie's resourceId: %s", ((Movie) content.getObject()).getResourceId());
					isConsistent = false;
				}
			} else if (content.getObject() instanceof CG) {

				if (application.getResource(((CG) content.getObject()).getResourceId()) == null) {

					Logs.log("Resource not found in config file for movie's resourceId: %s", ((CG) content.getObject()).getResourceId());
					isConsistent = false;
				}
			}
		}

		return isConsistent;
	}
}
