/*
 * Downloads a URL, with query parameters added from userInfo, into a temp file in the app cache
 * directory on an AsyncTask, and reports the outcome to a Delegate. request() starts the task at
 * most once. doInBackground builds the query, checks for HTTP 200, and copies the body in chunks,
 * publishing progress. It returns either the File or an ErrorObject, and onPostExecute hands that
 * to didComplete or didFail on the main thread before marking the operation finished. cancel()
 * only acts between start and finish.
 */
package com.pelnetia.connect.network;

import android.os.AsyncTask;
import android.os.Handler;

import com.pelnetia.connect.core.ApplicationManager;
import com.pelnetia.connect.core.Logs;
import com.pelnetia.connect.util.ErrorObject;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class RequestOperation {
	/**
	 * Its methods are called from onProgressUpdate and onPostExecute, so they run on the main
	 * thread. contentLength is whatever HttpURLConnection.getContentLength gave, which is -1 when
	 * the server sends no length.
	 */
	public interface Delegate {
		void progress(long chunkBytes, long readBytes, long contentLength);
		void didComplete(RequestOperation operation, File stored);
		void didFail(RequestOperation operation, ErrorObject error);
	}

	private URL url;
	private Map<String, String> userInfo;
	private Delegate delegate;

	/**
	 * started makes request() run the task only once; finished is set after the result has been
	 * delivered, and cancel() checks both.
	 */
	private boolean started;
	private boolean finished;

	private Handler handler;
	private AsyncTask<Object, Long, Object> task;

	public RequestOperation(URL url, Map<String, String> userInfo, Delegate delegate) {
		this.url = url;
		this.userInfo = userInfo;
		this.delegate = delegate;

		started = false;
		finished = false;

		handler = new Handler(ApplicationManager.getDefaultManager().getContext().getMainLooper());
	}

	/**
	 * Every call is logged, but only the first call creates and runs the task; later calls return
	 * early.
	 */
	public void request() {
		Logs.log("request: %s", url);

		if (started) {
			return;
		}

		task = new RequestTask();
		task.execute();

		started = true;
	}

	public void cancel() {
		if (!started || finished) {
			return;
		}

		// cancel(true) may interrupt the worker and makes isCancelled() true, which the copy loop
		// checks once per chunk.
		task.cancel(true);
	}

	public URL getUrl() {
		return url;
	}

	public Map<String, String> getUserInfo() {
		return userInfo;
	}

	/**
	 * Codes carried by the ErrorObject given to didFail.
	 */
	public static class ErrorCode {
		public static final String Cancelled = "RequestOperation.ErrorCode.Cancelled";
		public static final String IOException = "RequestOperation.ErrorCode.IOException";
		public static final String ResponseNotOK = "RequestOperation.ErrorCode.ResponseNotOK";
	}

	private class RequestTask extends AsyncTask<Object, Long, Object> {
		@Override
		protected Object doInBackground(Object[] objects) {
			Object result = null;
			InputStream inputStream = null;
			FileOutputStream outputStream = null;
			File outputFile = null;

			StringBuilder builder = new StringBuilder(url.toString());
			String separator = "?";
			for (Map.Entry<String, String> entry: userInfo.entrySet()) {
				builder.append(separator);
				separator = "&";
				builder.append(entry.getKey());
				builder.append("=");
				builder.append(entry.getValue());
			}

			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(builder.toString()).openConnection();
				connection.setRequestMethod("GET");
				connection.connect();

				// This returns before any temp file exists, so there is nothing to clean up.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return new ErrorObject(ErrorCode.ResponseNotOK);
				}

				long contentLength = connection.getContentLength();
				long readBytes = 0;
				byte[] tmpData = new byte[64 * 1024];
				Logs.log("download %,d byte", contentLength);

				try {
					// File creation sits inside the inner try, so its failure is reported as
					// IOException and outputFile stays null.
					outputFile = File.createTempFile("ASC", ".tmp", ApplicationManager.getDefaultManager().getContext().getCacheDir());

					inputStream = new BufferedInputStream(connection.getInputStream());
					outputStream = new FileOutputStream(outputFile);

					int count;
					// read gives -1 at end of stream; the loop also ends once result has been set
					// by a cancel.
					while ((count = inputStream.read(tmpData)) >= 0 && result == null) {
						// The chunk already read is still written and reported before the loop
						// exits.
						if (isCancelled()) {
							result = new ErrorObject(ErrorCode.Cancelled);
						}

						outputStream.write(tmpData, 0, count);

						readBytes += count;
						publishProgress((long) count, readBytes, contentLength);
					}
				} catch (IOException e) {
					result = new ErrorObject(ErrorCode.IOException);
				} finally {
					// Closing both streams here releases them on success, failure or cancel; an
					// IOException from close reaches the outer catch.
					if (inputStream != null)
						inputStream.close();
					if (outputStream != null)
						outputStream.close();
				}
			} catch (IOException e) {
				result = new ErrorObject(ErrorCode.IOException);
			}

			// completed; a partial file left by a cancel or an error is removed
			if (result != null && outputFile != null) outputFile.delete();
			// Exactly one of ErrorObject or File comes back, and onPostExecute dispatches on that
			// type.
			return result != null ? result : outputFile;
		}

		@Override
		protected void onPostExecute(Object o) {
			if (o instanceof File) {
				delegate.didComplete(RequestOperation.this, (File) o);
			} else if (o instanceof ErrorObject) {
				delegate.didFail(RequestOperation.this, (ErrorObject) o);
			}
			// Set after the delegate call, so a cancel() made afterwards is ignored.
			finished = true;
		}

		@Override
		protected void onProgressUpdate(Long... values) {
			// Index order matches publishProgress: chunk size, bytes so far, content length.
			delegate.progress(values[0], values[1], values[2]);
		}
	}
}
