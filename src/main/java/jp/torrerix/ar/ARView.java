/*
 * Shows live camera frames on a SurfaceView through its own EGL context and OpenGL ES 1.x, and
 * exposes projection matrices so callers can draw 3-D content that lines up with the video.
 * setVideoStream installs a stream delegate that fills reusable Image buffers and hands each
 * finished frame over under bufferLockObject. A RenderingRunner posted on a Handler takes the
 * newest frame, uploads it to a texture and draws a full-screen quad rotated and scaled for the
 * screen. It calls the ARView delegate before and after the preview, after glFlush, and for any
 * pending capture. Surface callbacks create and destroy the EGL window surface, and updateRotation
 * tracks the display orientation.
 */
package jp.torrerix.ar;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.opengl.GLES10;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

import jp.torrerix.cg.GLException;
import jp.torrerix.cg.GLUtils;
import jp.torrerix.cg.Quad;
import jp.torrerix.cg.StandardRenderSetting;
import jp.torrerix.cg.Texture;
import jp.torrerix.math.Line3;
import jp.torrerix.math.Matrix3x3;
import jp.torrerix.math.Matrix3x4;
import jp.torrerix.math.Matrix4x4;
import jp.torrerix.math.Rect2;
import jp.torrerix.math.Vector2;
import jp.torrerix.math.Vector3;
import jp.torrerix.math.Vector4;

/**
 * <p>A view displaying real-time video captured with the device camera.</p>
 * <p>ARView starts rendering when its {@link VideoStream} starts streaming and stops rendering when the video stream stops.</p>
 * <p>You can get a projection matrix and a video frame from ARView and render what you want to draw in the real world by OpenGL ES.</p>
 * <p>Use {@link #getGLProjection()} and {@link #getImageCoordsToViewCoords()} methods to calculate a position of a rendered 3-D model in a real-world image.</p>
 * <p>To use processing results while rendering, use {@link Delegate#createProcessingResultForImage(ARView, Image)} and {@link Delegate}<tt>.didRenderPreview(ARView, Object)</tt>.</p>
 */
public class ARView<R> extends SurfaceView {

    /**
     * Worked out in updateRotation from display rotation and size; it picks the preview rotation
     * angle and decides how surfaceChanged forms bufferAspectRatio.
     */
    private enum ScreenOrientation
    {
        Portrait, LandscapeRight, PortraitUpsideDown, LandscapeLeft;
    }

    /**
     * <p>A delegate of {@link ARView}</p>
     */
    public static interface Delegate<R>  {

        /**
         * Called after the video stream starts streaming.
         */
        public void didStartStreaming(ARView<R> arView);

        /**
         * <p>Make the result object to pass the object to the rendering thread then apply the object to the UI by {@link #willRenderPreview(ARView, Object)} method.</p>
         * <p>Note: the image is reused. So <b>Do</b> copy and use completely when your processing needs multiple threads.</p>
         */
        public R createProcessingResultForImage(ARView<R> arView, Image image);

        /**
         * <p>Use this method to apply the processing results to the UI.</p>
         */
        public void willRenderPreview(ARView<R> arView, R result);

        /**
         * <p>Use this method to know applying is finished.</p>
         */
        public void didRenderPreview(ARView<R> arView, R result);

        /**
         * <p>Called when flushing.</p>
         */
        public void didFlush(ARView<R> arView);

        /**
         * <p>Called after capturing.</p>
         */
        public void didCaptureImage(ARView<R> arView, Bitmap image);

    }

    /**
     * A simple implementation of {@link Delegate}.
     */
    public static abstract class SimpleDelegate<R> implements Delegate<R> {
        @Override
        public void didStartStreaming(ARView<R> arView) {
        }
        @Override
        public R createProcessingResultForImage(ARView<R> arView, Image image) {
            // With this default the renderer passes null to willRenderPreview and didRenderPreview
            // unless a subclass returns a result.
            return null;
        }
        @Override
        public void willRenderPreview(ARView<R> arView, R result) {
        }
        @Override
        public void didRenderPreview(ARView<R> arView, R result) {
        }
        @Override
        public void didFlush(ARView<R> arView) {
        }
        @Override
        public void didCaptureImage(ARView<R> arView, Bitmap image) {
        }
    }

    /**
     * Read without locking from stream callbacks and from the rendering thread; null means every
     * delegate call is skipped.
     */
    private Delegate<R> delegate;
    public Delegate<R> getDelegate()
    {
        return delegate;
    }
    public void setDelegate(Delegate<R> delegate)
    {
        this.delegate = delegate;
    }

    /**
     * Display, config and context are made once in initialize; only eglSurface follows the surface
     * lifecycle and is null while no window surface exists.
     */
    private EGL10 egl;
    private EGLDisplay eglDisplay;
    private EGLConfig eglConfig;
    private EGLContext eglContext;
    private EGLSurface eglSurface;

    /**
     * <p>Nearest clipping plane.</p>
     * <p>Default value is <tt>0.1</tt>.</p>
     */
    private float near;
    public float getNear() {
        return near;
    }
    /**
     * No range is checked here; getProjection divides by far minus near, and
     * getLineInCameraCoordsFromPointInViewCoords scales points by near and far.
     */
    public void setNear(float near) {
        this.near = near;
    }

    /**
     * <p>Farthest clipping plane.</p>
     * <p>Default value is <tt>1000.0</tt>.</p>
     */
    private float far;
    public float getFar() {
        return far;
    }
    public void setFar(float far) {
        this.far = far;
    }

    private VideoStream videoStream;
    public VideoStream getVideoStream()
    {
        return videoStream;
    }
    /**
     * Switching streams first clears the old stream's delegate, so its later callbacks see a null
     * delegate and return early. It then moves the preview view over from the old stream to the
     * new one.
     */
    public void setVideoStream(VideoStream videoStream)
    {
        if (this.videoStream != null) {
            this.videoStream.setDelegate(null);
        }

        // removePreviewView does nothing while inactive, but previewView is cleared in every case
        // so the old stream's view is never attached again.
        removePreviewView();
        this.previewView = null;

        if (videoStream != null) {
            videoStream.setDelegate(new VideoStream.Delegate() {
                @Override
                public void willStartStreaming(VideoStream videoStream) {
                    synchronized (renderingRunnerLockObject) {
                        // A runner still going from an earlier start is stopped, so one loop draws.
                        if (renderingRunner != null) renderingRunner.stop();
                        // The no-argument Handler in start binds to the Looper of the thread
                        // running this callback, so frames render on that thread.
                        renderingRunner = new RenderingRunner();
                        renderingRunner.start();
                    }
                }
                @Override
                public void didStartStreaming(VideoStream videoStream) {
                    // Only the read of the calling stream's delegate is guarded; a null delegate
                    // means this stream has been detached from the view.
                    synchronized (videoStreamDelegateLockObject) {
                        if (videoStream.getDelegate() == null) {
                            return;
                        }
                    }
                    // With an Activity context the callback goes to the UI thread; otherwise it
                    // runs on the stream's own thread.
                    if (delegate != null) {
                        Context context = getContext();
                        if (context instanceof Activity) {
                            Activity activity = (Activity)context;
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    delegate.didStartStreaming(ARView.this);
                                }
                            });
                        } else {
                            delegate.didStartStreaming(ARView.this);
                        }
                    }
                }
                @Override
                public void didStopStreaming(VideoStream videoStream) {
                    // Dropping all four images after the runner stops makes the next start
                    // allocate fresh buffers in getBufferedImageForVideoStream.
                    synchronized (renderingRunnerLockObject) {
                        if (renderingRunner != null) {
                            renderingRunner.stop();
                        }
                        renderingRunner = null;
                    }
                    synchronized (bufferLockObject) {
                        renderedImage = null;
                        preparedImage = null;
                        bufferedImage = null;
                        pooledImage = null;
                    }
                }
                @Override
                public void willStopStreaming(VideoStream videoStream) {
                }
                @Override
                public void didReadImage(VideoStream videoStream, Image image) {
                    synchronized (videoStreamDelegateLockObject) {
                        if (videoStream.getDelegate() == null) {
                            return;
                        }
                    }
                    // Processing runs outside bufferLockObject, so a slow delegate never holds up
                    // the renderer's frame swap.
                    R result = null;
                    if (delegate != null) {
                        result = delegate.createProcessingResultForImage(ARView.this, image);
                    }
                    // The just-filled buffer becomes the ready frame, and the old ready frame, if
                    // the renderer never took it, becomes the next buffer. When the renderer
                    // already took it, bufferedImage becomes null and the next request uses the
                    // pooled image or allocates one. The newest frame always wins, and its result
                    // replaces the old one.
                    synchronized (bufferLockObject) {
                        Image tmp = preparedImage;
                        preparedImage = bufferedImage;
                        bufferedImage = tmp;
                        preparedResult = result;
                    }
                }
                @Override
                public Image getBufferedImageForVideoStream(VideoStream videoStream, int width, int height, PixelFormat format) {
                    synchronized (videoStreamDelegateLockObject) {
                        if (videoStream.getDelegate() == null) {
                            return null;
                        }
                    }
                    synchronized (bufferLockObject) {
                        if (bufferedImage == null) {
                            if (pooledImage != null) {
                                bufferedImage = pooledImage;
                                pooledImage = null;
                            } else {
                                bufferedImage = new Image(width, height, format);
                            }
                        }
                    }
                    return bufferedImage;
                }
            });
        }

        this.videoStream = videoStream;

        // Only a CameraVideoStream supplies a preview view; for other streams previewView stays
        // null and addPreviewView returns at once.
        if (videoStream instanceof CameraVideoStream) {
            CameraVideoStream cameraVideoStream = (CameraVideoStream)videoStream;
            this.previewView = cameraVideoStream.getPreviewView();
        }

        addPreviewView();
    }

    /**
     * The stream's own preview view, added to the Activity content at 1x1 pixels while the view is
     * active.
     */
    private View previewView;
    private Texture previewTexture;
    private Quad previewQuad;
    /**
     * When true and the stream is a CameraVideoStream1, capture goes through Camera.takePicture
     * before the frame is read back.
     */
    private boolean captureSoundEnabled;

    /**
     * Null until updateRotation first runs; surfaceChanged calls updateRotation before switching
     * on it.
     */
    private ScreenOrientation interfaceOrientation;

    // View projection.
    private int viewWidth;
    /**
     * Set from onSizeChanged and used only by getViewportTransformation.
     */
    private int viewHeight;
    /**
     * Set in surfaceChanged as long side over short side in landscape terms: a 1080x1920 portrait
     * surface and a 1920x1080 landscape surface both give about 1.78. It is zero until
     * surfaceChanged runs, and getClipping divides by it.
     */
    private float bufferAspectRatio;

    /**
     * Homogeneous 2-D rotation from updateRotation, applied last in both the preview transform and
     * getProjection3x4.
     */
    private Matrix3x3 rotation;

    /**
     * Image currently rendered.
     */
    private Image renderedImage;

    /**
     * Image read from the video stream, waiting to be rendered.
     */
    private Image preparedImage;

    /**
     * Image handed to the video stream to be filled.
     */
    private Image bufferedImage;

    /**
     * Spare image reused as the next buffer.
     */
    private Image pooledImage;

    /**
     * preparedResult travels with preparedImage, and processingResult with renderedImage; the
     * runner moves both in the same locked step.
     */
    private R preparedResult;
    private R processingResult;

    /**
     * Set by capture directly or from the picture callback; the runner reads it after the next
     * frame is drawn and then clears it.
     */
    private boolean willCapture;
    /**
     * bufferLockObject guards the four image fields and preparedResult; renderingRunnerLockObject
     * guards replacing, starting and stopping renderingRunner.
     */
    private Object bufferLockObject;
    private Object videoStreamDelegateLockObject;
    private Object renderingRunnerLockObject;

    public ARView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initialize(context);
    }

    public ARView(Context context)
    {
        super(context);
        initialize(context);
    }

    public ARView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initialize(context);
    }

    /**
     * Every constructor runs this. Each EGL step that fails throws a RuntimeException with no
     * message, so a view without a usable display, config or context is never built.
     */
    private void initialize(final Context context)
    {
        License.setIdentifier(context.getPackageName());

        bufferLockObject = new Object();
        videoStreamDelegateLockObject = new Object();
        renderingRunnerLockObject = new Object();

        near = 0.1f;
        far = 1000.0f;
        captureSoundEnabled = true;

        rotation = Matrix3x3.getIdentity();

        previewTexture = new Texture();
        previewQuad = new Quad(previewTexture);
        // The settings below disable alpha test, blending, culling, depth test and lighting, so
        // the preview is drawn as an opaque backdrop.
        previewQuad.scale(2.0);
        StandardRenderSetting previewQuadSetting = new StandardRenderSetting();
        previewQuadSetting.setAlphaTestEnabled(false);
        previewQuadSetting.setBlendEnabled(false);
        previewQuadSetting.setCullFaceEnabled(false);
        previewQuadSetting.setDepthTestEnabled(false);
        previewQuadSetting.setLightingEnabled(false);
        previewQuadSetting.setNormalizeEnabled(false);
        previewQuad.setSetting(previewQuadSetting);

        // Context.
        egl = (EGL10)EGLContext.getEGL();
        eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        if (EGL10.EGL_NO_DISPLAY.equals(eglDisplay)) {
            throw new RuntimeException();
        }

        {
            int version[] = new int[2];

            if (! egl.eglInitialize(eglDisplay, version)) {
                throw new RuntimeException();
            }
        }

        {
            int numOfConfigs[] = new int[1];
            // 8-bit RGBA, 16-bit depth and 8-bit stencil give the delegate depth and stencil
            // buffers for its own drawing; the runner clears all three each frame.
            final int[] CONFIG_SPEC = {
                    EGL10.EGL_RED_SIZE, 8,
                    EGL10.EGL_GREEN_SIZE, 8,
                    EGL10.EGL_BLUE_SIZE, 8,
                    EGL10.EGL_ALPHA_SIZE, 8,
                    EGL10.EGL_DEPTH_SIZE, 16,
                    EGL10.EGL_STENCIL_SIZE, 8,
                    EGL10.EGL_NONE
            };

            // The first call passes no array and only counts the matches; the second fills an
            // array of that size, and the first match is used.
            if (! egl.eglChooseConfig(eglDisplay, CONFIG_SPEC, null, 0, numOfConfigs)) {
                throw new RuntimeException();
            }
            if (numOfConfigs[0] <= 0) {
                throw new RuntimeException();
            }

            EGLConfig configs[] = new EGLConfig[numOfConfigs[0]];

            if (! egl.eglChooseConfig(eglDisplay, CONFIG_SPEC, configs, configs.length, numOfConfigs)) {
                throw new RuntimeException();
            }

            eglConfig = configs[0];
        }

        {
            // An empty attribute list asks for no client version, which in EGL means OpenGL ES
            // 1.x, the version the GLES10 calls here need.
            final int[] CONTEXT_SPEC = {
                    EGL10.EGL_NONE
            };
            eglContext = egl.eglCreateContext(eglDisplay, eglConfig, EGL10.EGL_NO_CONTEXT, CONTEXT_SPEC);
            if (EGL10.EGL_NO_CONTEXT.equals(eglContext)) {
                throw new RuntimeException();
            }
        }

        // Event.
        final OrientationEventListener orientationListener = new OrientationEventListener(getContext()) {
            @Override
            public void onOrientationChanged(int orientation)
            {
                // Every sensor orientation change recomputes the rotation; the listener runs only
                // between surfaceCreated and surfaceDestroyed.
                updateRotation();
            }
        };

        SurfaceHolder holder = this.getHolder();
        holder.setFormat(android.graphics.PixelFormat.RGB_888);
        holder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder)
            {
                Surface surface = holder.getSurface();

                // When the surface is not valid, eglSurface is left as it was and the runner keeps
                // skipping frames until one exists.
                if (surface.isValid()) {
                    eglSurface = egl.eglCreateWindowSurface(eglDisplay, eglConfig, holder, null);
                    if (EGL10.EGL_NO_SURFACE.equals(eglSurface)) {
                        throw new RuntimeException();
                    }
                }

                orientationListener.enable();
            }
            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
            {
                // updateRotation must run first so that interfaceOrientation is set before the
                // switch below.
                updateRotation();

                // Makes the context current on the callback thread so glViewport applies to this
                // surface; the runner makes it current again each frame.
                egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
                GLES10.glViewport(0, 0, width, height);

                switch (interfaceOrientation) {
                    case Portrait:
                    case PortraitUpsideDown:
                        // Portrait 1080x1920 gives 1920/1080, about 1.78, the same value as
                        // landscape 1920x1080 further down.
                        bufferAspectRatio = (float)height / (float)width;
                        break;
                    case LandscapeLeft:
                    case LandscapeRight:
                        bufferAspectRatio = (float)width / (float)height;
                        break;
                    default:
                        throw new Error("Never happens.");
                }
            }
            @Override
            public void surfaceDestroyed(SurfaceHolder holder)
            {
                orientationListener.disable();

                if (! egl.eglDestroySurface(eglDisplay, eglSurface)) {
                    throw new RuntimeException();
                }
                // The runner waits for the next surface instead of drawing on this one.
                eglSurface = null;
            }
        });

        // Drawing over surfaces.
        this.setZOrderMediaOverlay(true);
    }

    @Override
    protected void finalize() throws Throwable
    {
        // The shared context is destroyed only when the view is collected; a failure throws from
        // the finalizer.
        if (! egl.eglDestroyContext(eglDisplay, eglContext)) {
            throw new RuntimeException();
        }

        super.finalize();
    }

    /**
     * Combines the display rotation with the display's shape to name the interface orientation,
     * then turns it into a 2-D rotation. A portrait-shaped display at rotation 0 or 180, or a
     * landscape-shaped one at 90 or 270, maps directly. Any other case is a display whose natural
     * shape is landscape, and the mapping shifts by a quarter turn: a 1920x1080 display at
     * rotation 0 becomes LandscapeRight.
     */
    private void updateRotation()
    {
        int rotation;

        // Calculate rotation.
        {
            WindowManager windowManager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);

            rotation = windowManager.getDefaultDisplay().getRotation();

            DisplayMetrics dm = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(dm);
            int width = dm.widthPixels;
            int height = dm.heightPixels;

            if ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && height > width)
            {
                switch (rotation) {
                    case Surface.ROTATION_0:
                        interfaceOrientation = ScreenOrientation.Portrait;
                        break;
                    case Surface.ROTATION_90:
                        interfaceOrientation = ScreenOrientation.LandscapeRight;
                        break;
                    case Surface.ROTATION_180:
                        interfaceOrientation = ScreenOrientation.PortraitUpsideDown;
                        break;
                    case Surface.ROTATION_270:
                        interfaceOrientation = ScreenOrientation.LandscapeLeft;
                        break;
                    default:
                        throw new RuntimeException("Never happens.");
                }
            }
            else if ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && width > height)
            {
                switch (rotation) {
                    case Surface.ROTATION_0:
                        interfaceOrientation = ScreenOrientation.Portrait;
                        break;
                    case Surface.ROTATION_90:
                        interfaceOrientation = ScreenOrientation.LandscapeRight;
                        break;
                    case Surface.ROTATION_180:
                        interfaceOrientation = ScreenOrientation.PortraitUpsideDown;
                        break;
                    case Surface.ROTATION_270:
                        interfaceOrientation = ScreenOrientation.LandscapeLeft;
                        break;
                    default:
                        throw new RuntimeException("Never happens.");
                }
            }
            else
            {
                // Quarter-turn shift: 0 is LandscapeRight, 90 is PortraitUpsideDown, 180 is
                // LandscapeLeft and 270 is Portrait.
                switch (rotation) {
                    case Surface.ROTATION_0:
                        interfaceOrientation = ScreenOrientation.LandscapeRight;
                        break;
                    case Surface.ROTATION_90:
                        interfaceOrientation = ScreenOrientation.PortraitUpsideDown;
                        break;
                    case Surface.ROTATION_180:
                        interfaceOrientation = ScreenOrientation.LandscapeLeft;
                        break;
                    case Surface.ROTATION_270:
                        interfaceOrientation = ScreenOrientation.Portrait;
                        break;
                    default:
                        throw new RuntimeException("Never happens.");
                }
            }
        }

        // LandscapeRight needs no turn; each other orientation adds a further negative quarter
        // turn: Portrait -π/2, LandscapeLeft -π, PortraitUpsideDown -3π/2.
        double rotationAngle;
        switch (interfaceOrientation) {
            case Portrait:
                rotationAngle = -Math.PI / 2.0;
                break;
            case LandscapeRight:
                rotationAngle = 0.0;
                break;
            case LandscapeLeft:
                rotationAngle = -Math.PI;
                break;
            case PortraitUpsideDown:
                rotationAngle = -3.0 * Math.PI / 2.0;
                break;
            default:
                throw new Error("Never happens.");
        }
        this.rotation = Matrix3x3.getRotation2(rotationAngle);
    }

    /**
     * <p>Get {@link EGL10} object.</p>
     * <p>You can draw an image by OpenGL ES 1.x.</p>
     */
    public EGL10 getEGL()
    {
        return egl;
    }

    /**
     * <p>Get {@link EGLSurface} object.</p>
     * <p>You can draw an image by OpenGL ES 1.x.</p>
     */
    public EGLSurface getEGLSurface()
    {
        return eglSurface;
    }

    /**
     * <p>Get {@link EGLDisplay} object.</p>
     * <p>You can draw an image by OpenGL ES 1.x.</p>
     */
    public EGLDisplay getEGLDisplay()
    {
        return eglDisplay;
    }

    /**
     * <p>Get {@link EGLContext} object.</p>
     * <p>You can draw an image by OpenGL ES 1.x.</p>
     */
    public EGLContext getEGLContext()
    {
        return eglContext;
    }

    /**
     * The frame the runner last swapped in, read without the lock; it is null before the first
     * frame and after streaming stops, and it may be replaced at the next frame.
     */
    public Image getRenderedImage()
    {
        return renderedImage;
    }

    /**
     * Applied to a vector, the camera's reflection and rotation, as a 2-D transform with zero
     * translation, comes first, then the mapping from device to normalized camera coordinates.
     */
    private Matrix3x3 getCameraReflectionAndRotation()
    {
        CameraProperty cameraProperty = getVideoStream().getCameraProperty();

        Matrix3x3 normalizeMatrix = cameraProperty.getCameraDeviceCoordsToNormalizedCameraCoords();
        Matrix3x3 rotationMatrix = Matrix3x3.getTransformation2(cameraProperty.getReflectionAndRotation(), new Vector2());

        return normalizeMatrix.multiply(rotationMatrix);
    }

    private Matrix3x3 getOrientationRotation()
    {
        return rotation;
    }

    /**
     * Finds the camera image's aspect after reflection and rotation, then stretches one axis so
     * that aspect matches bufferAspectRatio; one factor is 1 and the other at least 1. Example: an
     * image aspect of 1.33 with a buffer of 1.78 scales y by 1.78/1.33, about 1.33. With a buffer
     * of 1.2, x is scaled by 1.33/1.2, about 1.11.
     */
    private Matrix3x3 getClipping()
    {
        CameraProperty cameraProperty = getVideoStream().getCameraProperty();

        Vector3 point = new Vector3(cameraProperty.getWidth(), cameraProperty.getHeight(), 1.0);
        point = getCameraReflectionAndRotation().multiply(point);
        double aspectRatio = Math.abs(point.x / point.y);

        Vector3 scale;
        if (bufferAspectRatio < aspectRatio) {
            scale = new Vector3(aspectRatio / bufferAspectRatio, 1, 1);
        } else {
            scale = new Vector3(1, bufferAspectRatio / aspectRatio, 1);
        }

        return Matrix3x3.getScaling(scale);
    }

    /**
     * Deprecated. This method is unavailable.
     */
    @Deprecated
    public Matrix4x4 getViewingTransformationFor2DContent(Rect2 rect, int n, boolean horizontal)
    {
        throw new Error("This method is unavailable.");
    }

    /**
     * Adds a depth row from near and far to the 3x4 projection, with the w row taken from its
     * third row. With the defaults 0.1 and 1000 the row holds about 1.0002 and -0.20002.
     */
    public Matrix4x4 getProjection()
    {
        Matrix3x4 p = getProjection3x4();
        return new Matrix4x4(
                p.e11, p.e12, p.e13, p.e14,
                p.e21, p.e22, p.e23, p.e24,
                0, 0, (far + near) / (far - near), -2.0 * far * near / (far - near),
                p.e31, p.e32, p.e33, p.e34);
    }

    /**
     * The camera's own projection comes first, then reflection and rotation, then the aspect
     * scaling, then screen rotation. The runner draws the preview quad with the same chain minus
     * the perspective step, so 3-D content stays aligned with the video.
     */
    public Matrix3x4 getProjection3x4()
    {
        CameraProperty cameraProperty = getVideoStream().getCameraProperty();
        Matrix3x4 projection = Matrix3x4.getProjection(cameraProperty.getFovY(), cameraProperty.getAspectRatio());
        return getOrientationRotation().multiply(getClipping()).multiply(getCameraReflectionAndRotation()).multiply(projection);
    }

    /**
     * Maps x from -1..1 to 0..viewWidth and y from 1..-1 to 0..viewHeight, so y points down in
     * view pixels. Halves use integer division, so a 1081-pixel width gives 540.
     */
    public Matrix3x3 getViewportTransformation()
    {
        return new Matrix3x3(
                viewWidth / 2, 0, viewWidth / 2,
                0, -viewHeight / 2, viewHeight / 2,
                0, 0, 1);
    }

    /**
     * cp times the inverse of the view projection maps view clip coordinates to camera image
     * coordinates. Dropping the z column leaves a 3x3 on x, y and w. Chained after the inverse
     * viewport this maps view pixels to image points, and the final inversion turns it into image
     * to view.
     */
    public Matrix3x3 getImageCoordsToViewCoords()
    {
        Matrix3x3 vt = getViewportTransformation();
        Matrix4x4 p = getProjection();
        Matrix3x4 cp = getVideoStream().getCameraProperty().getProjection();
        Matrix3x4 tmp = cp.multiply(p.invert());
        Matrix3x3 i = new Matrix3x3(
                tmp.e11, tmp.e12, tmp.e14,
                tmp.e21, tmp.e22, tmp.e24,
                tmp.e31, tmp.e32, tmp.e34);
        return i.multiply(vt.invert()).invert();
    }

    /**
     * Flattened by GLUtils.toGLMatrix for OpenGL matrix calls such as glLoadMatrixf.
     */
    public float[] getGLProjection()
    {
        return GLUtils.toGLMatrix(getProjection());
    }

    /**
     * In every path the Bitmap comes from reading the GL framebuffer after the next frame, not
     * from the camera's picture data. With sound enabled on a CameraVideoStream1, takePicture
     * plays the shutter, and the JPEG callback restarts the preview and then sets willCapture. If
     * takePicture throws, the capture goes ahead at once without sound.
     */
    public void capture()
    {
        if (captureSoundEnabled && (videoStream instanceof CameraVideoStream1)) {
            CameraVideoStream1 videoStream = (CameraVideoStream1)this.videoStream;
            Camera camera = videoStream.getCamera();
            TakePictureCallback callback = new TakePictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    // The Camera API stops the preview after taking a picture, so it is restarted
                    // here before frames are requested again.
                    synchronized (ARView.this.videoStream) {
                        CameraVideoStream1 videoStream = (CameraVideoStream1)ARView.this.videoStream;
                        Camera previewCamera = videoStream.getCamera();
                        if (previewCamera != null) {
                            previewCamera.startPreview();
                        }
                    }
                    ARView.this.willCapture = true;
                }

                @Override
                public void onShutter() {
                }
            };
            try {
                // The same callback object serves as shutter and JPEG callback; the raw picture
                // callback does nothing.
                camera.takePicture(callback, new Camera.PictureCallback() {
                    @Override
                    public void onPictureTaken(byte[] data, Camera camera) {
                    }
                }, callback);
            } catch (Exception e) {
                willCapture = true;
            }
        } else {
            willCapture = true;
        }
    }

    /**
     * Releases the processing results.
     */
    public void refreshProcessingResults()
    {
        // Cleared without the buffer lock; the next frame passes null to the delegate until a new
        // result arrives with a new frame.
        preparedResult = null;
        processingResult = null;
    }

    /**
     * The inverse viewport turns a pixel into normalized view coordinates. Two homogeneous points
     * at clip depth -1 and 1, with w set to near and far and x and y scaled by the same w, are
     * then unprojected. The line runs from the near point to the far point in camera coordinates.
     * Line3's own exception is rethrown as an Error.
     */
    public Line3 getLineInCameraCoordsFromPointInViewCoords(Vector2 point)
    {
        Matrix3x3 i = getViewportTransformation().invert();
        Vector3 point2 = i.multiply(new Vector3(point.x, point.y, 1));
        Matrix4x4 projection = getProjection().invert();
        Vector4 pointNear = projection.multiply(new Vector4(point2.x * near, point2.y * near, -1.0, near));
        Vector4 pointFar = projection.multiply(new Vector4(point2.x * far, point2.y * far, 1.0, far));

        try {
            return new Line3(
                new Vector3(pointNear.x, pointNear.y, pointNear.z),
                new Vector3(pointFar.x, pointFar.y, pointFar.z));
        } catch (jp.torrerix.math.IllegalArgumentException e) {
            throw new Error(e);
        }
    }

    public boolean isCaptureSoundEnabled() {
        return captureSoundEnabled;
    }
    public void setCaptureSoundEnabled(boolean captureSoundEnabled) {
        this.captureSoundEnabled = captureSoundEnabled;
    }

    /**
     * Ignores its argument; any reflection comes from the camera property in
     * getCameraReflectionAndRotation.
     */
    @Deprecated
    public void setMirroring(boolean mirroring)
    {
    }

    @Deprecated
    public boolean isMirroring()
    {
        return false;
    }

    /**
     * Lets the runner build the captured Bitmap only when a delegate is there to receive it.
     */
    private interface Supplier<T> {
        public T get();
    };
    /**
     * Joins both camera callback types so one object can be given to takePicture as shutter and
     * JPEG callback.
     */
    private interface TakePictureCallback extends Camera.ShutterCallback, Camera.PictureCallback {
    }

    /**
     * active must be set before addPreviewView, which does nothing while inactive. start is a
     * no-op for a runner that is already running.
     */
    public void onResume() {
        active = true;

        addPreviewView();

        synchronized (renderingRunnerLockObject) {
            if (renderingRunner != null) {
                renderingRunner.start();
            }
        }
    }
    /**
     * removePreviewView runs before active is cleared, because it does nothing once the view is
     * inactive.
     */
    public void onPause() {
        synchronized (renderingRunnerLockObject) {
            if (renderingRunner != null) {
                renderingRunner.stop();
            }
        }

        removePreviewView();

        active = false;
    }

    /**
     * False until onResume, so no preview view is attached before the host resumes.
     */
    private boolean active;

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        // previewView is fetched again because onDetachedFromWindow cleared it.
        if (videoStream instanceof CameraVideoStream) {
            CameraVideoStream cameraVideoStream = (CameraVideoStream)videoStream;

            this.previewView = cameraVideoStream.getPreviewView();
        }

        addPreviewView();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        removePreviewView();
        this.previewView = null;

        super.onDetachedFromWindow();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        updateRotation();
    }

    /**
     * Stores the view size for the viewport transform and refreshes the rotation, since a size
     * change can follow an orientation change.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        viewWidth = w;
        viewHeight = h;

        updateRotation();
    }

    /**
     * A Runnable that reposts itself on its Handler; a non-null handler means it is running, and
     * start and stop share its monitor with the repost at the end of run.
     */
    private class RenderingRunner implements Runnable {

        /**
         * 33 ms between frames, about 30 frames per second.
         */
        private static final long INTERVAL = 33;

        private Handler handler;

        public RenderingRunner() {
        }

        /**
         * Idempotent; the first frame is drawn one interval after starting.
         */
        public synchronized void start() {
            if (handler != null) return;

            handler = new Handler();
            handler.postDelayed(this, INTERVAL);
        }

        /**
         * Removes any pending post; a run already under way checks handler under the same monitor
         * and so does not repost.
         */
        public synchronized void stop() {
            if (handler == null) return;

            handler.removeCallbacks(this);
            handler = null;
        }

        /**
         * Column-major identity with z negated, so the preview quad is drawn without perspective.
         */
        private final float[] PROJECTION = { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, -1, 0, 0, 0, 0, 1 };
        private long lastTime = Long.MIN_VALUE;

        @Override
        public void run() {
            // While the stream is not streaming or no surface exists, the runner polls again after
            // one interval without drawing.
            if (! videoStream.isStreaming())
            {
                handler.postDelayed(this, INTERVAL);
                return;
            }

            if (eglSurface == null) {
                handler.postDelayed(this, INTERVAL);
                return;
            }

            // Binds the context on this thread before any GL call in the frame.
            egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);

            // Write masks are turned back on so the clear reaches every buffer even if delegate
            // code turned them off.
            GLES10.glColorMask(true, true, true, true);
            GLUtils.checkError("glColorMask");
            GLES10.glDepthMask(true);
            GLUtils.checkError("glDepthMask");
            GLES10.glClearColor(0f, 0f, 0f, 0f);
            GLUtils.checkError("glClearColor");
            GLES10.glClearDepthf(1f);
            GLUtils.checkError("glClearDepthf");
            GLES10.glClearStencil(0);
            GLUtils.checkError("glClearStencil");
            GLES10.glClear(GLES10.GL_COLOR_BUFFER_BIT | GLES10.GL_DEPTH_BUFFER_BIT | GLES10.GL_STENCIL_BUFFER_BIT);
            GLUtils.checkError("glClear");

            // A swap happens only when a new frame is ready; the old rendered frame goes to the
            // pool for getBufferedImageForVideoStream. With no new frame, the previous image is
            // drawn again with the same result.
            synchronized (bufferLockObject) {
                if (preparedImage != null) {
                    pooledImage = renderedImage;
                    renderedImage = preparedImage;
                    preparedImage = null;
                    processingResult = preparedResult;
                    preparedResult = null;
                }
            }

            // Called on every frame, even before any image has arrived, with a result that may be
            // null.
            if (delegate != null)
            {
                delegate.willRenderPreview(ARView.this, processingResult);
            }

            if (renderedImage != null) {
                int format;
                switch (renderedImage.getFormat()) {
                    case LUMINANCE: {
                        format = GLES10.GL_LUMINANCE;
                        break;
                    }
                    case LUMINANCE_ALPHA: {
                        format = GLES10.GL_LUMINANCE_ALPHA;
                        break;
                    }
                    case RGB: {
                        format = GLES10.GL_RGB;
                        break;
                    }
                    case RGBA: {
                        format = GLES10.GL_RGBA;
                        break;
                    }
                    // YUV420 frames are converted to RGBA on the CPU below, so the texture is
                    // uploaded as RGBA.
                    case YUV420: {
                        format = GLES10.GL_RGBA;
                        break;
                    }
                    default: {
                        throw new UnsupportedOperationException("Unsupported format: " + renderedImage.getFormat());
                    }
                }

                try {
                    byte[] bytes;
                    switch (renderedImage.getFormat()) {
                        case YUV420: {
                            // With four channels a 640x480 frame needs 640*480*4 = 1,228,800
                            // bytes; the array is reused and reallocated only when that length
                            // changes.
                            int length = renderedImage.getWidth() * renderedImage.getHeight() * PixelFormat.RGBA.getNumberOfChannels();
                            if (rgbaBytesForYuv == null || rgbaBytesForYuv.length != length) {
                                rgbaBytesForYuv = new byte[length];
                            }
                            CameraVideoStream.convertYUV420SPToRGBA(renderedImage.getWidth(), renderedImage.getHeight(), renderedImage.getBytes(), rgbaBytesForYuv);
                            bytes = rgbaBytesForYuv;
                            break;
                        }
                        default:
                        {
                            bytes = renderedImage.getBytes();
                            break;
                        }
                    }

                    // A failed upload is wrapped in a RuntimeException, which leaves this run
                    // before it can repost.
                    previewTexture.updateImage(new jp.torrerix.cg.Image(
                            renderedImage.getWidth(), renderedImage.getHeight(), format, GLES10.GL_UNSIGNED_BYTE,
                            bytes));
                } catch (GLException e) {
                    throw new RuntimeException(e);
                } catch (Texture.IllegalImageSizeException e) {
                    throw new RuntimeException(e);
                }

                previewQuad.refreshBuffers();

                GLES10.glMatrixMode(GLES10.GL_PROJECTION);
                GLES10.glLoadMatrixf(PROJECTION, 0);

                GLES10.glMatrixMode(GLES10.GL_MODELVIEW);
                // Same chain as getProjection3x4 without the camera projection, placed in a 4x4
                // with zero translation.
                Matrix3x3 viewMatrixTransformation = getOrientationRotation().multiply(getClipping()).multiply(getCameraReflectionAndRotation());
                float[] floatMatrix = GLUtils.toGLMatrix(Matrix4x4.getTransformation3(viewMatrixTransformation, new Vector3()));
                GLES10.glLoadMatrixf(floatMatrix, 0);

                previewQuad.render();
            }

            // Called after the preview quad is drawn and before glFlush.
            if (delegate != null)
            {
                delegate.didRenderPreview(ARView.this, processingResult);
            }

            GLES10.glFlush();
            GLUtils.checkError("glFlush");

            if (delegate != null)
            {
                delegate.didFlush(ARView.this);
            }

            if (willCapture)
            {
                // Reads the frame before eglSwapBuffers, because the back buffer's contents are
                // undefined after a swap.
                Supplier<Bitmap> bitmapSupplier = new Supplier<Bitmap>() {
                    @Override
                    public Bitmap get()
                    {
                        int w = getWidth();
                        int h = getHeight();

                        // Four bytes per RGBA pixel, sized from the view: 1080x1920 needs
                        // 8,294,400 bytes.
                        ByteBuffer buf = ByteBuffer.allocateDirect(w * h * 4);
                        GLES10.glReadPixels(0, 0, w, h, GLES10.GL_RGBA, GLES10.GL_UNSIGNED_BYTE, buf);
                        buf.position(0);

                        // ARGB_8888 stores bytes in RGBA order, matching the layout glReadPixels
                        // wrote.
                        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                        bitmap.copyPixelsFromBuffer(buf);

                        // GL rows start at the bottom; flip vertically.
                        Matrix mtx = new Matrix();
                        mtx.preScale(1.0f, -1.0f);

                        return Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, false);
                    }
                };

                if (delegate != null)
                {
                    delegate.didCaptureImage(ARView.this, bitmapSupplier.get());
                }

                // Cleared even when no delegate received a Bitmap, so one request produces at most
                // one capture.
                willCapture = false;
            }

            egl.eglSwapBuffers(eglDisplay, eglSurface);

            // Pacing uses the gap between the ends of two runs: ends at 1000 ms and 1020 ms give a
            // 13 ms wait, while 1000 ms and 1040 ms give -7 and post at once. The first run posts
            // with no delay.
            long newTime = System.currentTimeMillis();
            long delay;
            if (lastTime == Long.MIN_VALUE) {
                delay = 0;
            } else {
                delay = INTERVAL - (newTime - lastTime);
            }
            // Checking handler under the runner's monitor means a stop between the check and the
            // post cannot leave a frame queued.
            synchronized (this) {
                if (handler != null) {
                    if (delay > 0) {
                        handler.postDelayed(this, delay);
                    } else {
                        handler.post(this);
                    }
                }
            }
            lastTime = newTime;
        }
    }

    /**
     * Replaced or cleared only under renderingRunnerLockObject, by the stream callbacks, onResume
     * and onPause.
     */
    private RenderingRunner renderingRunner;
    private byte[] rgbaBytesForYuv;

    /**
     * Attaches the preview view only while active, only if one exists and only if it has no parent
     * yet. It is added to the Activity content at 1x1 pixels; with a non-Activity context nothing
     * is added.
     */
    private void addPreviewView() {
        if (! active) return;

        if (previewView == null) return;

        if (previewView.getParent() != null) return;

        Context context = getContext();
        if (context instanceof Activity) {
            Activity activity = (Activity)context;
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(1, 1);
            activity.addContentView(previewView, layoutParams);
        }
    }

    /**
     * Does nothing while inactive, which is why onPause calls it before clearing active.
     */
    private void removePreviewView() {
        if (! active) return;

        if (previewView == null) return;

        ViewParent parent = previewView.getParent();
        if (parent instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup)parent;
            viewGroup.removeView(previewView);
        }
    }

}
