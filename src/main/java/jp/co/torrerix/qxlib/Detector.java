/*
 * Wraps a native keypoint detector loaded from the qx library. The constructor creates the native
 * side and finalize releases it. Each detect overload passes the image's bytes, size and channel
 * count to native code and stores the returned count. getKeypoints then copies that many
 * coordinate pairs out of native code, so its result reflects the most recent detect call.
 */
package jp.co.torrerix.qxlib;

import java.util.ArrayList;
import java.util.List;

import jp.torrerix.ar.Image;
import jp.torrerix.ar.PixelFormat;
import jp.torrerix.math.Rect2;
import jp.torrerix.math.Vector2;

public class Detector {
    static {
        System.loadLibrary("qx");
    }

    private int numberOfKeypoints;
    private float[] keypointsBuffer;

    @SuppressWarnings("unused")
    private long nativePointer;

    public Detector() {
        detectorConstruct();
    }

    @Override
    protected void finalize() throws Throwable {
        detectorDestruct();
        super.finalize();
    }

    public int detect(Image image, int maxKeypoints) {
        return detectKeypoints(image, maxKeypoints, 0);
    }

    public int detect(Image image, int maxKeypoints, Rect2 rect) {
        return detectKeypoints(image, maxKeypoints, 0, rect);
    }

    public int detect(Image image, int maxKeypoints, int threshold) {
        return detectKeypoints(image, maxKeypoints, threshold);
    }

    public int detect(Image image, int maxKeypoints, int threshold, Rect2 rect) {
        return detectKeypoints(image, maxKeypoints, threshold, rect);
    }

    private int detectKeypoints(Image image, int maxKeypoints, int threshold) {
        // Without a rectangle, one with both corners at the origin is passed on.
        return detectKeypoints(image, maxKeypoints, threshold, new Rect2(new Vector2(0.0, 0.0), new Vector2(0.0, 0.0)));
    }

    private int detectKeypoints(Image image, int maxKeypoints, int threshold, Rect2 rect) {
        // A YUV420 image is described to the native detector as one channel; other formats report
        // their own channel count.
        int channelsCount = image.getFormat() == PixelFormat.YUV420 ? 1 : image.getFormat().getNumberOfChannels();
        numberOfKeypoints = detect(image.getBytes(), image.getWidth(), image.getHeight(), channelsCount, maxKeypoints, threshold);
        return numberOfKeypoints;
    }

    public List<Vector2> getKeypoints() {
        synchronized (this) {
            int bufferSize = numberOfKeypoints * 2;
            // The buffer holds two floats per keypoint and is reused, growing only when it is too
            // small; for example, 3 keypoints need 6 floats.
            if (keypointsBuffer == null || keypointsBuffer.length < bufferSize) {
                keypointsBuffer = new float[bufferSize];
            }

            List<Vector2> keypoints = new ArrayList<Vector2>(numberOfKeypoints);
            getKeypoints(keypointsBuffer);

            for (int i = 0; i < numberOfKeypoints; i++) {
                // Coordinates are interleaved, so keypoint i reads x at index 2i and y at index
                // 2i+1.
                keypoints.add(new Vector2(keypointsBuffer[i * 2], keypointsBuffer[i * 2 + 1]));
            }
            return keypoints;
        }
    }

    public int getNumKeypoints() {
        return numberOfKeypoints;
    }

    private native void detectorConstruct();

    private native void detectorDestruct();

    private native int detect(byte[] data, int width, int height, int numChannels, int maxKeypoints, int threshold);

    private native int getKeypoints(float[] buffer);

}
