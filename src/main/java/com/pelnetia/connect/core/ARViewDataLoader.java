/*
 * Connects the application manager's marker and object loaders to the AR activity's two progress
 * views and to a single Delegate. Each start method resets its per-run flags, hides both progress
 * views, and hands the content list to the ApplicationManager together with one of the two inner
 * listener objects. Those listeners update progress, show an error alert, and forward each
 * completion or failure to the delegate. The containsDownloadFile flag is shared by both listeners
 * and decides whether a finished progress view gets hidden. setDelegate must be called before any
 * download starts, because the listeners call the delegate without a null check.
 */
package com.pelnetia.connect.core;

import android.view.View;

import com.pelnetia.connect.activities.ARActivity;
import com.pelnetia.connect.config.parser.Content;
import com.pelnetia.connect.config.parser.Resource;
import com.pelnetia.connect.cuo.CUOBaseLoader;
import com.pelnetia.connect.util.ErrorObject;

import java.util.List;

/**
 * ARViewDataLoader - Wrapper for marker and object download management.
 */
public class ARViewDataLoader {
    
    /**
     * Delegate for ArViewDataLoader.
     */
    public interface Delegate {
        /**
         * The method called on successfull completion of downloading marker.
         * @param content
         */
        void didCompleteLoadingMarkerForContent(Content content);
        /**
         * The method called on failure of downloading marker.
         */
        void didFailLoadingMarker();
        /**
         * The method called on successfull completion of downloading object.
         * @param resource
         * @param content
         */
        void didCompleteLoadingObjectWithResourceForContent(Resource resource, Content content);
        /**
         * The method called on successfull completion of downloading objects.
         */
        void didCompleteLoadingObjects();
        /**
         * The method called on failure of downloading object.
         */
        void didFailLoadingObject();
    }
    
    // Member variables.
    private final int DOWNLOAD_PROGRESS_VIEW_HIDE_WAIT_TIME = 1;
    private ARActivity parentActivity;
    /**
     * Set by the first progress callback of a run, so the completion handlers hide a progress view
     * only after something was actually transferred; both start methods reset it.
     */
    private boolean containsDownloadFile;
    /**
     * Cleared when an object run starts and set when it completes, so it is true only between an
     * object run's end and the next object run's start.
     */
    private boolean didCompleteObjectsDownload;
    /**
     * Latches after the first alert in handleError. Only startDownloadingMarkerForContents clears
     * it, so object downloads started later show no new alert until the next marker run begins.
     */
    private boolean didShowErrorAlert;
    /**
     * Receives every completion and failure; the listeners call it without a null check.
     */
    private Delegate delegate;
    
    
    /**
     * Constructor.
     * @param parentActivity
     */
    public ARViewDataLoader(ARActivity parentActivity) {
        this.parentActivity = parentActivity;
    }
    
    /**
     * Initialize downloading markers for the contents.
     * @param contentsArray
     */
    public void startDownloadingMarkerForContents(List<Content> contentsArray) {
        // Reset values.
        didShowErrorAlert = false;
        containsDownloadFile = false;
        
        // Both views start hidden and nothing in this class makes them visible, so the
        // hide-on-completion branches below act only if they are shown elsewhere.
        parentActivity.getMarkerDownloadProgressView().setVisibility(View.INVISIBLE);
        parentActivity.getObjectDownloadProgressView().setVisibility(View.INVISIBLE);
        
        // No result is returned here; progress, completion and failure come back through the
        // callbacks of markerResourceLoaderDelegate.
        ApplicationManager.getDefaultManager().loadMarkers(markerResourceLoaderDelegate, contentsArray);
    }
    
    /**
     * Initialize downloading objects for the contents.
     * @param contentsArray
     */
    public void startDownloadingObjectForContents(List<Content> contentsArray) {
        // Reset values.
        containsDownloadFile = false;
        
        parentActivity.getMarkerDownloadProgressView().setVisibility(View.INVISIBLE);
        parentActivity.getObjectDownloadProgressView().setVisibility(View.INVISIBLE);
        
        // didShowErrorAlert is not reset here, so an alert already shown during the marker run
        // suppresses any alert for this object run.
        ApplicationManager.getDefaultManager().loadObjects(objectResourceLoaderDelegate, contentsArray);
    }
    
    /**
     * Handles error from downloading marker and object operation.
     * @param error
     */
    public void handleError(ErrorObject error) {
    	// Show alert if it has not shown yet.
    	if (didShowErrorAlert) {
    		// Returning early keeps repeated failures from stacking several alerts on top of each
    		// other.
    		return;
    	}
    	
        Logs.log("Error: %s", error.getErrorCode());
        // Error codes map to alerts as follows: no internet connection shows the network alert,
        // low disk space shows the disk alert, and any other code shows the server alert.
        if (error.is(CUOBaseLoader.ErrorCode.NotConnectedToInternetError)) {
            Util.showNetworkErrorAlert(parentActivity, null);
        } else if (error.is(CUOBaseLoader.ErrorCode.DiskRemainingTooLowError)) {
            Util.showDiskRemainingTooLowErrorAlert(parentActivity, null);
        } else {
            Util.showServerErrorAlert(parentActivity, null);
        }
        didShowErrorAlert = true;
    }
    
    /**
     * Set delegate.
     * @param delegate
     */
    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }
    
    /**
     * Listener the manager drives during marker downloads; it feeds the marker progress view and
     * turns each finished file's content id into a Content for the delegate.
     */
    private MarkerResourceLoader.MarkerResourceLoaderDelegate markerResourceLoaderDelegate = new MarkerResourceLoader.MarkerResourceLoaderDelegate() {
        @Override
        public void didStartLoading() {
            Logs.log("Started loading markers.");
            // Progress restarts at zero for every marker run.
            parentActivity.getMarkerDownloadProgressView().setProgress(0.0f);
        }
        
        @Override
        public void didDownloadWithProgress(float progress) {
            if (!containsDownloadFile) {
                containsDownloadFile = true;
            }
            parentActivity.getMarkerDownloadProgressView().setProgress(progress);
        }
        
        @Override
        public void didFailLoadingWithError(ErrorObject error) {
            handleError(error);
            // handleError runs before the delegate is told, so the alert is decided before the
            // delegate moves on to the next download.
            delegate.didFailLoadingMarker();
        }
        
        @Override
        public void didCompleteLoadingFile(String contentId) {
            Logs.log("Completed loading marker for contentId: %s", contentId);
            // The loader reports only an id, so the Content is looked up in the application model
            // before it is passed on.
            delegate.didCompleteLoadingMarkerForContent(ApplicationManager.getDefaultManager().getApplication().getContent(contentId));
        }
        
        @Override
        public void didCompleteLoading() {
            // Make sure the progress is shows "100 %".
            parentActivity.getMarkerDownloadProgressView().getProgressBar().setProgress(parentActivity.getMarkerDownloadProgressView().getProgressBar().getMax());
            // The view is hidden after the wait only if this run received progress and the view is
            // currently visible; otherwise its visibility is left unchanged.
            if (containsDownloadFile) {
                if (parentActivity.getMarkerDownloadProgressView().getVisibility() == View.VISIBLE) {
                    parentActivity.getMarkerDownloadProgressView().hide(DOWNLOAD_PROGRESS_VIEW_HIDE_WAIT_TIME);
                }
            }
            
            // Reset values.
            containsDownloadFile = false;
        }
    };
    
    /**
     * Listener for object downloads. It mirrors the marker listener, but it reports each finished
     * resource separately and calls the delegate again when the whole run ends.
     */
    private ObjectResourceLoader.ObjectResourceLoaderDelegate objectResourceLoaderDelegate = new ObjectResourceLoader.ObjectResourceLoaderDelegate() {
        @Override
        public void didStartLoading() {
            Logs.log("Started loading objects.");
            // Progress restarts at zero for every object run.
            parentActivity.getObjectDownloadProgressView().setProgress(0.0f);
            
            // Reset values.
            didCompleteObjectsDownload = false;
        }
        
        @Override
        public void didDownloadWithProgress(float progress) {
            if (!containsDownloadFile) {
                // On the first progress callback of an object run, the marker view is hidden so
                // that only one progress view is shown at a time.
                containsDownloadFile = true;
                // Hide markerDownloadProgressView when download contains object file.
                parentActivity.getMarkerDownloadProgressView().setVisibility(View.INVISIBLE);
            }
            parentActivity.getObjectDownloadProgressView().setProgress(progress);
        }
        
        @Override
        public void didFailLoadingWithError(ErrorObject error) {
            handleError(error);
            // As with markers, the alert is handled before the delegate is told about the failure.
            delegate.didFailLoadingObject();
        }
        
        @Override
        public void didCompleteLoadingResourceForContentId(Resource resource, String contentId) {
            Logs.log("Completed loading resource %s for contentId: %s", resource.getFileName(), contentId);
            // Called once for each finished resource, so a content with several resources reaches
            // the delegate several times.
            delegate.didCompleteLoadingObjectWithResourceForContent(resource, ApplicationManager.getDefaultManager().getApplication().getContent(contentId));
        }
        
        @Override
        public void didCompleteLoading() {
            Logs.log("completed loading objects.");
            didCompleteObjectsDownload = true;
            
            // Make sure the progress is shows "100 %".
            parentActivity.getObjectDownloadProgressView().getProgressBar().setProgress(parentActivity.getObjectDownloadProgressView().getProgressBar().getMax());
            
            // Same rule as for markers: the view is hidden only after real progress and only while
            // it is visible.
            if (containsDownloadFile) {
                if (parentActivity.getObjectDownloadProgressView().getVisibility() == View.VISIBLE) {
                    parentActivity.getObjectDownloadProgressView().hide(DOWNLOAD_PROGRESS_VIEW_HIDE_WAIT_TIME);
                }
            }
            
            // The delegate is told last, after the bar has been set to its maximum; unlike the
            // marker listener, containsDownloadFile is left set until the next start method resets
            // it.
            delegate.didCompleteLoadingObjects();
        }
    };
    
}
