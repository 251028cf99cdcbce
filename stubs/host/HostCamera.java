/*
 * Camera stand-in: one rear camera. While it previews, preview frames come about 30 times a
 * second on the main looper, in the preview size and NV21, made from the image file that the
 * system property stub.camera.image names (a binary PGM, stretched over the frame; read again
 * for each frame, so a run can switch images). Registered in robolectric.properties.
 */
package host;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

@Implements(Camera.class)
public class HostCamera extends ShadowCamera {

    private static final long FRAME_INTERVAL_MS = 33;

    @RealObject
    private Camera camera;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            if (isPreviewing() && !isReleased()) {
                Camera.Size size = camera.getParameters().getPreviewSize();
                invokePreviewCallback(nv21(size.width, size.height));
                handler.postDelayed(this, FRAME_INTERVAL_MS);
            }
        }
    };

    @Implementation
    protected static int getNumberOfCameras() {
        return 1;
    }

    @Implementation
    protected static void getCameraInfo(int cameraId, Camera.CameraInfo info) {
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
    }

    @Implementation
    @Override
    protected void startPreview() {
        super.startPreview();
        handler.removeCallbacks(frame);
        handler.postDelayed(frame, FRAME_INTERVAL_MS);
    }

    @Implementation
    @Override
    protected void stopPreview() {
        super.stopPreview();
        handler.removeCallbacks(frame);
    }

    /** The named image stretched over width x height as NV21 luma, with neutral chroma. */
    static byte[] nv21(int width, int height) {
        String path = System.getProperty("stub.camera.image", "stubs/host/data/blank.pgm");
        byte[] pgm;
        try {
            pgm = Files.readAllBytes(Paths.get(path));
        } catch (IOException e) {
            throw new IllegalStateException("No camera image: " + path, e);
        }
        String[] header = new String(pgm, 0, Math.min(pgm.length, 40), java.nio.charset.StandardCharsets.ISO_8859_1).split("\\s+", 5);
        int w = Integer.parseInt(header[1]), h = Integer.parseInt(header[2]);
        int offset = pgm.length - w * h;
        byte[] bytes = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                bytes[y * width + x] = pgm[offset + (y * h / height) * w + x * w / width];
            }
        }
        Arrays.fill(bytes, width * height, bytes.length, (byte) 128);
        return bytes;
    }
}
