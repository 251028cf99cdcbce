/*
 * Removes cached files and dictionary entries that no current channel or content still claims. The
 * entry point reads the locally saved application of each current channel, then runs four passes
 * in order. Channel thumbnails and content configs are matched against the channel list, and
 * markers and object files against the applications' contents. Each pass lists one directory under
 * the resource directory and deletes every file that no current channel or content claims by name.
 * The thumbnail, marker and object passes then prune their saved name dictionaries.
 */
package com.pelnetia.connect.core;

import com.pelnetia.connect.Config;
import com.pelnetia.connect.config.parser.Application;
import com.pelnetia.connect.config.parser.CG;
import com.pelnetia.connect.config.parser.Channel;
import com.pelnetia.connect.config.parser.Content;
import com.pelnetia.connect.config.parser.Movie;
import com.pelnetia.connect.config.parser.SlideShow;
import com.pelnetia.connect.cuo.CUOUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FileDeleter {

    /**
     * 不要なファイルを削除します
     * @param channels
     */
    public void deleteUnnecessaryFiles(List<Channel> channels) {
        // With no channels nothing is deleted at all, whereas each pass given an empty list would
        // treat every file as unclaimed.
        if (channels == null || channels.isEmpty()) {
            return;
        }
        Logs.log("=== BEFORE FILE DELETER =====");
        List<Application> applications = new ArrayList<>(channels.size());
        for (Channel channel : channels) {
            // A channel counts as current only while CUOUtil.isDateAfterBaseDate(now, its valid
            // end date) is false; other channels add no application, so their markers and objects
            // become deletable.
            if (CUOUtil.isDateAfterBaseDate(new Date(), channel.getValidEndDate())) {
                continue;
            }
            // A channel with no locally saved application is left out the same way.
            Application application = ConfigLoader.loadApplicationFromLocal(channel);
            if (application != null) {
                applications.add(application);
            }
        }
        // The thumbnail and config passes get the full channel list and repeat the date check
        // themselves.
        deleteUnnecessaryChannelThumbnailImages(channels);
        deleteUnnecessaryContentConfigFiles(channels);
        deleteUnnecessaryMarkerFiles(applications);
        deleteUnnecessaryObjectFiles(applications);
        Logs.log("=== AFTER FILE DELETER =====\n");
    }

    /**
     * 使用しなくなったチャンネルサムネイルを削除します
     * @param localChannels
     */
    private void deleteUnnecessaryChannelThumbnailImages(List<Channel> localChannels) {
        Logs.log("Checking channel thumbnail images...");
        String channelThumbnailImageDirectoryPath = Util.getResourceDirectoryPath() + "/" + Config.ASC_CHANNEL_THUMBNAIL_DIRECTORY_NAME;
        // File.list returns null when the directory is missing or unreadable; that is treated as
        // an empty directory, so this pass deletes nothing.
        String[] storedNames = new File(channelThumbnailImageDirectoryPath).list();
        List<String> fileNames = storedNames == null ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(storedNames));
        List<String> fileNamesToBeDeleted = new ArrayList<>(fileNames.size());
        for (String fileName : fileNames) {
            boolean shouldDelete = true;
            for (Channel channel : localChannels) {
                // A thumbnail is kept when its name starts with the channel id, ends with the
                // channel's thumbnail name and the channel is current; channel "ch1" with
                // "thumb.png" keeps "ch1_thumb.png".
                if (fileName.startsWith(channel.getChannelId()) &&
                        fileName.endsWith(channel.getThumbnailFileName()) && !CUOUtil.isDateAfterBaseDate(new Date(), channel.getValidEndDate())) {
                    shouldDelete = false;
                    break;
                }
            }
            if (shouldDelete) {
                fileNamesToBeDeleted.add(fileName);
            }
        }
        if (!fileNamesToBeDeleted.isEmpty()) {
            deleteFiles(channelThumbnailImageDirectoryPath, fileNamesToBeDeleted);
        } else {
            Logs.log("No files to be deleted.\n");
        }
        // Dictionaryの更新
        Set<String> keySet = ChannelThumbnailLoader.loadLocalSavedFileNameDictionary().keySet();
        List<String> unnecessaryKeys = new ArrayList<>(keySet.size());
        for (String channelId : keySet) {
            boolean shouldRemove = true;
            for (Channel channel : localChannels) {
                if (channelId.equals(channel.getChannelId()) && !CUOUtil.isDateAfterBaseDate(new Date(), channel.getValidEndDate())) {
                    shouldRemove = false;
                    break;
                }
            }
            if (shouldRemove) {
                unnecessaryKeys.add(channelId);
            }
        }
        if (!unnecessaryKeys.isEmpty()) {
            for (String channelIdToBeRemoved : unnecessaryKeys) {
                ChannelThumbnailLoader.removeFileInfo(channelIdToBeRemoved);
            }
        }
    }

    /**
     * 使用しなくなったコンテンツコンフィグを削除します
     * @param localChannels
     */
    private void deleteUnnecessaryContentConfigFiles(List<Channel> localChannels) {
        Logs.log("Checking content config files...");
        String configDirectoryPath = Util.getResourceDirectoryPath() + "/" + Config.ASC_CONTENT_CONFIG_DIRECTORY_NAME;
        String[] storedNames = new File(configDirectoryPath).list();
        List<String> fileNames = storedNames == null ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(storedNames));
        List<String> fileNamesToBeDeleted = new ArrayList<>(fileNames.size());
        for (String fileName : fileNames) {
            boolean shouldDelete = true;
            for (Channel channel : localChannels) {
                // Config files must be named exactly "<channelId>.dat", e.g. "ch1.dat"; anything
                // else in the directory, including other extensions, is deleted.
                if (fileName.equals(channel.getChannelId() + ".dat") && !CUOUtil.isDateAfterBaseDate(new Date(), channel.getValidEndDate())) {
                    shouldDelete = false;
                    break;
                }
            }
            if (shouldDelete) {
                fileNamesToBeDeleted.add(fileName);
            }
        }
        if (!fileNamesToBeDeleted.isEmpty()) {
            deleteFiles(configDirectoryPath, fileNamesToBeDeleted);
        } else {
            Logs.log("No files to be deleted.\n");
        }
    }

    /**
     * 使用しなくなったマーカを削除します
     * @param applications
     */
    private void deleteUnnecessaryMarkerFiles(List<Application> applications) {
        Logs.log("Checking marker files...");
        String markerPath = Util.getResourceDirectoryPath() + "/" + Config.ASC_MARKER_DIRECTORY_NAME;
        String[] storedNames = new File(markerPath).list();
        List<String> fileNames = storedNames == null ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(storedNames));
        List<String> fileNamesToBeDeleted = new ArrayList<>(fileNames.size());
        for (String fileName : fileNames) {
            boolean isStored = false;
            for (Application application : applications) {
                for (Content content : application.getContents()) {
                    // The expected name is the last path component of the marker resource's file
                    // name; isStored also applies the content's own date check, not the channel's.
                    String expectedFileName = Util.getLastPathComponent(application.getResource(content.getMarker().getResourceId()).getFileName());
                    if (isStored(fileName, content, expectedFileName)) {
                        isStored = true;
                        // This break and the one below stop at the first content that claims the
                        // file, across all applications.
                        break;
                    }
                }
                if (isStored) {
                    break;
                }
            }
            if (!isStored) {
                fileNamesToBeDeleted.add(fileName);
            }
        }
        if (!fileNamesToBeDeleted.isEmpty()) {
            deleteFiles(markerPath, fileNamesToBeDeleted);
        } else {
            Logs.log("No files to be deleted.\n");
        }
        // Dictionaryの更新
        Set<String> keySet = MarkerResourceLoader.loadLocalSavedFileNameMap().keySet();
        List<String> unnecessaryKeys = new ArrayList<>(keySet.size());
        for (String contextPath : keySet) {
            String pathToMarkerFile = Util.getCuoCacheHomeDirectory() + "/" + contextPath;
            File markerFile = new File(pathToMarkerFile);
            if (!markerFile.exists()) {
                unnecessaryKeys.add(contextPath);
            }
        }
        if (!unnecessaryKeys.isEmpty()) {
            // The map is loaded again, and that copy is edited and written back over the marker
            // dictionary file.
            Map<String, String> markerFileNameMap = MarkerResourceLoader.loadLocalSavedFileNameMap();
            Logs.log("Before: %s", markerFileNameMap);
            for (String key : unnecessaryKeys) {
                markerFileNameMap.remove(key);
            }
            Logs.log("After: %s", markerFileNameMap);
            Util.saveObjectToLocal(markerFileNameMap, Util.getResourceDirectoryPath() + "/" + Config.ASC_MARKER_RESOURCE_FILE_NAME_DICTIONARY);
        }
    }

    /**
     * 使用しなくなったオブジェクトを削除します
     * @param applications
     */
    private void deleteUnnecessaryObjectFiles(List<Application> applications) {
        Logs.log("Checking object files...");
        String objectPath = Util.getResourceDirectoryPath() + "/" + Config.ASC_OBJECT_DIRECTORY_NAME;
        String[] storedNames = new File(objectPath).list();
        List<String> fileNames = storedNames == null ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(storedNames));
        // Unlike the marker pass, this one collects names in use and deletes the complement
        // afterwards.
        List<String> fileNamesInUse = new ArrayList<>(fileNames.size());
        for (String fileName : fileNames) {
            for (Application application : applications) {
                // Reset per application; only Movie, CG and SlideShow objects can claim a file, so
                // content of any other object type never keeps one.
                boolean isInUse = false;
                for (Content content : application.getContents()) {
                    if (content.getObject() instanceof Movie) {
                        Movie movie = (Movie) content.getObject();
                        String expectedFileName = Util.getLastPathComponent(application.getResource(movie.getResourceId()).getFileName());
                        if (isStored(fileName, content, expectedFileName)) {
                            fileNamesInUse.add(fileName);
                            isInUse = true;
                            break;
                        }
                    } else if (content.getObject() instanceof CG) {
                        CG cg = (CG) content.getObject();
                        {
                            // Both the CG resource and, when a sound resource id is set, the
                            // resource from getObjectResourceFromQmd are checked before breaking,
                            // so a file matching either is kept; one matching both is added twice,
                            // which the removal below tolerates.
                            String expectedFileName = Util.getLastPathComponent(application.getResource(cg.getResourceId()).getFileName());
                            if (isStored(fileName, content, expectedFileName)) {
                                fileNamesInUse.add(fileName);
                                isInUse = true;
                            }
                        }
                        if (cg.getSoundResourceId() != null) {
                            String expectedFileName = Util.getLastPathComponent(application.getObjectResourceFromQmd(content).getFileName());
                            if (isStored(fileName, content, expectedFileName)) {
                                fileNamesInUse.add(fileName);
                                isInUse = true;
                            }
                        }
                        if (isInUse) {
                            break;
                        }
                    } else if (content.getObject() instanceof SlideShow) {
                        SlideShow slideShow = (SlideShow) content.getObject();
                        // Each slide resource is checked; the first match claims the file.
                        for (String resourceId : slideShow.getResourceIds()) {
                            String expectedFileName = Util.getLastPathComponent(application.getResource(resourceId).getFileName());
                            if (isStored(fileName, content, expectedFileName)) {
                                fileNamesInUse.add(fileName);
                                isInUse = true;
                                break;
                            }
                        }
                        if (isInUse) {
                            break;
                        }
                    }
                }
                if (isInUse) {
                    break;
                }
            }
        }
        {
            // fileNamesInUse 以外のファイルを削除する
            List<String> fileNamesToBeDeleted = new ArrayList<>(fileNames);
            for (String name : fileNames) {
                for (String nameInUse : fileNamesInUse) {
                    if (name.equals(nameInUse)) {
                        fileNamesToBeDeleted.remove(name);
                        break;
                    }
                }
            }
            if (!fileNamesToBeDeleted.isEmpty()) {
                deleteFiles(objectPath, fileNamesToBeDeleted);
            } else {
                Logs.log("No files to be deleted.");
            }
        }
        // Dictionaryの更新
        Set<String> keySet = ObjectResourceLoader.loadLocalSavedFileNameDictionary().keySet();
        List<String> unnecessaryKeys = new ArrayList<>(keySet.size());
        for (String contextPath : keySet) {
            String pathToObjectFile = Util.getCuoCacheHomeDirectory() + "/" + contextPath;
            File objectFile = new File(pathToObjectFile);
            if (!objectFile.exists()) {
                unnecessaryKeys.add(contextPath);
            }
        }
        if (!unnecessaryKeys.isEmpty()) {
            Map<String, String> objectFileNameMap = ObjectResourceLoader.loadLocalSavedFileNameDictionary();
            Logs.log("Before: %s", objectFileNameMap);
            for (String key : unnecessaryKeys) {
                objectFileNameMap.remove(key);
            }
            Logs.log("After: %s", objectFileNameMap);
            Util.saveObjectToLocal(objectFileNameMap, Util.getResourceDirectoryPath() + "/" + Config.ASC_OBJECT_RESOURCE_FILE_NAME_DICTIONARY);
        }
    }

    /**
     * ファイルが保存されているか判定する
     * @param fileName
     * @param content
     * @param expectedFileName
     * @return
     */
    private boolean isStored(String fileName, Content content, String expectedFileName) {
        // All three must hold: the stored name starts with the content id and ends with the
        // expected resource name, and the date check on the content object's end date is false;
        // content "c7" with "model.zip" accepts "c7_model.zip".
        return fileName.startsWith(content.getContentId()) && fileName.endsWith(expectedFileName)
                && !CUOUtil.isDateAfterBaseDate(new Date(), content.getObject().getValidEndDate());
    }

    /**
     * 不要なオブジェクトを保存します
     * @param path
     * @param content
     * @param unnecessaryObjectResourceIdDictionary
     */
    private void setUnnecessaryObjectFile(String path, Content content, Map<String, String> unnecessaryObjectResourceIdDictionary) {
        String objectPath = Util.getResourceDirectoryPath() + "/" + Config.ASC_OBJECT_DIRECTORY_NAME;
        String pathToObjectFile = objectPath + "/" + String.format("%s_%s", content.getContentId(), Util.getLastPathComponent(path));
        File objectFile = new File(pathToObjectFile);
        if (objectFile.exists()) {
            Logs.log(path);
            unnecessaryObjectResourceIdDictionary.put(content.getContentId(), Util.getLastPathComponent(path));
        }
    }

    /**
     * ファイルを削除する
     * @param directoryPath 削除したいファイルが存在するディレクトリパス
     * @param fileName 削除したいファイル名
     */
    private boolean deleteFile(String directoryPath, String fileName){
        String path = directoryPath + "/" + fileName;
        Logs.log("File path for deleting: " + path);
        if(!new File(path).delete()){
            Logs.log("failed to delete: %s", fileName);
            return false;
        } else {
            Logs.log("Deleted file: " + fileName);
            return true;
        }
    }

    /**
     * 複数のファイルを削除する
     * @param directoryPath 削除したいファイルが存在するディレクトリパス
     * @param fileNames 削除したいファイル名のリスト
     */
    private void deleteFiles(String directoryPath, List<String> fileNames){
        // A failed deletion is only logged; the loop goes on with the remaining names and the
        // caller is not told.
        if (!fileNames.isEmpty()) {
            Logs.log("Deleting files: ");
            for(String fileName : fileNames){
                Logs.log("%s", fileName);
                String path = directoryPath + "/" + fileName;
                if(!new File(path).delete()){
                    Logs.log("failed to delete: %s", fileName);
                }
            }
        } else {
            Logs.log("No files required to be deleted.");
        }
    }

}
