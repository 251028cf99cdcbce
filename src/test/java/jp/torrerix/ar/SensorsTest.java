/*
 * Drives the sensor rotation detector and the pose estimator through Robolectric's shadow sensor
 * and location managers. Each test registers an accelerometer and a magnetometer and then starts
 * the component. It replays twenty paired readings of a phone lying face up with its top to the
 * north. It then reads the latest rotation or pose. Stop must succeed, and for the estimator it
 * must also remove the location listener. Start fails while no sensors are registered, so the
 * sensors are always added first.
 */
package jp.torrerix.ar;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.ArrayList;
import java.util.List;

import jp.torrerix.math.Matrix3x3;

import static jp.torrerix.ar.EnginesTest.CAMERA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SensorsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The shadow lets a test register sensors and push events to whatever listeners the code under
     * test has registered.
     */
    private final ShadowSensorManager sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
    /**
     * Shadow sensors become visible to the code only once added to the manager.
     */
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private final Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);

    /** The phone lies face up with its top to the north. */
    private void sendFlatPhoneEvents() {
        // Each round sends the magnetometer reading first, then the accelerometer reading.
        for (int i = 0; i < 20; i++) {
            // The field points along the phone's +y axis (its top) and down through its back, as
            // in the northern hemisphere.
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnetometer).setValues(new float[] { 0, 20, -40 }).build(), magnetometer);
            // A face-up phone at rest reads +9.8 m/s² along its z axis.
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] { 0, 0, 9.8f }).build(), accelerometer);
        }
    }

    @Test
    public void aFlatPhoneFacingNorthGivesItsRotation() {
        SensorRotationDetector detector = new SensorRotationDetector(context, CAMERA, true);
        // No sensors are registered yet, so start reports failure.
        assertFalse(detector.start());
        sensors.addSensor(accelerometer);
        sensors.addSensor(magnetometer);
        final List<Rotation> rotations = new ArrayList<>();
        detector.setDelegate(rotations::add);
        assertTrue(detector.start());
        sendFlatPhoneEvents();

        assertFalse(rotations.isEmpty());
        // The rear camera looks down: north, the phone's top, is to the image's left (-x), and up
        // is behind the camera (-z).
        Matrix3x3 m = detector.getLatestRotation().getMatrix3x3();
        // The tolerance of 1e-3 absorbs float sensor values, and the message prints the matrix on
        // failure.
        assertTrue(m.toString(), m.nearlyEquals(new Matrix3x3(0, -1, 0, -1, 0, 0, 0, 0, -1), 1e-3));
        assertTrue(detector.stop());
        // After a successful stop the detector no longer reports detecting.
        assertFalse(detector.isDetecting());
    }

    @Test
    public void aRotationAndALocationGiveAPose() {
        sensors.addSensor(accelerometer);
        sensors.addSensor(magnetometer);
        android.location.Location here = new android.location.Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(35.0);
        here.setLongitude(139.0);
        final List<Pose> poses = new ArrayList<>();
        SensorPoseEstimator estimator = new SensorPoseEstimator(context, CAMERA);
        // Only non-null poses are kept; the check below needs at least one.
        estimator.setDelegate((e, pose) -> {
            if (pose != null) poses.add(pose);
        });
        assertTrue(estimator.start());
        sendFlatPhoneEvents();
        // Pushes a GPS fix to the listeners the estimator registered.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        // Runs the main looper's queued work so that the location callback reaches the estimator.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(poses.isEmpty());
        Pose pose = estimator.getLatestPose();
        assertNotNull(pose);
        // The first fix is the origin.
        assertEquals(0.0, pose.getTransformation().extractTranslation3().getLength(), 1e-9);
        assertTrue(estimator.stop());
        // Stopping must also unregister the estimator's location listener.
        assertTrue(shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).getRequestLocationUpdateListeners().isEmpty());
    }
}
