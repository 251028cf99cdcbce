package jp.torrerix.ar;

import android.content.Context;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.function.IntBinaryOperator;

import jp.co.torrerix.qxlib.Detector;
import jp.torrerix.math.Vector2;
import jp.torrerix.math.Vector3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The engines through their Java classes, on the native stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class EnginesTest {

    static final int W = 320, H = 240;
    static final CameraProperty CAMERA = new CameraProperty(W, H, PixelFormat.YUV420, 45);

    /** An NV21 frame whose luma is given per pixel. */
    static Image frame(IntBinaryOperator luma) {
        Image image = new Image(W, H, PixelFormat.YUV420);
        byte[] bytes = image.getBytes();
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                bytes[y * W + x] = (byte) luma.applyAsInt(x, y);
            }
        }
        java.util.Arrays.fill(bytes, W * H, bytes.length, (byte) 128);
        return image;
    }

    static final IntBinaryOperator BLANK = (x, y) -> 200;

    static File marker(String name) {
        return new File(System.getProperty("stub.data"), "primary/resources/marker/" + name);
    }

    /** A marker file (binary PGM) stretched over the frame. */
    static Image frameOf(File pgm) throws IOException {
        byte[] bytes = Files.readAllBytes(pgm.toPath());
        String[] header = new String(bytes, 0, 20, "ISO-8859-1").split("\\s+");
        int w = Integer.parseInt(header[1]), h = Integer.parseInt(header[2]);
        int offset = bytes.length - w * h;
        return frame((x, y) -> bytes[offset + (y * h / H) * w + x * w / W] & 0xff);
    }

    @Test
    public void featurePointsFindTheirTargetFillingTheFrame() throws Exception {
        FeaturePointsEngine engine = new FeaturePointsEngine(CAMERA);
        FeaturePointsEngine.Target m1 = new FeaturePointsEngine.Target(marker("m1.pgm"));
        FeaturePointsEngine.Target m2 = new FeaturePointsEngine.Target(marker("m2.pgm"));
        engine.addTarget(m1);
        engine.addTarget(m2);
        assertEquals(2, engine.getTargets().size());

        List<FeaturePointsEngine.Result> results = engine.detectTargets(frameOf(marker("m2.pgm")));
        assertEquals(1, results.size());
        assertSame(m2, results.get(0).getTarget());
        Vector2 center = results.get(0).projectPoint(new Vector3(0, 0, 0));
        assertEquals(W / 2.0, center.x, 1e-6);
        assertEquals(H / 2.0, center.y, 1e-6);
        assertEquals(W, results.get(0).projectPoint(new Vector3(0.5, 0, 0)).x, 1e-6);

        assertTrue(engine.detectTargets(frame(BLANK)).isEmpty());
        assertTrue(engine.removeTarget(m2));
        assertTrue(engine.detectTargets(frameOf(marker("m2.pgm"))).isEmpty());
    }

    @Test
    public void aCodedRectIsFoundAndClassified() {
        // Four bits in the square's middle; the first, always set, marks the orientation.
        final Vector2[] bits = { new Vector2(0.3, 0.3), new Vector2(0.7, 0.3), new Vector2(0.7, 0.7), new Vector2(0.3, 0.7) };
        CodedRectEngine.BitPicker picker = new CodedRectEngine.BitPicker() {
            public Vector2 getBitPosition(int index) {
                return bits[index];
            }

            public int getNumberOfBits() {
                return bits.length;
            }
        };
        Coder coder = new Coder() {
            public Data encode(Data data) {
                return data;
            }

            public Data decode(Data data) throws DecodeException {
                if (!data.getBit(0)) throw new DecodeException();
                return data.subdata(1);
            }
        };
        CodedRectEngine engine = new CodedRectEngine(CAMERA, coder, picker);
        // A dark square seen slightly aslant, corners about (100, 60) and (220, 180); white cells at
        // bits 0 and 2 read class 0b10.
        Image image = frame(BLANK);
        double[] q = { 104, 62, 216, 58, 222, 180, 100, 176 };
        for (double v = 0; v < 1; v += 0.002) {
            for (double u = 0; u < 1; u += 0.002) {
                double x = (1 - v) * ((1 - u) * q[0] + u * q[2]) + v * ((1 - u) * q[6] + u * q[4]);
                double y = (1 - v) * ((1 - u) * q[1] + u * q[3]) + v * ((1 - u) * q[7] + u * q[5]);
                boolean white = Math.abs(u - 0.3) < 0.08 && Math.abs(v - 0.3) < 0.08 || Math.abs(u - 0.7) < 0.08 && Math.abs(v - 0.7) < 0.08;
                image.getBytes()[(int) y * W + (int) x] = (byte) (white ? 200 : 20);
            }
        }
        List<CodedRectEngine.Result> results = engine.detectTargets(image);
        assertEquals(1, results.size());
        assertEquals(2, results.get(0).getRectClass());
        Vector2 center = results.get(0).projectPoint(new Vector3(0, 0, 0));
        assertEquals(161, center.x, 2.0);
        assertEquals(119, center.y, 2.0);
        assertTrue(engine.detectTargets(frame(BLANK)).isEmpty());
    }

    @Test
    public void aTexturedRectMatchesItsTarget() {
        // The target: a dark frame around a bright disc on its left.
        IntBinaryOperator pattern = (x, y) -> (Math.hypot(x - 40, y - 50) < 25) ? 240 : 15;
        Image targetImage = new Image(100, 100, PixelFormat.LUMINANCE);
        for (int y = 0; y < 100; y++) {
            for (int x = 0; x < 100; x++) {
                targetImage.getBytes()[y * 100 + x] = (byte) pattern.applyAsInt(x, y);
            }
        }
        TexturedRectEngine engine = new TexturedRectEngine(CAMERA);
        TexturedRectEngine.Target target = new TexturedRectEngine.Target(targetImage);
        engine.addTarget(target);
        List<TexturedRectEngine.Result> results = engine.detectTargets(frame((x, y) ->
                x >= 60 && x < 180 && y >= 40 && y < 160 ? pattern.applyAsInt((x - 60) * 100 / 120, (y - 40) * 100 / 120) : 235));
        assertEquals(1, results.size());
        assertSame(target, results.get(0).getTarget());
        assertEquals(120, results.get(0).projectPoint(new Vector3(0, 0, 0)).x, 1.0);

        // The same frame with the disc on the right matches no target.
        assertTrue(engine.detectTargets(frame((x, y) ->
                x >= 60 && x < 180 && y >= 40 && y < 160 ? pattern.applyAsInt(99 - (x - 60) * 100 / 120, (y - 40) * 100 / 120) : 235)).isEmpty());
    }

    @Test
    public void keypointsAreWhereTheContrastIs() {
        Detector detector = new Detector();
        assertEquals(0, detector.detect(frame(BLANK), 30, 4));
        int count = detector.detect(frame((x, y) -> x >= 100 && x < 140 && y >= 100 && y < 140 ? 20 : 200), 30, 4);
        assertTrue(count > 0 && count <= 30);
        for (Vector2 point : detector.getKeypoints()) {
            assertTrue(point.x >= 96 && point.x <= 144 && point.y >= 96 && point.y <= 144);
        }
    }

    @Test
    public void aCircleIsFittedWhereItIs() {
        WindowManager windowManager = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        GeneralCircleEngine engine = new GeneralCircleEngine(windowManager.getDefaultDisplay(), CAMERA);
        // An ellipse centred at (200, 100), semi-axes 40 along x and 20 along y.
        List<CircleEngine.Result> results = engine.detectTargets(frame((x, y) -> {
            double dx = (x + 0.5 - 200) / 40, dy = (y + 0.5 - 100) / 20;
            return dx * dx + dy * dy <= 1 ? 10 : 220;
        }));
        assertEquals(1, results.size());
        assertEquals(200, results.get(0).getRawCircleInImage().getCenter().x, 0.5);
        assertEquals(100, results.get(0).getRawCircleInImage().getCenter().y, 0.5);
        assertEquals(40, results.get(0).getRawCircleInImage().getMajorRadius(), 1.0);
        assertEquals(20, results.get(0).getRawCircleInImage().getMinorRadius(), 1.0);
        assertTrue(engine.detectTargets(frame(BLANK)).isEmpty());
    }
}
