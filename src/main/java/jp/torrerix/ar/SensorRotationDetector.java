/*
 * Fuses accelerometer, magnetometer and gyroscope readings into one camera-frame orientation and
 * publishes it as a Rotation. start() registers one listener per available sensor. The
 * magnetometer listener copies readings into a shared buffer, and the gyroscope listener composes
 * small rotations into an increment under its own lock. The accelerometer listener does the
 * fusion: it smooths gravity, builds an absolute rotation from gravity and field, advances the
 * last estimate by the gyro increment, blends it toward the absolute rotation, and re-aligns it
 * with gravity. The accelerometer is required; the other two sensors are optional.
 */
package jp.torrerix.ar;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.ArrayList;
import java.util.List;

import jp.torrerix.math.Matrix2x2;
import jp.torrerix.math.Matrix3x3;
import jp.torrerix.math.Matrix4x4;
import jp.torrerix.math.NoRotationException;
import jp.torrerix.math.Vector3;
import jp.torrerix.math.ZeroVectorException;

public class SensorRotationDetector implements RotationDetector {

	// constants
	private static final double GYROSCOPE_RATE_HALF_LIFE = 0.25;
	/**
	 * The rotation constants set blend speeds. At 2π rad/s of gyro angular speed the speed factor
	 * reaches 0.5. After 0.25 s between events the time factor reaches 0.5.
	 */
	private static final double GEOMAGNETIC_RATE_HALF_ANGLE = 2 * Math.PI;
	
	// fixed configurations
	private final Context context;
	/**
	 * Maps device-sensor axes into the normalized camera frame where fusion happens; it is applied
	 * to gyro axes, gravity and the absolute rotation.
	 */
	private final Matrix3x3 deviceCoordsToNormalizedCameraCoords;
	/**
	 * Applied after fusion to turn the normalized-camera result into the camera's own reflected or
	 * rotated frame.
	 */
	private final Matrix3x3 normalizedCameraCoordsToCameraCoords;
	/**
	 * When northFixed is false, the first published rotation fixes a heading offset about world Z.
	 * Each disable flag makes start() treat that sensor as absent; disabling the accelerometer
	 * makes start() fail.
	 */
	private final boolean northFixed, disablesAccelerometer, disablesMagneticField, disablesGyroscope;

	// delegate
	private Delegate delegate;

	// states
	private Object lock = new Object();
	/**
	 * Becomes true only at the end of a successful start(); start() and stop() test and change it
	 * under lock.
	 */
	private boolean detecting;
	private SensorManager sensorManager;
	private Sensor accelerometer, magneticFieldSensor, gyroscope;
	
	/**
	 * Filled by start() and set to null by stop().
	 */
	private List<SensorEventListener> sensorEventListeners;
	/**
	 * Stays null until the first published result, and while it is null each event recomputes the
	 * north offset. stop() does not clear it, so a restart keeps the existing offset.
	 */
	private Rotation latestRotation;
	
	// temporary states
	private Matrix3x3 lastNorthYWorldCoordsToNormalizedCameraCoords;
	/**
	 * Stays identity until north is initialized; it is right-multiplied into every published
	 * result.
	 */
	private Matrix3x3 worldCoordsToNorthYWorldCoords = Matrix3x3.getIdentity();
	private final Object lock_gyroDeltaRotation = new Object();
	/**
	 * Composed gyro increments since the accelerometer listener last read them; that listener
	 * resets it to identity after each read.
	 */
	private Matrix3x3 gyroDeltaRotation = Matrix3x3.getIdentity();

	// buffers
	private float[] deviceCoordsToNorthYWorldCoords = new float[9];
	/**
	 * Low-pass filtered gravity that starts at zero, so early values are damped: a steady 9.8
	 * reading gives 1.96, then 3.53.
	 */
	private float[] gravity = new float[3];
	/**
	 * Latest raw field reading, written by the magnetometer listener and read by the accelerometer
	 * listener, each synchronized on the array itself.
	 */
	private float[] geomagnetic = new float[3];
	
	// filters
	private Filter filterForGeomagnetic;
	
	//**SECTION Part 1: Creating/Destroying/Starting/Stopping  **//

	public SensorRotationDetector(Context context, CameraProperty property) {
		this(context, property, false);
	}
	
	public SensorRotationDetector(Context context, CameraProperty property, boolean northFixed) {
		this(context, property, northFixed, false, false, false);
	}
	
	public SensorRotationDetector(Context context, CameraProperty property, boolean northFixed,
			boolean disablesAccelerometer, boolean disablesMagneticField, boolean disablesGyroscope) {
		super();
		
		// configuration
		this.context = context;
		Matrix2x2 deviceCoordsToCameraCoords = property.getReflectionAndRotation();
		this.deviceCoordsToNormalizedCameraCoords = property.getDeviceCoordsToNormalizedCameraCoords();
		// The camera's reflection and rotation, with no translation.
		this.normalizedCameraCoordsToCameraCoords =
				new Matrix3x3(deviceCoordsToCameraCoords.e11, deviceCoordsToCameraCoords.e12, 0,
						deviceCoordsToCameraCoords.e21, deviceCoordsToCameraCoords.e22, 0,
						0, 0, 1);
		this.northFixed = northFixed;
		this.disablesAccelerometer = disablesAccelerometer;
		this.disablesMagneticField = disablesMagneticField;
		this.disablesGyroscope = disablesGyroscope;
		
		// filters
		{
			// Smooths the absolute rotation from gravity and field before it is blended with the
			// gyro estimate.
			MeanFilter mean = new MeanFilter();
			mean.setRotationHalfLife(0.15);
			filterForGeomagnetic = mean;
		}
	}

	@Override
	public Delegate getDelegate() {
		return delegate;
	}

	@Override
	public void setDelegate(Delegate delegate) {
		this.delegate = delegate;
	}

	@Override
	public boolean isDetecting() {
		return detecting;
	}

	@Override
	public Rotation getLatestRotation() {
		return latestRotation;
	}

	/**
	 * Returns false if detection is already running, or if no accelerometer is available or it is
	 * disabled; in that case nothing is registered and detecting stays false.
	 */
	@Override
	public boolean start() {
		synchronized (lock) {
			if (detecting) {
				return false;
			}
			
			// set up sensor manager
			sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
			
			// initialize sensor event listeners
			sensorEventListeners = new ArrayList<SensorEventListener>();
			
			// initialize an accelerometer
			accelerometer = disablesAccelerometer ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			if (accelerometer == null) {
				return false;
			} else {
				SensorEventListener accelerometerEventListener = new SensorEventListener() {

					// Long.MIN_VALUE marks "no earlier event", so the first interval becomes
					// infinite.
					private long lastTimeInMilliseconds = Long.MIN_VALUE;
					
					@Override
					public void onSensorChanged(SensorEvent event) {
						Matrix3x3 rotationOfAccelerometerInGyroWorld;
						
						// time
						long currentTimeInMilliseconds = System.currentTimeMillis();
						// Wall-clock interval in seconds; events 20 ms apart give 0.02.
						double diffOfTime = (lastTimeInMilliseconds == Long.MIN_VALUE ?
								Double.POSITIVE_INFINITY : ((double)(currentTimeInMilliseconds - lastTimeInMilliseconds) / 1000));
						lastTimeInMilliseconds = currentTimeInMilliseconds;
						
						// filter the value of the accelerometer
						final float FILTER_COEFFICIENT = 0.8f;
						// Keeps 80% of the previous estimate and takes 20% of the new reading.
						gravity[0] = FILTER_COEFFICIENT * gravity[0] + (1 - FILTER_COEFFICIENT) * event.values[0];
						gravity[1] = FILTER_COEFFICIENT * gravity[1] + (1 - FILTER_COEFFICIENT) * event.values[1];
						gravity[2] = FILTER_COEFFICIENT * gravity[2] + (1 - FILTER_COEFFICIENT) * event.values[2];
						
						// get rotation from geomagnetic field and gravity (absolute rotation of accelerometer)
						if (magneticFieldSensor != null) {
							synchronized (geomagnetic) {
								// The boolean result is not checked; a bad output is caught by the
								// determinant test below.
								SensorManager.getRotationMatrix(deviceCoordsToNorthYWorldCoords, null, gravity, geomagnetic);
							}
							{
								// The row-major array is read column by column, so this matrix is
								// its transpose, the inverse of the device-to-world rotation.
								Matrix3x3 gravityRotation = new Matrix3x3(deviceCoordsToNorthYWorldCoords[0], deviceCoordsToNorthYWorldCoords[3], deviceCoordsToNorthYWorldCoords[6],
										deviceCoordsToNorthYWorldCoords[1], deviceCoordsToNorthYWorldCoords[4], deviceCoordsToNorthYWorldCoords[7],
										deviceCoordsToNorthYWorldCoords[2], deviceCoordsToNorthYWorldCoords[5], deviceCoordsToNorthYWorldCoords[8]);
								rotationOfAccelerometerInGyroWorld = deviceCoordsToNormalizedCameraCoords.multiply(gravityRotation);
								double determinantError = rotationOfAccelerometerInGyroWorld.getDeterminant() - 1;
								// A proper rotation has determinant 1. Squared error ≥ 0.001 means
								// |det − 1| ≥ about 0.032; det 0.95 gives 0.0025 and the event is
								// dropped. The gyro increment stays accumulated for the next
								// event.
								if (determinantError * determinantError >= 0.001) {
									// ignore this result
									return;
								}

								// filter the value of the magnetic field
								Filter.Result filterResult = filterForGeomagnetic.filter(Matrix4x4.getTransformation3(rotationOfAccelerometerInGyroWorld));
								// If the filter has no valid output yet, the unfiltered rotation
								// is used.
								if (filterResult.isValid()) {
									rotationOfAccelerometerInGyroWorld = filterResult.getTransformation().extract3x3();
								}
							}
						} else {
							rotationOfAccelerometerInGyroWorld = null;
						}

						Matrix3x3 result;
						// Without a gyroscope the absolute rotation is published directly, and
						// nothing is published when it is missing too.
						if (gyroscope == null) {
							if (rotationOfAccelerometerInGyroWorld == null) {
								return;
							}
							result = rotationOfAccelerometerInGyroWorld;
						} else {
							// get rotation from gyro sensors
							Matrix3x3 rotationOfGyro;
							double angleV;
							// Reading and resetting the increment under one lock keeps gyro events
							// that arrive between the two steps from being lost.
							synchronized (lock_gyroDeltaRotation) {
								try {
									Vector3 axisInGyroWorld = gyroDeltaRotation.getRotationAxis();
									angleV = gyroDeltaRotation.getRotationAngle();
									// The gyro axis is moved from device axes into normalized
									// camera axes before the rotation is rebuilt.
									rotationOfGyro = Matrix3x3.getRotation(angleV, deviceCoordsToNormalizedCameraCoords.multiply(axisInGyroWorld));
								} catch (NoRotationException e) {
									rotationOfGyro = Matrix3x3.getIdentity();
									angleV = 0;
								} catch (jp.torrerix.math.IllegalArgumentException e) {
									rotationOfGyro = Matrix3x3.getIdentity();
									angleV = 0;
								}
								gyroDeltaRotation = Matrix3x3.getIdentity();
							}

							// merge these rotations
							Vector3 rightUpInGyroWorld;
							try {
								// Unit vector opposite the filtered gravity in normalized camera
								// coordinates; a zero vector drops the event.
								rightUpInGyroWorld = deviceCoordsToNormalizedCameraCoords.multiply(new Vector3(gravity[0], gravity[1], gravity[2])).negate().normalize();
							} catch (ZeroVectorException e) {
								// return nothing
								return;
							}
							if (lastNorthYWorldCoordsToNormalizedCameraCoords != null) {
								// interpolate this rotation value with angleV and angleA
								result = rotationOfGyro.multiply(lastNorthYWorldCoordsToNormalizedCameraCoords);
								if (rotationOfAccelerometerInGyroWorld != null) {
									// Speed factor example: 0.02 rad in 0.02 s is 1 rad/s, giving
									// 1 − 0.5^(1/2π) ≈ 0.10. An angle of 0 gives 0; 0/0 gives NaN,
									// which is mapped to 0.
									double stdHalfLifeRate = 1 - Math.pow(0.5, angleV / diffOfTime / GEOMAGNETIC_RATE_HALF_ANGLE);
									if (Double.isNaN(stdHalfLifeRate)) {
										stdHalfLifeRate = 0;
									}
									// Time factor example: a 0.02 s interval gives 1 − 0.5^0.08 ≈
									// 0.054, so the blend weight is about 0.0056. The absolute
									// rotation therefore corrects the estimate faster while the
									// device turns.
									double halfLifeRate = 1 - Math.pow(0.5, diffOfTime / GYROSCOPE_RATE_HALF_LIFE);
									result = Matrix3x3.interpolateRotations(result, rotationOfAccelerometerInGyroWorld,
											halfLifeRate * stdHalfLifeRate);
								}
								
								// revert localized rotation around the gravity axis
								Vector3 edge = rightUpInGyroWorld.negate();
								// Finds where the estimate puts world up in camera coordinates and
								// rotates that onto the measured direction about their cross
								// product. This removes tilt drift; when getRotation throws, the
								// result is kept as is.
								Vector3 worldUpInGyroCamera = result.multiply(new Vector3(0, 0, 1));
								final double currentUVAngle = edge.getAngleBetween(worldUpInGyroCamera);
								try {
									result = Matrix3x3.getRotation(currentUVAngle,
											worldUpInGyroCamera.getCrossProduct(edge)).multiply(result);
								} catch (jp.torrerix.math.IllegalArgumentException e) {
									// Do nothing
								}
							} else {
								// First estimate with a gyroscope but no absolute rotation. World
								// X, Y and Z map to right, up and the measured edge, so heading is
								// arbitrary. If edge is parallel to camera Z, the cross product is
								// zero and the event is dropped.
								if (rotationOfAccelerometerInGyroWorld == null) {
									// build the rotation from the gravity only
									Vector3 edge, rightInNormalizedCameraCoords, upInNormalizedCameraCoords;
									try {
										edge = rightUpInGyroWorld.negate();
										rightInNormalizedCameraCoords = (new Vector3(0, 0, 1)).getCrossProduct(edge).normalize();
										upInNormalizedCameraCoords = edge.getCrossProduct(rightInNormalizedCameraCoords).normalize();
									} catch (ZeroVectorException e) {
										return;
									}
									result = new Matrix3x3(
											rightInNormalizedCameraCoords.x, upInNormalizedCameraCoords.x, edge.x,
											rightInNormalizedCameraCoords.y, upInNormalizedCameraCoords.y, edge.y,
											rightInNormalizedCameraCoords.z, upInNormalizedCameraCoords.z, edge.z);
								} else {
									result = rotationOfAccelerometerInGyroWorld;
								}
							}
						}
						// Stored before the camera reflection and north offset, so the next gyro
						// step works in the same normalized frame.
						lastNorthYWorldCoordsToNormalizedCameraCoords = result;
						result = normalizedCameraCoordsToCameraCoords.multiply(result);

						// initialize North direction if not fixed.
						if (!northFixed) {
							if (latestRotation == null) {
								// Takes the horizontal part of the result's third row. For
								// example, a vector along +X gives atan2 = 0, so the offset is a
								// −π/2 turn about Z.
								Vector3 northInGivenCameraCoords = result.transpose().multiply(new Vector3(0, 0, 1));
								northInGivenCameraCoords.z = 0;
								// A squared length below 0.01 means a horizontal length below 0.1,
								// too short to give a reliable heading.
								if (northInGivenCameraCoords.getSquareLength() < 0.01f) {
									// unavoidable though it does not happen
									worldCoordsToNorthYWorldCoords = Matrix3x3.getIdentity();
								} else {
									try {
										worldCoordsToNorthYWorldCoords = Matrix3x3.getRotation(
												Math.atan2(northInGivenCameraCoords.y, northInGivenCameraCoords.x) - Math.PI / 2,
												new Vector3(0, 0, 1));
									} catch (jp.torrerix.math.IllegalArgumentException e) {
										// never happens
										throw new RuntimeException("Never happens.", e);
									}
								}
							}
						}
						
						// Right-multiplying rotates world coordinates by the north offset before
						// they reach the camera mapping.
						result = result.multiply(worldCoordsToNorthYWorldCoords);
						latestRotation = new Rotation(result);
						
						// The delegate is called from inside the sensor callback, outside any
						// lock, once for each published rotation.
						if (delegate != null && latestRotation != null) {
							// Should I use this delegate in synchronized block?
							delegate.didDetectRotation(latestRotation);
						}
							
					}

					@Override
					public void onAccuracyChanged(Sensor sensor, int accuracy) {
					}
					
				};
				sensorManager.registerListener(
						accelerometerEventListener,
						accelerometer,
						SensorManager.SENSOR_DELAY_GAME);
				sensorEventListeners.add(accelerometerEventListener);
			}
			
			// initialize a magnetic field sensor
			magneticFieldSensor = disablesMagneticField ? null : sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
			// With no magnetometer, the accelerometer listener works without an absolute rotation.
			if (magneticFieldSensor == null) {
			} else {
				SensorEventListener magneticFieldSensorEventListener = new SensorEventListener() {

					@Override
					public void onSensorChanged(SensorEvent event) {
						synchronized (geomagnetic) {
							System.arraycopy(event.values, 0, geomagnetic, 0, event.values.length);
						}
					}

					@Override
					public void onAccuracyChanged(Sensor sensor, int accuracy) {
					}
					
				};
				sensorManager.registerListener(
						magneticFieldSensorEventListener,
						magneticFieldSensor,
						SensorManager.SENSOR_DELAY_GAME);
				sensorEventListeners.add(magneticFieldSensorEventListener);
			}

			// initialize a gyroscope
			gyroscope = disablesGyroscope ? null : sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
			if (gyroscope == null) {
			} else {
				SensorEventListener gyroscopeListener = new SensorEventListener() {
					// Sensor timestamps are in nanoseconds; this factor turns them into seconds.
					private static final float NS2S = 1.0f / 1000000000.0f;
				    private static final float EPSILON = 1e-10f;
				    
				    private long timestamp;
				    private final float[] deltaRotationVector = new float[4];
				    private final float[] deltaRotationMatrix = new float[9];
					
					@Override
					public void onSensorChanged(SensorEvent event) {
						// The first event only records its timestamp; later events turn angular
						// speed times the interval into a quaternion increment.
						if (timestamp != 0) {
							final float dT = (event.timestamp - timestamp) * NS2S;
							float x = event.values[0];
							float y = event.values[1];
							float z = event.values[2];
							float angularSpeed = (float)Math.sqrt(x * x + y * y + z * z);
							
				            // The axis is normalized only when the speed is above EPSILON, which
				            // avoids dividing by almost zero.
				            if (angularSpeed > EPSILON) {
				                x /= angularSpeed;
				                y /= angularSpeed;
				                z /= angularSpeed;
				            }

				            // Half angle of this step: 1 rad/s over 0.01 s gives 0.005, so sin ≈
				            // 0.005 and cos ≈ 1.
				            float thetaOverTwo = (float)(angularSpeed * dT / 2.0f);
				            float sinThetaOverTwo = (float)Math.sin(thetaOverTwo);
				            float cosThetaOverTwo = (float)Math.cos(thetaOverTwo);
				            deltaRotationVector[0] = sinThetaOverTwo * x;
				            deltaRotationVector[1] = sinThetaOverTwo * y;
				            deltaRotationVector[2] = sinThetaOverTwo * z;
				            deltaRotationVector[3] = cosThetaOverTwo;
						}
				        timestamp = event.timestamp;
						SensorManager.getRotationMatrixFromVector(deltaRotationMatrix, deltaRotationVector);
						Matrix3x3 m = new Matrix3x3(deltaRotationMatrix[0], deltaRotationMatrix[3], deltaRotationMatrix[6],
								deltaRotationMatrix[1], deltaRotationMatrix[4], deltaRotationMatrix[7],
								deltaRotationMatrix[2], deltaRotationMatrix[5], deltaRotationMatrix[8]);
						synchronized (lock_gyroDeltaRotation) {
							// Each new increment is left-multiplied so that increments compose in
							// arrival order.
							gyroDeltaRotation = m.multiply(gyroDeltaRotation);
						}
					}

					@Override
					public void onAccuracyChanged(Sensor sensor, int accuracy) {
					}
					
				};
				sensorManager.registerListener(
						gyroscopeListener,
						gyroscope,
						SensorManager.SENSOR_DELAY_GAME);
				sensorEventListeners.add(gyroscopeListener);
			}
			detecting = true;
			return true;
		}
	}

	/**
	 * Returns false when not detecting; otherwise it unregisters every listener. Fusion state such
	 * as the last estimate and the north offset is kept for a later start().
	 */
	@Override
	public boolean stop() {
		synchronized (lock) {
			if (!detecting) {
				return false;
			}
			detecting = false;
			for (SensorEventListener listener : sensorEventListeners) {
				sensorManager.unregisterListener(listener);
			}
			sensorEventListeners = null;
			sensorManager = null;
			return true;
		}
	}

}
