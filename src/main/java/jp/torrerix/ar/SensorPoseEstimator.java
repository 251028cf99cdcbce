/*
 * Estimates a device pose by combining rotation from a SensorRotationDetector with location fixes
 * from LocationManager's GPS and network providers. Positions are metres east and north of an
 * origin, which is either given to the constructor or taken from the latest fix when the first
 * pose is built. One lock guards the shared state. start must run before getLatestPose, because
 * only start creates the rotation detector. Both sources notify the delegate with a fresh pose,
 * which is null until both a rotation and a fix exist.
 */
package jp.torrerix.ar;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import jp.torrerix.math.Matrix4x4;
import jp.torrerix.math.Vector3;

public class SensorPoseEstimator implements PoseEstimator {
    public static class Location {
        private double latitude;
        private double longitude;
        
        public Location(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }
        
        public double getLatitude() {
            return latitude;
        }
        
        public double getLongitude() {
            return longitude;
        }
    }

    /**
     * Equatorial radius in metres; the position mapping treats the earth as a sphere of this
     * radius.
     */
    private static final double QARSensorPoseEstimatorEarthRadius = 6378137.0;

    private Delegate delegate;

    private final Object lock = new Object();
    private final Context context;
    private final CameraProperty cameraProperty;
    private boolean estimating;
    private LocationManager locationManager;
    private LocationListener locationListener;
    private Location origin;
    private Location latestLocation;
    private RotationDetector rotationDetector;

    /**
     * @param context Context to retrieve GPS location.
     * @param cameraProperty キャリブレーション済のカメラ特性
     */
    public SensorPoseEstimator(Context context, CameraProperty cameraProperty) {
        this(context, cameraProperty, null);
    }

    /**
     * @param context Context to retrieve GPS location.
     * @param cameraProperty キャリブレーション済のカメラ特性
     * @param origin Origin of GPS. If this parameter is not null, GPS use the value specified by #{@code origin} as the origin of GPS, otherwise the position of first measured.
     */
    public SensorPoseEstimator(Context context, CameraProperty cameraProperty, Location origin) {
        this.context = context;
        this.cameraProperty = cameraProperty;
        this.origin = origin;
    }

    /** 
     * {@inheritDoc}
     */
    public Delegate getDelegate() {
        return delegate;
    }
    
    /**
     * {@inheritDoc}
     */
    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }
    
    /**
     * {@inheritDoc}
     * @return 推定中のときは {@code true}、それ以外は {@code false} を返します。
     */
    public boolean isEstimating() {
        return estimating;
    }
    
    /**
     * {@inheritDoc}
     * @return 回転と位置が取得済みのとき、その姿勢推定結果を返します。それ以外の場合はnullを返します。
     */
    public Pose getLatestPose() {
        synchronized (lock) {
            Rotation rotation = rotationDetector.getLatestRotation();
            if (rotation == null) {
                return null;
            }

            // After stop, latestLocation is cleared, so this returns null until a new fix arrives.
            if (latestLocation == null) {
                return null;
            }
            
            // When no origin was given, the first pose built fixes the origin at the current fix,
            // so that pose sits at position zero. stop does not clear the origin.
            if (origin == null) {
                origin = latestLocation;
            }
            
            // Begins with the rotation and zero translation, then multiplies on the right by a
            // translation of minus the current position. A device 10 m east of the origin gives a
            // translation of (-10, 0, 0).
            Matrix4x4 m = Matrix4x4.getTransformation3(rotation.getMatrix3x3(), new Vector3());
            m = m.multiply(Matrix4x4.getTranslation3(getPositionOfLocation(latestLocation).negate()));
            
            return new Pose(m);
        }
    }
    
    public boolean start() {
        synchronized (lock) {
            if (estimating) {
                return false;
            }
            
            rotationDetector = new SensorRotationDetector(context, cameraProperty, true);
            rotationDetector.setDelegate(new RotationDetector.Delegate() {
                public void didDetectRotation(Rotation rotation) {
                    if (SensorPoseEstimator.this.delegate != null) {
                        // This callback does not hold the lock, since getLatestPose takes it
                        // itself. The pose passed along may be null.
                        SensorPoseEstimator.this.delegate.didEstimatePose(SensorPoseEstimator.this, SensorPoseEstimator.this.getLatestPose());
                    }
                }
            });
            // On failure, estimating stays false and no location updates are requested, though the
            // new detector remains stored.
            if (!rotationDetector.start()) {
                return false;
            }
            
            estimating = true;

            locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
            LocationListener listener = new LocationListener() {
                public void onLocationChanged(android.location.Location location) {
                    // getLatestPose is called while this lock is held, which works because Java
                    // monitors are reentrant.
                    synchronized (lock) {
                        latestLocation = new Location(location.getLatitude(), location.getLongitude());
                    
                        if (delegate != null) {
                            delegate.didEstimatePose(SensorPoseEstimator.this, getLatestPose());
                        }
                    }
                }

                public void onProviderDisabled(String provider) {
                }

                public void onProviderEnabled(String provider) {
                }

                public void onStatusChanged(String provider, int status, Bundle extras) {
                }
            };
            // One listener serves both providers with zero minimum time and distance, so every fix
            // from either provider replaces latestLocation.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, listener);
            locationListener = listener;

            return true;
        }
    }
    
    public boolean stop() {
        synchronized (lock) {
            if (!estimating) {
                return false;
            }
            estimating = false;
            
            // The listener leaves both providers, so no fix arrives after stop.
            locationManager.removeUpdates(locationListener);
            locationManager = null;
            // Cleared so that a later start waits for a fresh fix instead of reusing this one.
            latestLocation = null;

            rotationDetector.stop();

            return true;
        }
    }

    /**
     * 指定した座標の原点からの相対位置を返します。まだ原点が設定されていない場合はnullを返します。
     */
    public Vector3 getPositionOfLocation(Location location) {
        synchronized (lock) {
            // getLatestPose sets the origin before calling here, so it never gets null from this
            // check.
            if (origin == null) {
                return null;
            }
            
            // Simple metric related transformation :
            //   1 degree at the equator is about 111 km.
            //   1 degree of longitude at latitude l is about 111*cos(l) km.
            // We don't consider the ellipticity of the earth...

            double x = QARSensorPoseEstimatorEarthRadius * Math.cos(origin.getLatitude() / 180.0 * Math.PI) * 
                    (location.getLongitude() - origin.getLongitude()) / 180.0 * Math.PI;
            // The longitude difference is scaled by the cosine of the origin's latitude, not the
            // target's. With the origin at 60 degrees, 0.001 degrees east gives about 55.7 m for
            // x, and 0.001 degrees north gives about 111.3 m for y at any latitude.
            double y = QARSensorPoseEstimatorEarthRadius * (location.getLatitude() - origin.getLatitude()) / 180.0 * Math.PI;

            // z is always zero, so altitude plays no part in the pose.
            return new Vector3(x, y, 0.0);
        }
    }
}
