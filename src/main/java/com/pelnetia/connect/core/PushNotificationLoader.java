/*
 * Downloads a push-notification JSON file from the content server and turns it into a list of
 * PushNotification objects for a delegate. loadPushNotification queues a single request through
 * the base loader's load method. The base loader then calls back into
 * completedDownloadOfOperation, failedDownloadOfOperation or didDownload. Each outcome is
 * forwarded through the shared handler, and only when the delegate is a
 * PushNotificationLoaderDelegate; any other delegate type receives none of these callbacks. Any
 * parse problem, and a malformed URL, is reported as didFailLoading with ErrorCode.ParseError.
 */
package com.pelnetia.connect.core;

import android.content.Context;

import com.pelnetia.connect.Config;
import com.pelnetia.connect.config.parser.PushNotification;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Push Notification Loader
 */
public class PushNotificationLoader extends CUOBaseLoader
{
    /**
     * Error code
     */
    public static class ErrorCode
    {
        /**
         * Could not parse Push Notifications JSON file by e.g. wrong JSON formatting.
         */
        public final static String ParseError = "PushNotificationLoader.ErrorCode.ParseError";
    }


    /**
     * Push Notification Loader Delegate
     */
    public interface PushNotificationLoaderDelegate extends CUOBaseLoader.BaseLoaderDelegate
    {
        /**
         * Indicates that push notification file loading has started.
         */
        void didStartLoading();


        /**
         * Indicates that push notification file loading has finished.
         */
        void didFinishParsing(List<PushNotification> pushNotifications);


        /**
         * Indicates that network error occurred during loading and also if parse error occurred.
         *
         * @param error errorCode will be set to ErrorCode.ParseError for parsing error.
         */
        void didFailLoading(ErrorObject error);


        /**
         * {@inheritDoc}
         */
        void didDownload(double totalPercentageCompleted);
    }


    /**
     * Constructor.
     *
     * @param context a context.
     */
    public PushNotificationLoader(Context context, BaseLoaderDelegate delegate)
    {
        // The base loader keeps the context and delegate; the handler and getDelegate used below
        // come from it.
        super(context, delegate);
    }


    /**
     * Start loading server push notification file asynchronously.
     */
    public void loadPushNotification()
    {
        // A malformed URL starts no request and is reported to the delegate with didFailLoading.
        try
        {
            // make the download url
            URL downloadUrl = new URL(ApplicationManager.getDefaultManager().getContentServerUrl() + "/" + Config.ASC_PUSH_NOTIFICATION_FILE_NAME);

            // The "type" option set to "json" is the only option passed with the request.
            Map<String, String> options = new HashMap<String, String>();
            options.put("type", "json");
            CUOHttpRequestObject requestObject = new CUOHttpRequestObject(downloadUrl, options);

            // load takes a list, so the single request is wrapped in a one-element list.
            List<CUOHttpRequestObject> requestObjects = new ArrayList<CUOHttpRequestObject>();
            requestObjects.add(requestObject);

            // start downloading
            this.load(requestObjects);

            // set status
            if (this.getDelegate() instanceof PushNotificationLoaderDelegate)
            {
                // The callback is posted rather than called directly, so the delegate runs on the
                // handler's thread; it is queued after load has already been started.
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        ((PushNotificationLoaderDelegate)getDelegate()).didStartLoading();
                    }
                });
            }
        }
        catch (MalformedURLException e)
        {
            Logs.log(e.getMessage());
            // A bad URL is routed through the normal failure path, so the delegate sees it as
            // didFailLoading carrying ParseError instead of a network error.
            failedDownloadOfOperation(null, new ErrorObject(ErrorCode.ParseError), null);
        }
    }


    // Implementation of the CUOBaseLoaderDelegateInterface
    // ----------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public void completedDownloadOfOperation(RequestOperation operation, File file, Map<String, String> options)
    {
        Logs.log("Completed downloading Push Notification file.");

        // parse the file
        try
        {
            // The whole file is read into memory and decoded with the platform default charset
            // before parsing; malformed JSON throws JSONException and is handled by the catch
            // below.
            JSONObject rootObject = new JSONObject(new String(Util.loadBytes(file.getAbsolutePath())));

            // set data
            List<PushNotification> pushNotifications = null;
            // A root without a "pushNotifications" key leaves the list null, which is then
            // reported as a parse failure rather than as an empty result.
            if (rootObject.has("pushNotifications"))
            {
                pushNotifications = this.getPushNotifications(rootObject);

                // A null result here means at least one entry was invalid, so the whole file is
                // rejected.
                if (pushNotifications == null)
                {
                    Logs.log("Push Notification parse error.");
                }

            }

            // check parse result
            if (pushNotifications != null)
            {
                // finish parsing
                if (this.getDelegate() instanceof PushNotificationLoaderDelegate)
                {
                    // The anonymous Runnable may only capture a final local, so the list is copied
                    // into one.
                    final List<PushNotification> finalPushNotifications = pushNotifications;
                    // An empty "pushNotifications" array still reaches here and is delivered as an
                    // empty list.
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            ((PushNotificationLoaderDelegate) getDelegate()).didFinishParsing(finalPushNotifications);
                        }
                    });
                }
            }
            else
            {
                // notify error
                Logs.log("Error: Push Notification format invalid!");

                // Both a missing key and an invalid entry end in this same ParseError callback.
                if (this.getDelegate() instanceof PushNotificationLoaderDelegate)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            ((PushNotificationLoaderDelegate) getDelegate()).didFailLoading(new ErrorObject(ErrorCode.ParseError));
                        }
                    });
                }
            }
        }
        catch (JSONException ex)
        {
            Logs.log("Json object from Push Notification file is not valid.");

            // notify error
            if (this.getDelegate() instanceof PushNotificationLoaderDelegate)
            {
                // Invalid JSON in the downloaded file is reported with the same ParseError code as
                // structural errors.
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        ((PushNotificationLoaderDelegate)getDelegate()).didFailLoading(new ErrorObject(ErrorCode.ParseError));
                    }
                });
            }
        }

    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void failedDownloadOfOperation(RequestOperation operation, final ErrorObject error, Map<String, String> options)
    {
        Logs.log("Could not load Push Notification file from server.");

        // notify the delegate
        if (this.getDelegate() instanceof PushNotificationLoaderDelegate)
        {
            // The error object from the network layer, or the ParseError built for a malformed
            // URL, is passed through unchanged.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    ((PushNotificationLoaderDelegate) getDelegate()).didFailLoading(error);
                }
            });
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void completedAllRequests(List<RequestOperation> operations)
    {
        // Nothing extra is done once all requests finish; the base behavior is kept.
        super.completedAllRequests(operations);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void didDownload(final float progress)
    {
        if (this.getDelegate() instanceof PushNotificationLoaderDelegate)
        {
            // The float progress is widened to the double that the delegate method takes.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    ((PushNotificationLoaderDelegate) getDelegate()).didDownload(progress);
                }
            });
        }
    }


    // Parse Data
    // ----------

    /**
     * Parse Push Notification data from raw data.
     *
     * @param rootObject a valid root push notification json object.
     */
    private List<PushNotification> getPushNotifications(JSONObject rootObject)
    {
        // Parsing is all-or-nothing: any bad entry returns null instead of a partial list. For
        // example, [{"message":"a","notificationDateTime":"b"},{"message":"c"}] fails on the
        // second entry because it has no date.
        try
        {
            JSONArray pushNotificationsArray = rootObject.getJSONArray("pushNotifications");
            List<PushNotification> pushNotifications = new ArrayList<PushNotification>(pushNotificationsArray.length());

            for (int i = 0; i < pushNotificationsArray.length(); i++){
                // An array element that is not a JSON object throws JSONException, so the method
                // returns null.
                JSONObject pushNotificationObj = pushNotificationsArray.getJSONObject(i);

                // optString with a null fallback gives null when the key is absent, which the
                // checks below treat as an error.
                String message = pushNotificationObj.optString("message", null);
                String notificationDateTime = pushNotificationObj.optString("notificationDateTime", null);

                if (message == null) {
                    Logs.log("Push Notification parse error in message: %s", message);
                    return null;
                }

                if (notificationDateTime == null) {
                    Logs.log("Push Notification parse error in notificationDateTime: %s", notificationDateTime);
                    return null;
                }

                PushNotification pushNotification = new PushNotification(message, notificationDateTime);

                // The entry is logged only when the Show_Config_Parse_Result debug point is
                // enabled.
                if (Util.isDebugMode(Util.DebugPoint.Show_Config_Parse_Result))
                {
                    Logs.log("==== PushNotification ====");
                    Logs.log("Message: %s", message);
                    Logs.log("NotificationDateTime: %s", notificationDateTime);
                    Logs.log("========");
                }

                pushNotifications.add(pushNotification);
            }

            return pushNotifications;
        }
        catch (JSONException ex)
        {
            Logs.log("invalid json");
            return null;
        }
    }
}
