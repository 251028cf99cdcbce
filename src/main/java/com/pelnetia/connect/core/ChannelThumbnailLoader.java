/*
 * Works out which channel thumbnails need downloading, fetches them through the base loader and
 * files each one under a per-channel path. A channel is requested when its thumbnail update value
 * differs from the one stored in a persisted map keyed by channel id, or when its file is absent.
 * Each downloaded file is moved to its path and its update value is merged into that map.
 * Progress, per-file completion, failures and the final completion are posted through the handler,
 * and only when the delegate implements ChannelThumbnailLoaderDelegate. loadThumbnails has to run
 * first, because it stores the channel config that the completion callback uses to find the
 * channel behind each request.
 */
package com.pelnetia.connect.core;

import android.content.Context;

import com.pelnetia.connect.Config;
import com.pelnetia.connect.config.parser.Channel;
import com.pelnetia.connect.config.parser.ChannelConfig;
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

public class ChannelThumbnailLoader extends CUOBaseLoader {

    /**
     * Callbacks for the thumbnail download. Each one is posted to the handler and is skipped when
     * the delegate given to the constructor does not implement this interface.
     */
    public interface ChannelThumbnailLoaderDelegate extends BaseLoaderDelegate {
        public void didStartLoading();
        public void didCompleteLoadingFile(Channel channel);
        public void didCompleteLoading();
        public void didDownload(double progress);
        public void didFailLoading(ErrorObject errorObject);
    }

    /**
     * Set by loadThumbnails and read again in completedDownloadOfOperation to turn the channel id
     * from a request's info back into a Channel. While it is null, getRequestObjects returns an
     * empty list.
     */
    private ChannelConfig channelConfig;
    /**
     * Key of the channel id in each request's info map. The base loader returns that map to the
     * download callbacks, so it links a finished file to its channel.
     */
    private static String CHANNEL_ID = "channelId";

    public ChannelThumbnailLoader(Context context, BaseLoaderDelegate delegate) {
        super(context, delegate);
    }

    public void loadThumbnails(ChannelConfig channelConfig) {
        this.channelConfig = channelConfig;
        Logs.log("\n\nChecking for download target channel thumbnail files ===");
        List<CUOHttpRequestObject> requestObjects = getRequestObjects();
        Logs.log("===\n");
        loadFiles(requestObjects);
    }

    private void loadFiles(List<CUOHttpRequestObject> requestObjects){
        // The requests are handed over before didStartLoading is posted. With an empty list,
        // didStartLoading and then didCompleteLoading are queued in that order on the same
        // handler.
        load(requestObjects);
        if(getDelegate() instanceof ChannelThumbnailLoaderDelegate) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ((ChannelThumbnailLoaderDelegate)getDelegate()).didStartLoading();
                }
            });
        }
        // Nothing was queued, so completion is posted here and the delegate still hears that
        // loading finished.
        if(requestObjects.size() == 0){
            Logs.log("No channel thumbnail files required to be downloaded.");
            if(getDelegate() instanceof ChannelThumbnailLoaderDelegate) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ((ChannelThumbnailLoaderDelegate)getDelegate()).didCompleteLoading();
                    }
                });
            }
        }
    }

    @Override
    public void completedDownloadOfOperation(RequestOperation requestOperation, File file, Map<String, String> info) {
        Logs.log("Completed loading: %s (%dKB)", requestOperation.getUrl(), file.length() / 1024);
        // The channel is found through the id placed in info by getRequestObjects, and getPath
        // gives the same target path that the download check tested for existence.
        final Channel channel = channelConfig.getChannel(info.get(CHANNEL_ID));
        final String path = getPath(channel);
        // The update value is recorded only when the move succeeds. After a failed move the stored
        // value still differs, or the file is still missing, so the next check requests the
        // thumbnail again.
        if(file.renameTo(new File(path))) {
            HashMap<String, String> map = new HashMap<>();
            // This single entry is merged into the stored map by saveSavedFileNameDictionary, and
            // the other channels' entries are kept.
            map.put(channel.getChannelId(), channel.getThumbnailLastUpdate());
            saveSavedFileNameDictionary(map);
            if(getDelegate() instanceof ChannelThumbnailLoaderDelegate) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ((ChannelThumbnailLoaderDelegate)getDelegate()).didCompleteLoadingFile(channel);
                    }
                });
            }
        }else{
            Logs.log("Error at saving file to local: %s", path);
        }
    }

    @Override
    public void failedDownloadOfOperation(RequestOperation requestOperation, final ErrorObject errorObject, Map<String, String> info) {
        if(getDelegate() instanceof ChannelThumbnailLoaderDelegate) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ((ChannelThumbnailLoaderDelegate)getDelegate()).didFailLoading(errorObject);
                }
            });
        }

    }

    @Override
    public void completedAllRequests(List<RequestOperation> operations) {
        // A non-empty operations list is only logged as containing failures. The delegate gets
        // didCompleteLoading either way.
        if(operations.size() != 0){
            Logs.log("Download contains failures.");
        }
        if(getDelegate() instanceof ChannelThumbnailLoaderDelegate) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ((ChannelThumbnailLoaderDelegate)getDelegate()).didCompleteLoading();
                }
            });
        }
    }

    @Override
    public void didDownload(final float progress) {
        // The base loader reports progress as a float, and the delegate receives it widened to
        // double.
        if(getDelegate() instanceof ChannelThumbnailLoaderDelegate) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ((ChannelThumbnailLoaderDelegate)getDelegate()).didDownload(progress);
                }
            });
        }
    }

    @Override
    public void didFailDownload(final ErrorObject errorObject) {
        if(getDelegate() instanceof ChannelThumbnailLoaderDelegate) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ((ChannelThumbnailLoaderDelegate)getDelegate()).didFailLoading(errorObject);
                }
            });
        }
    }


    /**
     * Builds one request per channel that is still valid and whose thumbnail needs downloading.
     * For example, server "s", resource directory "r", thumbnail path "/t" and file "a.png" give
     * the URL "s/r/t/a.png", because the format puts no separator between the directory name and
     * the thumbnail path.
     */
    public List<CUOHttpRequestObject> getRequestObjects() {
        if(channelConfig == null){
            Logs.log("No channel config data for downloading thumbnail files.");
            return new ArrayList<>();
        }
        List<CUOHttpRequestObject> requestObjectList = new ArrayList<>(channelConfig.getChannels().size());
        loadLocalSavedFileNameDictionary();
        // The debug flag is only logged here. It takes effect in createRequestObject, which then
        // forces every download.
        if(Util.isDebugMode(Util.DebugPoint.Always_download_Resources)){
            Logs.log("DEBUG MODE: downloading all resources.");
        }
        for(Channel channel : channelConfig.getChannels()){
            // A channel for which the check of the current date against its valid end date is true
            // is skipped, and no request is built for it.
            if(CUOUtil.isDateAfterBaseDate(new Date(), channel.getValidEndDate())) {
                Logs.log("Channel: %s is out of its valid date: %s. Will ignore downloading this channel's thumbnail.", channel.getTitle(), channel.getValidEndDate());
                continue;
            }
            String path = getPath(channel);
            // This is null for a channel that has never been saved. The equals test in
            // createRequestObject then fails, and the thumbnail is downloaded.
            String savedUpdate = loadLocalSavedFileNameDictionary().get(channel.getChannelId());

            URL url;
            try {
                url = new URL(String.format("%s/%s%s/%s", Config.ASC_PRIMARY_SERVER_URL, Config.ASC_SERVER_RESOURCE_DIRECTORY_NAME, channelConfig.getThumbnailPath(), channel.getThumbnailFileName()));
            } catch (MalformedURLException e) {
                Logs.log("Malformed url");
                continue;
            }
            Logs.log("url: %s", url.toString());
            Map<String, String> info = new HashMap<>();
            info.put(CHANNEL_ID, channel.getChannelId());
            // Only the last path component of the file name is passed, and it is used just for the
            // log line. The real download target is path.
            CUOHttpRequestObject requestObject = createRequestObject(Util.getLastPathComponent(channel.getThumbnailFileName()), path, channel.getThumbnailLastUpdate(), savedUpdate, url, info);
            if(requestObject != null){
                requestObjectList.add(requestObject);
            }
        }
        return requestObjectList;
    }

    /**
     * A download is needed when currentUpdated differs from savedUpdate, when the debug flag is
     * on, or when no file exists at path. Otherwise this returns null, and getRequestObjects drops
     * it. currentUpdated must not be null, because equals is called on it.
     */
    public CUOHttpRequestObject createRequestObject(String fileName, String path, String currentUpdated, String savedUpdate, URL url, Map<String, String> info){
        boolean shouldDownload = false;
        if(!currentUpdated.equals(savedUpdate) || Util.isDebugMode(Util.DebugPoint.Always_download_Resources)){
            shouldDownload = true;
        }
        if(!new File(path).exists()){
            shouldDownload = true;
        }
        if(shouldDownload){
            Logs.log("%s", fileName);
            return new CUOHttpRequestObject(url, info);
        }
        return null;
    }

    /**
     * Reads the stored map, overlays the given entries so that they win on duplicate keys, and
     * writes the whole map back.
     */
    public void saveSavedFileNameDictionary(Map<String, String> dictionary){
        Map<String,String> map = loadLocalSavedFileNameDictionary();
        map.putAll(dictionary);
        Util.saveObjectToLocal(map, Util.getResourceDirectoryPath()+"/"+Config.ASC_CHANNEL_THUMBNAIL_FILE_NAME_DICTIONARY);
    }

    /**
     * Always returns a mutable map, which is a new empty one when nothing is stored or the stored
     * object is not a Map. Changes made to it persist only if it is saved again.
     */
    public static Map<String, String> loadLocalSavedFileNameDictionary(){
        Object object = Util.loadObjectFromLocal(Util.getResourceDirectoryPath()+"/"+Config.ASC_CHANNEL_THUMBNAIL_FILE_NAME_DICTIONARY);
        if(object == null || !(object instanceof Map)){
            return new HashMap<>();
        }else{
            try{
                return (Map<String, String>) object;
            }catch(ClassCastException e){
                return new HashMap<>();
            }
        }
    }

    /**
     * Entries are saved under channel ids, so this removes something only when it is given a
     * channel id key.
     */
    public static void removeFileInfo(String fileName){
        Map<String, String> map = loadLocalSavedFileNameDictionary();
        Logs.log("Before: %s", map);
        map.remove(fileName);
        Util.saveObjectToLocal(map, Util.getResourceDirectoryPath()+"/"+Config.ASC_CHANNEL_THUMBNAIL_FILE_NAME_DICTIONARY);
        Logs.log("After: %s", loadLocalSavedFileNameDictionary());
    }

    /**
     * Creates the thumbnail directory as a side effect. The file name joins the channel id and the
     * thumbnail file name with an underscore, so channel "12" and "icon.png" give
     * ".../12_icon.png".
     */
    public static String getPath(Channel channel){
        String resourceDirectoryPath = Util.getResourceDirectoryPath() + "/" + Config.ASC_CHANNEL_THUMBNAIL_DIRECTORY_NAME;
        File channelThumbnailDirectory = new File(resourceDirectoryPath);
        if(!channelThumbnailDirectory.exists()){
            channelThumbnailDirectory.mkdirs();
        }
        String path = resourceDirectoryPath + "/" + String.format("%s_%s", channel.getChannelId(), channel.getThumbnailFileName());
        return path;
    }
}
