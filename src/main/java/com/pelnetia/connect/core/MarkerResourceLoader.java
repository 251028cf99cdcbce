/*
 * Decides which marker files to fetch from the content server, queues them through the inherited
 * load, and moves each finished download into the marker directory as contentId_fileName. There
 * are two ways to build the queue. The date-based one keeps contents whose marker valid dates
 * contain the given date and whose local file is missing or older than the saved record. The
 * content-list one queues every listed content that has a resource. Both store the Application in
 * a field that the completion callback later reads to resolve the resource. A serialized map from
 * local context path to the resource's last-update value records what is on disk and drives the
 * freshness check.
 */
package com.pelnetia.connect.core;

import android.content.Context;

import com.pelnetia.connect.Config;
import com.pelnetia.connect.config.parser.Application;
import com.pelnetia.connect.config.parser.Content;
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
 * Loads marker file resources.
 * Uses the Marker object in the Application object to decide which files to retrieve from the server.
 *
 */
public class MarkerResourceLoader extends BaseResourceLoader {
	
	/**
	 * Keys of the info map attached to each request. The same map comes back in the download
	 * callbacks, so the builder and completedDownloadOfOperation must use these same constants.
	 * MARKER is the only type value this loader writes and the only one it processes on
	 * completion.
	 */
	private static String RESOURCE_TYPE = "type";
	private static String CONTENT_ID = "conentId";
	private static String RESOURCE_ID = "resourceId";
	private static String MARKER = "marker";

	/**
	 * Assigned by both Application-taking loadResources overloads before requests are built, and
	 * read again when each download completes. A later loadResources call with another Application
	 * replaces it, so downloads that finish afterwards resolve their resource id against the newer
	 * one.
	 */
	private Application application;
	
	public MarkerResourceLoader(Context context, MarkerResourceLoaderDelegate delegate) {
		super(context, delegate);
	}
	
	/**
	 * Adds marker file paths to the download queue.
	 * Only files with valid dates are considered for download.
	 * @param application Parsed application object.
	 * @param onDate   Date to check for files in range of its marker properties.
	 * @param dateCheckType Date range type; markers use their valid dates for both types.
	 */
	public void loadResources(Application application, Date onDate, PeriodType dateCheckType) {
		// Must be set before getRequestObjects, which returns an empty list while the field is
		// null.
		this.application = application;
		// These two log lines bracket the file names that getRequestObject logs as it queues each
		// out-of-date file.
		Logs.log("\nChecking for download target files ===");
		List<CUOHttpRequestObject> requests = getRequestObjects(onDate, dateCheckType);
		Logs.log("===\n");
		loadResources(requests);
	}
    /**
     * Adds marker file paths to the download queue.
     * Files from a list of content IDs.
     * @param application Parsed application object.
     * @param contentsToSync Subset of application.
     */
	@Override
	public void loadResources(Application application, List<Content> contentsToSync) {
        Logs.log("\nDownload target files ====");
        // Logs each listed marker file name from the application parameter. Contents whose
        // resource id is unknown are skipped here without a message and warned about later in
        // getRequestObjects.
        for(Content c: contentsToSync){
            if (application.getResource(c.getMarker().getResourceId()) != null) Logs.log("%s", application.getResource(c.getMarker().getResourceId()).getFileName());
        }
        Logs.log("===\n");
        this.application = application;
        // Unlike the date-based overload, this path checks neither the date range nor the saved
        // last-update value, so every listed content with a known resource is downloaded again.
        List<CUOHttpRequestObject> requests = getRequestObjects(contentsToSync);
        loadResources(requests);
	}

	/**
	 * Adds marker file paths to the download queue.
	 * @param requestQueue List of RequestObject objects to build the download queue from.
	 */
	public void loadResources(List<CUOHttpRequestObject> requestQueue){
		// The queue goes to the inherited loader first, then the delegate is told loading started.
		// That call runs directly on the caller's thread, while every other delegate call here is
		// posted to the handler.
		load(requestQueue);
		((MarkerResourceLoaderDelegate) getDelegate()).didStartLoading();
		
		// With nothing queued, didCompleteLoading is posted here so the delegate still receives a
		// completion after didStartLoading.
		if (requestQueue.size() == 0) {
            Logs.log("No marker files required to be downloaded");
			handler.post(new Runnable(){
				public void run() {
					((MarkerResourceLoaderDelegate) getDelegate()).didCompleteLoading();
				}
			});
		}
	}

	@Override
	public void completedDownloadOfOperation(RequestOperation operation, File localFile,
			final Map<String,String> info) {

		Logs.log("Completed loading: %s (%dKB)", operation.getUrl().getFile(),
                    localFile.length() / 1024);

		// The resource is found by the id stored in info when the request was built, using the
		// Application currently held in the field.
		final Resource resource = application.getResource(info.get(RESOURCE_ID));
		if (info.get(RESOURCE_TYPE).equals(MARKER)) {
            // Built the same way as the path that getRequestObjects checks, so the existence check
            // finds this file on the next run.
            String localPath = getPath(info.get(CONTENT_ID), Util.getLastPathComponent(resource.getFileName()));
            File destinationFile = new File(localPath);
            // On a successful move, the file's last-update value is saved under its context path,
            // which is the key getRequestObjects reads back. If the rename fails, only a log line
            // is written: the map is unchanged and the delegate gets no per-file callback, so the
            // file counts as out of date next time.
            if (localFile.renameTo(destinationFile)){
                Map<String, String> fileNameDictionary = new HashMap<String, String>();
                fileNameDictionary.put(Util.getContextPath(localPath), resource.getLastUpdate());
                saveSavedFileNameMap(fileNameDictionary);
                //success
                handler.post(new Runnable() {
                    public void run() {
                        ((MarkerResourceLoaderDelegate) getDelegate()).didCompleteLoadingFile(info.get(CONTENT_ID));
                    }
                });
            }else{
                Logs.log("Error at saving file to local: %s", localPath);
            }
		}
	}

	@Override
	public void failedDownloadOfOperation(RequestOperation operation, final ErrorObject errorObject,
			Map<String, String> info) {
		handler.post(new Runnable(){
			public void run() {
				((MarkerResourceLoaderDelegate) getDelegate()).didFailLoadingWithError(errorObject);
			}
		});
	}

	@Override
	public void completedAllRequests(List<RequestOperation> failOperations) {
		// Failures produce only a log line here. didCompleteLoading is posted whether or not any
		// operation failed.
		if (failOperations.size() != 0) {
            Logs.log("Download contains failures.");
		}
		handler.post(new Runnable(){
			public void run() {
				((MarkerResourceLoaderDelegate) getDelegate()).didCompleteLoading();
			}
		});
	}

	@Override
	public void didDownload(final float progress) {
		// Progress is forwarded unchanged through the handler.
		handler.post(new Runnable(){
			public void run() {
				((MarkerResourceLoaderDelegate) getDelegate()).didDownloadWithProgress(progress);
			}
		});
		
	}

	@Override
	public void didFailDownload(final ErrorObject error) {
		handler.post(new Runnable(){
			public void run() {
				((MarkerResourceLoaderDelegate) getDelegate()).didFailLoadingWithError(error);
			}
		});
		
	}
	
	private List<CUOHttpRequestObject> getRequestObjects(Date onDate, PeriodType dateCheckType) {

		List<CUOHttpRequestObject> objects;
		if(application == null) {
			Logs.log("No application data for downloading resource files.");
			objects = new ArrayList<CUOHttpRequestObject>();
			return objects;
		}

		objects = new ArrayList<CUOHttpRequestObject>(application.getContents().size());

		loadLocalSavedFileNameMap();
		// Debug mode only logs here. The forced download happens inside getRequestObject, which
		// then treats every file as out of date.
		if(Util.isDebugMode(Util.DebugPoint.Always_download_Resources)){
			Logs.log("DEBUG MODE: downloading all resources.");
		}

		// The date range carries over to the next content when the type matches no case.
		String startDate = null, endDate = null;
		for (Content content : application.getContents()) {
            // Both period types read the marker's valid dates, so for markers AutoDLDates selects
            // exactly what ValidDates does.
            switch (dateCheckType) {
                case ValidDates:
                    startDate = content.getMarker().getValidStartDate();
                    endDate = content.getMarker().getValidEndDate();
                    break;
                case AutoDLDates:
                    Logs.log("Should not happen.");
                    startDate = content.getMarker().getValidStartDate();
                    endDate = content.getMarker().getValidEndDate();
                    break;
                default:
                    break;
            }

            // Only inside_range passes. Any other DateCompare result skips this content.
            if (CUOUtil.isDateWithinDates(onDate, startDate, endDate) != CUOUtil.DateCompare.inside_range) {
                continue;
            }

			Resource resource = application.getResource(content.getMarker().getResourceId());

            if (resource == null) {
                Logs.log("WARNING: Resource not found in config file for resourceId: %s",
                        content.getMarker().getResourceId());
                Logs.log("Config file contents may not be consistent.");
                continue;
            }

            // The short name is used only for logging. fileName is the full local path
            // contentId_name under the marker directory.
            String resourceFileName = Util.getLastPathComponent(resource.getFileName());
            String fileName = getPath(content.getContentId(), Util.getLastPathComponent(resource.getFileName()));
            String resLastUpdate = resource.getLastUpdate();
            // Null when this path was never recorded, which makes the freshness check fail and
            // queues the file. The saved map is read from disk again for each content.
            String lastUpdateOfLocalFile = loadLocalSavedFileNameMap().get(Util.getContextPath(fileName));

            URL requestURL = null;
            try {
                // The server path keeps the full resource file name, while the local path uses
                // only its last path component.
                requestURL = new URL(ApplicationManager.getDefaultManager().getContentServerUrl() + "/"
                        + Config.ASC_SERVER_RESOURCE_DIRECTORY_NAME + "/"
                        + Config.ASC_SERVER_RESOURCE_MARKER_DIRECTORY_NAME + "/"
                        + resource.getFileName());
            } catch (MalformedURLException e) {
            }
            // completedDownloadOfOperation reads these entries to find the resource and the
            // contentId the file belongs to.
            Map<String, String> info = new HashMap<String, String>();
            info.put(RESOURCE_TYPE, MARKER);
            info.put(CONTENT_ID, content.getContentId());
            info.put(RESOURCE_ID, resource.getResourceId());

            CUOHttpRequestObject requestObject = getRequestObject(resourceFileName, fileName, resLastUpdate,
                    lastUpdateOfLocalFile, requestURL, info);

            if (requestObject != null) {
                objects.add(requestObject);
            }
		}
		
		return objects;
	}

    /**
     * Depends on the application field set by an earlier loadResources call, and returns an empty
     * list if none was set.
     */
    public List<CUOHttpRequestObject> getRequestObjects(List<Content> contentsToSync) {
        List<CUOHttpRequestObject> objects;
        if (application == null) {
            Logs.log("No application data for downloading resource files.");
            objects = new ArrayList<CUOHttpRequestObject>();
            return objects;
        }
        objects = new ArrayList<CUOHttpRequestObject>(application.getContents().size());
        for (Content content : contentsToSync) {
            Resource resource = application.getResource(content.getMarker().getResourceId());
            if (resource == null) {
                Logs.log("WARNING: Resource not found in config file for resourceId: %s",
                        content.getMarker().getResourceId());
                Logs.log("Config file contents may not be consistent.");
                continue;
            }

            // No local path or saved record is consulted here. A malformed URL drops only this
            // content from the list.
            String resourceFileName = resource.getFileName();
            URL requestURL = null;
            try {
                requestURL = new URL(ApplicationManager.getDefaultManager().getContentServerUrl() + "/"
                        + Config.ASC_SERVER_RESOURCE_DIRECTORY_NAME + "/"
                        + Config.ASC_SERVER_RESOURCE_MARKER_DIRECTORY_NAME + "/"
                        + resourceFileName);
                Map<String, String> info = new HashMap<String, String>();
                info.put(RESOURCE_TYPE, MARKER);
                info.put(CONTENT_ID, content.getContentId());
                info.put(RESOURCE_ID, resource.getResourceId());
                CUOHttpRequestObject requestObject = new CUOHttpRequestObject(requestURL, info);
                objects.add(requestObject);
            } catch (MalformedURLException e) {
                continue;
            }
        }
        return objects;
    }

	public CUOHttpRequestObject getRequestObject(String resourceFileName, String fileName, String resLastUpdate,
			String lastUpdateOfLocalFile, URL requestURL, Map<String, String> info) {
		// Queues the file unless it is both up to date and present on disk. Example: server value
		// "2", saved "2", file present and debug off give isUpToDate true and doesFileExist true,
		// so null is returned. A saved "1", a missing entry or a deleted file yields a request.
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
     * Read-modify-write of the whole saved map: the new entries are merged over what is on disk
     * and the full map is written back, so records for other files are kept.
     */
    public void saveSavedFileNameMap(Map<String, String> newEntry) {
        Map<String, String> fileNameMap = loadLocalSavedFileNameMap();
        fileNameMap.putAll(newEntry);
        String path = Util.getResourceDirectoryPath() + "/" + Config.ASC_MARKER_RESOURCE_FILE_NAME_DICTIONARY;
        Util.saveObjectToLocal(fileNameMap, path);
    }

	public static Map<String, String> loadLocalSavedFileNameMap() {
		String path = Util.getResourceDirectoryPath() + "/" + Config.ASC_MARKER_RESOURCE_FILE_NAME_DICTIONARY;
		Object object = Util.loadObjectFromLocal(path);
		// A missing file or a stored object that is not a Map yields a new empty HashMap, so
		// callers can read from and add to the result without a null check.
		if (object != null && object instanceof Map) {
			try {
				return (Map<String, String>) object;
			} catch (ClassCastException e) {
			}
		}
		return new HashMap<String, String>();
	}

    public static void removeFileInfoFromSavedFileNameMap(String contentId, String fileName) {
        Map<String, String> fileNameDictionary = loadLocalSavedFileNameMap();
        Logs.log("Before: ");
        for (String key : fileNameDictionary.keySet()) {
            Logs.log(key + " : " + fileNameDictionary.get(key));
        }
        // The key must be built exactly as on download, so fileName must be the same last path
        // component used there, or nothing is removed.
        String filePath = getPath(contentId, fileName);
        fileNameDictionary.remove(Util.getContextPath(filePath));
        String path = Util.getResourceDirectoryPath() + "/" + Config.ASC_MARKER_RESOURCE_FILE_NAME_DICTIONARY;
        Util.saveObjectToLocal(fileNameDictionary, path);
        Logs.log("After: ");
        for (String key : fileNameDictionary.keySet()) {
            Logs.log(key + " : " + fileNameDictionary.get(key));
        }
    }

    public static String getPath(String contentId, String fileName) {
        String directoryPath = Util.getResourceDirectoryPath() + "/" + Config.ASC_MARKER_DIRECTORY_NAME;
        File fileDir = new File(directoryPath);

        // Creates the marker directory as a side effect, so even path lookups made only for checks
        // make sure it exists.
        if(!fileDir.exists()){
            fileDir.mkdirs();
        }

        // Example: contentId "c7" and "logo.jpg" give <resource dir>/<marker dir>/c7_logo.jpg. Two
        // contents that share one resource therefore each get their own copy.
        return directoryPath + "/" + String.format("%s_%s", contentId, fileName );
    }

	/**
	 * Base delegate for the ResourceLoader class for marker file lookups and downloads.  
	 *
	 */
	public interface MarkerResourceLoaderDelegate extends CUOBaseLoader.BaseLoaderDelegate{
		/**
		 * Called synchronously from loadResources(List) before any download result is reported.
		 */
		public void didStartLoading();
		/**
		 * Receives the contentId from the request's info map, after the file is moved and its
		 * last-update value is recorded.
		 */
		public void didCompleteLoadingFile(String contentId);
		/**
		 * Posted once all requests finish, whether or not some failed, or right away when the
		 * queue is empty.
		 */
		public void didCompleteLoading();
		public void didFailLoadingWithError(ErrorObject error);
		public void didDownloadWithProgress(float progress);
	}
}
