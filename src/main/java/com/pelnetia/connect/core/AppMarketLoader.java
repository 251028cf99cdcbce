/*
 * Downloads a JSON file from the content server, extracts its googlePlayUrl entry, and reports the
 * result to an AppMarketLoaderDelegate. loadAppMarket builds a single request, passes it to the
 * inherited load method, and then posts didStartLoading. The overridden callbacks below receive
 * the downloaded file, failures and progress. Every notification is posted through the inherited
 * handler and is sent only when the delegate implements AppMarketLoaderDelegate, so a plain
 * BaseLoaderDelegate receives none of them.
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

/**
 * This class is responsible for downloading app market file.
 * 
 */
public class AppMarketLoader extends CUOBaseLoader {
    
    /**
     * Delegate for overriding methods of AppMarketLoader.
     * 
     */
    public interface AppMarketLoaderDelegate extends BaseLoaderDelegate {
        /**
         * Receives the store URL read from the file; the other methods report progress, start and
         * failure.
         */
        void didFinishParsing(String appStoreUrl);
        void didDownload(double progress);
        void didStartLoading();
        void didFailDownloading(ErrorObject error);
    }
    
    /**
     * ErrorCode for AppMarketLoader.
     *
     */
    public static class ErrorCode {
        /**
         * Reported for a malformed server URL, for a file that is not valid JSON, and for a file
         * that lacks the URL key.
         */
        public static final String ParseError = "AppMarketLoader.ErrorCode.ParseError";
    }

    public AppMarketLoader(Context context, BaseLoaderDelegate delegate) {
        super(context, delegate);
    }
    
    public void loadAppMarket() {
        URL appMarketUrl = null;
        try {
            // URL is the content server URL, then "/", then the file name. A malformed URL is
            // reported as a failed download.
            appMarketUrl = new URL(ApplicationManager.getDefaultManager().getContentServerUrl() + "/" + Config.ASC_APP_MARKET_FILE_NAME);
            
    		Map<String, String> options = new HashMap<String, String>();
            options.put("type", "json");
    		CUOHttpRequestObject requestObject = new CUOHttpRequestObject(appMarketUrl, options);
            List<CUOHttpRequestObject> requestObjects = new ArrayList<CUOHttpRequestObject>();
            requestObjects.add(requestObject);
            // Exactly one request is queued, and didStartLoading is posted only after load
            // returns.
            load(requestObjects);
    
            if (getDelegate() instanceof AppMarketLoaderDelegate) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ((AppMarketLoaderDelegate) getDelegate()).didStartLoading();
                    }
                });
            }
        } catch (MalformedURLException e) {
            Logs.log(e.getMessage());
            // No operation or options exist at this point, so null is passed for both, and the
            // delegate receives ParseError through didFailDownloading.
            failedDownloadOfOperation(null, new ErrorObject(ErrorCode.ParseError), null);
        }
        
        
    }
    
    @Override
    public void completedDownloadOfOperation(RequestOperation operation, File file, Map<String, String> options) {
        Logs.log("Completed downloading App Market file.");
        
        JSONObject jsonObj = null;
        
        // The whole file is read into memory and decoded with the platform default charset.
        String json = new String(Util.loadBytes(file.getAbsolutePath()));
        try {
            jsonObj = new JSONObject(json);
        } catch (JSONException e) {
            Logs.log("Json object from App Market file is not valid.");
            if (getDelegate() instanceof AppMarketLoaderDelegate) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ((AppMarketLoaderDelegate) getDelegate()).didFailDownloading(new ErrorObject(ErrorCode.ParseError));
                    }
                });
            }
            // Stops here, without looking for the URL, once the parse failure has been posted.
            return;
        }
        
        // optString falls back to null when the key is absent, and the branch below treats that as
        // an invalid format. The variable is final so the posted Runnable can capture it.
        final String appStoreUrl = jsonObj.optString("googlePlayUrl", null);
        Logs.log("App Store Url: %s", appStoreUrl);
        
        if (appStoreUrl != null) {
            if (getDelegate() instanceof AppMarketLoaderDelegate) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ((AppMarketLoaderDelegate) getDelegate()).didFinishParsing(appStoreUrl);
                    }
                });
            }
     }  else {
            Logs.log("Error: App Market format invalid!");
            if (getDelegate() instanceof AppMarketLoaderDelegate) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ((AppMarketLoaderDelegate) getDelegate()).didFailDownloading(new ErrorObject(ErrorCode.ParseError));
                    }
                });
            }
        }
    }
    
    @Override
    public void failedDownloadOfOperation(RequestOperation operation, final ErrorObject error, Map<String, String> options) {
        Logs.log("Could not load App Market file from server.");
        
        if (getDelegate() instanceof AppMarketLoaderDelegate) {
            // error is declared final so the posted Runnable can use it after this method returns.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ((AppMarketLoaderDelegate) getDelegate()).didFailDownloading(error);
                }
            });
        }
    }
    
    @Override
    public void completedAllRequests(List<RequestOperation> failureOperations) {
        // Adds nothing to the base behaviour, since results were already reported for each
        // operation.
        super.completedAllRequests(failureOperations);
    }

    @Override
    public void didDownload(final float progress) {
        // Progress arrives as a float and is widened to a double for the delegate's didDownload.
        if (getDelegate() instanceof AppMarketLoaderDelegate) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ((AppMarketLoaderDelegate) getDelegate()).didDownload(progress);
                }
            });
        }
    }

}
