package com.pelnetia.connect.cuo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import com.pelnetia.connect.core.ApplicationManager;
import com.pelnetia.connect.core.Logs;
import com.pelnetia.connect.network.RequestOperation;
import com.pelnetia.connect.util.ErrorObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Runs its requests one at a time, in list order, and reports through overridable hooks.
 * Subclasses override the hooks. The hooks run on the calling thread, not through the handler,
 * except the offline didFailDownload, which is posted to it.
 */
public class CUOBaseLoader {
	
	public static class ErrorCode {
		public static final String NotConnectedToInternetError = "CUOBaseLoader.ErrorCode.NotConnectedToInternet"; 
		public static final String DiskRemainingTooLowError = "CUOBaseLoader.ErrorCode.DiskRemainingTooLowError"; 
	}
	
	private Context context;
	private BaseLoaderDelegate delegate;
	
	private List<RequestOperation> requestOperations;
	private int downloadCnt;
	protected Handler handler;
	
	private RequestOperation currentOperation;
	private long totalBytesRemainingInDisk;
	private float progress;
    private int index = 0;
		
	public CUOBaseLoader(Context context, BaseLoaderDelegate delegate) {
		this.context = context;
		this.delegate = delegate;
		// The handler is bound to the main looper, so subclasses post UI-facing callbacks through
		// it.
		this.handler = new Handler(ApplicationManager.getDefaultManager().getContext().getMainLooper());
	}
	
	public void load(List<CUOHttpRequestObject> requestObjects) {
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		boolean isOnline = (info != null && info.isConnectedOrConnecting());
		// When offline, no operation is built and only didFailDownload is called. It is posted, so
		// a didStartLoading that the caller posts after load() still arrives first. An empty list
		// needs no connection: its callers report it as complete themselves.
		if (!isOnline && !requestObjects.isEmpty()) {
			handler.post(new Runnable() {
				public void run() {
					didFailDownload(new ErrorObject(ErrorCode.NotConnectedToInternetError));
				}
			});
		} else {
		
			progress = 0.0f;
            downloadCnt = 0;
            index = 0;

	        final List<RequestOperation> errorArray = new ArrayList<RequestOperation>();
	        requestOperations = new ArrayList<RequestOperation>();

	        for (CUOHttpRequestObject req : requestObjects) {
	        	
	        	RequestOperation operation = new RequestOperation(req.getUrl(), req.getUserInfo(), new RequestOperation.Delegate() {

					public void didFail(RequestOperation requestOperation, ErrorObject error) {
						// A cancelled request is logged only. It is not passed to
						// failedDownloadOfOperation and not added to errorArray, but it still
						// counts toward downloadCnt.
						if(error.is(RequestOperation.ErrorCode.Cancelled)) {
			                Logs.log("Request cancelled: %s", requestOperation.getUrl());
			            } else {
			                Logs.log("Failed request: %s", requestOperation.getUrl());
			                Logs.log("Error code: %s", error);
	                        failedDownloadOfOperation(requestOperation, error, requestOperation.getUserInfo());
	                        errorArray.add(requestOperation);
			            }
			            
			            // Failures and completions both advance downloadCnt, so
			            // completedAllRequests fires once every operation has ended either way.
			            if(++downloadCnt >= requestOperations.size()) {
			            	completedAllRequests(errorArray);
			            } else {
			                loadNext();
			            }
					}

					public void didComplete(RequestOperation requestOperation, File file) {
						completedDownloadOfOperation(requestOperation, file, requestOperation.getUserInfo());
			            if(++downloadCnt >= requestOperations.size()) {
			            	completedAllRequests(errorArray);
			            } else {
			                loadNext();
			            }
					}

					public void progress(long bytesSent, long totalBytesSent, long bytesToBeSent) {
						if(bytesToBeSent > 0) {
	                        // Free space is sampled in loadNext before each request. A request
	                        // larger than that stops the whole batch.
	                        if(totalBytesRemainingInDisk < bytesToBeSent) {
	                            //terminate
	                            cancelAllOperations();
	                            didFailDownload(new ErrorObject(ErrorCode.DiskRemainingTooLowError));
	                        } else {
		                        // Overall progress is finished requests plus the current fraction,
		                        // divided by the count. For example, with 2 requests, 1 done and
		                        // half of the second sent: (1 + 0.5) / 2 = 0.75.
		                        progress = (downloadCnt + ((float)totalBytesSent / bytesToBeSent)) / requestOperations.size();
		                        didDownload(progress);
	                        }
						}
					}
	        			
	        	});
	        	requestOperations.add(operation);
	        }

	        loadNext();
		}
	}
	
	private void loadNext() {
        Logs.log("load next index:%d of %d", index, requestOperations.size());
		// Past the last operation this does nothing, and the free-space sample is left unchanged.
		if (index < requestOperations.size()) {
			File filesDir = context.getFilesDir();
			totalBytesRemainingInDisk = filesDir.getFreeSpace();
			currentOperation = requestOperations.get(index);
			currentOperation.request();
			index++;
		}
	}
	
	public void cancelAllOperations() {
		if(requestOperations != null) {
			// Clearing the list makes requestOperations.size() zero, so any later didFail or
			// didComplete meets the downloadCnt check and goes to completedAllRequests.
			requestOperations.clear();
		}
		
		if(currentOperation != null) {
			currentOperation.cancel();
		}
	}
	
	public void completedDownloadOfOperation(RequestOperation requestOperation, File file, Map<String, String> userInfo) {
		//override this method to process the file
	}
	
	public void failedDownloadOfOperation(RequestOperation requestOperation, ErrorObject error, Map<String, String> userInfo) {
		//override this method to process the failed request
	}
	
    public void completedAllRequests(List<RequestOperation> errorArray) {
    	//override this method to handle all completed requests
    }
    
    public void didFailDownload(ErrorObject error) {
    	// Without an override, a failed download is reported as a failed request.
    	failedDownloadOfOperation(null, error, null);
    }
    
    public void didDownload(float percentage) {
    	//override this method to show the download progress
    }

    public interface BaseLoaderDelegate {
	}

	public BaseLoaderDelegate getDelegate() {
	    return delegate;
    }
}
