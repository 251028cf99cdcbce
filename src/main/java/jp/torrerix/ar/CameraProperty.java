package jp.torrerix.ar;

import jp.torrerix.math.Matrix2x2;
import jp.torrerix.math.Matrix3x3;
import jp.torrerix.math.Matrix3x4;

/**
 * カメラの内部パラメータ及びピクセルフォーマットといったカメラの基礎的な情報を表すクラス <br>
 * {@link CameraVideoStream} から取得することができます．
 */
public class CameraProperty {
    
    private int width;
    private int height;
    private PixelFormat format;
    private double fovY; ///< 垂直方向 field of view (degrees)

    /**
     * カメラ座標系とデバイス座標系の反転・回転情報
     */
    private Matrix2x2 reflectionAndRotation;

    /**
     * カメラデバイス座標系から正規化カメラ座標系 (focal length = 1, _c = (0, 0))への変換 <br>
     * カメラ外部パラメータの回転成分が取り除かれ，また反転成分が除かれたもの<br>
     * カメラデバイス座標系の反転・回転情報を取り除いたもの
     */
    private Matrix3x3 cameraDeviceCoordsToNormalizedCameraCoords;

    /**
     * カメラデバイス座標系から正規化デバイス座標系 (長いほうが -1..1 , もう一方が -y/x, y/x,
     * 原点は (0, 0)) への変換
     */
    private Matrix3x3 deviceCoordsToNormalizedCameraCoords;

    /**
     * Uses no reflection, identity device-to-camera coordinates, and a default matrix that swaps x
     * and y with negation and flips z.
     */
    public CameraProperty(int width, int height, PixelFormat format, double fovY) {
        this(width, height, format, fovY, Matrix2x2.getIdentity(), Matrix3x3.getIdentity(), new Matrix3x3(0, -1, 0,
                -1, 0, 0, 0, 0, -1));
    }

    public CameraProperty(int width, int height, PixelFormat format, double fovY,
            Matrix2x2 reflectionAndRotation,
            Matrix3x3 cameraDeviceCoordsToNormalizedCameraCoords,
            Matrix3x3 deviceCoordsToNormalizedCameraCoords
    ) {
        this.width = width;
        this.height = height;
        this.format = format;
        this.fovY = fovY;
        // Only reflectionAndRotation goes through clone() here and in its getter. The other two
        // matrices are stored and returned as the same references the caller passed.
        this.reflectionAndRotation = reflectionAndRotation.clone();
        this.cameraDeviceCoordsToNormalizedCameraCoords = cameraDeviceCoordsToNormalizedCameraCoords;
        this.deviceCoordsToNormalizedCameraCoords = deviceCoordsToNormalizedCameraCoords;
    }

    /**
     * frame の横幅を返します．
     * @return frame の横幅
     */
    public int getWidth() {
        return width;
    }

    /**
     * frame の高さを返します．
     * @return frame の高さ
     */
    public int getHeight() {
        return height;
    }

    public double getAspectRatio() {
        // For example, 640x480 gives 1.333. The division is in double, so a zero height gives
        // Infinity or NaN rather than throwing.
        return ((double) width) / height;
    }

    /**
     * frame のピクセルフォーマットを返します．
     * @return frame のピクセルフォーマット
     */
    public PixelFormat getFormat() {
        return format;
    }
    
    /**
     * 画像の垂直方向に対する field of view (degrees)
     * @return 画像の垂直方向に対する field of view (degrees)
     */
    public double getFovY() {
        return fovY;
    }

    /**
     * 焦点距離を返します．現在は垂直方向fovと画像の垂直解像度のみから計算しています．
     * @return 焦点距離
     */
    public double getFocalLength() {
        // This is the vertical focal length in pixels. For example, fovY = 40 and height = 480
        // give 480 / (2 * tan 20°) ≈ 659.4.
        double focalLength = height / (2 * Math.tan((fovY / 180 * Math.PI) / 2.0));
        return focalLength;
    }

    /**
     * カメラ座標系からデバイス座標系への反転・回転変換行列を返します
     * @return カメラ座標系からデバイス座標系への反転・回転変換行列
     */
    public Matrix2x2 getReflectionAndRotation() {
        return reflectionAndRotation.clone();
    }

    /**
     * カメラデバイス座標系から正規化カメラ座標系 (focal length = 1, _c = (0, 0))への変換行列を返します．<br>
     * @return カメラデバイス座標系から正規化カメラ座標系 (focal length = 1, _c = (0, 0))への変換行列 
     */
    public Matrix3x3 getCameraDeviceCoordsToNormalizedCameraCoords() {
        return cameraDeviceCoordsToNormalizedCameraCoords;
    }

    /**
     * カメラデバイス座標系から正規化デバイス座標系 (長いほうが -1..1 , もう一方が -y/x, y/x, 原点は (0, 0))
     * への変換行列を返します．<br>
     * カメラ外部パラメータの回転成分が取り除かれ，また反転成分が除かれたもの<br> 
     * @return カメラデバイス座標系から正規化デバイス座標系 (長いほうが -1..1 , もう一方が -y/x, y/x, 原点は (0, 0))
     * への変換行列
     */
    public Matrix3x3 getDeviceCoordsToNormalizedCameraCoords() {
        return deviceCoordsToNormalizedCameraCoords;
    }

    /**
     * カメラの透視投影行列を返す．<br>
     * 返される行列はカメラ座標系による3次元座標を画像の座標系に変換するのに使えます．
     * 
     * @return カメラの透視投影行列
     */
    public Matrix3x4 getProjection() {
        // fx = fy, u0 = width/2, v0 = height/2
        double fy = getFocalLength();
        // Assumes square pixels and a principal point at the exact image centre. For example,
        // 640x480 puts it at (320, 240).
        double fx = fy;
        Matrix3x4 projection = new Matrix3x4(fx, 0, width / 2.0, 0, 0, fy, height / 2.0, 0, 0, 0, 1, 0);
        return projection;
    }
}
