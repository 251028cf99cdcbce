/*
 * Streams preview frames from an Android camera chosen by facing direction. The factories first
 * open the camera briefly to pick the supported preview size closest to 640x480, then build a
 * Configurator that applies that size and a focus mode. The constructor opens the camera once more
 * to read its preview size, view angle and sensor orientation into a CameraProperty, releases it,
 * and creates a SurfaceView whose callbacks drive the rest. start() is deferred until the surface
 * exists; prepareCameraAndStart then opens the camera, sets the display rotation and installs a
 * frame callback that converts each frame into an Image for the delegate. The willStart,
 * surfaceCreated, streaming and started flags are shared between these callbacks and are mostly
 * guarded by the instance monitor.
 */
package jp.torrerix.ar;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.torrerix.math.Matrix2x2;
import jp.torrerix.math.Matrix3x3;
import jp.torrerix.math.Vector3;
import jp.torrerix.util.LibraryLoader;

/**
 * Android の Camera クラスを用いて画像ストリームを取得するクラス
 */
public class CameraVideoStream1 extends CameraVideoStream {
    
    /**
     * Applied to every freshly opened Camera, both in the constructor and on each start, because
     * settings do not survive a release.
     */
    public interface Configurator {
        void configure(Camera camera);
    }
    
    /**
     * Opens the camera only to choose a preview size, then releases it, because the constructor
     * opens the same camera id again; a failed open is wrapped in CameraInitializationException.
     */
    private static CameraVideoStream1 createConfiguredCameraVideoStreamWithDevice(Context context, int cameraId, PixelFormat format)
            throws CameraInitializationException {
        int previewWidth;
        int previewHeight;
        {
            Camera camera = null;
            try {
                camera = Camera.open(cameraId);
            } catch (RuntimeException e) {
                throw new CameraInitializationException(e);
            }
            Camera.Parameters params = camera.getParameters();
            List<Camera.Size> supportedSizes = params.getSupportedPreviewSizes();
            // 640x480 に最も近いプレビューサイズを先頭にする
            Collections.sort(supportedSizes, new Comparator<Camera.Size>() {
                private int getDistance(Camera.Size size) {
                    final int widthStandard = 640;
                    final int heightStandard = 480;
                    final int invalidDistance = 10000;
                    // An axis more than 40 or 30 pixels below the 640x480 target gets a 10000
                    // penalty. Examples: 640x480 scores 0, 720x480 scores 6400, and 320x240 scores
                    // 200,000,000, so it sorts last.
                    int dwidth = size.width < widthStandard - 40 ? invalidDistance : size.width - widthStandard;
                    int dheight = size.height < heightStandard - 30 ? invalidDistance : size.height - heightStandard;
                    return dwidth * dwidth + dheight * dheight;
                }

                @Override
                public int compare(Camera.Size lhs, Camera.Size rhs) {
                    int l = getDistance(lhs);
                    int r = getDistance(rhs);
                    // Ascending distance, so the best size comes first.
                    if (l < r) {
                        return -1;
                    } else if (l > r) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            });
            // The list must be non-empty, or get(0) throws.
            Camera.Size previewSize = supportedSizes.get(0);
            previewWidth = previewSize.width;
            previewHeight = previewSize.height;

            camera.release();
        }
        
        // The anonymous class captures the chosen previewWidth and previewHeight, so every open
        // applies the same size.
        Configurator configurator = new Configurator() {
            @Override
            public void configure(Camera camera) {
                Camera.Parameters params = camera.getParameters();
                String currentFocusMode = params.getFocusMode();
                
                // 連続フォーカス -> オートフォーカス -> 元のフォーカスモードの順に試す
                try {
                    // The size is set on the same params object used by the fallbacks below, so it
                    // is still applied if continuous focus is rejected.
                    params.setPreviewSize(previewWidth, previewHeight);
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                    camera.setParameters(params);
                } catch (RuntimeException e) {
                    try {
                        params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                        camera.setParameters(params);
                    } catch (RuntimeException e1) {
                        // The last attempt is unguarded, so a failure here propagates to whoever
                        // called configure.
                        params.setFocusMode(currentFocusMode);
                        camera.setParameters(params);
                    }
                    
                }
            }
        };
        return new CameraVideoStream1(context, cameraId, format, configurator);
    }
    
    public static CameraVideoStream1 createRearCameraVideoStream(Context context)
            throws CameraInitializationException {
        return createRearCameraVideoStream(context, PixelFormat.YUV420);
    }
    
    public static CameraVideoStream1 createRearCameraVideoStream(Context context, PixelFormat format)
            throws CameraInitializationException {
        // Stays 0 when no back-facing camera is found, including when the device reports no
        // cameras.
        int preferredCameraId = 0;
        int numberOfCameras = Camera.getNumberOfCameras();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int i = 0 ; i < numberOfCameras ; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                preferredCameraId = i;
                break;
            }
        }
        return createConfiguredCameraVideoStreamWithDevice(context, preferredCameraId, format);
    }
    
    public static CameraVideoStream1 createFrontCameraVideoStream(Context context)
            throws CameraInitializationException {
        return createFrontCameraVideoStream(context, PixelFormat.YUV420);
    }
    
    public static CameraVideoStream1 createFrontCameraVideoStream(Context context, PixelFormat format)
            throws CameraInitializationException {
        // Falls back to id 0 in the same way when no front-facing camera is found.
        int preferredCameraId = 0;
        int numberOfCameras = Camera.getNumberOfCameras();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int i = 0 ; i < numberOfCameras ; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                preferredCameraId = i;
                break;
            }
        }
        return createConfiguredCameraVideoStreamWithDevice(context, preferredCameraId, format);
    }
    
    static {
        // Runs once, when the class is initialized, before any instance exists.
        LibraryLoader.loadLibrary("torrerix");
    }
    
    private Context context;
    private int cameraId;
    private Configurator configurator;

    /**
     * Set when start() runs before the surface exists; surfaceCreated reads and clears it.
     */
    private boolean willStart;
    private boolean surfaceCreated;

    /**
     * streaming becomes true once the preview has started; started becomes true on the first
     * delivered frame, so didStartStreaming fires once per session.
     */
    private boolean streaming;
    private boolean started;

    private CameraProperty cameraProperty;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private Camera camera; ///< 映像ストリーム実行中のCameraインスタンス

    public CameraVideoStream1(Context context, int cameraId, PixelFormat format, Configurator configurator) {
        // Only RGBA and YUV420 are accepted, matching the two cases the frame callback converts.
        switch (format) {
            case RGBA:
                // noinspection fallthrough
            case YUV420:
                break;
            default:
                throw new UnsupportedOperationException("Unsupported format: " + format);
        }

        this.context = context;
        this.cameraId = cameraId;
        this.configurator = configurator;

        // A temporary open for reading parameters; it is released at the end of the constructor,
        // and the camera field stays null until streaming begins.
        Camera camera = Camera.open(this.cameraId);
        this.configurator.configure(camera);

        Camera.Parameters parameters = camera.getParameters();
        Camera.Size previewSize = parameters.getPreviewSize();

        /**
         * 画角が取得できない場合や値が異常な場合は 40 度とする
         */
        double fovY;
        try {
            final double fovXDegree = parameters.getHorizontalViewAngle();
            
            // Half the horizontal angle, in radians.
            final double fovXRad = fovXDegree / 2 / 180 * Math.PI;
            
            final double ar = (double) previewSize.width / previewSize.height;
            // Derives the vertical angle from the aspect ratio. Example: 60° horizontal at 640x480
            // gives tan(30°) / 1.333 ≈ 0.433, atan ≈ 23.4°, so fovY ≈ 46.8°.
            fovY = Math.atan(Math.tan(fovXRad) / ar) * 2 / Math.PI * 180;
            
            // Values outside 30..75 degrees, and any exception while reading the angle, are
            // replaced by 40.
            if (fovY < 30 || 75 < fovY) {
                Log.w("CameraVideoStream", "Illegal fovY: " + fovY);
                fovY = 40.0;
            }
        } catch (RuntimeException e) {
            fovY = 40.0;
        }

        CameraInfo cameraInfo = new CameraInfo();
        Camera.getCameraInfo(this.cameraId, cameraInfo);
        
        Matrix2x2 R;
        {
            CameraInfo backCameraInfo = new CameraInfo();
            Camera.getCameraInfo(cameraId, backCameraInfo);
            // A front camera gets a reflection that negates y; any other camera gets the identity.
            R = ((backCameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT)
                    ? new Matrix2x2(1, 0, 0, -1) : Matrix2x2.getIdentity());
        }
        
        /**
         * この後に来る cameraDevice --> deviceCoords の変換で調整
         */
        Matrix3x3 cameraDeviceCoordsToReflectedAndRotatedCameraDeviceCoords;
        {
            // Orientations 180 and 270 get a half-turn about z, 0 and 90 get the identity, and any
            // other value raises Error.
            switch (cameraInfo.orientation) {
                case 0:
                case 90:
                    cameraDeviceCoordsToReflectedAndRotatedCameraDeviceCoords = Matrix3x3.getIdentity();
                    break;
                case 180:
                case 270:
                    try {
                        cameraDeviceCoordsToReflectedAndRotatedCameraDeviceCoords = Matrix3x3.getRotation(Math.PI, new Vector3(0, 0, 1));
                    } catch (jp.torrerix.math.IllegalArgumentException e) {
                        throw new Error("Never reaches here.");
                    }
                    break;
                default:
                    throw new Error("Never reaches here: orientation = " + cameraInfo.orientation);
            }
        }
        
        Matrix3x3 cameraDeviceCoordsToNormalizedCameraDeviceCoords;
        // A fixed matrix for each sensor orientation; every case negates z and permutes or negates
        // x and y by orientation.
        switch (cameraInfo.orientation) {
            case 0:
                cameraDeviceCoordsToNormalizedCameraDeviceCoords = new Matrix3x3(
                        1, 0, 0,
                        0, -1, 0,
                        0, 0, -1);
                break;
            case 90:
                cameraDeviceCoordsToNormalizedCameraDeviceCoords = new Matrix3x3(
                        0, -1, 0,
                        -1, 0, 0,
                        0, 0, -1);
                break;
            case 180:
                cameraDeviceCoordsToNormalizedCameraDeviceCoords = new Matrix3x3(
                        -1, 0, 0,
                        0, 1, 0,
                        0, 0, -1);
                break;
            case 270:
                cameraDeviceCoordsToNormalizedCameraDeviceCoords = new Matrix3x3(
                        0, 1, 0,
                        1, 0, 0,
                        0, 0, -1);
                break;
            default:
                throw new Error("Never reaches here (Unsupported camera orientation: " + cameraInfo.orientation + ")");
        }
        
        cameraProperty = new CameraProperty(previewSize.width, previewSize.height, format, fovY,
                R, cameraDeviceCoordsToReflectedAndRotatedCameraDeviceCoords, cameraDeviceCoordsToNormalizedCameraDeviceCoords);
        
        // The preview surface is created with the stream and reused across every start and stop.
        surfaceView = new SurfaceView(context);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        surfaceHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // willStart is read and cleared under the lock, so a pending start runs exactly
                // once.
                boolean shouldStart;
                synchronized (CameraVideoStream1.this) {
                    shouldStart = willStart;
                    willStart = false;
                    surfaceCreated = true;
                }
                
                if (shouldStart) {
                    prepareCameraAndStart();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                
                if (holder.getSurface() == null){
                  // preview surface does not exist
                  return;
                }

                // Restarts the preview on the new surface, only when the caller has started it.
                if (!streaming) return;
                // Restarts streaming so the preview binds to the changed surface.
                stop();
                start();
            }
            
            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Clearing the flag makes a later start() wait for the next surfaceCreated.
                synchronized (CameraVideoStream1.this) {
                    surfaceCreated = false;
                }
                stop();
            }
        });
        
        camera.release();
    }
    
    /**
     * Null whenever the stream is not running.
     */
    Camera getCamera() {
        return camera;
    }

    @Override
    public CameraProperty getCameraProperty() {
        return cameraProperty;
    }

    @Override
    public boolean isStreaming() {
        return streaming;
    }

    @Override
    public synchronized void start() {
        
        // Calling start twice is a no-op.
        if (streaming) return;
        
        Delegate delegate = getDelegate();
        // willStartStreaming fires even when the actual start is deferred.
        if (delegate != null) delegate.willStartStreaming(this);
        
        // No surface yet: record the request, and surfaceCreated finishes it.
        if (surfaceCreated == false) {
            willStart = true;
            return;
        }
        
        prepareCameraAndStart();
    }
    
    private synchronized void prepareCameraAndStart() {
        // A start from another thread may have opened the camera already.
        if (streaming) return;
        try {
            camera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            throw e;
        }
        
        try {
            // The configurator is reapplied because the temporary camera from the constructor was
            // released.
            configurator.configure(camera);
        } catch (RuntimeException e) {
            // stop() skips a camera that is not streaming, so it is released here.
            camera.release();
            camera = null;
            throw e;
        }
        
        CameraInfo cameraInfo = new CameraInfo();
        Camera.getCameraInfo(cameraId, cameraInfo);
        
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE); 
        int degrees = 0;
        // Converts the display rotation constant to degrees; an unrecognised value leaves 0.
        switch (windowManager.getDefaultDisplay().getRotation()) {
        case Surface.ROTATION_0:
            degrees = 0;
            break;
        case Surface.ROTATION_90:
            degrees = 90;
            break;
        case Surface.ROTATION_180:
            degrees = 180;
            break;
        case Surface.ROTATION_270:
            degrees = 270;
            break;
        }
        
        int finalRotation;
        if (cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT) {
            // Front cameras are mirrored, so the sum is inverted. Example: orientation 270 with
            // display 90 gives (270 + 90) % 360 = 0, then (360 - 0) % 360 = 0.
            finalRotation = ((cameraInfo.orientation + degrees) % 360);
            finalRotation = (360 - finalRotation) % 360;
        } else {
            // Back camera example: orientation 90 gives 90 with display 0, and 0 with display 90.
            finalRotation = (cameraInfo.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(finalRotation);

        try {
            camera.setPreviewDisplay(surfaceHolder);
        } catch (IOException e) {
            e.printStackTrace();
            camera.release();
            camera = null;
            throw new RuntimeException(e);
        }

        camera.setPreviewCallback(new Camera.PreviewCallback() {
            
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                Delegate delegate = getDelegate();
                synchronized (CameraVideoStream1.this) {
                    // Frames that arrive after stop() are dropped; the first frame of a session
                    // triggers didStartStreaming.
                    if (streaming == false) return;

                    if (started == false) {
                        if (delegate != null) delegate.didStartStreaming(CameraVideoStream1.this);
                        started = true;
                    }
                }
                
                Image image = null;
                int width = cameraProperty.getWidth();
                int height = cameraProperty.getHeight();
                PixelFormat format = cameraProperty.getFormat();
                
                if (delegate != null) {
                    synchronized (CameraVideoStream1.this) {
                        // The delegate may lend a reusable buffer, but it must match the frame's
                        // width, height and format, or the callback throws.
                        image = delegate.getBufferedImageForVideoStream(CameraVideoStream1.this, width, height, format);
                        if (image != null) {
                            if ((image.getWidth() != width) || (image.getHeight() != height) || (image.getFormat() != format)) {
                                throw new IllegalBufferedImageException(String.format(
                                        "Given buffered image has an illegal size or format different from ones of the video frame: bufferedImageSize = (%d, %d, %s), frameImageSize = (%d, %d, %s)",
                                        image.getWidth(), image.getHeight(), image.getFormat(),
                                        width, height, format
                                ));
                            }
                            
                        }
                    }
                }
                // With no buffer from the delegate, a new Image is allocated for each frame.
                if (image == null) {
                    image = new Image(width, height, format);
                }
                
                switch (format) {
                case YUV420:
                    // プレビューデータをそのままコピーする
                    byte[] bytes = image.getBytes();
                    // The image buffer's length decides how many bytes of the frame are copied.
                    System.arraycopy(data, 0, bytes, 0, bytes.length);
                    break;
                case RGBA: {
                    convertYUV420SPToRGBA(image.getWidth(), image.getHeight(), data, image.getBytes());
                    break;
                    }
                default:
                    throw new Error("Never happens.");
                }
                
                if (delegate != null) {
                    synchronized (CameraVideoStream1.this) {
                        // streaming is checked again because stop() may have run while the frame
                        // was being converted.
                        if (streaming) delegate.didReadImage(CameraVideoStream1.this, image);
                    }
                }
            }
        });
        camera.startPreview();
        
        // Set only after startPreview, still inside the synchronized method, so frame callbacks
        // waiting on the monitor see it once the method returns.
        streaming = true;
    }

    @Override
    public synchronized void stop() {
        // Does nothing unless the camera is actually streaming.
        if (streaming == false) return;
        
        Delegate delegate = getDelegate();
        if (delegate != null) delegate.willStopStreaming(this);
        
        // The preview is stopped and the callback cleared before release, so no frame arrives for
        // a released camera.
        camera.stopPreview();
        camera.setPreviewCallback(null);
        camera.release();
        
        camera = null;
        
        // Reset so the next session reports didStartStreaming again.
        started = false;
        streaming = false;

        if (delegate != null) delegate.didStopStreaming(this);
    }

    @Override
    public SurfaceView getPreviewView() {
        return surfaceView;
    }

    /**
     * YUV420SP (V, U の順に並んだ色差) を RGB に変換します．
     */
    static void convertYUV420SPToRGB(int width, int height, byte[] yuv420sp, byte[] rgb) {
        // Input layout: a Y plane of width * height bytes followed by interleaved V,U pairs, with
        // one chroma row for every two image rows.
        final int frameSize = width * height;
        int yp = 0, rgbOffset = 0;
        for (int j = 0; j < height; j++) {
            // Rows 2k and 2k+1 both read chroma row k.
            int uvp = (j >> 1) * width + frameSize;
            int U1 = 0, V1 = 0;
            for (int i = 0; i < width; i++) {
                int Y1 = (yuv420sp[yp] & 0xff) - 16;
                if (Y1 < 0) {
                    Y1 = 0;
                }
                // 色差は 2 ピクセルごとに更新する
                if ((i & 1) == 0) {
                    V1 = (yuv420sp[uvp++] & 0xff) - 128;
                    U1 = (yuv420sp[uvp++] & 0xff) - 128;
                }
                // BT.601 coefficients in fixed point scaled by 1024, e.g. 1192 ≈ 1.164 * 1024 and
                // 1634 ≈ 1.596 * 1024.
                final int y1192 = 1192 * Y1;
                int r = y1192 + 1634 * V1;
                int g = y1192 - 833 * V1 - 400 * U1;
                int b = y1192 + 2066 * U1;

                // Clamping to 0..262143 (2^18 - 1) keeps each shifted value within 0..255.
                if (r < 0) {
                    r = 0;
                } else if (r > 262143) {
                    r = 262143;
                }
                if (g < 0) {
                    g = 0;
                } else if (g > 262143) {
                    g = 262143;
                }
                if (b < 0) {
                    b = 0;
                } else if (b > 262143) {
                    b = 262143;
                }

                // Three bytes per pixel, so rgb must hold at least width * height * 3 bytes.
                rgb[rgbOffset++] = (byte) (r >> 10);
                rgb[rgbOffset++] = (byte) (g >> 10);
                rgb[rgbOffset++] = (byte) (b >> 10);
                yp++;
            }
        }
    }
}
