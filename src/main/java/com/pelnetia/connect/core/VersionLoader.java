/*
 * Fetches one JSON file from the content server and passes its minimum Android app version to a
 * delegate. loadVersion hands a single request to the base loader, and every overridden hook turns
 * its outcome into one delegate callback posted on the handler, so the delegate is called on the
 * main looper. A malformed URL and unparsable JSON both surface as ParseError.
 */
package com.pelnetia.connect.core;

import android.content.Context;

import com.pelnetia.connect.Config;
import com.pelnetia.connect.cuo.CUOBaseLoader;
import com.pelnetia.connect.cuo.CUOHttpRequestObject;
import com.pelnetia.connect.network.RequestOperation;
import com.pelnetia.connect.util.ErrorObject;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionLoader extends CUOBaseLoader {

	public static class ErrorCode {
		public static final String ParseError = "VersionLoader.ErrorCode.ParseError"; 
	}

	/**
	 * Taking a VersionLoaderDelegate here is what keeps the casts of getDelegate() in the
	 * callbacks valid.
	 */
	public VersionLoader(Context context,
			VersionLoaderDelegate delegate) {
		
		super(context, delegate);
	}
	
	/**
	 * load() runs before didStartLoading is posted. When offline, the failure that load() posts
	 * is only reported once it runs, so the delegate receives the start before the failure.
	 */
	public void loadVersion() {
		try {
			URL url = new URL(ApplicationManager.getDefaultManager().getContentServerUrl() + "/" + Config.ASC_VERSION_FILE_NAME);
			Map<String, String> userInfo = new HashMap<String, String>();
			userInfo.put("type", "json");
			CUOHttpRequestObject requestObject = new CUOHttpRequestObject(url, userInfo);
			
			List<CUOHttpRequestObject> requestObjects = new ArrayList<CUOHttpRequestObject>();
			requestObjects.add(requestObject);
			load(requestObjects);
			
			handler.post(new Runnable() {
				public void run() {
					 ((VersionLoaderDelegate)getDelegate()).didStartLoading();
				}
			});
			
		} catch (MalformedURLException e) {
			Logs.log(e.getMessage());
			// No request was started and didStartLoading is skipped, so the delegate hears only
			// this failure, posted by the override below.
			failedDownloadOfOperation(null, new ErrorObject(ErrorCode.ParseError), null);
		}
	}

	@Override
	public void completedDownloadOfOperation(RequestOperation requestOperation,
			File file, Map<String, String> userInfo) {
		Logs.log("Completed downloading version file.");
		
		try {
			String jsonData = new String(Util.loadBytes(file.getAbsolutePath()));
			// Unparsable text and a missing androidAppMinVersion key both throw JSONException and
			// become a ParseError.
			JSONObject jobj = new JSONObject(jsonData);
			final String version = jobj.getString("androidAppMinVersion");
			handler.post(new Runnable() {
				public void run() {
					((VersionLoaderDelegate)getDelegate()).didFinishParsingVersion(version);
				}
			});
		} catch (JSONException e) {
			handler.post(new Runnable() {
				public void run() {
					((VersionLoaderDelegate)getDelegate()).didFailLoadingWithError(new ErrorObject(ErrorCode.ParseError));
				}
			});
		}
		
		// Reached after either JSON outcome, so the downloaded file is removed whether or not
		// parsing succeeded.
		file.delete();
	}
	
	@Override
	public void failedDownloadOfOperation(RequestOperation requestOperation,
			ErrorObject error, Map<String, String> userInfo) {
		
		final ErrorObject err = error;
		handler.post(new Runnable() {
			public void run() {
				((VersionLoaderDelegate)getDelegate()).didFailLoadingWithError(err);
			}
		});
	}
	
	/**
	 * Overridden so offline and low-disk failures reach the delegate directly, not through the
	 * base fallback to failedDownloadOfOperation.
	 */
	@Override
	public void didFailDownload(ErrorObject error) {
		final ErrorObject err = error;
		handler.post(new Runnable() {
			public void run() {
				((VersionLoaderDelegate)getDelegate()).didFailLoadingWithError(err);
			}
		});
	}
	
	/**
	 * With this single request, the base loader's progress is the fraction of bytes received, so
	 * 300 of 1,200 bytes arrives as 0.25.
	 */
	@Override
	public void didDownload(float percentage) {
		final float percent = percentage;
		handler.post(new Runnable() {
			public void run() {
				((VersionLoaderDelegate)getDelegate()).didDownloadWithProgress(percent);
			}
		});
	}
	
	public interface VersionLoaderDelegate extends BaseLoaderDelegate {
		void didStartLoading();
		
		void didFinishParsingVersion(String version);
		void didFailLoadingWithError(ErrorObject error);
		
		void didDownloadWithProgress(float progress);
    }
}
