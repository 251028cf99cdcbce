/*
 * Wraps a native rectangle tracker and leaves it to subclasses to classify each quad and to build
 * results. The constructor maps the camera pixel format to a native format code and creates native
 * state sized to the camera. detectTargets passes a matching image to native track, unpacks each
 * returned row into a pose and an image quad, and hands them to createResult. callClassifyRect,
 * which its log message names as called from JNI, runs the subclass classifyRect and flattens the
 * answer into doubles.
 */
package jp.torrerix.ar;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jp.torrerix.math.Matrix4x4;
import jp.torrerix.math.Quad2;
import jp.torrerix.math.Vector2;
import jp.torrerix.math.Vector3;
import jp.torrerix.util.LibraryLoader;

public abstract class RectEngine<R extends RectEngine.Result> implements Engine<Integer, R> {

    private native void create(int width, int height, int format, double fovy);
    private native void destroy();
    private native double[][] track(Image image);
    
    static {
        // Runs once at class load, before any native method can be invoked, so create in the
        // constructor finds its implementation.
        LibraryLoader.loadLibrary("torrerix");
    }

    public static enum DetectionMode {
        BLACK,
        WHITE,
        BLACK_EDGE,
        WHITE_EDGE,
        EDGE
    }
    
    public static class ClassificationResult {
        private int rectClass;
        private int numberOfRotations;
        private float confidence;
        private Vector3[] verticesInRectCoords;
        
        public ClassificationResult(int rectClass, int numberOfRotations, float confidence, Vector3[] verticesInRectCoords) {
            this.rectClass = rectClass;
            this.numberOfRotations = numberOfRotations;
            this.confidence = confidence;
            
            // A null vertex array fills all four slots with one shared Vector3 instance. A
            // non-null array must have exactly four entries or IllegalArgumentException is thrown,
            // and only its element references are copied.
            this.verticesInRectCoords = new Vector3[4];
            if (verticesInRectCoords == null) {
                Arrays.fill(this.verticesInRectCoords, new Vector3());
            } else {
                if (verticesInRectCoords.length != this.verticesInRectCoords.length) {
                    throw new IllegalArgumentException("Illegal number of vertices: " + verticesInRectCoords.length);
                }
                System.arraycopy(verticesInRectCoords, 0, this.verticesInRectCoords, 0, this.verticesInRectCoords.length);
            }
        }
        
        public int getRectClass() {
            return rectClass;
        }
        
        public int getNumberOfRotations() {
            return numberOfRotations;
        }
        
        public float getConfidence() {
            return confidence;
        }
        
        /**
         * Returns the internal array itself, so changes a caller makes show up in this result.
         */
        public Vector3[] getVerticesInRectCoords() {
            return verticesInRectCoords;
        }
    }

    public static class Result extends Engine.Result<Integer> {
        private Quad2 rawRectInImage;
        
        public Result(RectEngine<? extends Result> engine, Integer id, Matrix4x4 pose, CameraProperty cameraProperty, Quad2 rawRectInImage) {
            super(engine, id, pose, cameraProperty);
            this.rawRectInImage = rawRectInImage;
        }
        
        @Override
        public RectEngine<? extends Result> getEngine() {
            // The cast holds because the only constructor accepts a RectEngine.
            return (RectEngine<? extends Result>)super.getEngine();
        }
        
        /**
         * Returns the vertices of the detected rectangle in image coordinates.
         */
        public Quad2 getRawRectInImage() {
            return rawRectInImage;
        }
    }
    
    private long pointer;
    private CameraProperty cameraProperty;
    private long dummyTargetPointer;
    private DetectionMode detectionMode;

    public RectEngine(CameraProperty cameraProperty) {
        this.cameraProperty = cameraProperty;
        // YUV420 and LUMINANCE share code 1. ALPHA and LUMINANCE_ALPHA fall through to the default
        // 255.
        int format = 255;
        switch (this.cameraProperty.getFormat()){
            case YUV422:
              format = 2;
              break;
            case RGB:
              format = 3;
              break;
            case RGBA:
              format = 20;
              break;
            case BGRA:
              format = 4;
              break;
            case YUV420:
            case LUMINANCE:
              format = 1;
              break;
            default:
              format = 255;
              break;
        }
        // Native state is sized from the camera width, height and vertical field of view, which is
        // why detectTargets rejects images that differ.
        create(this.cameraProperty.getWidth(), this.cameraProperty.getHeight(), format, this.cameraProperty.getFovY());
    }

    @Override
    protected void finalize() throws Throwable {
        // Exceptions from destroy are ignored so that super.finalize still runs.
        try {
            destroy();
        } catch (Exception e) {
        }
        
        super.finalize();
    }

    @Override
    public List<R> detectTargets(Image image) {
        // A null image, or one whose width, height or format differ from the camera property, gets
        // an empty immutable list without reaching native code.
        if (image == null || image.getWidth() != cameraProperty.getWidth() || image.getHeight() != cameraProperty.getHeight() || image.getFormat() != cameraProperty.getFormat()) {
            return Collections.emptyList();
        }
        
        List<R> results = new ArrayList<R>();
        // Each row holds 22 values. Index 0 is the class and 1 the tracking id. Indices 2 to 13
        // fill the first three matrix rows in constructor order, and 14 to 21 are four x,y vertex
        // pairs.
        double[][] trackedRects = track(image);
        for (double[] rect : trackedRects) {
            int rectClass = (int)rect[0];
            int trackingId = (int) rect[1];
            Matrix4x4 matrix = new Matrix4x4(rect[2], rect[3], rect[4], rect[5],
                 rect[6], rect[7], rect[8], rect[9],
                 rect[10], rect[11], rect[12], rect[13],
                 0, 0, 0, 1);
            Quad2 quad = new Quad2(new Vector2(rect[14], rect[15]), new Vector2(rect[16], rect[17]),
                new Vector2(rect[18], rect[19]), new Vector2(rect[20], rect[21]));
            results.add(createResult(trackingId, matrix, cameraProperty, quad, rectClass));
        }
        return Collections.unmodifiableList(results);
    }

    protected abstract ClassificationResult classifyRect(Image image, Quad2 rawRect);
    
    protected abstract R createResult(Integer id, Matrix4x4 pose, CameraProperty cameraProperty, Quad2 rawRectInImage, int rectClass);

    private double[] callClassifyRect(Image image, double v0x, double v0y, double v1x, double v1y, double v2x, double v2y, double v3x, double v3y) {
        try {
            Quad2 rawRect = new Quad2(new Vector2(v0x, v0y), new Vector2(v1x, v1y), new Vector2(v2x, v2y), new Vector2(v3x, v3y));
            ClassificationResult result = classifyRect(image, rawRect);
            Vector3[] rectVertices = result.getVerticesInRectCoords();
            // Fifteen values: class, confidence, number of rotations, then x, y, z of each of the
            // four vertices. Confidence comes before rotations here, unlike in the constructor.
            return new double[] {
                result.getRectClass(),
                result.getConfidence(),
                result.getNumberOfRotations(),
                rectVertices[0].x, rectVertices[0].y, rectVertices[0].z,
                rectVertices[1].x, rectVertices[1].y, rectVertices[1].z,
                rectVertices[2].x, rectVertices[2].y, rectVertices[2].z,
                rectVertices[3].x, rectVertices[3].y, rectVertices[3].z,
            };
        } catch (Throwable e) {
            // Any Throwable is logged and rethrown wrapped in a RuntimeException. This includes a
            // NullPointerException from a null classifyRect result.
            Log.e(RectEngine.class.getName(), "Exception thrown in RectEngine#callClassifyRect(...) called fron JNI.", e);
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Mode and threshold are read and changed only through these native calls.
     */
    public native DetectionMode getDetectionMode();
    public native int getDetectionThreshold();
    public native void setDetectionMode(DetectionMode detectionMode);
    public native void setDetectionThreshold(int detectionThreshold);
    
}
