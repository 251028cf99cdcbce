/*
 * Decides which movie and CG object files to fetch from the content server, queues them through
 * the inherited load, and moves each finished download into the object directory as
 * contentId_fileName. The public content-list entry point queues every resource the Application
 * lists for each content, plus the QMD sound resource for CG contents, with no date or freshness
 * check. A private date-based builder picks per-type date ranges and skips files whose saved
 * last-update value matches and that exist locally. The Application passed to loadResources is
 * kept in a field that completedDownloadOfOperation reads to resolve each resource. A serialized
 * map from local context path to last-update value, stored apart from the marker one, records what
 * is on disk.
 */
package com.pelnetia.connect.core;

import android.content.Context;

import com.pelnetia.connect.Config;
import com.pelnetia.connect.config.parser.Application;
import com.pelnetia.connect.config.parser.CG;
import com.pelnetia.connect.config.parser.Content;
import com.pelnetia.connect.config.parser.Movie;
import com.pelnetia.connect.config.parser.Resource;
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

/**
 * Loads object (movie and CG) file resources.
 * Uses the object resources in the Application object to decide which files to retrieve from the server.
 *
 */
public class ObjectResourceLoader extends BaseResourceLoader {

    /**
     * Keys of the info map carried by each request and read back in completedDownloadOfOperation.
     * OBJECT is the only type value written here, and completion handling ignores any other type.
     */
    private static String RESOURCE_TYPE = "type";
    private static String CONTENT_ID = "conentId";
    private static String RESOURCE_ID = "resourceId";
    private static String OBJECT = "object";

    /**
     * Set by loadResources before requests are built and read when each download completes, so it
     * must be set before any completion arrives.
     */
    private Application application;

    public ObjectResourceLoader(Context context, ObjectResourceLoaderDelegate delegate) {
        super(context, delegate);
    }

    /**
     * Adds object file paths to the download queue.
     * @param application Parsed application object.
     * @param contentsToSync Subset of application.
     */
    public void loadResources(Application application, List<Content> contentsToSync) {

        // Logs the main resource of each listed content and, for CG contents, the QMD resource as
        // well. Contents without one are skipped without a message.
        Logs.log("Download target files ===");
        for(Content c: contentsToSync){
            if(application.getObjectResource(c) != null) Logs.log("%s", application.getObjectResource(c).getFileName());
            if(c.getObject() instanceof CG){
                if(application.getObjectResourceFromQmd(c) != null) Logs.log("%s", application.getObjectResourceFromQmd(c).getFileName());
            }
        }

        this.application = application;
        // Queues everything returned for the listed contents, with no date range or saved
        // last-update check.
        List<CUOHttpRequestObject> requests = getRequestObjects(contentsToSync);
        loadResources(requests);
    }

    /**
     * Adds object file paths to the download queue.
     * @param requestQueue List of RequestObject objects to build the download queue from.
     */
    public void loadResources(List<CUOHttpRequestObject> requestQueue){
        // The queue goes to the inherited loader, then didStartLoading is called directly on the
        // caller's thread. The other delegate calls are posted to the handler.
        load(requestQueue);
        ((ObjectResourceLoaderDelegate) getDelegate()).didStartLoading();

        // With nothing queued, completion is posted here so the delegate still receives
        // didCompleteLoading after didStartLoading.
        if (requestQueue.size() == 0) {
            Logs.log("No marker files required to be downloaded");
            handler.post(new Runnable(){
                public void run() {
                    ((ObjectResourceLoaderDelegate) getDelegate()).didCompleteLoading();
                }
            });
        }
    }

    /**
     * The body is empty: no requests are queued and the delegate receives no callbacks, not even
     * didStartLoading or didCompleteLoading.
     */
    @Override
    public void loadResources(Application application, Date onDate, PeriodType dateCheckType) {
    }

    @Override
    public void completedDownloadOfOperation(RequestOperation operation, File localFile, final Map<String, String> info) {
        // Logs only the last path component of the full request URL together with the size in
        // kilobytes.
        Logs.log("Completed loading: %s (%dKB)", Util.getLastPathComponent(operation.getUrl().toString()),
                localFile.length() / 1024);

        // Resolves the resource by the id stored in info, using the Application currently held in
        // the field.
        final Resource resource = application.getResource(info.get(RESOURCE_ID));
        if (info.get(RESOURCE_TYPE).equals(OBJECT)) {
            // Built the same way as the local path the date-based builder checks, so a later
            // freshness check finds this file.
            String localPath = getPathForObject(info.get(CONTENT_ID), Util.getLastPathComponent(resource.getFileName()));
            File destinationFile = new File(localPath);
            // On success the last-update value is saved under the context path and the delegate is
            // told. If the rename fails, nothing is logged, recorded or reported for this file.
            if (localFile.renameTo(destinationFile)){
                Map<String, String> fileNameDictionary = new HashMap<String, String>();
                fileNameDictionary.put(Util.getContextPath(localPath), resource.getLastUpdate());
                saveSavedFileNameDictionary(fileNameDictionary);
                // The delegate receives the Resource itself, captured as final for the runnable,
                // together with the contentId.
                handler.post(new Runnable(){
                    public void run() {
                        ((ObjectResourceLoaderDelegate) getDelegate()).didCompleteLoadingResourceForContentId(resource, info.get(CONTENT_ID));
                    }
                });
            }
        }
    }

    @Override
    public void failedDownloadOfOperation(RequestOperation operation, final ErrorObject errorObject,
                                          Map<String, String> info) {
        handler.post(new Runnable(){
            public void run() {
                ((ObjectResourceLoaderDelegate) getDelegate()).didFailLoadingWithError(errorObject);
            }
        });
    }

    @Override
    public void completedAllRequests(List<RequestOperation> failOperations) {
        // Failures are only logged here. didCompleteLoading is posted in every case.
        if (failOperations.size() != 0) {
            Logs.log("Download contains failures.");
        }
        handler.post(new Runnable(){
            public void run() {
                ((ObjectResourceLoaderDelegate) getDelegate()).didCompleteLoading();
            }
        });
    }

    @Override
    public void didDownload(final float progress) {
        // Progress is forwarded unchanged through the handler.
        handler.post(new Runnable(){
            public void run() {
                ((ObjectResourceLoaderDelegate) getDelegate()).didDownloadWithProgress(progress);
            }
        });

    }

    @Override
    public void didFailDownload(final ErrorObject error) {
        handler.post(new Runnable(){
            public void run() {
                ((ObjectResourceLoaderDelegate) getDelegate()).didFailLoadingWithError(error);
            }
        });

    }

	//Private Methods
    private List<CUOHttpRequestObject> getRequestObjects(Date onDate, PeriodType dateCheckType) {
        List<CUOHttpRequestObject> objects;
        // Without an Application there is nothing to compare against, so an empty list is
        // returned.
        if(application == null) {
            Logs.log("No application data for downloading resource files.");
            objects = new ArrayList<CUOHttpRequestObject>();
            return objects;
        }

        // 20 is only the initial capacity. The list grows as needed.
        objects = new ArrayList<CUOHttpRequestObject>(20);

        // Loaded once for the whole loop.
        Map<String, String> fileNameDictionary = loadLocalSavedFileNameDictionary();

        if(Util.isDebugMode(Util.DebugPoint.Always_download_Resources)){
            Logs.log("DEBUG MODE: downloading all resources.");
            // Clearing the map makes every lastUpdateOfLocalFile null below, so no file counts as
            // up to date.
            fileNameDictionary = null;
        }

        // The date range carries over to the next content when the type matches no case.
        String startDate = null, endDate = null;
        // Contents whose object is neither Movie nor CG are skipped before any date is read.
        for (Content content : application.getContents()) {
            String resourceId;
            if (content.getObject() instanceof Movie) {
                Movie movie = (Movie) content.getObject();
                // For movies, AutoDLDates uses the auto-download window rather than the valid
                // dates, so the two period types can select different files.
                switch (dateCheckType) {
                    case ValidDates:
                        startDate = movie.getValidStartDate();
                        endDate = movie.getValidEndDate();
                        break;
                    case AutoDLDates:
                        startDate = movie.getAutoDlStartDate();
                        endDate = movie.getAutoDlEndDate();
                        break;
                    default:
                        break;
                }
                resourceId = movie.getResourceId();
            } else if (content.getObject() instanceof CG) {
                CG cg = (CG) content.getObject();
                // CG objects offer the same two windows as movies, chosen the same way.
                switch (dateCheckType) {
                    case ValidDates:
                        startDate = cg.getValidStartDate();
                        endDate = cg.getValidEndDate();
                        break;
                    case AutoDLDates:
                        startDate = cg.getAutoDlStartDate();
                        endDate = cg.getAutoDlEndDate();
                        break;
                    default:
                        break;
                }
                resourceId = cg.getResourceId();
            } else {
                continue;
            }
            // Only inside_range queues a file. Example: a movie whose auto-download window
            // contains onDate but whose valid window does not is queued only for AutoDLDates.
            if (CUOUtil.isDateWithinDates(onDate, startDate, endDate) == CUOUtil.DateCompare.inside_range) {
                Logs.log("ContentId: %s startDate:%s endDate:%s", content.getContentId(), startDate, endDate);

                // A resource id missing from the config skips this content after a warning, with
                // no request.
                Resource resource = application.getResource(resourceId);

                if (resource == null) {
                    Logs.log("WARNING: Resource not found in config file for resourceId: %s", resourceId);
                    Logs.log("Config file contents may not be consistent.");
                    continue;
                }
                String resourceFileName = Util.getLastPathComponent(resource.getFileName());
                // The local path uses only the last path component of the resource file name,
                // prefixed with the contentId.
                String fileName = getPathForObject(content.getContentId(), Util.getLastPathComponent(resource.getFileName()));
                String resLastUpdate = resource.getLastUpdate();
                // Without a saved dictionary (debug mode) every file is downloaded.
                String lastUpdateOfLocalFile = fileNameDictionary != null
                        ? fileNameDictionary.get(Util.getContextPath(fileName)) : null;

                URL requestURL = null;
                try {
                    // The server path keeps the full resource file name under the object
                    // directory.
                    requestURL = new URL(ApplicationManager.getDefaultManager().getContentServerUrl() + "/"
                            + Config.ASC_SERVER_RESOURCE_DIRECTORY_NAME + "/"
                            + Config.ASC_SERVER_RESOURCE_OBJECT_DIRECTORY_NAME + "/"
                            + resource.getFileName());
                } catch (MalformedURLException e) {
                }
                // These entries let completedDownloadOfOperation resolve the resource and the
                // target contentId.
                Map<String, String> info = new HashMap<String, String>();
                info.put(RESOURCE_TYPE, OBJECT);
                info.put(CONTENT_ID, content.getContentId());
                info.put(RESOURCE_ID, resourceId);

                // Returns null when the saved value matches and the file exists, and such files
                // are left out of the list.
                CUOHttpRequestObject requestObject = getRequestObject(resourceFileName, fileName, resLastUpdate,
                        lastUpdateOfLocalFile, requestURL, info);

                if (requestObject != null) {
                    objects.add(requestObject);
                }
            }
        }
        return objects;
    }

	private List<CUOHttpRequestObject> getRequestObjects(List<Content> contentsToSync) {
        List<CUOHttpRequestObject> objects;
        if(application == null) {
            Logs.log("No application data for downloading resource files.");
            objects = new ArrayList<CUOHttpRequestObject>();
            return objects;
        }
        // Sized by the number of listed contents. The list grows beyond that when a content has
        // several resources or a QMD sound.
        objects = new ArrayList<CUOHttpRequestObject>(contentsToSync.size());
        for (Content content : contentsToSync) {
            // Null entries in the returned list are logged as an unsupported object type and
            // contribute no request.
            List<Resource> resources = application.getObjectResources(content);
            for(Resource resource : resources){
                if(resource == null){
                    Logs.log("Invalid object type: %s for contentId:%s",  content.getObject().getClass().toString(), content.getContentId());
                } else {
                    objects.add(getObjectFromResourceForContentId(resource, content.getContentId()));
                    // The QMD check sits inside the resource loop, so for a CG content the sound
                    // request is added once after each non-null resource. With a single CG
                    // resource, that is one sound request next to the CG file.
                    if(content.getObject() instanceof CG){
                        Resource qmdSound = application.getObjectResourceFromQmd(content);
                        // Moves on to the next resource of the same content when the CG has no QMD
                        // sound.
                        if(qmdSound == null) continue;
                        Logs.log("Adding QMD sound resource as download target: %s", qmdSound.getFileName());
                        objects.add(getObjectFromResourceForContentId(qmdSound, content.getContentId()));
                    }
                }
            }
        }
        return objects;
    }

    /**
     * Builds an unconditional request under the object directory for one resource. It returns null
     * for a null resource or a malformed URL.
     */
    private CUOHttpRequestObject getObjectFromResourceForContentId(Resource resource, String contentId){
        if(resource == null) return null;
        String resourceFileName = resource.getFileName();
        URL requestURL = null;
        try {
            requestURL = new URL(ApplicationManager.getDefaultManager().getContentServerUrl() + "/"
                    + Config.ASC_SERVER_RESOURCE_DIRECTORY_NAME + "/"
                    + Config.ASC_SERVER_RESOURCE_OBJECT_DIRECTORY_NAME + "/"
                    + resourceFileName);
        } catch (MalformedURLException e) {
            Logs.log("Error: MalformedURLException");
            return null;
        }
        Map<String, String> info = new HashMap<String, String>();
        info.put(RESOURCE_TYPE, OBJECT);
        info.put(CONTENT_ID, contentId);
        info.put(RESOURCE_ID, resource.getResourceId());
        return new CUOHttpRequestObject(requestURL, info);
    }

    private CUOHttpRequestObject getRequestObject(String resourceFileName, String fileName, String resLastUpdate,
                                                  String lastUpdateOfLocalFile, URL requestURL, Map<String, String> info) {
        // Queues unless the file is both up to date and on disk. Example: saved "5", server "5",
        // file present, debug off gives null; a null saved value, as in debug mode, always queues.
        boolean isEqualLastUpdate = resLastUpdate.equals(lastUpdateOfLocalFile);
        boolean isUpToDate = isEqualLastUpdate && !Util.isDebugMode(Util.DebugPoint.Always_download_Resources);

        File sameFileNameFile = new File(fileName);
        boolean doesFileExist = sameFileNameFile.exists();
        boolean shouldDownload = !isUpToDate || !doesFileExist;

        if(shouldDownload) {
            Logs.log("%s", resourceFileName);
            CUOHttpRequestObject requestObject = new CUOHttpRequestObject(requestURL, info);
            return requestObject;
        }
        return null;
    }

    /**
     * Read-modify-write: merges the new entries over the stored map and writes the whole map back,
     * keeping records for other files.
     */
    private void saveSavedFileNameDictionary(Map<String, String>  newEntry) {
        Map<String, String> fileNameMap = loadLocalSavedFileNameDictionary();
        fileNameMap.putAll(newEntry);
        String path = Util.getResourceDirectoryPath() + "/" + Config.ASC_OBJECT_RESOURCE_FILE_NAME_DICTIONARY;
        Util.saveObjectToLocal(fileNameMap, path);
    }

    /**
     * Falls back to a new empty HashMap when nothing is stored or the stored object is not a Map,
     * so callers can always read from and add to the result.
     */
    public static Map<String, String> loadLocalSavedFileNameDictionary(){
        String path = Util.getResourceDirectoryPath() + "/" + Config.ASC_OBJECT_RESOURCE_FILE_NAME_DICTIONARY;
        Object object = Util.loadObjectFromLocal(path);
        if (object != null && object instanceof Map) {
            try {
                return (Map<String, String>) object;
            } catch (ClassCastException e) {
            }
        }
        return new HashMap<String, String>();
    }

    public static void removeFileInfoFromSavedFileNameMap(String contentId, String fileName) {
        Map<String, String> fileNameDictionary = loadLocalSavedFileNameDictionary();
        Logs.log("Before: ");
        for (String key : fileNameDictionary.keySet()) {
            Logs.log(key + " : " + fileNameDictionary.get(key));
        }
        // The key must match the one recorded on download, so fileName must be the same last path
        // component used there.
        String filePath = getPathForObject(contentId, fileName);
        fileNameDictionary.remove(Util.getContextPath(filePath));
        String path = Util.getResourceDirectoryPath() + "/" + Config.ASC_OBJECT_RESOURCE_FILE_NAME_DICTIONARY;
        Util.saveObjectToLocal(fileNameDictionary, path);
        Logs.log("After: ");
        for (String key : fileNameDictionary.keySet()) {
            Logs.log(key + " : " + fileNameDictionary.get(key));
        }
    }

    public static String getPathForObject(String contentId, String fileName) {
        String directoryPath = Util.getResourceDirectoryPath() + "/" + Config.ASC_OBJECT_DIRECTORY_NAME;
        File fileDir = new File(directoryPath);

        // Creates the object directory as a side effect of any path lookup.
        if (!fileDir.exists()) {
            fileDir.mkdirs();
        }

        // Example: contentId "m3" and "clip.mp4" give <resource dir>/<object dir>/m3_clip.mp4, so
        // each content keeps its own copy of a shared resource.
        return directoryPath + "/" + String.format("%s_%s", contentId, fileName);
    }

    /**
     * Base delegate for the ResourceLoader class for object file lookups and downloads.
     *
     */
    public interface ObjectResourceLoaderDelegate extends CUOBaseLoader.BaseLoaderDelegate{
        public void didStartLoading();
        /**
         * Posted after a file is moved and recorded. Gives the resolved Resource and the contentId
         * from the request's info map.
         */
        public void didCompleteLoadingResourceForContentId(Resource resource, String contentId);
        public void didCompleteLoading();
        public void didFailLoadingWithError(ErrorObject error);
        public void didDownloadWithProgress(float progress);
    }
}
