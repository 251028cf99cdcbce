/*
 * Runs the AR camera screen. It builds a camera-backed ARView, passes each frame through a
 * feature-point engine and a filter adjuster, and hands the detected results to an ARViewHandler,
 * which owns the marker, object and screen state. In Normal mode content is chosen by date through
 * updateCurrentDate; in Viewer mode a single content is chosen through updateCurrentContent. Both
 * rebuild the setupper and the handler that the frame delegate, gestures, dialogs and lifecycle
 * methods then share. onResume calls startup, which either loads the channel's config file, whose
 * delegate later calls updateCurrentDate, or calls it directly. Bars, the camera button and the
 * player controls are animated in and out, with a Timer that hides them automatically.
 */
package com.pelnetia.connect.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnetia.connect.R;
import com.pelnetia.connect.components.DownloadProgressView;
import com.pelnetia.connect.components.PhotoPreviewView;
import com.pelnetia.connect.components.PlayerControlView;
import com.pelnetia.connect.config.parser.CG;
import com.pelnetia.connect.config.parser.Channel;
import com.pelnetia.connect.config.parser.Content;
import com.pelnetia.connect.config.parser.Mail;
import com.pelnetia.connect.config.parser.Movie;
import com.pelnetia.connect.core.ARViewDataLoader;
import com.pelnetia.connect.core.ARViewHandler;
import com.pelnetia.connect.core.ARViewSetUpper;
import com.pelnetia.connect.core.ApplicationManager;
import com.pelnetia.connect.core.ChannelThumbnailLoader;
import com.pelnetia.connect.core.ConfigLoader;
import com.pelnetia.connect.core.Logs;
import com.pelnetia.connect.core.Util;
import com.pelnetia.connect.tbk.Nodes;
import com.pelnetia.connect.util.ErrorObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.torrerix.ar.ARView;
import jp.torrerix.ar.CameraVideoStream;
import jp.torrerix.ar.FeaturePointsEngine;
import jp.torrerix.ar.Filter;
import jp.torrerix.ar.FilterFactory;
import jp.torrerix.ar.Image;
import jp.torrerix.ar.VideoStream;
import jp.torrerix.ar.ViewDependentFilter;
import jp.torrerix.math.Vector2;

/**
 * Implements PhotoPreviewView.Delegate so that closing a photo preview is forwarded to the current
 * handler.
 */
public class ARActivity extends Activity implements PhotoPreviewView.Delegate {
    /**
     * Request code for CalendarActivity; onActivityResult acts only when both this code and
     * RESULT_OK match.
     */
    final private int requestCode = 100;

    /**
     * Counts rendered preview frames and is never reset. Because the check post-increments, the
     * values 0 and 1 pass the test and the loading view is hidden from the third frame on, when
     * the value 2 is greater than 1.
     */
    private int loadingViewCounter = 0;
    /**
     * onResume resets this to 0. In Normal mode the first 50 frames after a resume (values 0 to
     * 49) are ignored before the handler sees any result.
     */
    private int safeVideoStreamCounter = 0;

    // UI hide config
    public static final int ASC_UI_HIDE_WAIT_TIME_LANDSCAPE = 3;
    /**
     * Seconds before the UI hides itself; getUiHideWaitTime picks one of these two and
     * setUpAndStartUiHideTimer multiplies it by 1000 for the Timer, so landscape waits 3000 ms and
     * portrait 10000 ms.
     */
    public static final int ASC_UI_HIDE_WAIT_TIME_PORTRAIT = 10;
    /**
     * Duration passed to every Util.animateView call in this activity.
     */
    public static final int ASC_UI_ANIMATION_DURATION = 1;
    /**
     * Replaced by setUpAndStartUiHideTimer each time it runs; updateCurrentDate and
     * beforeSegueActivity cancel it when they return the UI to its initial state.
     */
    private Timer uiHideTimer;

    // UI
    private View topBarView;
    private View blockView;

    private TextView currentTitleLabel;
    private ImageView currentThumbnailImageView;

    // 現在選択されているデータ
    private Date currentDate;
    /**
     * Fixed in onCreate from the IS_NORMAL_KEY extra and never changed afterwards; it selects the
     * date-driven or single-content flow in startup, updateCurrentDate, back handling and
     * beforeSegueActivity.
     */
    private ARViewType viewType;
    /**
     * Set only in Viewer mode, from the "contentId" extra; startup and updateCurrentContent look
     * the content up by it.
     */
    private String currentContentId;
    /**
     * Passed to the PhotoPreviewView constructor, so setContentIdRelatedToCurrentPhoto must be
     * called before addPhotoPreviewView.
     */
    private String contentIdRelatedToCurrentPhoto;

    // タップ
    private boolean enableFling;
    /**
     * Both flags start false. startup turns on fling (day paging) only for Normal and scroll
     * (panning) only for Viewer, and nothing turns either of them off.
     */
    private boolean enableScroll;

    // AR view
    private ARView<List<FeaturePointsEngine.Result>> arView;
    /**
     * Recreated from the rear camera in every startup; initializeEngine reads its camera property,
     * so it must exist before the engine is built.
     */
    private VideoStream videoStream;

    // メイン画面上にあるView
    private ViewGroup viewsContainer;
    private View cameraViewLoadingView;
    private View flashView;
    private DownloadProgressView markerDownloadProgressView;
    private DownloadProgressView objectDownloadProgressView;
    private PlayerControlView playerControlView;
    private PhotoPreviewView photoPreviewView;
    private View noContentsView;

    // ボタン
    private TextView currentDateLabel;
    private ImageButton backButton;
    private ImageButton prevDayButton;
    private ImageButton nextDayButton;
    private ImageButton calendarButton;
    private ImageButton contentsListButton;
    private ImageButton settingsButton;
    private ImageButton cameraButton;
    private TextView downloadingLabel;

    // 本番AR用子エンジン
    private ARViewDataLoader dataLoader;
    /**
     * Null until updateCurrentDate finds contents or updateCurrentContent runs, which is why most
     * callers check it for null first. It is always assigned together with setupper.
     */
    private ARViewHandler handler;
    private ARViewSetUpper setupper;

    // AR用コアエンジン
    private FeaturePointsEngine engine;
    /**
     * Both are null until initializeEngine runs. While the engine is null the frame delegate
     * returns null results instead of detecting.
     */
    private FeaturePointsEngine.Adjuster adjuster;

    // Gesture検出用
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleGestureDetector;

    /**
     * ARActivityのタイプ
     */
    public enum ARViewType {
        Normal,
        Viewer
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ar);

        // The selected channel is used without a null check, so it must be set before this
        // activity starts.
        Channel currentSelectedChannel = ApplicationManager.getDefaultManager().getCurrentSelectedChannel();
        currentThumbnailImageView = (ImageView) findViewById(R.id.ar_current_channel_thumbnail);
        currentTitleLabel = (TextView) findViewById(R.id.ar_current_channel_title);

        // BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded,
        // which leaves the thumbnail empty.
        currentThumbnailImageView.setImageBitmap(BitmapFactory.decodeFile(ChannelThumbnailLoader.getPath(currentSelectedChannel)));
        currentTitleLabel.setText(currentSelectedChannel.getTitle());

        Logs.log("ARActivity#onCreate");
        gestureDetector = new GestureDetector(this, gestureListener);
        scaleGestureDetector = new ScaleGestureDetector(this, scaleGestureListener);

        topBarView = findViewById(R.id.ar_top_bar);
        bottomBarView = findViewById(R.id.ar_bottom_bar);

        // When the extra is absent the default true selects Normal.
        this.viewType = this.getIntent().getBooleanExtra(ARActivity.IS_NORMAL_KEY, true) ? ARViewType.Normal : ARViewType.Viewer;
        if (this.viewType == ARViewType.Viewer) {
            this.currentContentId = this.getIntent().getStringExtra("contentId");
        }

        viewsContainer = (ViewGroup) findViewById(R.id.ar_container);
        this.noContentsView = findViewById(R.id.ar_no_content_view);

        // Create ARView and add it to its container
        arView = new ARView<List<FeaturePointsEngine.Result>>(this);
        ((ViewGroup) findViewById(R.id.ar_ar_container)).addView(arView);

        // These must run after viewsContainer is looked up, because the download progress and
        // player control views are added to it.
        this.addCameraViewLoadingView();
        this.addFlashView();
        this.addDownloadProgressView();
        this.addPlayerControlView();
        this.addBlockView();

        backButton = (ImageButton) findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only Normal mode clears the selected channel on the way out; Viewer mode leaves
                // it for the screen below.
                if (viewType == ARViewType.Normal) {
                    Logs.log("Resetting current selected channel to nil.");
                    ApplicationManager.getDefaultManager().setCurrentSelectedChannel(null);
                }
                ARActivity.this.finish();
            }
        });


        prevDayButton = (ImageButton) findViewById(R.id.ar_previous_day_button);
        prevDayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Until the config is loaded there is no date to move from.
                if (currentDate == null) return;
                Calendar cal = Calendar.getInstance();
                cal.setTime(currentDate);
                // Calendar.add carries into month and year, so going back from January 1 lands on
                // December 31 of the previous year.
                cal.add(Calendar.DAY_OF_YEAR, -1);
                currentDate = cal.getTime();
                ARActivity.this.updateCurrentDate(currentDate);
            }
        });

        nextDayButton = (ImageButton) findViewById(R.id.ar_next_day_button);
        nextDayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same guard as the previous-day button: there is no date to step from until the
                // config has loaded.
                if (currentDate == null) return;
                Calendar cal = Calendar.getInstance();
                cal.setTime(currentDate);
                cal.add(Calendar.DAY_OF_YEAR, 1);
                currentDate = cal.getTime();
                ARActivity.this.updateCurrentDate(currentDate);
            }
        });
        currentDateLabel = (TextView) findViewById(R.id.ar_current_date_label);

        calendarButton = (ImageButton) findViewById(R.id.ar_calender_button);
        calendarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ARActivity.this, CalendarActivity.class);
                // The chosen date comes back in onActivityResult; the startActivityForResult
                // override runs beforeSegueActivity first.
                startActivityForResult(intent, requestCode);
            }
        });

        contentsListButton = (ImageButton) findViewById(R.id.ar_contentlist_button);
        contentsListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ARActivity.this, ContentsListActivity.class);
                // Goes through the overridden startActivity, so the current AR content is rewound
                // or released before leaving.
                startActivity(intent);
            }
        });

        settingsButton = (ImageButton) findViewById(R.id.ar_setting_button);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ARActivity.this, SettingsActivity.class);
                startActivity(intent);
            }
        });

        cameraButton = (ImageButton) findViewById(R.id.ar_camera_button);
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logs.log("On click camera button");
                handler.captureImage();
            }
        });

        downloadingLabel = (TextView) findViewById(R.id.ar_downloading_label);
        // From here on didRenderPreview sets this label's visibility on every frame.
        downloadingLabel.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onResume() {
        Logs.log("ON RESUME");
        super.onResume();

        // Set before startup because startup and the config loading it triggers go through the
        // manager.
        ApplicationManager.getDefaultManager().setContext(getApplicationContext());
        this.startup();

        if (Util.shouldShowSetDateAlert()) showSetDateAlert();

        safeVideoStreamCounter = 0;

        arView.onResume();
        if (arView.getVideoStream() != null) arView.getVideoStream().start();

        if (ApplicationManager.getDefaultManager().shouldRetrieveConfigFile(ApplicationManager.getDefaultManager().getCurrentSelectedChannel())) {
            Logs.log("Downloading config file..");
            ApplicationManager.getDefaultManager().loadConfigSettings(ApplicationManager.getDefaultManager().getCurrentSelectedChannel(), configLoaderDelegate);
        }
    }

    @Override
    protected void onPause() {
        Logs.log("ON PAUSE");

        if (handler != null) handler.onPause();

        if (arView.getVideoStream() != null) {
            arView.getVideoStream().stop();
        }
        arView.onPause();

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        Logs.log("ON DESTROY");

        // Stops the handler and stream and detaches the frame delegate before the activity is
        // destroyed.
        shutdown();
        super.onDestroy();
    }

    public void startup() {
        // Puts the overlays back in their starting state; the loading view stays up until
        // didRenderPreview hides it.
        cameraViewLoadingView.setVisibility(View.VISIBLE);
        flashView.setVisibility(View.INVISIBLE);
        cameraButton.setVisibility(View.INVISIBLE);
        playerControlView.setVisibility(View.INVISIBLE);
        blockView.setVisibility(View.INVISIBLE);

        // isCameraAvailable always returns true here, so a rear-camera stream is always requested;
        // any failure is rethrown unchecked and propagates out of onResume.
        if (this.isCameraAvailable()) {
            try {
                videoStream = CameraVideoStream.createRearCameraVideoStream(this);
            } catch (Exception e) {
                throw new RuntimeException(e); // ここではUnrecoverable Exception
            }
        }

        arView.setVideoStream(videoStream);
        arView.setDelegate(arViewDelegate);
        arView.setCaptureSoundEnabled(true);

        // Viewer mode restyles the top bar, hides all date navigation and the channel header, and
        // shows the content title instead.
        switch (this.viewType) {
            case Normal:
                this.enableFling = true;
                break;
            case Viewer:
                this.topBarView.setBackgroundResource(R.drawable.common_bar_header);
                this.backButton.setImageResource(R.drawable.common_bar_back_button);

                ViewGroup.MarginLayoutParams backButtonParams = (ViewGroup.MarginLayoutParams) this.backButton.getLayoutParams();

                int density = getResources().getDisplayMetrics().densityDpi;
                // Converts a 10 dp left margin to pixels with integer arithmetic: 480 dpi gives 30
                // px, while 213 dpi gives 2130 / 160 = 13 px with the fraction dropped.
                backButtonParams.setMargins(density * 10 / 160, 0, 0, 0);
                this.backButton.setLayoutParams(backButtonParams);

                this.prevDayButton.setVisibility(View.GONE);
                this.nextDayButton.setVisibility(View.GONE);
                this.bottomBarView.setVisibility(View.GONE);
                this.currentDateLabel.setVisibility(View.GONE);

                this.currentThumbnailImageView.setVisibility(View.GONE);
                this.currentTitleLabel.setVisibility(View.GONE);

                TextView currentContentTitleLabel = (TextView) findViewById(R.id.ar_current_content_title);
                // The content must exist for currentContentId; a null lookup would throw here.
                currentContentTitleLabel.setText(ApplicationManager.getDefaultManager().getApplication().getContent(currentContentId).getTitle());
                currentContentTitleLabel.setVisibility(View.VISIBLE);

                this.enableScroll = true;
                break;
        }

        // Start retrieving config file..
        if (ApplicationManager.getDefaultManager().shouldRetrieveConfigFile(ApplicationManager.getDefaultManager().getCurrentSelectedChannel())) {
            Logs.log("Downloading config file..");
            ApplicationManager.getDefaultManager().loadConfigSettings(ApplicationManager.getDefaultManager().getCurrentSelectedChannel(), configLoaderDelegate);
        } else {
            Logs.log("update current date");
            // A config that is already current goes straight to content setup; otherwise
            // configLoaderDelegate.didFinishParsing calls updateCurrentDate once the download has
            // been parsed.
            updateCurrentDate();
        }
    }

    public void shutdown() {
        // Detaching the delegate afterwards stops further frame, render and capture callbacks from
        // reaching this activity.
        if (handler != null) handler.shutdown();

        if (arView.getVideoStream() != null) {
            arView.getVideoStream().stop();
        }
        arView.setDelegate(null);
    }

    /**
     * Frame pipeline: createProcessingResultForImage detects and smooths targets, didRenderPreview
     * passes the result to the handler and drives the overlays, and didCaptureImage saves the
     * photos the ARView captures.
     */
    private ARView.SimpleDelegate<List<FeaturePointsEngine.Result>> arViewDelegate = new ARView.SimpleDelegate<List<FeaturePointsEngine.Result>>() {
        @Override
        public List<FeaturePointsEngine.Result> createProcessingResultForImage(ARView<List<FeaturePointsEngine.Result>> view, Image image) {
            // Frames that arrive before initializeEngine get a null result, which is passed on to
            // the handler unchanged.
            if (engine != null) {
                List<FeaturePointsEngine.Result> results = engine.detectTargets(image);
                // The adjuster is created together with the engine, so it is non-null whenever the
                // engine is.
                return ARActivity.this.adjuster.adjustResults(results);
            } else {
                return null;
            }
        }

        @Override
        public void didRenderPreview(ARView<List<FeaturePointsEngine.Result>> view, List<FeaturePointsEngine.Result> result) {
            if (loadingViewCounter++ > 1) {
                ARActivity.this.cameraViewLoadingView.setVisibility(View.INVISIBLE);
            }

            // The && short-circuits, so the counter advances only in Normal mode; Viewer frames
            // are never skipped.
            if (getViewType() != ARViewType.Viewer && safeVideoStreamCounter++ < 50) {
                Logs.log("Ignoring videoStream because it might be from the previous view...");
                return;
            }

            if (handler != null) {
                handler.handleARView(result);
            }

            // setupper is assigned whenever handler is, so it is non-null here. Outside Marker
            // mode the downloading label is always hidden.
            if (handler != null && handler.getArMode() == ARViewHandler.ARMode.Marker) {
                // These branches only log changes in visibility; the setVisibility call after them
                // applies the state on every frame.
                if (ARActivity.this.downloadingLabel.getVisibility() != View.VISIBLE &&
                        ARActivity.this.setupper.isDownloading()) {
                    Logs.log("show downloading label");
                } else if (ARActivity.this.downloadingLabel.getVisibility() == View.VISIBLE &&
                        !ARActivity.this.setupper.isDownloading()) {
                    Logs.log("hide downloading label");
                }

                ARActivity.this.downloadingLabel.setVisibility(setupper.isDownloading() ? View.VISIBLE : View.INVISIBLE);
            } else {
                downloadingLabel.setVisibility(View.INVISIBLE);
            }

            downloadingLabel.invalidate();
        }

        @Override
        public void didCaptureImage(ARView<List<FeaturePointsEngine.Result>> view, Bitmap image) {
            Logs.log("didCaptureImage");

            // In this debug mode nothing is written to storage, and the handler is told the save
            // succeeded.
            if (Util.isDebugMode(Util.DebugPoint.Do_not_save_photo_to_album)) {
                // デバッグモードで写真を保存しないとき
                Logs.log("Debug Mode: Will not be saved to photo album.");
                ARActivity.this.didFinishSavingImage(image, true);

            } else {
                // 保存用ファイル作成
                String fileName = System.currentTimeMillis() + ".jpg";
                String folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath() + "/AsahiConnect";
                File outFile = new File(folder + "/" + fileName);

                FileOutputStream fos = null;
                boolean success = false;

                try {
                    // The result of mkdirs is ignored; if the folder cannot be created, the
                    // FileOutputStream constructor fails with an IOException and success stays
                    // false.
                    outFile.getParentFile().mkdirs();

                    fos = new FileOutputStream(outFile);
                    // JPEG at quality 100, flushed before the file is registered.
                    image.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.flush();

                    // Registers the file path and type with MediaStore through the raw "_data" and
                    // "mime_type" columns so that gallery apps list the photo.
                    ContentValues values = new ContentValues();
                    ContentResolver contentResolver = ARActivity.this.getContentResolver();
                    values.put("mime_type", "image/jpeg");
                    values.put("_data", outFile.getAbsolutePath());
                    contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                    success = true;

                } catch (IOException e) {
                    Logs.log("Error:%s", e.getMessage());
                } finally {
                    // If close fails, the handler is told the save failed and the method returns
                    // early, so it is notified only once rather than also through the final call
                    // below.
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException e) {
                            Logs.log("IOException");
                            ARActivity.this.didFinishSavingImage(image, false);
                            return;
                        }
                    }
                }

                ARActivity.this.didFinishSavingImage(image, success);
            }
        }
    };

    public void addCameraViewLoadingView() {
        // Only looks up a view from the layout; nothing is created.
        this.cameraViewLoadingView = findViewById(R.id.ar_camera_view_loading_view);
    }

    public void addDownloadProgressView() {
        // Two progress views, one for marker downloads and one for object downloads, start hidden
        // and are handed out through their getters.
        markerDownloadProgressView = new DownloadProgressView(this);
        markerDownloadProgressView.setType(DownloadProgressView.DownloadProgressViewType.Marker);
        markerDownloadProgressView.setVisibility(View.INVISIBLE);
        viewsContainer.addView(markerDownloadProgressView);

        objectDownloadProgressView = new DownloadProgressView(this);
        objectDownloadProgressView.setType(DownloadProgressView.DownloadProgressViewType.Object);
        objectDownloadProgressView.setVisibility(View.INVISIBLE);
        viewsContainer.addView(objectDownloadProgressView);
    }

    public void addFlashView() {
        flashView = findViewById(R.id.ar_flash_view);
    }

    public void addBlockView() {
        // The empty click listener makes the block view consume taps, so views under it do not
        // receive them while it is visible.
        blockView = findViewById(R.id.ar_block_view);
        blockView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // do nothing
            }
        });
    }

    public void addPhotoPreviewView() {
        // Each call adds a new preview to the container, tied to whatever content id was last set.
        photoPreviewView = new PhotoPreviewView(this, this, this.contentIdRelatedToCurrentPhoto);
        viewsContainer.addView(photoPreviewView);
    }

    public void addPlayerControlView() {
        playerControlView = new PlayerControlView(this);
        // The params are RelativeLayout ones, so bottom alignment takes effect in a RelativeLayout
        // container; index 0 puts the control beneath the container's other children.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        playerControlView.setLayoutParams(layoutParams);
        viewsContainer.addView(playerControlView, 0);
    }

    public void initializeEngine() {
        Logs.log("Initializing engine.");
        // videoStream must already exist, since startup runs before any content update. Each call
        // replaces the engine and adjuster, so a setupper built earlier still holds the old
        // engine.
        this.engine = new FeaturePointsEngine(videoStream.getCameraProperty());
        this.adjuster = new FeaturePointsEngine.Adjuster(new FilterFactory() {
            @Override
            public Filter createFilter() {
                // The factory returns a new filter on every call. Rotation about Z and about X and
                // Y share a half-life of 0.5, while translation uses the much shorter 0.03.
                ViewDependentFilter filter = new ViewDependentFilter();
                filter.setZRotationHalfLife(0.5);
                filter.setXyRotationHalfLife(0.5);
                filter.setTranslationHalfLife(0.03);
                filter.setMaxEstimationTime(0.0);
                return filter;
            }
        });
    }

    public void updateCurrentDate() {
        // Falls back to today when no date has been chosen yet.
        if (this.currentDate == null) this.currentDate = new Date();

        switch (this.viewType) {
            case Normal:
                updateCurrentDate(this.currentDate);
                break;
            case Viewer:
                updateCurrentContent(this.currentContentId);
                break;
        }
    }

    public void updateCurrentDate(Date date) {
        // Clears whatever the previous handler was showing: releases its content, returns it to
        // Marker mode, re-parents the object node under the marker node, and resets the bars, the
        // player controls and the camera button.
        initializeEngine();
        if (handler != null) {
            handler.releaseContent();
            handler.setARMode(ARViewHandler.ARMode.Marker);
            Nodes.setParent(handler.getObjectNode(), handler.getMarkerNode(), true);

            // UIも最初の状態に戻す
            if (getUiHideTimer() != null) getUiHideTimer().cancel();
            this.animateBarsHides(false);
            this.animatePlayerControlHides(true);
            Util.animateView(getCameraButton(), ASC_UI_ANIMATION_DURATION, true);
        }

        Logs.log("==== Updating content date with date: %s ====", Util.getDateString(date));

        currentDateLabel.setText(Util.getDateString(date));

        // When no content is valid for the date, only the no-contents view is shown; the old
        // loader, setupper and handler stay in place, with their content already released.
        if (ApplicationManager.getDefaultManager().getApplication().getNumberOfContentsValidForDate(date) == 0) {
            Logs.log("No valid contents found in this date:%s", date.toString());
            noContentsView.setVisibility(View.VISIBLE);
        } else {
            noContentsView.setVisibility(View.INVISIBLE);

            // Wiring order: the loader reports to the setupper, and the setupper drives the new
            // handler; setUpContent starts only after everything is connected.
            this.dataLoader = new ARViewDataLoader(this);
            this.setupper = new ARViewSetUpper(engine, ApplicationManager.getDefaultManager().getApplication(), dataLoader);
            this.dataLoader.setDelegate(this.setupper);
            this.handler = new ARViewHandler(this, ApplicationManager.getDefaultManager().getApplication());
            this.setupper.setHandler(handler);
            setupper.setUpContent(date);
        }

        // カメラボタン
        this.cameraButton.setVisibility(View.INVISIBLE);
    }

    public void updateCurrentContent(String contentId) {
        // The handler is put in screen mode up front, and no data loader is used: the marker and
        // then the object are set up directly from the one content.
        Logs.log("==== Updating content date with contentId: %s ====", contentId);
        Content content = ApplicationManager.getDefaultManager().getApplication().getContent(contentId);

        noContentsView.setVisibility(View.INVISIBLE);
        currentDateLabel.setText(content.getTitle());

        // カメラボタン
        cameraButton.setVisibility(View.INVISIBLE);

        setupper = new ARViewSetUpper(engine, ApplicationManager.getDefaultManager().getApplication(), null);
        handler = new ARViewHandler(this, ApplicationManager.getDefaultManager().getApplication());
        setupper.setHandler(handler);
        handler.setUpAsScreenMode();

        Logs.log("Starting marker setup of ARView.");
        this.setupper.setUpMarkerWithContent(content);

        Logs.log("Starting object setup of ARView.");
        this.setupper.setUpObject(content, null);
    }

    public void setUpObjects(String contentId) {
        // Uses the current setupper, which is null until a content update has run.
        this.setupper.setUpObject(ApplicationManager.getDefaultManager().getApplication().getContent(contentId), null);
    }

    public void showBrowserView(String contentId) {
        Logs.log("show browser view: %s", contentId);
        Intent intent = new Intent(ARActivity.this, BrowserActivity.class);
        intent.putExtra("contentId", contentId);
        startActivity(intent);
    }

    public void showMail(String contentId) {
        // Any content whose object is not a Mail is logged and ignored.
        Content content = ApplicationManager.getDefaultManager().getApplication().getContent(contentId);
        if (!(content.getObject() instanceof Mail)) {
            Logs.log("Invalid content:%s sent to mail!", contentId);
            return;
        }

        Mail mailObj = (Mail) content.getObject();

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SENDTO);
        // A mailto URI selects mail apps; the subject and body travel as extras. Because this is
        // the overridden startActivity, beforeSegueActivity runs first.
        intent.setData(Uri.parse(String.format("mailto:%s", mailObj.getToAddress())));

        intent.putExtra(Intent.EXTRA_SUBJECT, mailObj.getTitle());
        intent.putExtra(Intent.EXTRA_TEXT, mailObj.getMessage());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(intent);
    }

    public void showSlideShow(String contentId) {
        Intent intent = new Intent(ARActivity.this, SlideShowActivity.class);
        intent.putExtra("contentId", contentId);
        startActivity(intent);
    }

    public void animateBarsHides(final boolean hides) {
        // Posted to the UI thread so it can also be called from the hide Timer's thread; passing
        // false shows both bars.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Util.animateView(topBarView, ASC_UI_ANIMATION_DURATION, hides);
                Util.animateView(bottomBarView, ASC_UI_ANIMATION_DURATION, hides);
            }
        });
    }

    public void animatePlayerControlHides(final boolean hides) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Util.animateView(playerControlView, ASC_UI_ANIMATION_DURATION, hides);
            }
        });
        // This cancel runs right away on the calling thread, while the animation itself is posted;
        // it stops the player control's own hide timer from firing later.
        if (playerControlView.getPlayerControlHideTimer() != null)
            playerControlView.getPlayerControlHideTimer().cancel();
    }

    public void setUpAndStartUiHideTimer() {
        // 再設定
        if (uiHideTimer != null) uiHideTimer.cancel();

        uiHideTimer = new Timer();
        uiHideTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                hideUi();
            }
        }, (int) (getUiHideWaitTime(ARActivity.this) * 1000));
    }

    /**
     * Static, so it can be used with any Context; the orientation is read at call time, not when
     * the timer fires.
     */
    public static float getUiHideWaitTime(Context context) {
        // Every orientation other than landscape uses the portrait wait.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            return ASC_UI_HIDE_WAIT_TIME_LANDSCAPE;
        else
            return ASC_UI_HIDE_WAIT_TIME_PORTRAIT;
    }

    public void hideUi() {
        // Hides the bars and the camera button but leaves the player controls as they are.
        Logs.log("Hide ui.");

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ARActivity.this.animateBarsHides(true);
                Util.animateView(cameraButton, ASC_UI_ANIMATION_DURATION, true);
            }
        });
    }


    // === Alerts
    public void showBrowserConfirmationAlert() {
        // Opening the page also releases the handler's current content; cancelling only closes the
        // dialog.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle("確認");
        alert.setMessage("ウェブページを開きますか？");

        alert.setPositiveButton("開く", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                showBrowserView(handler.getCurrentHandlingContentId());
                handler.releaseContent();
            }
        });

        alert.setNegativeButton("キャンセル", null);
        alert.show();
    }

    public void showCameraNotAllowedAlert() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("カメラ機能が利用できません。");
        alert.setMessage("カメラへのアクセス許可がないため、カメラが利用できません。端末の設定をご確認ください。");
        alert.setPositiveButton("OK", null);
        alert.show();
    }

    /**
     * Pressing OK records that the alert has been shown, using Util's status flag.
     */
    public void showDoubleTapFullScreenAlert() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle("ダブルタップすると…");
        alert.setMessage("画面を２度素早くタップすると、動画を全画面表示します。カメラ画面に戻るにはもう一度ダブルタップします。");

        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Util.updateDoubleTapFullScreenAlertStatus(true);
            }
        });

        alert.show();
    }

    public void showSetDateAlert() {
        // First of a chain: each OK records its own status and then opens the next alert only if
        // Util says it is still due, in the order date, Wi-Fi, then downloading.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("日付は合っていますか？");
        alert.setMessage("過去の新聞で認識できない時は、「日付選択」で新聞の日付に合わせて下さい。");

        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                Util.updateSetDateAlertStatus(true);
                if (Util.shouldShowWiFiPreferredAlert())
                    showWiFiPreferredAlert();
            }
        });

        alert.show();
    }

    public void showWiFiPreferredAlert() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle("Wi-Fi環境推奨！");
        alert.setMessage("動画など容量の大きいデータを扱うため、Wi-Fi環境をおすすめします。");
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                Util.updateWiFiPreferredAlertStatus(true);
                if (Util.shouldShowCanNotDetectWhileDownloadingAlert())
                    showCanNotDetectWhileDownloadingAlert();
            }
        });

        alert.show();
    }

    public void showCanNotDetectWhileDownloadingAlert() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle("ダウンロード中？");
        alert.setMessage("画面下部に「ダウンロード中」と表示している時は、データ取得中のため、認識できない時があります。");
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                Util.updateCanNotDetectWhileDownloadingAlertStatus(true);
            }
        });

        alert.show();
    }

    // === Delegate methods =============================================
    public void didFinishSavingImage(Bitmap image, boolean success) {
        // Called from the capture delegate; the handler must exist by the time a photo is saved.
        this.handler.handleSavedImage(image, success);
    }

    @Override
    public void didClosePreview() {
        // Forwards the close with false; didFinishPreview below does nothing.
        handler.photoPreviewClosed(false);
    }

    @Override
    public void didFinishPreview() {

    }

    // === calledback method ============================================
    @Override
    protected void onActivityResult(int req, int res, Intent intent) {
        Logs.log("onActRes: req:%d res:%d", req, res);
        // The calendar returns the chosen date in epoch milliseconds under "selectedDate"; a
        // cancel leaves the current date unchanged.
        if (req == requestCode && res == RESULT_OK) {
            currentDate = new Date(intent.getExtras().getLong("selectedDate"));
            updateCurrentDate(currentDate);
        }
    }

    public boolean isCameraAvailable() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // In Normal mode with the handler in Screen mode, back starts the handler's transition
        // instead of leaving; in every other case the activity handles back as usual.
        if (viewType == ARViewType.Normal) {
            if (handler != null) {
                if (handler.getArMode() == ARViewHandler.ARMode.Screen) {
                    handler.startTransition();
                    return;
                }
            }
        }

        super.onBackPressed();
    }


    // === Gesture recognizer=============================================
    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Double tap starts the handler's transition only in Normal mode.
            if (viewType == ARViewType.Normal && handler != null)
                handler.startTransition();
            return super.onDoubleTap(e);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // スクリーンにタップしたことをARViewHandlerに連絡してHandlerで処理させる
            if (handler != null) {
                handler.handleTap();
            }
            return super.onSingleTapConfirmed(e);
        }


        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (enableFling && currentDate != null) {
                // A rightward fling (positive velocityX) goes back a day and a leftward one goes
                // forward, using the same carrying Calendar arithmetic as the day buttons.
                int moveDays = velocityX > 0 ? -1 : 1;

                Calendar cal = Calendar.getInstance();
                cal.setTime(currentDate);
                cal.add(Calendar.DAY_OF_YEAR, moveDays);
                currentDate = cal.getTime();
                updateCurrentDate(currentDate);
            }
            return super.onFling(e1, e2, velocityX, velocityY);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            // スクリーンをパンしたことをARViewHandlerに連絡してHandlerで処理させる
            if (enableScroll && handler != null) {
                // The distances are the scroll deltas since the previous scroll event, as
                // GestureDetector reports them.
                handler.handlePan(new Vector2(distanceX, distanceY));
            }
            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event is offered to both detectors; their return values are ignored and the
        // superclass decides the result.
        this.gestureDetector.onTouchEvent(event);
        this.scaleGestureDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    ScaleGestureDetector.SimpleOnScaleGestureListener scaleGestureListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {

        // Object scale captured at the start of the pinch; if the handler was null then, it keeps
        // its previous value, which is 0 at first.
        private float objectScaleOnBegin;

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            if (handler != null) {
                objectScaleOnBegin = handler.getObjectScale();
            }
            return super.onScaleBegin(detector);
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // スクリーンにピンチしたことをARViewHandlerに連絡してHandlerで処理させる
            if (handler != null) {
                // SimpleOnScaleGestureListener.onScale returns false, so the detector keeps
                // measuring against the starting span and the factor is cumulative: a start scale
                // of 2.0 with the fingers spread to 1.5 times their starting distance sends 3.0.
                handler.handlePinch(detector.getScaleFactor() * objectScaleOnBegin);
            }

            return super.onScale(detector);
        }
    };

    // === Delegates for ConfigLoader =============================================
    private ConfigLoader.ConfigLoaderDelegate configLoaderDelegate = new ConfigLoader.ConfigLoaderDelegate() {
        @Override
        public void didStartLoading() {

        }

        @Override
        public void didDownloadWithProgress(float progress) {

        }

        @Override
        public void didFinishSavingAllConfigFilesToLocal() {
            ApplicationManager.getDefaultManager().setApplication(ConfigLoader.loadApplicationFromLocal(ApplicationManager.getDefaultManager().getCurrentSelectedChannel()));
        }

        @Override
        public void didFailLoadingWithError(ErrorObject errorObject) {
        }

        @Override
        public void didFinishParsing(Channel channel) {
            // Stores the current time as the channel's config retrieval time, then reruns content
            // setup for the current mode.
            ApplicationManager.getDefaultManager().saveRetrievedConfigFileDateTime(new Date(), channel);
            ARActivity.this.updateCurrentDate();
        }
    };

    @Override
    public void startActivity(Intent intent) {
        // Every launch from this activity, including the browser, mail and slideshow, goes through
        // beforeSegueActivity first.
        beforeSegueActivity();
        super.startActivity(intent);
    }


    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Same rewind step as startActivity, used by the calendar button.
        beforeSegueActivity();
        super.startActivityForResult(intent, requestCode);
    }

    // === Rewinding method =============================================
    public void beforeSegueActivity() {
        // Normal mode in Marker state frees only movie or CG content. In any other Normal state it
        // returns to Marker mode and restores the UI the way updateCurrentDate does. Viewer mode
        // asks the handler to rewind.
        if (handler != null) {
            if (viewType == ARViewType.Normal) {
                if (handler.getArMode() == ARViewHandler.ARMode.Marker) {
                    String handlingContentId = handler.getCurrentHandlingContentId();
                    if (handlingContentId != null) {
                        // Written with the full name because the parser's Object type would
                        // otherwise clash with java.lang.Object.
                        com.pelnetia.connect.config.parser.Object contentObj = ApplicationManager.getDefaultManager().getApplication().getContent(handlingContentId).getObject();
                        if (contentObj instanceof Movie || contentObj instanceof CG) {
                            Logs.log("RELEASE CONTENT DUE TO RESOURCE OBJECTS");
                            handler.releaseContent();
                        }
                    }
                } else {
                    handler.setARMode(ARViewHandler.ARMode.Marker);
                    Nodes.setParent(handler.getObjectNode(), handler.getMarkerNode(), true);

                    getUiHideTimer().cancel();
                    animateBarsHides(false);
                    animatePlayerControlHides(true);
                    Util.animateView(getCameraButton(), ASC_UI_ANIMATION_DURATION, true);
                }
            } else {
                // on viewer mode
                handler.rewind();
            }
        }
    }


    /**
     * Intent extra key read in onCreate; a true or absent value selects Normal mode.
     */
    public static String IS_NORMAL_KEY = "ARActivity.IS_NORMAL_KEY";

    /**
     * Assigned in onCreate together with the top bar and hidden in Viewer mode.
     */
    private View bottomBarView;

    /**
     * Returns the raw ARView type, without its result type parameter.
     */
    public ARView getArView() {
        return arView;
    }

    public DownloadProgressView getObjectDownloadProgressView() {
        return objectDownloadProgressView;
    }

    public DownloadProgressView getMarkerDownloadProgressView() {
        return markerDownloadProgressView;
    }

    public PlayerControlView getPlayerControlView() {
        return playerControlView;
    }

    public PhotoPreviewView getPhotoPreviewView() {
        return photoPreviewView;
    }

    public void setPhotoPreviewView(PhotoPreviewView photoPreviewView) {
        // Only replaces the stored reference; it does not add the view to the container.
        this.photoPreviewView = photoPreviewView;
    }

    public View getFlashView() {
        return flashView;
    }

    public View getTopBarView() {
        return topBarView;
    }

    public View getBlockView() {
        return blockView;
    }

    public ARViewType getViewType() {
        return viewType;
    }

    public VideoStream getVideoStream() {
        return videoStream;
    }

    public String getCurrentContentId() {
        return currentContentId;
    }

    public Timer getUiHideTimer() {
        // Null until setUpAndStartUiHideTimer has run once.
        return uiHideTimer;
    }

    public ImageButton getCameraButton() {
        return cameraButton;
    }

    public void setContentIdRelatedToCurrentPhoto(String contentIdRelatedToCurrentPhoto) {
        // Must be called before addPhotoPreviewView, which reads this id when it builds the
        // preview.
        this.contentIdRelatedToCurrentPhoto = contentIdRelatedToCurrentPhoto;
    }
}
