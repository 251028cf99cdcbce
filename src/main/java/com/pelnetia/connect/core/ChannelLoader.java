/*
 * Downloads the channel list JSON from the content server, parses it into a ChannelConfig and
 * stores that in ApplicationManager, then saves the raw JSON locally. When the download fails, it
 * falls back to the last saved JSON. Callbacks are posted through the base class handler, and only
 * when the delegate implements ChannelLoaderDelegate. loadChannel starts the request, and the
 * outcome arrives through the two overridden completion and failure methods.
 */
package com.pelnetia.connect.core;

import android.content.Context;

import com.pelnetia.connect.Config;
import com.pelnetia.connect.config.parser.ChannelConfig;
import com.pelnetia.connect.config.parser.ChannelParser;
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

public class ChannelLoader extends CUOBaseLoader {

	public interface ChannelLoaderDelegate extends BaseLoaderDelegate
	{
		public void didStartLoading();
		public void didDownload(double progress);
		public void didFinishParsing();
		public void didFailDownloading(ErrorObject error);
	}
	
	public static class ErrorCode {
		/**
		 * The error code the delegate receives for a bad URL or for JSON that fails to parse.
		 */
		public static final String ParseError = "ChannelLoader.ErrorCode.ParseError";
	}
	
	public ChannelLoader(Context context, BaseLoaderDelegate delegate) {
		super(context, delegate);
	}

	public void loadChannel()
	{
		try {
			// Needs the content server URL to be set. If it is null, the string begins "null/",
			// which has no protocol, so URL throws MalformedURLException.
			URL url = new URL(ApplicationManager.getDefaultManager().getContentServerUrl() + "/" + Config.ASC_CHANNEL_FILE_NAME);
			Map<String, String> params = new HashMap<String, String>();
			params.put("type", "json");
			CUOHttpRequestObject requestObject = new CUOHttpRequestObject(url, params);
			
			List<CUOHttpRequestObject> requestObjects = new ArrayList<CUOHttpRequestObject>();
			requestObjects.add(requestObject);
			
			load(requestObjects);

			// didStartLoading is posted only after load has been called, so it queues on the
			// handler behind the request start.
			if (getDelegate() instanceof ChannelLoaderDelegate) {
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						((ChannelLoaderDelegate)getDelegate()).didStartLoading();
					}
				});
			}
			
		} catch (MalformedURLException e) {
			Logs.log(e.getMessage());
			// A malformed URL takes the same path as a download error, so the saved local copy is
			// still tried. The delegate gets this ErrorObject only if that fallback also fails.
			failedDownloadOfOperation(null, new ErrorObject(ErrorCode.ParseError), null);
		}
		
	}

	@Override
	public void completedDownloadOfOperation(RequestOperation operation, File file,
			Map<String, String> info) {
		
	Logs.log("Completed downloading Channel file.");
		
		JSONObject jsonObject = null;
		try {
			// Reads the whole downloaded file into a String using the platform default charset.
			jsonObject = new JSONObject(new String(Util.loadBytes(file.getAbsolutePath())));
		} catch (JSONException e) {
			Logs.log("Json object from Channel file is not valid.");
			if (getDelegate() instanceof ChannelLoaderDelegate) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						((ChannelLoaderDelegate)getDelegate()).didFailDownloading(new ErrorObject(ErrorCode.ParseError));
					}
				});
			}
			// Unlike a download failure, unreadable downloaded JSON gets no local fallback.
			return;
		}
		
		ChannelConfig config = ChannelParser.parseChannels(jsonObject);
		if (config != null)
		{
			// The JSON is saved only after ChannelParser accepts it, so the local copy written
			// here always parses into a config.
			saveConfigDataToLocal(jsonObject);
			
			Logs.log("Saved Channel Config file to local.");
			// The config is stored before didFinishParsing is posted, so the delegate can read it
			// from ApplicationManager.
			ApplicationManager.getDefaultManager().setChannelConfig(config);
			if (getDelegate() instanceof ChannelLoaderDelegate) {
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						((ChannelLoaderDelegate)getDelegate()).didFinishParsing();
					}
				});
			}
		} else {
			Logs.log("Error: Channel Config format invalid!");
			if (getDelegate() instanceof ChannelLoaderDelegate) {
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						((ChannelLoaderDelegate)getDelegate()).didFailDownloading(new ErrorObject(ErrorCode.ParseError));
					}
				});
			}
		}
		
	}

	@Override
	public void failedDownloadOfOperation(RequestOperation operation,
			final ErrorObject error, Map<String, String> info) {
		
		Logs.log("Could not load channel config file from server.");
		Logs.log("Loading channel config file from local.");
		JSONObject jsonObject = loadConfigDataFromLocal();
		
		if (jsonObject ==  null)
		{
			if (getDelegate() instanceof ChannelLoaderDelegate) {
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						((ChannelLoaderDelegate)getDelegate()).didFailDownloading(error);
					}
				});
			}
		} else {
		
			// The local copy is parsed again but not re-saved, and any error from parsing it
			// replaces the original download error.
			ChannelConfig config = ChannelParser.parseChannels(jsonObject);
			if (config != null)
			{
				ApplicationManager.getDefaultManager().setChannelConfig(config);
				if (getDelegate() instanceof ChannelLoaderDelegate) {
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							((ChannelLoaderDelegate)getDelegate()).didFinishParsing();
						}
					});
				}
			} else {
				Logs.log("Error: Channel Config format invalid!");
				if (getDelegate() instanceof ChannelLoaderDelegate) {
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							((ChannelLoaderDelegate)getDelegate()).didFailDownloading(new ErrorObject(ErrorCode.ParseError));
						}
					});
				}
			}
		}
		
	}
	
	/**
	 * Returns null both when no local file exists yet and when its contents are not valid JSON.
	 */
	private JSONObject loadConfigDataFromLocal()
	{
		String fileName = Util.getResourceDirectoryPath() + "/" + Config.ASC_CHANNEL_CONFIG_LOCAL_FILE_NAME;
		File file = new File(fileName);
		if (file.exists())
		{
			JSONObject obj = null;
			try {
				obj = new JSONObject(new String(Util.loadBytes(fileName)));
			} catch (JSONException e) {
				Logs.log("Could not load Channel Config data from local. Json file is invalid.");
				return null;
			}
			return obj;
		} else {
			Logs.log("Could not load Channel Config data from local. It may be the first time to load.");
			return null;
		}
	}
	
	private boolean saveConfigDataToLocal(JSONObject jsonObject)
	{
		String fileName = Util.getResourceDirectoryPath() + "/" + Config.ASC_CHANNEL_CONFIG_LOCAL_FILE_NAME;
		// Returns Util.saveObjectToLocal's success flag; the only caller ignores it.
		return Util.saveObjectToLocal(jsonObject.toString(), fileName);
	}
	
	
	
}
