/*
 * Downloads each channel's JSON content config from the content server, checks that ConfigParser
 * accepts it, and stores the raw JSON text per channel id, from which the static helpers later
 * rebuild an Application. loadContentConfigFiles requests every channel still within its valid
 * date, with no comparison to what is already stored. loadConfig requests a single channel. On
 * completion the base loader's callbacks look up the channel again in ApplicationManager's channel
 * config, save the JSON and delete the downloaded file. The delegate is told about start,
 * per-channel parsing, failures, progress and overall completion through the handler.
 */
package com.pelnetia.connect.core;

import android.content.Context;

import com.pelnetia.connect.Config;
import com.pelnetia.connect.config.parser.Application;
import com.pelnetia.connect.config.parser.Channel;
import com.pelnetia.connect.config.parser.ConfigParser;
import com.pelnetia.connect.cuo.CUOBaseLoader;
import com.pelnetia.connect.cuo.CUOHttpRequestObject;
import com.pelnetia.connect.cuo.CUOUtil;
import com.pelnetia.connect.network.RequestOperation;
import com.pelnetia.connect.util.ErrorObject;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigLoader extends CUOBaseLoader {
    /////////////////////////////////////////////////////////////
    // Error Code
    ///////////////////////////////////////////////////
    public static class ErrorCode{
        /**
         * Used for every failure this class raises itself: a null channel, JSON that cannot be
         * read, a config that ConfigParser rejects, and a channel id with no matching channel.
         */
        public static final String ParseError = "ConfigLoader.ErrorCode.ParseError";
    }

    public interface ConfigLoaderDelegate extends BaseLoaderDelegate {
        public void didStartLoading();
        public void didFinishParsing(Channel channel);
        public void didFinishSavingAllConfigFilesToLocal();
        public void didFailLoadingWithError(ErrorObject errorObject);
        public void didDownloadWithProgress(float progress);
    }

    /**
     * Key of the channel id in each request's info map. The completion and failure callbacks use
     * it to find the channel.
     */
    private static final String CHANNEL_ID = "channelId";

    public ConfigLoader(Context context, BaseLoaderDelegate delegate) {
        super(context, delegate);
    }

    public void loadContentConfigFiles(List<Channel> channels){
        Logs.log("\n\nChecking for download target content config files ===");
        // With no channel list, completion is posted at once and no didStartLoading is sent.
        if(channels == null){
            Logs.log("Channels are nil.");
            if(getDelegate() instanceof ConfigLoaderDelegate) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ((ConfigLoaderDelegate) getDelegate()).didFinishSavingAllConfigFilesToLocal();
                    }
                });
            }
            return;
        }

        List<CUOHttpRequestObject> requestObjects = getRequestObjects(channels);
        Logs.log("===\n");
        // The requests are queued before didStartLoading is posted, as in the thumbnail loader. An
        // empty list also gets didFinishSavingAllConfigFilesToLocal, so the delegate still sees
        // the end.
        load(requestObjects);
        if(getDelegate() instanceof ConfigLoaderDelegate) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ((ConfigLoaderDelegate) getDelegate()).didStartLoading();
                }
            });
        }
        if(requestObjects.size() == 0){
            Logs.log("No content config files required to be downloaded.");
            if(getDelegate() instanceof ConfigLoaderDelegate) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ((ConfigLoaderDelegate) getDelegate()).didFinishSavingAllConfigFilesToLocal();
                    }
                });
            }
        }
    }

    /**
     * Every channel within its valid date gets a request, whether or not a config is already
     * stored. Each URL is the content server URL, a slash, and the channel's config file name.
     */
    private List<CUOHttpRequestObject> getRequestObjects(List<Channel> channels) {
        List<CUOHttpRequestObject> requestObjectList = new ArrayList<>(channels.size());
        for (Channel channel : channels) {
            if(CUOUtil.isDateAfterBaseDate(new Date(), channel.getValidEndDate())) {
                Logs.log("Channel: %s is out of its valid date: %s. Will ignore downloading this channel's config.", channel.getTitle(), channel.getValidEndDate());
                continue;
            }
            URL url;
            try {
                url = new URL(ApplicationManager.getDefaultManager().getContentServerUrl() + "/" + channel.getConfigFileName());
            } catch (MalformedURLException e) {
                Logs.log("Malformed url");
                continue;
            }

            Map<String, String> info = new HashMap<>();
            info.put("type", "json");
            info.put(CHANNEL_ID, channel.getChannelId());

            CUOHttpRequestObject requestObject = new CUOHttpRequestObject(url, info);
            Logs.log("%s", channel.getConfigFileName());
            requestObjectList.add(requestObject);
        }
        return requestObjectList;
    }

    /**
     * Requests one channel's config. A null channel is reported as a ParseError failure, but a
     * malformed URL only logs and returns, and the delegate gets no callback in that case.
     */
    public void loadConfig(Channel channel){
        if(channel == null){
            Logs.log("Channel is nil.");
            if(getDelegate() instanceof ConfigLoaderDelegate) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ((ConfigLoaderDelegate) getDelegate()).didFailLoadingWithError(new ErrorObject(ErrorCode.ParseError));
                    }
                });
            }
            return;
        }
        URL url;
        try {
            url = new URL(ApplicationManager.getDefaultManager().getContentServerUrl() + "/" + channel.getConfigFileName());
        } catch (MalformedURLException e) {
            Logs.log("Malformed url");
            return;
        }

        Map<String, String> info = new HashMap<>();
        info.put("type", "json");
        info.put(CHANNEL_ID, channel.getChannelId());

        CUOHttpRequestObject requestObject = new CUOHttpRequestObject(url, info);

        List<CUOHttpRequestObject> requestObjects = new ArrayList<>();
        requestObjects.add(requestObject);

        // didStartLoading is posted after the request is queued, and no completion is posted here.
        // Completion comes from completedAllRequests.
        load(requestObjects);
        if(getDelegate() instanceof ConfigLoaderDelegate) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ((ConfigLoaderDelegate)getDelegate()).didStartLoading();
                }
            });
        }
    }

    @Override
    public void completedDownloadOfOperation(RequestOperation requestOperation, File file, Map<String, String> info) {
        try {
            // The whole downloaded file is read into memory and decoded with the platform default
            // charset before being parsed as JSON.
            JSONObject jsonObject = new JSONObject(new String(Util.loadBytes(file.getAbsolutePath())));
            // Parsing checks that the config is valid. Only the original JSON is stored, not the
            // parsed Application, and loadApplicationFromLocal parses it again.
            Application application = ConfigParser.parseConfig(jsonObject);
            if(application != null){
                // The channel comes from the global channel config rather than from this loader. A
                // download whose id is no longer present there is treated as a failure.
                final Channel channel = ApplicationManager.getDefaultManager().getChannelConfig().getChannel(info.get(CHANNEL_ID));
                if(channel == null){
                    Logs.log("No channel found with provided info dic: %s", info);
                    // Goes through this class's own failure callback, so the delegate receives
                    // didFailLoadingWithError with ParseError.
                    this.failedDownloadOfOperation(requestOperation, new ErrorObject(ErrorCode.ParseError), info);
                    file.delete();
                    return;
                }
                // Stored as "<channelId>.dat" under the content config directory, which is the
                // path that loadConfigDataFromLocal reads.
                saveConfigDataToLocal(jsonObject, channel);
                Logs.log("Completed parsing and saving config file for channel: %s", info.get(CHANNEL_ID));
                if(getDelegate() instanceof ConfigLoaderDelegate) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ((ConfigLoaderDelegate)getDelegate()).didFinishParsing(channel);
                        }
                    });
                }
            }else{
                Logs.log("Error: config format invalid");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ((ConfigLoaderDelegate)getDelegate()).didFailLoadingWithError(new ErrorObject(ErrorCode.ParseError));
                    }
                });
            }
        } catch (JSONException e) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ((ConfigLoaderDelegate)getDelegate()).didFailLoadingWithError(new ErrorObject(ErrorCode.ParseError));
                }
            });
        }
        // Reached after success and after parse failures. The missing-channel branch deletes the
        // file itself before it returns.
        file.delete();
    }

    @Override
    public void failedDownloadOfOperation(RequestOperation requestOperation, final ErrorObject errorObject, Map<String, String> info) {
        Logs.log("Could not load config file from server.");
        // The lookup only adds a log line. The delegate receives the error that was passed in
        // whether or not the channel exists.
        Channel channel = ApplicationManager.getDefaultManager().getChannelConfig().getChannel(info.get(CHANNEL_ID));
        if(channel == null){
            Logs.log("No channel found with provided info dic: %s", info);
        }
        if(getDelegate() instanceof ConfigLoaderDelegate) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ((ConfigLoaderDelegate)getDelegate()).didFailLoadingWithError(errorObject);
                }
            });
        }
    }

    @Override
    public void completedAllRequests(List<RequestOperation> operations) {
        // A non-empty list is only logged as containing failures. The delegate still receives
        // didFinishSavingAllConfigFilesToLocal.
        if(operations.size() != 0){
            Logs.log("Download contains failures.");
        }
        if(getDelegate() instanceof ConfigLoaderDelegate) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ((ConfigLoaderDelegate) getDelegate()).didFinishSavingAllConfigFilesToLocal();
                }
            });
        }
    }

    @Override
    public void didFailDownload(final ErrorObject errorObject) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ((ConfigLoaderDelegate)getDelegate()).didFailLoadingWithError(errorObject);
            }
        });
    }

    @Override
    public void didDownload(final float progress) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ((ConfigLoaderDelegate) getDelegate()).didDownloadWithProgress(progress);
            }
        });
    }

    /**
     * Returns null when no stored JSON can be read for the channel or when ConfigParser rejects
     * it. Otherwise it returns the parsed Application.
     */
    public static Application loadApplicationFromLocal(Channel channel){
        JSONObject jsonObject = loadConfigDataFromLocal(channel);
        if(jsonObject == null){
            Logs.log("Error: Config file can not be loaded from local!");
            return null;
        }
        Application application = ConfigParser.parseConfig(jsonObject);
        if(application == null){
            Logs.log("Error: Config format invalid!");
            return null;
        }else{
            return application;
        }
    }

    /**
     * Returns JSON only when the stored object is a String, which is the form
     * saveConfigDataToLocal writes. A missing file, another type or text that is not valid JSON
     * all give null.
     */
    public static JSONObject loadConfigDataFromLocal(Channel channel){
        String filePath = Util.getResourceDirectoryPath() + "/" + Config.ASC_CONTENT_CONFIG_DIRECTORY_NAME + "/" + channel.getChannelId() + ".dat";
        Object object = Util.loadObjectFromLocal(filePath);
        if(object instanceof String){
            try {
                return new JSONObject((String) object);
            } catch (JSONException e) {
                Logs.log("Could not load json data from local. It may be the first time to load.");
                return null;
            }
        }else{
            return null;
        }
    }

    /**
     * Creates the directory if needed and returns the result of Util.saveObjectToLocal for the
     * JSON text.
     */
    public boolean saveConfigDataToLocal(JSONObject jsonObject, Channel channel){
        String path = Util.getResourceDirectoryPath() + "/" + Config.ASC_CONTENT_CONFIG_DIRECTORY_NAME;
        File file = new File(path);
        if(!file.exists()){
            file.mkdirs();
        }
        String filePath = path + "/" + channel.getChannelId() + ".dat";
        return Util.saveObjectToLocal(jsonObject.toString(), filePath);
    }
}
