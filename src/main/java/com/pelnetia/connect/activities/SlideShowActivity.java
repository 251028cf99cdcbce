/*
 * Shows one slide show content item, picked by the "contentId" intent extra, as a stack of
 * full-screen images that the user pages through by flinging or with the prev/next buttons.
 * setupImages places every image in one container, with all but the first moved one screen width
 * to the right. Paging slides a single image with a 400 ms animation, and currentIndex changes
 * only when that animation ends. The top, bottom and paging bars hide after a Timer delay, and
 * taps or button presses bring them back. The camera button locks the orientation, shows a preview
 * of the current slide, saves it as a JPEG, and waits for the preview's didClosePreview callback
 * to undo the lock.
 */
package com.pelnetia.connect.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnetia.connect.R;
import com.pelnetia.connect.components.PhotoPreviewView;
import com.pelnetia.connect.config.parser.Content;
import com.pelnetia.connect.config.parser.Resource;
import com.pelnetia.connect.config.parser.SlideShow;
import com.pelnetia.connect.core.ApplicationManager;
import com.pelnetia.connect.core.Logs;
import com.pelnetia.connect.core.ObjectResourceLoader;
import com.pelnetia.connect.core.Util;
import com.pelnetia.connect.tbk.Orientation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SlideShowActivity extends Activity implements PhotoPreviewView.Delegate {

    /**
     * Slide duration in seconds; each slide animation multiplies it by 1000, so 0.4 gives 400 ms.
     */
    private static float SLIDE_ANIMATION_DURATION = 0.4f;

    private View topBarView, bottomBarView, commentView, pagingView;
    private ImageButton browserButton, commentButton, cameraButton;
    private ImageButton commentCloseButton, prevButton, nextButton;
    private TextView commentTextView;
    private TextView titleLabel;
    private View blockView;
    private PhotoPreviewView photoPreviewView;

    /**
     * Pending auto-hide timer, or null once it has fired. Reads and writes are guarded by the
     * activity's monitor because the timer thread also clears it.
     */
    private Timer uiHideTimer;
    private String contentId;
    private boolean shouldHideStatusBar;
    private boolean shouldSupportLandscape;
    /**
     * True from the start of a slide animation until its onAnimationEnd; both swipe handlers
     * ignore input while it is set.
     */
    private boolean isAnimatingSlide;
    /**
     * Index of the image currently resting at x = 0. It is updated in onAnimationEnd, not when the
     * swipe starts.
     */
    private int currentIndex;

    /**
     * Comment texts matched to slides by index; null hides the comment button.
     */
    private List<String> comments;
    /**
     * Image views in resource-id order. Later children of the RelativeLayout draw on top of
     * earlier ones, so each image covers the one before it.
     */
    private List<ImageView> imageViewArray = new ArrayList<>();



    private GestureDetector gestureDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_slide_show);

        contentId = getIntent().getStringExtra("contentId");

        topBarView = findViewById(R.id.top_bar);
        titleLabel = (TextView)findViewById(R.id.title);

        bottomBarView = findViewById(R.id.slideshow_bottom_bar);
        commentButton = (ImageButton)findViewById(R.id.slideshow_comment_button);
        cameraButton = (ImageButton)findViewById(R.id.slideshow_camera_button);
        browserButton = (ImageButton)findViewById(R.id.slideshow_url_button);

        commentView = findViewById(R.id.slideshow_comment_view);
        commentTextView = (TextView)findViewById(R.id.slideshow_comment_text);
        commentCloseButton = (ImageButton)findViewById(R.id.slideshow_comment_close_button);

        pagingView = findViewById(R.id.slideshow_paging_view);
        prevButton = (ImageButton)findViewById(R.id.slideshow_prev_button);
        nextButton = (ImageButton)findViewById(R.id.slideshow_next_button);
        findViewById(R.id.back_button).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                }
        );
        commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commentView.setVisibility(View.VISIBLE);
            }
        });
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pins the orientation to the one in use while the preview is open;
                // didClosePreview sets it back to unspecified. An orientation not listed leaves
                // the request unchanged.
                switch (Orientation.getOrientation(SlideShowActivity.this)) {
                    case Portrait:
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        break;
                    case PortraitUpsideDown:
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                        break;
                    case LandscapeRight:
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        break;
                    case LandscapeLeft:
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                        break;
                }

                final AudioManager aManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                // The shutter sound plays only when the system stream volume is not zero.
                // MediaPlayer.create returns null if the sound cannot be opened, and a started
                // player releases itself on completion.
                if (aManager.getStreamVolume(AudioManager.STREAM_SYSTEM) != 0) {
                    MediaPlayer m = MediaPlayer.create(SlideShowActivity.this, Uri.parse("file:///system/media/audio/ui/camera_click.ogg"));
                    if (m != null) {
                        m.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer player) {
                                player.release();
                            }
                        });
                        m.start();
                    }
                }

                // The visible block view swallows clicks, and both swipe handlers return early
                // while it is shown, so the slide cannot change during the preview.
                blockView.setVisibility(View.VISIBLE);
                addPhotoPreviewView();
                // Takes the bitmap of the slide now at x = 0; setupImages always sets a
                // BitmapDrawable, though its bitmap may be null.
                BitmapDrawable drawable = (BitmapDrawable)imageViewArray.get(currentIndex).getDrawable();
                Bitmap bm = drawable.getBitmap();
                // A slide whose file could not be decoded has no picture to take.
                if (bm == null) {
                    didClosePreview();
                    return;
                }
                photoPreviewView.getPreviewImageView().setImageBitmap(bm);

                // This debug point shows the preview without writing anything to storage.
                if (Util.isDebugMode(Util.DebugPoint.Do_not_save_photo_to_album)) {
                    Logs.log("Debug Mode: Will not be saved to photo album.");
                } else {

                    FileOutputStream out = null;
                    // The name is the current time in milliseconds plus ".jpg", stored in an
                    // ExampleApp folder under the public Pictures directory.
                    String fileName = System.currentTimeMillis()+".jpg";
                    String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath() + "/ExampleApp";

                    File photoFile = new File(path + "/" + fileName);
                    try {
                        // Creates the ExampleApp folder when it does not exist yet.
                        photoFile.getParentFile().mkdirs();
                        out = new FileOutputStream(photoFile);
                        // Saves at JPEG quality 100, the highest setting.
                        bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        out.flush();

                        ContentValues values = new ContentValues();
                        ContentResolver resolver = getContentResolver();
                        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                        // Registers the written file with MediaStore so gallery apps list it. An
                        // IOException skips this step and tells the user the photo was not saved.
                        values.put(MediaStore.Images.ImageColumns.DATA, photoFile.getAbsolutePath());
                        resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                    } catch (IOException e) {
                        Logs.log("Error:%s", e.getMessage());
                        Toast.makeText(SlideShowActivity.this, "写真を保存できませんでした。", Toast.LENGTH_LONG).show();
                    } finally {
                        // Closes the stream on both the success and the error path; a failure to
                        // close is only logged.
                        try {
                            if (out != null) {
                                out.close();
                            }
                        } catch (IOException e) {
                            Logs.log("IOException");
                        }
                    }
                }
            }
        });
        browserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The browser screen gets the same content id and can look up the slide show's URL
                // from it.
                Intent intent = new Intent(SlideShowActivity.this, BrowserActivity.class);
                intent.putExtra("contentId", contentId);
                startActivity(intent);
            }
        });
        commentCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commentView.setVisibility(View.INVISIBLE);
            }
        });
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shows the bars and restarts the hide timer before paging. A fling does not do
                // this.
                resetViewDisappearAnimation();
                onSwipeRightGesture();
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetViewDisappearAnimation();
                onSwipeLeftGesture();
            }
        });

        // A fling with positive velocityX (finger moving right) goes to the previous slide. Any
        // other value, zero included, goes to the next.
        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener(){
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                resetViewDisappearAnimation();
                return super.onSingleTapUp(e);
            }
            @Override public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

                if (velocityX > 0) {
                    onSwipeRightGesture();
                } else {
                    onSwipeLeftGesture();
                }
                return super.onFling(e1, e2, velocityX, velocityY);
            }
        });

        // addBlockView must run before anything reads blockView: the swipe handlers, the camera
        // button and the later setVisibility call.
        shouldHideStatusBar = false;
        addBlockView();

        isAnimatingSlide = false;
        commentView.setVisibility(View.INVISIBLE);
        shouldSupportLandscape = false;

        // If the content is not a SlideShow, no images are added and the buttons keep their layout
        // defaults, but the title and bars are still set up.
        Content content = ApplicationManager.getDefaultManager().getApplication().getContent(contentId);
        if (content.getObject() instanceof SlideShow) {
            SlideShow slideShowObject = (SlideShow)content.getObject();
            if (slideShowObject.getUrl() != null) {
                browserButton.setVisibility(View.VISIBLE);
            } else {
                browserButton.setVisibility(View.INVISIBLE);
            }

            comments = slideShowObject.getComments();
            if (comments != null) {
                commentButton.setVisibility(View.VISIBLE);
            } else {
                commentButton.setVisibility(View.INVISIBLE);
            }

            if (slideShowObject.isTakePictureEnabled()) {
                cameraButton.setVisibility(View.VISIBLE);
            } else {
                cameraButton.setVisibility(View.INVISIBLE);
            }

            // Images must exist before updatePagingButton, which uses imageViewArray's size to
            // choose the buttons to show.
            setupImages(content);
            updateComment(0);
            updatePagingButton(0);
        }

        topBarView.setVisibility(View.VISIBLE);
        bottomBarView.setVisibility(View.VISIBLE);
        pagingView.setVisibility(View.VISIBLE);

        titleLabel.setText(content.getTitle());

        // Hidden only after setup, so touches reach the slides from here on.
        blockView.setVisibility(View.INVISIBLE);

        // Starts the first auto-hide countdown as soon as the screen is ready.
        setupAndStartUiHideTimer();

        shouldSupportLandscape = true;
    }

    /**
     * Width of the default display in pixels. It is the off-screen offset for waiting images and
     * the swipe-right target x.
     */
    public int getScreenWidth() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();

        display.getSize(size);
        return size.x;
    }

    /**
     * Decodes each slide file on the calling thread and stacks the views in order. A file that
     * cannot be decoded leaves a black view with a null bitmap.
     */
    public void setupImages(Content content){

        if(!(content.getObject() instanceof SlideShow)){

            Logs.log("invalid content");
            return;
        }

        RelativeLayout imagesContainer = (RelativeLayout)findViewById(R.id.slideshow_images_container);

        SlideShow slideShow = (SlideShow)content.getObject();

        int width = getScreenWidth();

        // Replaces the list instead of appending, so it holds only this slide show's images.
        imageViewArray = new ArrayList<>(slideShow.getResourceIds().size());

        int index = 0;
        for (String resId: slideShow.getResourceIds()) {

             Resource res = ApplicationManager.getDefaultManager().getApplication().getResource(resId);

            // The file is located from the content id and the last path component of the
            // resource's file name.
            String filepath = ObjectResourceLoader.getPathForObject(contentId, Util.getLastPathComponent(res.getFileName()));
            ImageView imageView = new ImageView(this);
            imageView.setBackgroundColor(Color.BLACK);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

            imageView.setImageBitmap(BitmapFactory.decodeFile(filepath));

            imageViewArray.add(imageView);
            imagesContainer.addView(imageView);

            // The RelativeLayout assigns layout params during addView, so they can only be changed
            // after that call.
            imageView.getLayoutParams().width = RelativeLayout.LayoutParams.MATCH_PARENT;
            imageView.getLayoutParams().height = RelativeLayout.LayoutParams.MATCH_PARENT;

            // All images except the first start off-screen to the right
            if (index != 0)
                imageView.setTranslationX(width);

            index++;
        }

        currentIndex = 0;
    }

    public void addPhotoPreviewView() {

        // This activity is passed as the preview's delegate, so closing the preview calls
        // didClosePreview.
        photoPreviewView = new PhotoPreviewView(this, this, contentId);
        ViewGroup container = (ViewGroup)findViewById(R.id.slideshow_photo_preview_container);
        container.addView(photoPreviewView);
    }

    public void addBlockView() {

        blockView = findViewById(R.id.slideshow_block_view);
        // Swallows clicks so views underneath are blocked
        blockView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    /**
     * Synchronized because it runs on the UI thread through resetViewDisappearAnimation while the
     * timer thread writes uiHideTimer. Cancelling the old timer means only the newest countdown
     * hides the bars. A wait time of 3.5 seconds becomes 3500 ms.
     */
    public synchronized void setupAndStartUiHideTimer() {

        if (uiHideTimer != null) {
            uiHideTimer.cancel();
        }

        final Timer timer = new Timer();
        uiHideTimer = timer;
        uiHideTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // This runs on the Timer's thread. animateUiHides posts the view work to the UI
                // thread. A newer timer set meanwhile is kept.
                hideUi();
                synchronized (SlideShowActivity.this) {
                    if (uiHideTimer == timer) uiHideTimer = null;
                }
            }
        }, (int)(ARActivity.getUiHideWaitTime(this) * 1000));
    }

    public void hideUi() {
        animateUiHides(true);
    }

    /**
     * Passing true hides the three bars and false shows them. The work runs through runOnUiThread,
     * so this can be called from the timer thread.
     */
    public void animateUiHides(final boolean hide) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Util.animateView(topBarView, ARActivity.ASC_UI_ANIMATION_DURATION, hide);
                Util.animateView(bottomBarView, ARActivity.ASC_UI_ANIMATION_DURATION, hide);
                Util.animateView(pagingView, ARActivity.ASC_UI_ANIMATION_DURATION, hide);
            }
        });
    }

    /**
     * Shows the comment for slide i, or empty text when there are no comments or i is out of
     * range. With three comments, i = 4 gives "".
     */
    public void updateComment(int i) {

        boolean updated = false;
        if (comments != null) {
            if(comments.size() > i){
                commentTextView.setText(comments.get(i));
                commentTextView.setTextColor(Color.WHITE);
                updated = true;
            }
        }

        if(!updated){
            commentTextView.setText("");
            commentTextView.setTextColor(Color.WHITE);
        }
    }

    /**
     * Hides prev on the first slide and next on the last. With five images, index 0 shows only
     * next and index 4 shows only prev. A single image hides both.
     */
    public void updatePagingButton(int index){

        if(imageViewArray != null && imageViewArray.size() != 1) {
            prevButton.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.VISIBLE);

            if (index == 0) {
                prevButton.setVisibility(View.INVISIBLE);
            }

            if (index == imageViewArray.size() - 1) {
                nextButton.setVisibility(View.INVISIBLE);
            }
        }
        else {

            prevButton.setVisibility(View.INVISIBLE);
            nextButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Brings the bars back and restarts the countdown, so the bars stay up for the full wait after
     * each interaction.
     */
    public void resetViewDisappearAnimation() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Util.animateView(topBarView, ARActivity.ASC_UI_ANIMATION_DURATION, false);
                Util.animateView(bottomBarView, ARActivity.ASC_UI_ANIMATION_DURATION, false);
                Util.animateView(pagingView, ARActivity.ASC_UI_ANIMATION_DURATION, false);

                setupAndStartUiHideTimer();
            }
        });
    }

    /**
     * Slides the current image out to the right and uncovers the previous one beneath it. From
     * index 2, image 2 moves to x = width, the comment and buttons switch to slide 1 at once, and
     * currentIndex becomes 1 when the animation ends.
     */
    public void onSwipeRightGesture() {

        if (isAnimatingSlide || blockView.getVisibility() == View.VISIBLE) {
            return;
        }
        if (currentIndex <= 0) {
            return;
        }

        isAnimatingSlide = true;
        // animate().x sets an absolute position, so the slid-away image ends exactly one screen
        // width to the right, like the images not yet shown.
        imageViewArray.get(currentIndex).animate().x(getScreenWidth()).setDuration((int)(SLIDE_ANIMATION_DURATION * 1000)).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                isAnimatingSlide = false;
                currentIndex--;
                Logs.log("Current index: %d", currentIndex);
            }
        }).start();

        // currentIndex is still the old value here, so subtracting 1 gives the slide being
        // revealed.
        updateComment(currentIndex-1);
        updatePagingButton(currentIndex-1);
    }

    /**
     * Slides the next image in from the right over the current one. From index 1, image 2 moves
     * from x = width to 0, and currentIndex becomes 2 when it stops.
     */
    public void onSwipeLeftGesture() {

        if (isAnimatingSlide || blockView.getVisibility() == View.VISIBLE) {
            return;
        }

        if (currentIndex >= imageViewArray.size() -1 ) {
            return;
        }

        isAnimatingSlide = true;
        imageViewArray.get(currentIndex+1).animate().x(0).setDuration((int)(SLIDE_ANIMATION_DURATION * 1000)).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                isAnimatingSlide = false;
                currentIndex++;
                Logs.log("Current index: %d", currentIndex);
            }
        }).start();

        // The comment and buttons change before the animation ends, which is why 1 is added to the
        // old index.
        updateComment(currentIndex+1);
        updatePagingButton(currentIndex+1);
    }

    /**
     * Called by the preview on close, and directly when the current slide has no bitmap. It
     * removes the preview, hides the block view and releases the orientation lock.
     */
    @Override
    public void didClosePreview() {

        Util.removeFromSuperView(photoPreviewView);
        photoPreviewView = null;

        blockView.setVisibility(View.INVISIBLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        // Moves every image after the current one to the new screen width so it stays off-screen
        // after a width change. The current image and the ones before it remain at x = 0.
        int width = getScreenWidth();
        for (int i = currentIndex+1; i < imageViewArray.size(); i++){
            imageViewArray.get(i).setTranslationX(width);
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void didFinishPreview() {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Touches that reach the activity are sent to the gesture detector, which turns taps and
        // flings into the handlers above.
        return gestureDetector.onTouchEvent(event);
    }
}
