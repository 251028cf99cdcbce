/*
 * Decides which marker and object files of the contents valid at a given date must be downloaded,
 * registers the files already on disk, and then downloads the rest one content at a time.
 * setUpContent compares each resource's last-update value with the value recorded for its local
 * path, queues the contents whose values differ, sets up the others immediately and starts the
 * first download. As the ARViewDataLoader delegate, the callbacks remove finished or failed
 * contents from the queues, set them up, and start the next item, preferring markers, until both
 * queues are empty. A content's object is downloaded right after its own marker when both are
 * stale. setHandler must be called before setUpContent, because the setup methods pass their
 * dictionaries to the handler.
 */
package com.pelnetia.connect.core;

import com.pelnetia.connect.config.parser.Application;
import com.pelnetia.connect.config.parser.CG;
import com.pelnetia.connect.config.parser.Content;
import com.pelnetia.connect.config.parser.Mail;
import com.pelnetia.connect.config.parser.Movie;
import com.pelnetia.connect.config.parser.Resource;
import com.pelnetia.connect.config.parser.SlideShow;
import com.pelnetia.connect.config.parser.URL;
import com.pelnetia.connect.config.parser.URLScheme;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.torrerix.ar.FeaturePointsEngine;
import jp.torrerix.ar.FeaturePointsEngine.Target;

/**
 * ARViewSetUpper: A class to setup AR View, i.e: load marker/object, etc.
 *
 */
public class ARViewSetUpper implements ARViewDataLoader.Delegate {
    
    /**
     * May be null; in that case markers are still recorded in markersDictionary but are not added
     * to the engine.
     */
    private FeaturePointsEngine fpe;
    /**
     * Receives the whole marker or object dictionary after every change.
     */
    private ARViewHandler arViewHandler;
    private Application application;
    private ARViewDataLoader arViewDataLoader;
    /**
     * Maps each engine target built from a marker file to the id of the content it belongs to.
     */
    private Map<Target, String> markersDictionary;
    /**
     * Maps a content id to its local object file path, or to a placeholder path for object types
     * that need no file.
     */
    private Map<String, String> objectsDictionary;
    /**
     * Head of the marker queue while it downloads; didFailLoadingMarker removes it from the queue.
     */
    private Content currentDownloadingMarkerContent;
    /**
     * Content whose object is downloading; didFailLoadingObject removes it from the queue.
     */
    private Content currentDownloadingObjectContent;
    private List<Content> validContentsArray;
    /**
     * Contents whose marker file is missing or out of date; the item at index 0 is the one being
     * downloaded.
     */
    private List<Content> markerDownloadRequiredContents;
    /**
     * Contents needing an object download. A SlideShow is added once for each stale resource, so a
     * content can appear more than once, and each remove call drops only one occurrence.
     */
    private List<Content> objectDownloadRequiredContents;
    /**
     * True while a setUpContent run still has a download in progress or queued.
     */
    private boolean isDownloading;
    
    /**
     * Constructor.
     * @param fpe
     * @param application
     * @param arViewDataLoader
     */
    public ARViewSetUpper(FeaturePointsEngine fpe, Application application, ARViewDataLoader arViewDataLoader) {
        this.fpe = fpe;
        this.application = application;
        this.arViewDataLoader = arViewDataLoader;
        // Both maps are sized by the total number of contents, which bounds the number of valid
        // ones.
        markersDictionary = new HashMap<Target, String>(application.getContents().size());
        objectsDictionary = new HashMap<String, String>(application.getContents().size());
        isDownloading = false;
    }
    
    /**
     * Setup content.
     * @param date
     */
    public void setUpContent(Date date) {
        Logs.log(" ### Setting up content with date: %s ###", Util.getDateString(date));
        
        isDownloading = false;
        // Get array of contents valid at the given date.
        validContentsArray = application.getValidContents(date);
        
        Logs.log("Valid content ids ==");
        for (Content valid : validContentsArray) {
            Logs.log("%s", valid.getContentId());
        }
        
        // Array of contents to download marker files.
        markerDownloadRequiredContents = new ArrayList<Content>(application.getContents().size());
        
        // Retrieve dictionary of saved marker files (mapping file path -> last update).
        Map<String, String> fileNameDictionary = MarkerResourceLoader.loadLocalSavedFileNameMap();
        for (Content content : validContentsArray) {
            // The path is built from the content id and the last path component of the resource
            // file name, the same way setUpMarkerWithContent builds it, so the lookup matches the
            // file that will later be opened.
            Resource resource = application.getResource(content.getMarker().getResourceId());
            
            String filePath = MarkerResourceLoader.getPath(content.getContentId(),
                    Util.getLastPathComponent(resource.getFileName()));
            // The saved map is looked up by the Util.getContextPath form of the path, not by the
            // full path itself.
            String contextPath = Util.getContextPath(filePath);
            String lastUpdate = fileNameDictionary.get(contextPath);
            // A missing record gives null, which never equals the resource's value, so an unsaved
            // file always counts as stale. For example, a resource value "A" against a recorded
            // "A" needs no download, while a recorded "B" or no record at all queues the content.
            boolean needsDownload = !resource.getLastUpdate().equals(lastUpdate); 
            if (needsDownload) {
                markerDownloadRequiredContents.add(content);
            }
        }
        Logs.log("Marker download required contents ==");
        for (Content content : markerDownloadRequiredContents) {
            Logs.log("%s", content.getContentId());
        }
        Logs.log("==");
        // Contents with up-to-date markers are set up now; queued contents are set up when their
        // download completes.
        for (Content content : validContentsArray) {
            if (!markerDownloadRequiredContents.contains(content)) {
                setUpMarkerWithContent(content);
            }
        }
        

        // Array of contents to download object files.
        objectDownloadRequiredContents = new ArrayList<Content>(application.getContents().size());
        for (Content content : validContentsArray) {
            // NOTE: No need to validate for multiple types of object content since we are only interested in downloading file.
            // Download object if it is Movie, CG or SlideShow object.
            if (content.getObject() instanceof Movie) {
                Movie movie = (Movie) content.getObject();
                Resource movieResource = application.getResource(movie.getResourceId());
                updateDownloadRequiredContents(content, movieResource);
            } else if (content.getObject() instanceof CG) {
                CG cg = (CG) content.getObject();
                Resource cgResource = application.getResource(cg.getResourceId());
                updateDownloadRequiredContents(content, cgResource);
            } else if (content.getObject() instanceof SlideShow) {
                // Check for all resources used in SlideShow.
                List<Resource> slideResources = application.getObjectResources(content);
                for (Resource resource : slideResources) {
                    updateDownloadRequiredContents(content, resource);
                }
            }
        }
        Logs.log("Object download required contents ==");
        for (Content content : objectDownloadRequiredContents) {
            Logs.log("%s", content.getContentId());
        }
        Logs.log("==");
        // Contents with no stale object resource are set up now from their configured resource.
        // This includes Mail, URL and URLScheme contents, which never enter the queue.
        for (Content content : validContentsArray) {
            if (!objectDownloadRequiredContents.contains(content)) {
                setUpObject(content, null);
            }
        }
        
        
        // Starts at most one download: a marker if one is queued, otherwise an object.
        // isDownloading records whether either one started.
        if (!downloadNextMarker()) {
            if (!downloadNextObject()) {
                Logs.log("Download complete!!");
                isDownloading = false;
            } else {
                isDownloading = true;
            }
        } else {
            isDownloading = true;
        }
    }
    
    private void updateDownloadRequiredContents(Content content, Resource resource) {
        // Reloads the saved object map on every call, so a SlideShow reads it once for each of its
        // resources.
        Map<String, String> fileNameDictionary = ObjectResourceLoader.loadLocalSavedFileNameDictionary();
        String filePath = ObjectResourceLoader.getPathForObject(content.getContentId(),
                Util.getLastPathComponent(resource.getFileName()));
        String contextPath = Util.getContextPath(filePath);
        String lastUpdate = fileNameDictionary.get(contextPath);
        // Same staleness rule as for markers: a differing or missing record queues the content,
        // once per stale resource.
        boolean needsDownload = !resource.getLastUpdate().equals(lastUpdate); 
        if (needsDownload) {
            objectDownloadRequiredContents.add(content);
        }
    }
    
    /**
     * Starts a download for the head of the queue only and reports whether one started. The head
     * is removed later by a completion or failure callback, not here.
     */
    private boolean downloadNextMarker() {
        if (markerDownloadRequiredContents.size() > 0) {
            currentDownloadingMarkerContent = markerDownloadRequiredContents.get(0);
            
            List<Content> contents = new ArrayList<Content>();
            contents.add(currentDownloadingMarkerContent);
            arViewDataLoader.startDownloadingMarkerForContents(contents);
            
            return true;
        }
        
        return false;
    }
    
    /**
     * Same pattern as downloadNextMarker, applied to the object queue.
     */
    private boolean downloadNextObject() {
        if (objectDownloadRequiredContents.size() > 0) {
            currentDownloadingObjectContent = objectDownloadRequiredContents.get(0);
            
            List<Content> contents = new ArrayList<Content>();
            contents.add(currentDownloadingObjectContent);
            arViewDataLoader.startDownloadingObjectForContents(contents);
            
            return true;
        }
        
        return false;
    }
    
    /**
     * Setup marker with content.
     * @param content
     */
    public void setUpMarkerWithContent(Content content) {
        Logs.log("SETUP MARKER WITH CONTENT");
        Resource resource = application.getResource(content.getMarker().getResourceId());
        
        String path = MarkerResourceLoader.getPath(content.getContentId(),
                Util.getLastPathComponent(resource.getFileName()));
        File file = new File(path);
        // A content whose marker file is not on disk is skipped after logging and stays
        // unregistered.
        if (!file.exists()) {
            Logs.log("Error: File not existing at: %s", path);
            return;
        }
        
        Logs.log("CREATE FEATURE POINTS ENGINE TARGET: %s", path);
        Target fpeTarget = null;
        try {
            // If reading the file throws, fpeTarget stays null and the content is logged as an
            // invalid target below.
            fpeTarget = new Target(new File(path));
        } catch (IOException e) {
            Logs.log("Error: %s", e.getMessage());
        }
        Logs.log("CREATED FEATURE POINTS ENGINE TARGET");
        if (fpeTarget != null) {
            Logs.log("Setting marker to engine with file name: %s", Util.getLastPathComponent(resource.getFileName()));
            // The handler gets the whole map again after each insertion, not only the new entry.
            markersDictionary.put(fpeTarget, content.getContentId());
            arViewHandler.setMarkersDictionary(markersDictionary);
            if (fpe != null) {
                fpe.addTarget(fpeTarget);
            }
        } else {
            Logs.log("WARNING: Invalid target file specified: %s", Util.getLastPathComponent(resource.getFileName()));
        }
    }
    
    /**
     * Setup object with content.
     * @param content
     * @param updatedResource
     */
    public void setUpObject(Content content, Resource updatedResource) {
        String path = null;
        
        // Set up object.
        // Check if object is Movie or CG type.
        Resource resource = null;
        if (content.getObject() instanceof Movie) {
            // A freshly downloaded resource takes precedence; a null argument means the resource
            // configured on the Movie is used.
            resource = updatedResource;
            if (resource == null) {
                resource = application.getResource(((Movie) content.getObject()).getResourceId());
            }
            path = ObjectResourceLoader.getPathForObject(content.getContentId(),
                    Util.getLastPathComponent(resource.getFileName()));
        } else if (content.getObject() instanceof CG) {
            resource = updatedResource;
            if (resource == null) {
                resource = application.getResource(((CG) content.getObject()).getResourceId());
            }
            // If the resource does not belong to this CG, the objectsDictionary is left as it is.
            if (!resource.getResourceId().equals(((CG) content.getObject()).getResourceId())) {
                return;
            }
            path = ObjectResourceLoader.getPathForObject(content.getContentId(),
                    Util.getLastPathComponent(resource.getFileName()));
        } else if (content.getObject() instanceof Mail
                || content.getObject() instanceof URL
                || content.getObject() instanceof URLScheme
                || content.getObject() instanceof SlideShow) {
            // These types get a placeholder path so the handler still finds an entry for the
            // content id. SlideShow resource files are not checked here.
            path = "DUMMY_PATH";
            Logs.log("Registering dummy file path as non-resource object for content: %s", content.getContentId());
            objectsDictionary.put(content.getContentId(), path);
            arViewHandler.setObjectsDictionary(objectsDictionary);
            return;
        } else {
            // Any other object type is logged and skipped, and the handler is not updated.
            Logs.log("Error: Invalid content type: %s", content.getObject());
            return;
        }
        
        Logs.log("Registering file path of object resource with file name: %s", Util.getLastPathComponent(resource.getFileName()));
        File file = new File(path);
        // If the file is missing, any earlier entry for this content stays in place, but the
        // handler is still given the map.
        if (file.exists()) {
            objectsDictionary.put(content.getContentId(), path);
        } else {
            Logs.log("Error: File not existing at: %s", path);
        }
        arViewHandler.setObjectsDictionary(objectsDictionary);
    }
    
    /**
     * Get marker dictionary registered to feature points engine.
     * @return marker dictionary registered to feature points engine
     */
    public Map<Target, String> getMarkersDictionary() {
        return markersDictionary;
    }
    
    /**
     * Set arview handler.
     * @param arViewHandler
     */
    public void setHandler(ARViewHandler arViewHandler) {
        this.arViewHandler = arViewHandler;
    }
    
    /**
     * Returns whether it is currently downloading or update content or not.
     * @return whether it is currently downloading or update content or not
     */
    public boolean isDownloading() {
        return isDownloading;
    }

    @Override
    public void didCompleteLoadingMarkerForContent(Content content) {
        Logs.log("Downloaded marker with contentId: %s", content.getContentId());
        // The queue entry is removed before setup, so the downloadNextMarker calls below cannot
        // pick this content again.
        markerDownloadRequiredContents.remove(content);
        setUpMarkerWithContent(content);
        
        // Download the object of the same content next if it still needs to be updated.
        if (objectDownloadRequiredContents.contains(content)) {
            List<Content> contents = new ArrayList<Content>();
            contents.add(content);
            arViewDataLoader.startDownloadingObjectForContents(contents);
            currentDownloadingObjectContent = content;
        } else {
            if (!downloadNextMarker()) {
                if (!downloadNextObject()) {
                    Logs.log("Download complete!!");
                    isDownloading = false;
                }
            }
        }
    }

    @Override
    public void didFailLoadingMarker() {
        // The failed content is dropped from the queue without being set up, and the next queued
        // item starts.
        markerDownloadRequiredContents.remove(currentDownloadingMarkerContent);
        if (!downloadNextMarker()) {
            if (!downloadNextObject()) {
                Logs.log("Download complete!!");
                isDownloading = false;
            }
        }
    }

    @Override
    public void didCompleteLoadingObjectWithResourceForContent(Resource resource, Content content) {
        // Called once per downloaded resource, and removes one occurrence of the content from the
        // object queue each time.
        objectDownloadRequiredContents.remove(content);
        setUpObject(content, resource);
    }

    @Override
    public void didCompleteLoadingObjects() {
        // The next download starts only when the whole object run ends, not after each resource.
        if (!downloadNextMarker()) {
            if (!downloadNextObject()) {
                Logs.log("Download complete!!");
                isDownloading = false;
            }
        }
    }

    @Override
    public void didFailLoadingObject() {
        // Like a marker failure: the current object content is dropped and the next queued item
        // starts.
        objectDownloadRequiredContents.remove(currentDownloadingObjectContent);
        if (!downloadNextMarker()) {
            if (!downloadNextObject()) {
                Logs.log("Download complete!!");
                isDownloading = false;
            }
        }
    }
}
