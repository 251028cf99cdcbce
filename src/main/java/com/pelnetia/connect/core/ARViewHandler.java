/*
 * Runs the per-frame augmented-reality display for the activity. handleARView takes detection
 * results, looks up the first result's content id in the markers map, and hands it to
 * handleProcess. handleProcess loads that content under a fixed node tree (root, marker, object,
 * screen, flick) and draws it with OpenGL ES 1.0. Movie content becomes a WebM texture quad, CG
 * content becomes a QMD node with an optional MediaPlayer sound, and mail, URL, URL scheme and
 * slide-show content each open one full-screen view. Playback waits for the flash animation to
 * peak, and QMD playback waits a further second. Content is released after three seconds without
 * detection, on a content change, or on shutdown, and startTransition animates the object between
 * the marker and screen anchors.
 */
package com.pelnetia.connect.core;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.opengl.GLES10;
import android.view.View;

import com.pelnetia.connect.R;
import com.pelnetia.connect.activities.ARActivity;
import com.pelnetia.connect.activities.ARActivity.ARViewType;
import com.pelnetia.connect.components.PlayerControlView;
import com.pelnetia.connect.config.parser.Application;
import com.pelnetia.connect.config.parser.CG;
import com.pelnetia.connect.config.parser.Content;
import com.pelnetia.connect.config.parser.Mail;
import com.pelnetia.connect.config.parser.Movie;
import com.pelnetia.connect.config.parser.Resource;
import com.pelnetia.connect.config.parser.SlideShow;
import com.pelnetia.connect.config.parser.URL;
import com.pelnetia.connect.config.parser.URLScheme;
import com.pelnetia.connect.cuo.CUOSDKUtil;
import com.pelnetia.connect.tbk.AnchorNodeTransition;
import com.pelnetia.connect.tbk.Layouts;
import com.pelnetia.connect.tbk.NodeTransition;
import com.pelnetia.connect.tbk.NodeTransitionManager;
import com.pelnetia.connect.tbk.Nodes;
import com.pelnetia.connect.tbk.Orientation;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import jp.torrerix.ar.ARView;
import jp.torrerix.ar.CameraProperty;
import jp.torrerix.ar.FeaturePointsEngine;
import jp.torrerix.cg.Color;
import jp.torrerix.cg.Image;
import jp.torrerix.cg.ManualPlayer;
import jp.torrerix.cg.Node;
import jp.torrerix.cg.Player;
import jp.torrerix.cg.QMD;
import jp.torrerix.cg.Quad;
import jp.torrerix.cg.RenderUnit;
import jp.torrerix.cg.StandardRenderSetting;
import jp.torrerix.cg.TextureAnimator;
import jp.torrerix.cg.WebM;
import jp.torrerix.cg.WebMPlayer;
import jp.torrerix.cg.WebMTextureAnimator;
import jp.torrerix.math.IllegalDirectionVectorException;
import jp.torrerix.math.Matrix2x2;
import jp.torrerix.math.Matrix3x3;
import jp.torrerix.math.Matrix4x4;
import jp.torrerix.math.Rect2;
import jp.torrerix.math.Vector2;
import jp.torrerix.math.Vector3;
import jp.torrerix.math.ZeroVectorException;

/**
* This class is responsible for handling the AR processing
* for the surfaceview, such as rendering and updating nodes.
*/
public class ARViewHandler implements Player.Delegate, PlayerControlView.Delegate, MediaPlayer.OnCompletionListener {
	
	/**
	 * Marker keeps the object on the detected target's pose. Screen keeps it on the screen node,
	 * and handleARView then skips marker detection for Normal views.
	 */
	public enum ARMode {
		Marker,
		Screen,
	}
	
	/**
	 * Seconds for each anchor transition between marker and screen, passed to
	 * AnchorNodeTransition.
	 */
	private final int SCREEN_TRANSITION_DURATION = 1;
	/**
	 * Seconds without detection before the content is released; multiplied by 1000 for the Timer,
	 * so 3 gives a delay of 3000 ms.
	 */
	private final int CONTENT_RELEASE_DURATION = 3;

    private Application application;
    private ARActivity delegate;
    private CameraProperty cameraProperty;
    private ARMode arMode; // Whether screen mode is on
    private boolean isTransitioningToMarker; // Transitioning from screen mode to marker mode
    /**
     * Cleared on each marker-mode frame outside a transition and set again by handleProcess
     * whenever it gets a non-null id; startTransition does nothing while it is false.
     */
    private boolean isDetecting;
    /**
     * Created lazily by getBackgroundQuad; a black quad on the screen node whose alpha hides the
     * camera image in screen and viewer modes.
     */
    private Quad backgroundQuad;
    private ARView arView;
    private DetectionEffectHandler detectionEffectHandler;
    /**
     * Non-null only while movie content is loaded; the camera button, the player controls and
     * startTransition test it to mean the current content is a movie.
     */
    private TextureAnimator currentHandlingWebMAnimator;
    private Player currentHandlingQmdPlayer;
    private QMD.Node currentHandlingQmdNode;
    private QMD currentHandlingQmd;
    private MediaPlayer audioPlayer;
    /**
     * Compared with lastHandlingContentId; the two differ on the frame a new id arrives, and that
     * difference makes handleProcess load new content.
     */
    private String currentHandlingContentId;
    private String lastHandlingContentId;
    private Node currentHandlingNode;
    /**
     * Gate for handleProcess: flash sets it false and the fade-in end sets it true, and viewer
     * mode forces it true. While it is false the object node stays disabled and nothing starts
     * playing.
     */
    private boolean flashViewAnimationFinished;
    /**
     * One-shot flag, so the full-screen view for mail, URL, URL scheme or slide-show content opens
     * once per content change and not on every frame.
     */
    private boolean shouldShowChangedContent;
    /**
     * Set by setUpObjectNode and consumed by the next handleProcess that passes the flash gate,
     * which then wires the player and starts it.
     */
    private boolean shouldInitiateWebMAnimator;
    private boolean shouldInitiateQmdAnimator;
    /**
     * Non-null while a release is pending; handleARView treats null as "no timer running" so it
     * does not schedule a second one.
     */
    private Timer contentReleaseTimer;
    /**
     * Time at which QMD playback was armed; handleProcess starts the QMD player and the sound once
     * more than 1000 ms have passed, then clears the value.
     */
    private Date qmdLoadStartDate;
    /**
     * Number of replays onCompletion has done for the current CG sound, compared against the CG's
     * sound loop time; reset by releaseContent and on load.
     */
    private int numberOfLoopedTimesOfAudioPlayer;
    /**
     * Elapsed seconds between the last two update calls.
     */
    private float deltaTime;
    /**
     * Most recent anchor transition; in screen mode and while returning to the marker,
     * handleARView reads its rate to set the background alpha.
     */
    private AnchorNodeTransition transition;
    private NodeTransitionManager transitionManager;
    /**
     * Pinch scale that handleProcess applies to the object node on each viewer-mode frame for CG
     * content; starts at 1.
     */
    private float objectScale;

    // Root node has children markerNode and screenNode.
    // MarkerNode holds objectNode, which has current handling node as child.
    private Node rootNode;
    private Node markerNode;
    private Node objectNode;
    private Node screenNode;
    /**
     * Pan rotations from handlePan go onto this node. setUpAsScreenMode and the to-screen
     * transition move objectNode under it.
     */
    private Node flickNode; // Used for rotating on 2D screen

    private Date prevUpdateTime;

    /**
     * Maps a detected target to its content id; it must be set before a Normal-mode frame with
     * results arrives.
     */
    private Map<FeaturePointsEngine.Target, String> markersDictionary;
    /**
     * Maps a content id to the local file path of its object; an id missing from this map is
     * treated as not yet downloaded.
     */
    private Map<String, String> objectsDictionary;
    
    /**
     * Reads the camera property and the AR view from the activity, so the activity's video stream
     * and AR view must already exist.
     */
    public ARViewHandler(ARActivity act, Application app) {
        delegate = act;
        application = app;
        cameraProperty = act.getVideoStream().getCameraProperty();
        arView = act.getArView();
        flashViewAnimationFinished = false;
        shouldShowChangedContent = false;
        shouldInitiateWebMAnimator = false;
        qmdLoadStartDate = null;
        numberOfLoopedTimesOfAudioPlayer = 0;

        rootNode = new Node();
        markerNode = new Node();
        objectNode = new Node();
        screenNode = new Node();
        flickNode = new Node();
        
        // The tree is root to marker to object, and root to screen to flick; transitions later
        // move objectNode between the marker branch and the flick branch.
        rootNode.addChild(markerNode);
        markerNode.addChild(objectNode);
        rootNode.addChild(screenNode);
        screenNode.addChild(flickNode);
        
        // The manager works on the whole tree from the root; update advances it once per frame.
        transitionManager = new NodeTransitionManager(rootNode);
        prevUpdateTime = new Date();
        isDetecting = false;
        objectScale = 1.0f;          
        delegate.getPlayerControlView().setDelegate(this);
        arMode = ARMode.Marker;
        isTransitioningToMarker = false;
        
        // The two bitmaps are passed to the detection effect, which handleARView runs on frames
        // with no result.
        List<Image> images = new ArrayList<Image>(2);
        images.add(new Image(BitmapFactory.decodeResource(act.getResources(), R.drawable.fp2)));
        images.add(new Image(BitmapFactory.decodeResource(act.getResources(), R.drawable.fp5)));
        detectionEffectHandler = new DetectionEffectHandler(arView, images);
    }
    
    /**
    * Set up object to render for each featurepoint.
    */
    public void setUpObjectsWithObjectsDictionary(Map<String, String> objectsDic) {
        objectsDictionary = objectsDic;
        // Starts with the camera fully visible: alpha 0 makes the background transparent, and this
        // call also creates the quad on first use.
        setBackgroundQuadAlpha(0f);
    }
    
    /**
     * Handle AR rendering.
     * @param results The result of AR processing of each frame.
     */
    public synchronized void handleARView(List<FeaturePointsEngine.Result> results) {
    	
    	// A null list counts as no detections, so the release timer and the detection effect still
    	// run.
    	if (results == null) {
    		results = new ArrayList<FeaturePointsEngine.Result>();
    	}
        
        // Recomputed on every frame, so changes in orientation or view size move the screen
        // anchor.
        screenNode.setTransformationToWorld(getScreenMatrix());

        // If screen mode, do not rely on featurepoints.
        if (arMode == ARMode.Screen || delegate.getViewType() == ARViewType.Viewer) {
            // Viewer mode shows no camera, so the background is opaque and the flash gate is
            // opened. In screen mode the background fades in with the transition rate, and render
            // runs here because the Normal branch below skips handleProcess outside marker mode.
            if (delegate.getViewType() == ARViewType.Viewer) {
                setBackgroundQuadAlpha(1);
                flashViewAnimationFinished = true;
            } else {
                setBackgroundQuadAlpha(transition.getRate());
                render();
            }
            
        } else {
            // While returning to the marker the background fades out as the rate rises; for
            // example, a rate of 0.25 gives an alpha of 0.75.
            if (isTransitioningToMarker) {
                setBackgroundQuadAlpha(1 - transition.getRate());
            } else { // If not transitioning, we are on marker mode.
                setBackgroundQuadAlpha(0);
                // Detection state and object visibility are cleared on every frame; handleProcess
                // turns them back on only if it handles an id this frame.
                isDetecting = false;
                objectNode.setEnabled(false);
                // If content is shown, nothing is detected and no timer is pending, the 3-second
                // release timer starts. If results come back while a timer is pending, the timer
                // is cancelled. In any other case nothing changes.
                if (currentHandlingNode != null && results.size() == 0 && contentReleaseTimer == null) {
                    setupAndStartContentReleaseTimer();
                } else if (results.size() > 0 && contentReleaseTimer != null) {
                    // If current node is not null, and there are no results,
                    // then start timer. Cancel timer if results are found.
                    cancelContentReleaseTimer();
                }
            }

            // Shows the camera button on non-screen frames when the movie content allows photos.
            if (currentHandlingWebMAnimator != null && shouldShowCameraButton(currentHandlingContentId)) {
                delegate.getCameraButton().setVisibility(View.VISIBLE);
            }
        }

        // Advances the transition manager by the time since the last frame, before handleProcess
        // renders the marker view.
        update();

        // Different logic for viewer and standard
        switch (delegate.getViewType()) {
            // Only the first result is used. An unmapped target gives a null id, which
            // handleProcess ignores.
            case Normal: // Only run marker detection if on Marker mode.
                if (arMode == ARMode.Marker) {
                    if (results.size() > 0) {
                        FeaturePointsEngine.Result result = results.get(0);
                        currentHandlingContentId = markersDictionary.get(result.getTarget());
                        handleProcess(currentHandlingContentId, result);
                        // Stored after handleProcess so the next frame compares against this
                        // frame's id to detect a change.
                        lastHandlingContentId = currentHandlingContentId;
                    } else {
                    	// With nothing found, the searching effect runs instead.
                    	detectionEffectHandler.handleEffect();
                    }
                }
                break;
                
            case Viewer:
                currentHandlingContentId = delegate.getCurrentContentId();
                handleProcess(currentHandlingContentId, null);
                lastHandlingContentId = currentHandlingContentId;
                break;
                
            default:
                break;
        }
    }
    
    /**
     * Main process of rendering AR for both viewer and standard.
     * @param objectId ID of the currently displaying object.
     * @param result Result of AR processing of featurepoints for a single frame, null in viewer mode.
     */
    public void handleProcess(String objectId, FeaturePointsEngine.Result result) {
    	// A null id means there is nothing to show; the method returns before isDetecting is set.
    	if (objectId == null) return;

        isDetecting = true;

        // When the object is not downloaded, progress is shown and the current id is cleared.
        // handleARView then also clears the last id, so once the file arrives the same id counts
        // as a change and loads.
        if (objectsDictionary == null || objectsDictionary.get(objectId) == null) {
        	// If the object is not ready to be rendered yet, do not use it.
            Logs.log("Not ready for rendering object: %s yet!!", objectId);
            if (delegate.getObjectDownloadProgressView().getVisibility() != View.VISIBLE) {
            delegate.getObjectDownloadProgressView().show();
            }
            currentHandlingContentId = null;
            return;
        }
        
        // Object changed
        if (currentHandlingContentId != null && !currentHandlingContentId.equals(lastHandlingContentId) && objectsDictionary.containsKey(objectId)) {
            Logs.log("Object changed.");
            
            if (delegate.getObjectDownloadProgressView().getVisibility() == View.VISIBLE) {
            	delegate.getObjectDownloadProgressView().hide();
            }
            
        	// Clean up for this time.
            releaseContent();

            // Normal mode flashes, which closes the flash gate until the fade-in ends; viewer mode
            // leaves the gate open.
            shouldShowChangedContent = true;
            if (delegate.getViewType() == ARViewType.Normal) {
            	flash();
            }

            resetObjectNode();

            setUpObjectNode(objectId, delegate.getViewType());

            if (objectId != null) {
                // Records the detection and sends a log entry for the selected channel, once per
                // content change.
                ApplicationManager.getDefaultManager().registerContentIdAsDetected(objectId, ApplicationManager.getDefaultManager().getCurrentSelectedChannel());
                Log log = new Log(new Date(), ApplicationManager.getDefaultManager().getCurrentSelectedChannel().getChannelId(), objectId);
                ApplicationManager.getDefaultManager().sendLog(log);
                
                // In viewer mode this starts the UI hide timer and, for movies, shows the player
                // controls with their own hide timer.
                if (delegate.getViewType() == ARViewType.Viewer) {
                    delegate.setUpAndStartUiHideTimer();
                    if (currentHandlingWebMAnimator != null) {
                        delegate.animatePlayerControlHides(false);
                        delegate.getPlayerControlView().setUpAndStartPlayerControlHideTimer();
                    }
                }
                
                if (shouldShowCameraButton(objectId)) {
                    delegate.getCameraButton().setVisibility(View.VISIBLE);
                    delegate.setContentIdRelatedToCurrentPhoto(objectId);
                }
            }
        } 

        // Everything below waits for the flash peak, so new content appears under a full-white
        // flash.
        if (!flashViewAnimationFinished) {
            return;
        }

        objectNode.setEnabled(true);

        // WebM
        if (shouldInitiateWebMAnimator) {
            shouldInitiateWebMAnimator = false;
            currentHandlingWebMAnimator.getPlayer().setDelegate(this);
            delegate.getPlayerControlView().setAnimator(currentHandlingWebMAnimator);
            delegate.getPlayerControlView().setUpAndStartTimeLabelTimer();
            Logs.log("Playing movie.");
            currentHandlingWebMAnimator.getPlayer().play();

            if (Util.shouldShowDoubleTapFullScreenAlert()) {
                delegate.showDoubleTapFullScreenAlert();
            }
        }

        // QMD
        if (shouldInitiateQmdAnimator) {
            shouldInitiateQmdAnimator = false;
            currentHandlingQmdPlayer.setDelegate(this);
            Logs.log("Playing QMD animation.");
            qmdLoadStartDate = new Date();
        }

        // If current content is CG or movie, then render on the object node.
        if (shouldRenderObject(objectId)) {
            // A null result in viewer mode pins the marker node at identity, so the object sits in
            // front of the camera.
            if(result == null) {
                markerNode.setTransformation(Matrix4x4.getIdentity());
            } else {
                markerNode.setTransformation(result.getTransformation());
            }
            
            // For viewer CG the object node is reset and then scaled on every frame, so the pinch
            // scale is absolute and not cumulative. A viewer movie with a placement matrix drops
            // it for identity plus aspect scaling.
            if (delegate.getViewType() == ARViewType.Viewer) {
                if (application.getContent(objectId).getObject() instanceof CG) {
                    objectNode.clearTransformation();
                    objectNode.scale(objectScale);
                } else if (application.getContent(objectId).getObject() instanceof Movie && !CUOSDKUtil.isIdentity(((Movie)(ApplicationManager.getDefaultManager().getApplication().getContent(currentHandlingContentId).getObject())).getMatrix())) {
                    currentHandlingNode.setTransformation(Matrix4x4.getIdentity());
                    CUOSDKUtil.scaleWebMToOriginalAspect(currentHandlingWebMAnimator, currentHandlingNode);
                }
            }
            
            render();
            
            // Start qmd animation and sound one second after loading.
            if (qmdLoadStartDate != null && new Date().getTime() - qmdLoadStartDate.getTime() > 1000) {
                qmdLoadStartDate = null;
                if (currentHandlingQmdPlayer != null) {
                    currentHandlingQmdPlayer.play();
                }
                if (audioPlayer != null) {
                    audioPlayer.start();
                }
            }

        } else { // Mail, URL, URLScheme, and SlideShow. Fullscreen.
            // For these types setUpObjectNode adds only an empty node. URL and URL scheme both go
            // to the browser view.
            Content content = application.getContent(objectId);
            if (content.getObject() instanceof Mail) {
                if (shouldShowChangedContent) {
                    Logs.log("Open mail.");
                    shouldShowChangedContent = false;
                    delegate.showMail(objectId);
                }
            } else if (content.getObject() instanceof URL){
                if (shouldShowChangedContent) {
                    Logs.log("Open url.");
                    shouldShowChangedContent = false;
                    delegate.showBrowserView(objectId);
                }
            } else if (content.getObject() instanceof URLScheme){
                if (shouldShowChangedContent) {
                    Logs.log("Open app.");
                    shouldShowChangedContent = false;
                    delegate.showBrowserView(objectId);
                }
            } else if (content.getObject() instanceof SlideShow) {
                if (shouldShowChangedContent) {
                    Logs.log("Open slideShow.");
                    shouldShowChangedContent = false;
                    delegate.showSlideShow(objectId);
                }
            }
        }
    }
    
    /**
    * The main rendering function.
    */
    public void render() {
        // Loads the AR view's projection into GL_PROJECTION and an identity modelview; each render
        // unit built from the root then draws itself.
        float[] pmat44 = arView.getGLProjection();
        GLES10.glMatrixMode(GLES10.GL_PROJECTION);
        GLES10.glLoadMatrixf(pmat44, 0);
        GLES10.glMatrixMode(GLES10.GL_MODELVIEW);
        GLES10.glLoadIdentity();
        
        List<RenderUnit> units = rootNode.createRenderUnits();
        for (RenderUnit unit : units) {
            unit.render();
        }
    }
    
    /**
     * Runs once every frame.
     */
    public void update() {
    	Date now = new Date();
        // Wall-clock delta in seconds; for example, frames 33 ms apart give 0.033.
        deltaTime = (now.getTime() - prevUpdateTime.getTime()) / 1000f;
        prevUpdateTime = now;
        transitionManager.update(deltaTime);
    }
    
    // Handle image saving
    public void captureImage() {
        // The block view stays visible until handleSavedImage reports a failure or
        // photoPreviewClosed runs.
        delegate.getBlockView().setVisibility(View.VISIBLE);
    	delegate.getArView().capture();
    }
    
    /**
     * On failure this shows an alert and removes the block. On success it locks the current
     * orientation, shows the bitmap in the preview, and pauses the movie, QMD and sound until
     * photoPreviewClosed resumes them.
     */
    public void handleSavedImage(Bitmap bitmap, boolean wasSuccess) {
    	if (!wasSuccess) {
        	Util.showUnableToSaveToPhotoAlbumAlert(delegate, new DialogInterface.OnClickListener() {
        		@Override
        		public void onClick(DialogInterface dialog, int which) {
        		}
        	});
            delegate.getBlockView().setVisibility(View.INVISIBLE);
        	return;
        }

        // Each current orientation maps to the matching fixed activity orientation;
        // photoPreviewClosed sets it back to unspecified.
        switch (Orientation.getOrientation(delegate)) {
            case Portrait:
                delegate.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case PortraitUpsideDown:
                delegate.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                break;
            case LandscapeRight:
                delegate.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case LandscapeLeft:
                delegate.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                break;
        }

    	delegate.addPhotoPreviewView();
    	delegate.getPhotoPreviewView().getPreviewImageView().setImageBitmap(bitmap);
        if (currentHandlingWebMAnimator != null) {
            currentHandlingWebMAnimator.getPlayer().pause();
        }
        if (currentHandlingQmdPlayer != null) {
            currentHandlingQmdPlayer.pause();
        }
        if (audioPlayer != null) {
            audioPlayer.pause();
        }
    }
    
	/**
	 * Removes the preview and the block, shows a completion dialog only after a successful share,
	 * resumes the three players paused in handleSavedImage, and releases the orientation lock.
	 */
	public void photoPreviewClosed(boolean wasSharedSuccess) {
        Util.removeFromSuperView(delegate.getPhotoPreviewView());
        delegate.setPhotoPreviewView(null);
        delegate.getBlockView().setVisibility(View.INVISIBLE);
        if (wasSharedSuccess) {
            AlertDialog.Builder builder = new AlertDialog.Builder(delegate);
            builder.setTitle("投稿完了");
            builder.setMessage("投稿が完了しました。");
            builder.setPositiveButton("OK", null);
            builder.show();
        }
        if (currentHandlingWebMAnimator != null) {
            currentHandlingWebMAnimator.getPlayer().play();
        }
        if (currentHandlingQmdPlayer != null) {
            currentHandlingQmdPlayer.play();
        }
        if (audioPlayer != null) {
            audioPlayer.start();
        }
        delegate.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}
    
    @Override
	public void willStartHidingViewWithDuration(float duration) {
    	
	}

	/**
	 * Toggles between Marker and Screen and animates objectNode. It does nothing unless something
	 * was handled this frame and the current content is a movie.
	 */
	public void startTransition() {
		if (!isDetecting) {
			Logs.log("No detection, screen transition cancelled.");
			return;
		}
		
		if (currentHandlingWebMAnimator == null) {
			Logs.log("Current content is not movie.");
			return;
		}
		
		// The first switch flips the mode; the second switch acts on the new mode.
		switch (arMode) {
		case Marker:
			arMode = ARMode.Screen;
			break;
			
		case Screen:
			arMode = ARMode.Marker;
			break;
		}

		switch (arMode) {
		case Marker:
			Logs.log("Starting transition: to Marker.");

			Content content = ApplicationManager.getDefaultManager().getApplication().getContent(currentHandlingContentId);
			// A movie with its own placement matrix gets that matrix back, undoing the identity
			// and aspect scaling used on screen.
			if (content.getObject() instanceof Movie && !CUOSDKUtil.isIdentity(((Movie) content.getObject()).getMatrix())) {
				currentHandlingNode.setTransformation(((Movie) content.getObject()).getMatrix());
			}

	    	// objectNode animates to the marker node at identity. When it finishes, it is
	    	// reparented to markerNode and the transitioning flag is cleared, so handleARView goes
	    	// back to plain marker logic.
	    	transition = new AnchorNodeTransition(objectNode, rootNode, markerNode, Matrix4x4.getIdentity(), SCREEN_TRANSITION_DURATION, null, new NodeTransition.FinishCallback() {
				@Override
				public void finish(NodeTransition transition) {
					Nodes.setParent(objectNode, markerNode, true);
					Logs.log("Finished animation.");
					isTransitioningToMarker = false;
				}
	    	});
	    	isTransitioningToMarker = true;
	    	transitionManager.start(transition);
	    	
	    	// Back on the marker, the UI hide timer stops, the bars show, the player controls hide
	    	// and the camera button animates.
	    	delegate.getUiHideTimer().cancel();
        	delegate.animateBarsHides(false);
        	delegate.animatePlayerControlHides(true);
	    	
	    	if (shouldShowCameraButton(currentHandlingContentId)) {
		    	Util.animateView(delegate.getCameraButton(), ARActivity.ASC_UI_ANIMATION_DURATION, false);
	    	}
	    	break;
	    	
		case Screen:
			Logs.log("Starting transition: to Screen.");
			
			content = ApplicationManager.getDefaultManager().getApplication().getContent(currentHandlingContentId);
			// The screen placement ignores the movie matrix and uses identity plus aspect scaling,
			// as viewer mode does.
			if (content.getObject() instanceof Movie && !CUOSDKUtil.isIdentity(((Movie)content.getObject()).getMatrix())) {
				currentHandlingNode.setTransformation(Matrix4x4.getIdentity());
				CUOSDKUtil.scaleWebMToOriginalAspect(currentHandlingWebMAnimator, currentHandlingNode);
			}
	    	
			// objectNode moves into the flick branch under screenNode before it animates to the
			// screen anchor; the bars hide, and the controls show for movies.
			Nodes.setParent(objectNode, flickNode, true);
			transition = new AnchorNodeTransition(objectNode, rootNode, screenNode, Matrix4x4.getIdentity(), SCREEN_TRANSITION_DURATION, null, new NodeTransition.FinishCallback() {
				@Override
				public void finish(NodeTransition transition) {
					Logs.log("Finished animation.");
                	
                	if (currentHandlingWebMAnimator != null) {
                        delegate.getPlayerControlView().setUpAndStartPlayerControlHideTimer();
                	}
                	// The UI hide timers start only once the object has arrived on screen.
                	delegate.setUpAndStartUiHideTimer();
				}
			});
			transitionManager.start(transition);
        	delegate.animateBarsHides(true);
        	
        	if (currentHandlingWebMAnimator != null) {
        		delegate.animatePlayerControlHides(false);
        	}
			break;
		}
	}
	
	public void setUpAsScreenMode() {
		// Enters screen mode with no animation by moving objectNode straight under flickNode.
		arMode = ARMode.Screen;
		Nodes.setParent(objectNode, flickNode, true);
	}
	
	/**
	 * Movie and CG content draw in 3D and give true. Other types give false, and an unknown id is
	 * logged and gives false.
	 */
	public boolean shouldRenderObject(String contentId) {
		Content content = application.getContent(contentId);
		if (content == null) {
			Logs.log("No content existing with contentId: %s", contentId);
			return false;
		}
		return content.getObject() instanceof Movie || content.getObject() instanceof CG;
	}

	/**
	 * Movie and CG content use their own photo setting; every other type gives false.
	 */
	public boolean shouldShowCameraButton(String contentId) {
		Content content = application.getContent(contentId);
		if (content.getObject() instanceof Movie) {
			return ((Movie) content.getObject()).isTakePictureEnabled();
		} else if (content.getObject() instanceof CG) {
			return ((CG) content.getObject()).isTakePictureEnabled();
		}
		return false;
	}

	/**
	 * Fades the flash view in over one second, then out over one second. The gate opens at the
	 * peak, and at the end the view is left invisible with its alpha reset to 1.
	 */
	public void flash() {
        flashViewAnimationFinished = false;
		
		delegate.getFlashView().setAlpha(0f);
		delegate.getFlashView().setVisibility(View.VISIBLE);

		delegate.getFlashView().animate().setDuration(1000).alpha(1f).setListener(new AnimatorListenerAdapter() {
			public void onAnimationEnd(Animator animation) {
                flashViewAnimationFinished = true;

				delegate.getFlashView().animate().setDuration(1000).alpha(0f).setListener(new AnimatorListenerAdapter() {
					public void onAnimationEnd(Animator animation) {
						delegate.getFlashView().setVisibility(View.INVISIBLE);
						delegate.getFlashView().setAlpha(1f);
					}
				}).start();
			}
		}).start();
	}
	
	 public void hideAllObjects() {
		 if (objectsDictionary == null) {
			 return;
		 }
		 for (String key : objectsDictionary.keySet()) {

		 }
	 }
	 
	 /**
	  * Shares the instance lock with handleARView, so a release from the timer thread cannot
	  * interleave with a frame. The camera button change is posted to the UI thread.
	  */
	 public synchronized void releaseContent() {
		 Logs.log("release content");

		 resetObjectNode();

		 delegate.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				delegate.getCameraButton().setVisibility(View.INVISIBLE);
				delegate.getCameraButton().invalidate();
			}
		});

         // The movie player is paused and rewound before the reference is dropped.
         if (currentHandlingWebMAnimator != null) {
             currentHandlingWebMAnimator.getPlayer().pause();
             currentHandlingWebMAnimator.getPlayer().rewind();
             currentHandlingWebMAnimator = null;
         }
         shouldInitiateWebMAnimator = false;
         currentHandlingNode = null;
         // Clearing the last id makes the next detected id count as a change, even when it is the
         // same id.
         lastHandlingContentId = null;

         if (currentHandlingQmdPlayer != null) {
             currentHandlingQmdPlayer.pause();
             currentHandlingQmdPlayer.rewind();
             currentHandlingQmdPlayer = null;
         }
         // The QMD node is detached from whatever parent it has, which can be a node other than
         // objectNode's original child.
         if (currentHandlingQmdNode != null) {
             currentHandlingQmdNode.removeFromParent();
             currentHandlingQmdNode = null;
         }
         currentHandlingQmd = null;
         shouldInitiateQmdAnimator = false;
         qmdLoadStartDate = null;

         // A released MediaPlayer cannot be reused, so the reference is cleared.
         if (audioPlayer != null) {
             audioPlayer.stop();
             audioPlayer.release();
             audioPlayer = null;
         }
         numberOfLoopedTimesOfAudioPlayer = 0;
     }

    public void shutdown() {
        releaseContent();
        detectionEffectHandler.shutdown();
	 }
    
    public Quad getBackgroundQuad() {
        // Created on the first call and attached to screenNode, scaled by 300 and moved 0.1 along
        // -z. Depth testing is off, so it draws whatever the depth buffer holds.
        if (backgroundQuad == null) {
            backgroundQuad = new Quad(new Color(0, 0, 0, 0));
            backgroundQuad.scale(300.0);
            backgroundQuad.translate(0, 0, -1 * 0.1);

            StandardRenderSetting setting = StandardRenderSetting.createStandardSetting();
            setting.setDepthTestEnabled(false);
            backgroundQuad.setSetting(setting);

            screenNode.addElement(backgroundQuad);
        }
        return backgroundQuad;
    }
    
    public void setBackgroundQuadAlpha(float alpha) {
        // Alpha 0 to 1 maps to 0 to 255 by truncation; for example, 0.5 gives 127.
        getBackgroundQuad().setColor(new Color(0, 0, 0, (int)(alpha * 255)));
    }
    
    // How long to wait before releasing current content
    public void setupAndStartContentReleaseTimer() {
    	Logs.log("Starting content release timer.");
        // The Timer runs releaseContent on its own background thread after 3000 ms.
        contentReleaseTimer = new Timer();
        contentReleaseTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				Logs.log("Released content.");
				releaseContent();	
			}
		}, CONTENT_RELEASE_DURATION * 1000L);
    }
    
    public void cancelContentReleaseTimer() {
        // Expects a pending timer; handleARView calls this only when the field is non-null.
        contentReleaseTimer.cancel();
        contentReleaseTimer = null;
    }
    
    public void handleTap() {
		// In screen mode with content, a tap shows the movie controls, the camera button if photos
		// are allowed, and restarts the UI hide timer. Viewer mode also shows the top bar. View
		// animations are posted to the UI thread.
		if (currentHandlingNode != null && arMode == ARMode.Screen) {
	    	if (currentHandlingWebMAnimator != null) {
	    		delegate.animatePlayerControlHides(false);
	            delegate.getPlayerControlView().setUpAndStartPlayerControlHideTimer();
	        }
	    	if (shouldShowCameraButton(currentHandlingContentId)) {
	    		delegate.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
				    	Util.animateView(delegate.getCameraButton(), ARActivity.ASC_UI_ANIMATION_DURATION, false);						
					}
				});
	    	}
	    	delegate.setUpAndStartUiHideTimer();
	    }
	    if (delegate.getViewType() == ARViewType.Viewer) {
	    	delegate.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
			    	Util.animateView(delegate.getTopBarView(), ARActivity.ASC_UI_ANIMATION_DURATION, false);
				}
			});	    	
	    	delegate.setUpAndStartUiHideTimer();
	    }
    }
    
    public void handlePan(Vector2 swipe) {
        // Only viewer-mode CG rotates.
        if (delegate.getViewType() != ARViewType.Viewer || !(application.getContent(currentHandlingContentId).getObject() instanceof CG)) {
            return;
        }
        
        // The angle in degrees is half the swipe length; for example, a swipe of (6, 8) has length
        // 10 and rotates 5 degrees.
        double angle = 0.5 * Math.sqrt(swipe.x * swipe.x + swipe.y * swipe.y);
        // A zero swipe returns here, before getPanRotationAxis would have to normalize a zero
        // vector.
        if (angle == 0) {
            return;
        }
        Vector3 axisInCameraSpace = getPanRotationAxis(swipe);
        // The on-screen axis is turned into screenNode's local space through the transpose of that
        // node's rotation part.
        Vector3 axisInMarkerSpace = getMarkerRotationAxis(screenNode.getTransformation(), axisInCameraSpace);

        // With the center at the origin both translations are identity, so the net effect is a
        // rotation about the flick node's origin.
        Vector3 center = new Vector3(0, 0, 0);
        Vector3 invertedCenter = new Vector3(-center.x, -center.y, -center.z);
        Matrix4x4 centerTranslation = Matrix4x4.getTranslation3(center);
        Matrix4x4 centerInvertedTranslation = Matrix4x4.getTranslation3(invertedCenter);

        double radianAngle = angle * Math.PI / 180.0;
        Matrix4x4 rotation = null;
        try {
            rotation = Matrix4x4.getRotation3(radianAngle, axisInMarkerSpace);
        } catch (IllegalDirectionVectorException e) {
            throw new Error(e);
        }

        flickNode.transform(centerTranslation);
        flickNode.transform(rotation);
        flickNode.transform(centerInvertedTranslation);

    	Logs.log("handle pan");
    }
    
    public Vector3 getPanRotationAxis(Vector2 swipe2D) {
    	// Technique: In order to get the angle of the on screen coordinates,
    	// we simply need to apply the angle of the camera view frustum's x and y axis.

    	Vector2 normalizedSwipe;
    	try {
    		normalizedSwipe = swipe2D.normalize();
    	} catch (ZeroVectorException e) {
    		throw new Error(e);
    	}

    	// Rotating the swipe by a quarter turn gives a vector perpendicular to it, so a horizontal
    	// swipe yields a vertical rotation axis.
    	Vector2 mutatedVec = Matrix2x2.getRotation(- Math.PI / 2).multiply(normalizedSwipe);
    	Matrix4x4 projection = arView.getProjection();

    	Matrix2x2 magnifyMatrix;
        // The projection's upper 2x2 block scales the axis by the view frustum. Landscape negates
        // the second column and portrait negates the first; any other orientation uses the
        // portrait form.
        switch (Orientation.getOrientation(delegate)) {
            case LandscapeRight:
            case LandscapeLeft:
                magnifyMatrix = new Matrix2x2(
                        projection.e11, -projection.e12,
                        projection.e21, -projection.e22
                );
                break;
            case Portrait:
            case PortraitUpsideDown:
                magnifyMatrix = new Matrix2x2(
                        -projection.e11, projection.e12,
                        -projection.e21, projection.e22
                );
                break;
            default:
                magnifyMatrix = new Matrix2x2(
                        -projection.e11, projection.e12,
                        -projection.e21, projection.e22
                );
                break;
        }

        Vector2 resultVec;
        try {
        	resultVec = magnifyMatrix.multiply(mutatedVec).normalize();
        } catch (ZeroVectorException e) {
        	throw new Error(e);
        }
        return new Vector3(resultVec.x, resultVec.y, 0);
    }
    
    public Vector3 getMarkerRotationAxis(Matrix4x4 mat, Vector3 cameraSpaceAxis) {
    	// Uses the transpose of the 3x3 part as its inverse, which holds for a pure rotation; the
    	// result is normalized back to unit length.
    	Matrix3x3 mat3 = mat.extract3x3();
    	Matrix3x3 inverseMat3 = mat3.transpose();
    	try {
    		return inverseMat3.multiply(cameraSpaceAxis).normalize();
    	} catch (ZeroVectorException e) {
    		throw new Error(e);
    	}
    }
    
    // Called every frame so that screen orientation changes are reflected.
	public Matrix4x4 getScreenMatrix() {
		// Composes the camera-device-to-normalized-camera transform with the view-to-frustum
		// mapping at distance 100.
		Matrix4x4 videoImageTransformation = Matrix4x4.getTransformation3(arView.getVideoStream().getCameraProperty().getCameraDeviceCoordsToNormalizedCameraCoords());
		Vector2 surfaceViewSize = new Vector2(arView.getWidth(), arView.getHeight());
		Orientation.ScreenOrientation orientation = Orientation.getOrientation(delegate);
		Matrix4x4 videoImageToViewFrustum = Layouts.uiViewToCameraFrustum(surfaceViewSize, orientation, new Vector2(cameraProperty.getWidth(), cameraProperty.getHeight()), (float)cameraProperty.getFovY(), 100.0f);
		
		Matrix4x4 screenMatrix = videoImageTransformation.multiply(videoImageToViewFrustum);
		// Moves the origin to the view center; for example, a 1080 by 1920 view translates by
		// (540, 960, 0).
		Vector3 viewSideCorner = new Vector3(arView.getWidth() / 2.0, arView.getHeight() / 2.0, 0);
		Matrix4x4 translation = Matrix4x4.getTranslation3(viewSideCorner);
		screenMatrix = screenMatrix.multiply(translation);

		Rect2 surfaceViewFrame;
        switch (Orientation.getOrientation(delegate)) {
            case LandscapeRight:
            case LandscapeLeft:
                surfaceViewFrame = new Rect2(new Vector2(arView.getLeft(), arView.getTop()), new Vector2(arView.getWidth(), arView.getWidth()));
                break;
            case Portrait:
            case PortraitUpsideDown:
                surfaceViewFrame = new Rect2(new Vector2(arView.getLeft(), arView.getTop()), new Vector2(arView.getWidth(), arView.getHeight()));
                break;
            default:
                surfaceViewFrame = new Rect2(new Vector2(arView.getLeft(), arView.getTop()), new Vector2(arView.getWidth(), arView.getHeight()));
                break;
        }
		
		// A unit square is fitted and centered in the view frame, and its size sets the scale
		// below.
		Rect2 frame = Layouts.sizeFitRectCenter(new Vector2(1, 1), surfaceViewFrame);

		// Only the x size is used for all three axes, with y and z negated, so the scale is
		// uniform in magnitude.
		Matrix4x4 scale = Matrix4x4.getScaling3(new Vector3(frame.getSize().x, - frame.getSize().x, - frame.getSize().x));
		screenMatrix = screenMatrix.multiply(scale);
		
		return screenMatrix;
	}
	
    @Override
    public void didLoop(Player player) {
    	Logs.log("QCGPlayer did loop");
    	if (player instanceof WebMPlayer) {
    		return;
    	} else if (player instanceof ManualPlayer) {
    		Content content = ApplicationManager.getDefaultManager().getApplication().getContent(currentHandlingContentId);
    		if (content.getObject() instanceof CG) {
    			CG cg = (CG) content.getObject();
    			if (cg.isSoundSynchronized() && audioPlayer != null) {
    				Logs.log("Resetting sound.");
    				audioPlayer.pause();
    				audioPlayer.seekTo(0);
    				audioPlayer.start();
    			}
    		}
    	}
    }
  
	@Override
	public void didFinishPlaying(Player player) {
		Logs.log("QCGPlayer did finish playing.");
		if (player instanceof WebMPlayer) {
			delegate.getPlayerControlView().handlePlayerFinishPlaying();
			
			if (ApplicationManager.getDefaultManager().getApplication().getContent(currentHandlingContentId).getObject() instanceof Movie
					&& ((Movie) ApplicationManager.getDefaultManager().getApplication().getContent(currentHandlingContentId).getObject()).getUrl() != null) {
				delegate.showBrowserView(currentHandlingContentId);
			}
		} else if (player instanceof ManualPlayer) {
			Content content = ApplicationManager.getDefaultManager().getApplication().getContent(currentHandlingContentId);
			if (content.getObject() instanceof CG) {
                CG cg = (CG) content.getObject();
                if (!cg.isAnimationIndexSpecified()) {
                    // For example, with 3 animations, finishing index 1 loads index 2; finishing
                    // index 2 stops, because 3 is not less than 3.
                    int nextAnimationIndex = currentHandlingQmdNode.getAnimationIndex() + 1;
                    if (currentHandlingQmd.getNumberOfAnimations() > nextAnimationIndex) {

                        Node parent = currentHandlingQmdNode.getParent();
                        currentHandlingQmdNode.removeFromParent();

                        currentHandlingQmdNode = currentHandlingQmd.createNode(nextAnimationIndex);
                        currentHandlingQmdPlayer = currentHandlingQmdNode.getPlayer();
                        currentHandlingQmdPlayer.setNumberOfLoops(0);
                        currentHandlingQmdPlayer.setDelegate(this);

                        parent.addChild(currentHandlingQmdNode);

                        currentHandlingQmdPlayer.play();
                    }
                }
            }
		}
	}
	
	/**
    * Handle CG sound looping.
    */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// Synchronized sound is restarted by didLoop, so this returns. Otherwise the sound replays
		// until the count reaches the loop time, where -1 means no limit. With a loop time of 2,
		// it replays after the first and second completions and stops after the third.
		Logs.log("AudioPlayer did finish playing successfully.");
		Content content = ApplicationManager.getDefaultManager().getApplication().getContent(currentHandlingContentId);
		if (content.getObject() instanceof CG) {
			CG cg = (CG) content.getObject();
			if (cg.isSoundSynchronized()) {
				return;
			}
			if (cg.getSoundLoopTime() != -1 && cg.getSoundLoopTime() <= numberOfLoopedTimesOfAudioPlayer) {
				return;
			}
			
			audioPlayer.pause();
			audioPlayer.seekTo(0);
			audioPlayer.start();
			numberOfLoopedTimesOfAudioPlayer++;
		}
	}

    public void onPause() {
        // Pauses the movie and the sound; the QMD player is not paused here.
        if (currentHandlingWebMAnimator != null) {
        	currentHandlingWebMAnimator.getPlayer().pause();
   		}
   		if (audioPlayer != null) {
   			audioPlayer.pause();
   		}
    }
    
    public void rewind() {
    	// Returns the movie to its start and leaves it paused.
    	if (currentHandlingWebMAnimator != null) {
    		currentHandlingWebMAnimator.getPlayer().rewind();
    		currentHandlingWebMAnimator.getPlayer().pause();
    	}
    }
    
	public void setUpObjectNode(String objectId, ARViewType viewType) {
		// Expects objectId to be present in objectsDictionary; handleProcess checks this before
		// calling.
		String targetFilePath = objectsDictionary.get(objectId);
		Logs.log("Loading object for contentId: %s", objectId);
		Logs.log("File path for resource: %s", Util.getLastPathComponent(targetFilePath));

		Content content = application.getContent(objectId);

		if (content.getObject() instanceof Movie) {
			// WebM
            WebM webM = new WebM(targetFilePath);
            WebMTextureAnimator animator = webM.createTextureAnimator();
            animator.setSupportingAlpha(false);
            // Loops and alpha support are set on the animator before its texture goes into the
            // quad.
            animator.getPlayer().setNumberOfLoops(0);

            Quad quad = new Quad(animator.getTexture());

            currentHandlingWebMAnimator = animator;

            // An identity matrix means no placement was given, so the quad is scaled to the video
            // aspect; the matrix is then applied to the node either way.
            if (CUOSDKUtil.isIdentity(((Movie) content.getObject()).getMatrix())) {
                CUOSDKUtil.scaleWebMToOriginalAspect(animator, quad);
            }

            Node node = new Node(quad);
            node.setTransformation(((Movie) content.getObject()).getMatrix());

            currentHandlingNode = node;

            objectNode.addChild(currentHandlingNode);

            shouldInitiateWebMAnimator = true;

        } else if (content.getObject() instanceof CG) {
			// QMD
			CG cg = (CG) content.getObject();
            // The whole QMD file is read into memory and parsed. A node is created for the
            // configured animation index, and the loop count comes from the CG only when an index
            // is specified.
            byte[] qmdData = Util.loadBytes(targetFilePath);
            currentHandlingQmd = new QMD(qmdData);
            currentHandlingQmdNode = currentHandlingQmd.createNode(cg.getAnimationIndex());
            currentHandlingQmdPlayer = currentHandlingQmdNode.getPlayer();
            if(cg.isAnimationIndexSpecified()) {
                currentHandlingQmdPlayer.setNumberOfLoops(cg.getCgLoopTime());
            } else{ // play all animation
                currentHandlingQmdPlayer.setNumberOfLoops(0);
            }
            currentHandlingQmdPlayer.setDelegate(this);

            Node node = new Node(currentHandlingQmdNode);

			// Normal mode uses the marker placement matrix; viewer mode uses the screen matrix.
			switch(viewType) {
				case Normal:
					node.setTransformation(((CG) content.getObject()).getMatrix());
					break;
				case Viewer:
					node.setTransformation(((CG) content.getObject()).getScreenMatrix());
					break;                    
			}

            currentHandlingNode = node;
            objectNode.addChild(currentHandlingNode);

            // Playback is armed but not started; handleProcess starts it after the flash and a
            // one-second delay.
            shouldInitiateQmdAnimator = true;

            if (cg.getSoundResourceId() != null) {
                Resource soundResource = application.getResource(cg.getSoundResourceId());

                // The sound file is looked up in the content's object folder under the last path
                // component of the resource's file name; if the file is missing, the CG plays with
                // no sound.
                String resourceFilePath = ObjectResourceLoader.getPathForObject(content.getContentId(), Util.getLastPathComponent(soundResource.getFileName()));
                File soundFile = new File(resourceFilePath);
                if  (soundFile.exists()) {
                    try {
                        FileInputStream fis = new FileInputStream(soundFile);
                        audioPlayer = new MediaPlayer();
                        audioPlayer.setDataSource(fis.getFD());
                        // MediaPlayer permits closing the descriptor once setDataSource returns.
                        // prepare runs synchronously, and completions go to onCompletion.
                        fis.close();
                        audioPlayer.prepare();
                        audioPlayer.setOnCompletionListener(this);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A player without its sound is dropped, so the CG plays without audio.
                        if (audioPlayer != null) audioPlayer.release();
                        audioPlayer = null;
                    }
                }
                numberOfLoopedTimesOfAudioPlayer = 0;
            }

        } else if (content.getObject() instanceof Mail || content.getObject() instanceof URL || content.getObject() instanceof URLScheme || content.getObject() instanceof SlideShow) {
            // Mail, URL, URLScheme, and SlideShow.
            Logs.log("Setting object for contentId: %s", content.getContentId());
            // Other types get an empty node, so currentHandlingNode is non-null and the release
            // timer logic in handleARView still applies.
            currentHandlingNode = new Node();
            objectNode.addChild(currentHandlingNode);
        } else {
            Logs.log("Error: Invalid content type: %s", content.getObject());
        }
	}
	
	public void resetObjectNode() {
        // Removes every child, then replaces objectNode with a new empty node under the same
        // parent, so it stays under the marker or the flick node, wherever it was. Any transform
        // or scale on the old node is dropped, and objectNode must have a parent.
        Logs.log("Reset object node.");

		 while ((objectNode.getChildren().size() > 0)) {
			 objectNode.removeChild(0);
		 }
		 
		 Node parent = objectNode.getParent();
		 parent.removeChild(objectNode);
		 objectNode = new Node();
		 parent.addChild(objectNode);
	 }
	
	
	// Getters & Setters
	
	public String getCurrentHandlingContentId() {
		return currentHandlingContentId;
	}
	
	public void setMarkersDictionary(Map<FeaturePointsEngine.Target, String> markersDictionary) {
		this.markersDictionary = markersDictionary;
	}
	
	public void setObjectsDictionary(Map<String, String> objectsDictionary) {
		this.objectsDictionary = objectsDictionary;
	}

	public ARMode getArMode() {
		return arMode;
	}
	
	public void setARMode(ARMode mode) {
		arMode = mode;
	}

	public float getObjectScale() {
		return objectScale;
	}

	public void handlePinch(float scale) {
		// Stores the absolute pinch scale, which handleProcess applies to viewer CG on the next
		// frame.
		objectScale = scale;
	}

	public Node getObjectNode() {
        return objectNode;
    }

	public Node getMarkerNode() {
		return markerNode;
	}


}
