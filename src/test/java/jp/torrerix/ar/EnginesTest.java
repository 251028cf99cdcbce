/*
 * Tests the AR engines through their Java classes on generated 320 × 240 frames. It covers
 * feature-point targets from PGM markers or drawn checkers, a coded rectangle read through a
 * custom bit picker and coder, a textured rectangle, keypoints, and ellipse fitting with tracking
 * ids and an adjuster. Each frame is built from a per-pixel luma function. Results are checked
 * with projectPoint against the pixels where the drawing put each shape. A reflective helper
 * checks every native setter against its getter.
 */
package jp.torrerix.ar;

import android.content.Context;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntBinaryOperator;

import jp.co.torrerix.qxlib.Detector;
import jp.torrerix.math.Vector2;
import jp.torrerix.math.Vector3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The engines through their Java classes, on the native stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class EnginesTest {

    static final int W = 320, H = 240;
    /**
     * Describes every frame built here: W × H pixels in YUV420.
     */
    static final CameraProperty CAMERA = new CameraProperty(W, H, PixelFormat.YUV420, 45);

    /** An NV21 frame whose luma is given per pixel. */
    static Image frame(IntBinaryOperator luma) {
        // The luma plane is the first W × H bytes, row by row. The (byte) cast keeps the low 8
        // bits, so 200 is stored as a negative byte. The rest of the buffer, the chroma, is set to
        // 128, the neutral value, which leaves the frame grey.
        Image image = new Image(W, H, PixelFormat.YUV420);
        byte[] bytes = image.getBytes();
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                bytes[y * W + x] = (byte) luma.applyAsInt(x, y);
            }
        }
        Arrays.fill(bytes, W * H, bytes.length, (byte) 128);
        return image;
    }

    /**
     * A flat bright frame with no structure, used where nothing should be found.
     */
    static final IntBinaryOperator BLANK = (x, y) -> 200;

    static File marker(String name) {
        // Marker files live under the directory named by the stub.data property.
        return new File(System.getProperty("stub.data"), "primary/resources/marker/" + name);
    }

    /** A marker file (binary PGM) stretched over the frame. */
    static Image frameOf(File pgm) throws IOException {
        // The first 20 bytes are split on whitespace; parts 1 and 2 give width and height, so the
        // first 20 bytes must hold both sizes. The pixels are taken as the last w × h bytes, so
        // the header length never has to be known.
        byte[] bytes = Files.readAllBytes(pgm.toPath());
        String[] header = new String(bytes, 0, 20, "ISO-8859-1").split("\\s+");
        int w = Integer.parseInt(header[1]), h = Integer.parseInt(header[2]);
        int offset = bytes.length - w * h;
        // Nearest-neighbour stretch: frame pixel (x, y) reads marker pixel (x·w/W, y·h/H), and &
        // 0xff turns the signed byte back to 0–255.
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

        // With m2 filling the frame, only m2 is found.
        List<FeaturePointsEngine.Result> results = engine.detectTargets(frameOf(marker("m2.pgm")));
        assertEquals(1, results.size());
        assertSame(m2, results.get(0).getTarget());
        // Its origin projects to the frame centre and x = 0.5 to the right edge, so a filling
        // target spans -0.5 to 0.5 across the width.
        Vector2 center = results.get(0).projectPoint(new Vector3(0, 0, 0));
        assertEquals(W / 2.0, center.x, 1e-6);
        assertEquals(H / 2.0, center.y, 1e-6);
        assertEquals(W, results.get(0).projectPoint(new Vector3(0.5, 0, 0)).x, 1e-6);

        // After m2 is removed, its own frame matches nothing, so m1 does not match it.
        assertTrue(engine.detectTargets(frame(BLANK)).isEmpty());
        assertTrue(engine.removeTarget(m2));
        assertTrue(engine.detectTargets(frameOf(marker("m2.pgm"))).isEmpty());
    }

    /** A binary PGM whose luma is given per pixel. */
    static byte[] pgm(int w, int h, IntBinaryOperator luma) {
        // Header "P5", width, height, maxval 255; Arrays.copyOf pads w × h zero bytes, which are
        // then filled row by row after the header.
        byte[] header = ("P5\n" + w + " " + h + "\n255\n").getBytes(StandardCharsets.US_ASCII);
        byte[] bytes = Arrays.copyOf(header, header.length + w * h);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                bytes[header.length + y * w + x] = (byte) luma.applyAsInt(x, y);
            }
        }
        return bytes;
    }

    @Test
    public void aFineMarkerIsFoundAndItsSettingsApply() {
        // A 4 px checker, 48 x 36, seen filling the frame.
        IntBinaryOperator checker = (x, y) -> (x / 4 + y / 4) % 2 == 0 ? 30 : 220;
        FeaturePointsEngine engine = new FeaturePointsEngine(CAMERA);
        FeaturePointsEngine.Target target = new FeaturePointsEngine.Target(pgm(48, 36, checker));
        engine.addTarget(target);
        // Each marker pixel covers about 320/48 ≈ 6.7 frame pixels each way, through integer
        // division.
        Image frame = frame((x, y) -> checker.applyAsInt(x * 48 / W, y * 36 / H));
        assertEquals(1, engine.detectTargets(frame).size());

        // One pixel out of place it matches only under a lower matching threshold.
        Image shifted = frame((x, y) -> checker.applyAsInt(x * 48 / W + 1, y * 36 / H));
        // The shifted frame reads column x·48/W + 1, up to 48; checker is a function, so that
        // index is not out of range.
        assertTrue(engine.detectTargets(shifted).isEmpty());
        target.setMatchingThreshold(0.4f);
        assertEquals(1, engine.detectTargets(shifted).size());

        // A twin is tracked beside it once the engine tracks two targets.
        engine.addTarget(new FeaturePointsEngine.Target(pgm(48, 36, checker)));
        // The twin added above matches too, yet only one result comes back until the trackable
        // maximum is raised to 2.
        assertEquals(1, engine.detectTargets(frame).size());
        engine.setMaxTrackableTargets(2);
        assertEquals(2, engine.detectTargets(frame).size());

        // Twice the base size: the target's right edge (x = 1) is the frame's.
        target.setBaseSize(2);
        // With base size 2 the height is 2 × 36/48 = 1.5, so the base size sets the width and the
        // height follows the aspect ratio. The target now spans -1 to 1, so x = 1 reaches W.
        assertEquals(1.5, target.getHeight(), 1e-6);
        for (FeaturePointsEngine.Result result : engine.detectTargets(frame)) {
            if (result.getTarget() == target) assertEquals(W, result.projectPoint(new Vector3(1, 0, 0)).x, 1e-6);
        }
    }

    /** Each native setter's value is kept and given back by its getter. */
    private static void settingsAreKept(Object owner) throws Exception {
        // Walks the public methods, inherited ones included, and keeps native ones named set… with
        // at least one parameter. The value is chosen from the first parameter's type: 3, 0.25f,
        // 0.25, true, or else the second enum constant, so any other type must be an enum with two
        // or more constants. 0.25 is exact in binary, so equality holds after a round trip. The
        // matching is… or get… getter must return an equal boxed value.
        for (Method set : owner.getClass().getMethods()) {
            if (!Modifier.isNative(set.getModifiers()) || !set.getName().startsWith("set")) continue;
            Class<?> type = set.getParameterTypes()[0];
            Object value = type == int.class ? 3 : type == float.class ? 0.25f : type == double.class ? 0.25 : type == boolean.class ? true : type.getEnumConstants()[1];
            set.invoke(owner, value);
            String name = set.getName().substring(3);
            assertEquals(set.getName(), value, owner.getClass().getMethod((type == boolean.class ? "is" : "get") + name).invoke(owner));
        }
    }

    @Test
    public void theEnginesKeepTheirSettings() throws Exception {
        Image square = new Image(10, 10, PixelFormat.LUMINANCE);
        settingsAreKept(new FeaturePointsEngine(CAMERA));
        // Target built from a 10 × 10 horizontal gradient.
        settingsAreKept(new FeaturePointsEngine.Target(pgm(10, 10, (x, y) -> x * 20)));
        settingsAreKept(new TexturedRectEngine(CAMERA));
        settingsAreKept(new TexturedRectEngine.Target(square));
        WindowManager windowManager = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        settingsAreKept(new GeneralCircleEngine(windowManager.getDefaultDisplay(), CAMERA));
    }

    @Test
    public void aCodedRectIsFoundAndClassified() {
        // Four bits in the square's middle; the first, always set, marks the orientation.
        final Vector2[] bits = { new Vector2(0.3, 0.3), new Vector2(0.7, 0.3), new Vector2(0.7, 0.7), new Vector2(0.3, 0.7) };
        // Positions are fractions of the square's side, read in index order.
        CodedRectEngine.BitPicker picker = new CodedRectEngine.BitPicker() {
            public Vector2 getBitPosition(int index) {
                return bits[index];
            }

            public int getNumberOfBits() {
                return bits.length;
            }
        };
        // encode returns its input; decode throws when bit 0 is clear and otherwise returns the
        // data from bit 1 on.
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
        // Corners as x, y pairs: top-left, top-right, bottom-right, bottom-left. A bilinear blend
        // in u, v maps the unit square onto them. Steps of 0.002 give 500 samples per side of
        // about 120 px, roughly four per pixel, which leaves no gaps.
        double[] q = { 104, 62, 216, 58, 222, 180, 100, 176 };
        for (double v = 0; v < 1; v += 0.002) {
            for (double u = 0; u < 1; u += 0.002) {
                double x = (1 - v) * ((1 - u) * q[0] + u * q[2]) + v * ((1 - u) * q[6] + u * q[4]);
                double y = (1 - v) * ((1 - u) * q[1] + u * q[3]) + v * ((1 - u) * q[7] + u * q[5]);
                // Cells 0.16 wide around (0.3, 0.3) and (0.7, 0.7) sit at bits 0 and 2. Decoding
                // drops bit 0, leaving clear bit 1 and set bit 2.
                boolean white = Math.abs(u - 0.3) < 0.08 && Math.abs(v - 0.3) < 0.08 || Math.abs(u - 0.7) < 0.08 && Math.abs(v - 0.7) < 0.08;
                // Coordinates are truncated to whole pixels: white cells at 200 and the dark
                // square at 20, on a 200 background.
                image.getBytes()[(int) y * W + (int) x] = (byte) (white ? 200 : 20);
            }
        }
        List<CodedRectEngine.Result> results = engine.detectTargets(image);
        assertEquals(1, results.size());
        assertEquals(2, results.get(0).getRectClass());
        Vector2 center = results.get(0).projectPoint(new Vector3(0, 0, 0));
        // The corners average to ((104+216+222+100)/4, (62+58+180+176)/4) = (160.5, 119).
        // Perspective moves the true centre slightly, hence a 2 px tolerance.
        assertEquals(161, center.x, 2.0);
        assertEquals(119, center.y, 2.0);
        // Seen again where it was, it keeps its tracking id; lost, it gets a new one.
        Integer id = results.get(0).getTrackingId();
        // A blank frame between detections drops the track, so the next sighting gets a different
        // id.
        assertEquals(id, engine.detectTargets(image).get(0).getTrackingId());
        assertTrue(engine.detectTargets(frame(BLANK)).isEmpty());
        assertNotEquals(id, engine.detectTargets(image).get(0).getTrackingId());
        // Under a darker threshold the square is not dark.
        engine.setDetectionThreshold(10);
        // The square's pixels are 20, above the threshold of 10.
        assertTrue(engine.detectTargets(image).isEmpty());
    }

    @Test
    public void aTexturedRectMatchesItsTarget() {
        // The target: a dark frame around a bright disc on its left.
        IntBinaryOperator pattern = (x, y) -> (Math.hypot(x - 40, y - 50) < 25) ? 240 : 15;
        // A 100 × 100 target: a disc of radius 25 centred at (40, 50) at 240, on 15.
        Image targetImage = new Image(100, 100, PixelFormat.LUMINANCE);
        for (int y = 0; y < 100; y++) {
            for (int x = 0; x < 100; x++) {
                targetImage.getBytes()[y * 100 + x] = (byte) pattern.applyAsInt(x, y);
            }
        }
        TexturedRectEngine engine = new TexturedRectEngine(CAMERA);
        TexturedRectEngine.Target target = new TexturedRectEngine.Target(targetImage);
        engine.addTarget(target);
        // The target is drawn 1.2× larger at x 60–179, y 40–159 on a 235 background. The centre of
        // that region is x 60 + 60 = 120.
        List<TexturedRectEngine.Result> results = engine.detectTargets(frame((x, y) ->
                x >= 60 && x < 180 && y >= 40 && y < 160 ? pattern.applyAsInt((x - 60) * 100 / 120, (y - 40) * 100 / 120) : 235));
        assertEquals(1, results.size());
        assertSame(target, results.get(0).getTarget());
        // The next frame mirrors the drawing with 99 minus the column, moving the disc to the
        // right.
        assertEquals(120, results.get(0).projectPoint(new Vector3(0, 0, 0)).x, 1.0);

        // The same frame with the disc on the right matches no target.
        assertTrue(engine.detectTargets(frame((x, y) ->
                x >= 60 && x < 180 && y >= 40 && y < 160 ? pattern.applyAsInt(99 - (x - 60) * 100 / 120, (y - 40) * 100 / 120) : 235)).isEmpty());
    }

    @Test
    public void keypointsAreWhereTheContrastIs() {
        Detector detector = new Detector();
        // detect takes an image and the values 30 and 4; the blank frame gives no keypoints.
        assertEquals(0, detector.detect(frame(BLANK), 30, 4));
        // A dark 40 × 40 square at 100–139 must give between 1 and 30 keypoints, each within 4 px
        // of the square.
        int count = detector.detect(frame((x, y) -> x >= 100 && x < 140 && y >= 100 && y < 140 ? 20 : 200), 30, 4);
        assertTrue(count > 0 && count <= 30);
        for (Vector2 point : detector.getKeypoints()) {
            assertTrue(point.x >= 96 && point.x <= 144 && point.y >= 96 && point.y <= 144);
        }
        // In colour, a square that differs in green alone.
        Image rgb = new Image(W, H, PixelFormat.RGB);
        for (int i = 0; i < W * H; i++) {
            boolean inside = i % W >= 100 && i % W < 140 && i / W >= 100 && i / W < 140;
            rgb.getBytes()[i * 3] = rgb.getBytes()[i * 3 + 2] = 100;
            rgb.getBytes()[i * 3 + 1] = (byte) (inside ? 20 : 200);
        }
        assertTrue(detector.detect(rgb, 30, 4) > 0);
    }

    /** An ellipse centred at (cx, 120), semi-axes 40 and 20, its major axis turned 30° from x toward y (down). */
    static Image ellipse(double cx) {
        // u runs along the major axis (radius 40), v along the minor (20). The +0.5 samples pixel
        // centres, and inside pixels are 10 on 220.
        double c = Math.cos(Math.PI / 6), s = Math.sin(Math.PI / 6);
        return frame((x, y) -> {
            double px = x + 0.5 - cx, py = y + 0.5 - 120;
            double u = (px * c + py * s) / 40, v = (py * c - px * s) / 20;
            return u * u + v * v <= 1 ? 10 : 220;
        });
    }

    @Test
    public void aCircleIsFittedWhereItIsAndKeepsItsId() {
        WindowManager windowManager = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        GeneralCircleEngine engine = new GeneralCircleEngine(windowManager.getDefaultDisplay(), CAMERA);
        List<CircleEngine.Result> results = engine.detectTargets(ellipse(160));
        assertEquals(1, results.size());
        CircleEngine.Result circle = results.get(0);
        // Centre within half a pixel, radii within one.
        assertEquals(160, circle.getRawCircleInImage().getCenter().x, 0.5);
        assertEquals(120, circle.getRawCircleInImage().getCenter().y, 0.5);
        assertEquals(40, circle.getRawCircleInImage().getMajorRadius(), 1.0);
        assertEquals(20, circle.getRawCircleInImage().getMinorRadius(), 1.0);
        // The pose's circle, projected, lies as the ellipse was drawn: its longest diameter at 30°.
        double longest = 0, angle = 0;
        // For each angle 0–179°, projects the two ends of a diameter (radius 0.5) of the target's
        // circle and keeps the longest. The angle is folded into 0–180 so the direction of the
        // pair does not matter.
        for (int k = 0; k < 180; k++) {
            double t = Math.toRadians(k);
            Vector2 a = circle.projectPoint(new Vector3(0.5 * Math.cos(t), 0.5 * Math.sin(t), 0));
            Vector2 b = circle.projectPoint(new Vector3(-0.5 * Math.cos(t), -0.5 * Math.sin(t), 0));
            if (Math.hypot(a.x - b.x, a.y - b.y) > longest) {
                longest = Math.hypot(a.x - b.x, a.y - b.y);
                angle = (Math.toDegrees(Math.atan2(a.y - b.y, a.x - b.x)) + 360) % 180;
            }
        }
        assertEquals(30, angle, 2.0);

        // Moving a little, it keeps its tracking id, and the adjuster its one filter.
        CircleEngine.Adjuster adjuster = CircleEngine.Adjuster.createDefaultAdjuster();
        // Each call shifts the ellipse 3 px right, to 160, 163 and 166.
        for (int i = 0; i < 3; i++) {
            List<CircleEngine.Result> moved = engine.detectTargets(ellipse(160 + 3 * i));
            assertEquals(circle.getTrackingId(), moved.get(0).getTrackingId());
            assertEquals(1, adjuster.adjustResults(moved).size());
        }
        // Missed for a frame, the estimate carries the latest detection's circle.
        List<CircleEngine.Result> estimated = adjuster.adjustResults(java.util.Collections.emptyList());
        // With an empty list as a missed frame, the adjuster still gives one result, at 166, the
        // last detected centre.
        assertEquals(1, estimated.size());
        assertEquals(166, estimated.get(0).getRawCircleInImage().getCenter().x, 0.5);
        // The blank frame drops the track, so the same ellipse afterwards gets a new id.
        assertTrue(engine.detectTargets(frame(BLANK)).isEmpty());
        assertNotEquals(circle.getTrackingId(), engine.detectTargets(ellipse(160)).get(0).getTrackingId());
    }
}
