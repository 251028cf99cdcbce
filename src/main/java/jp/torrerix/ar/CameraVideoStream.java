/*
 * Abstract camera stream. Its factory delegates to CameraVideoStream1, and its helper turns an
 * NV21 frame into RGBA bytes through that class's RGB conversion.
 */
package jp.torrerix.ar;

import android.content.Context;
import android.view.View;

/**
 * カメラから画像を読み出すストリームです。
 */
public abstract class CameraVideoStream extends VideoStream {

	public static CameraVideoStream createRearCameraVideoStream(Context context) throws CameraInitializationException {
		return CameraVideoStream1.createRearCameraVideoStream(context);
	}

	public abstract View getPreviewView();

	/**
	 * YUV420SP (NV21) を RGBA に変換します。アルファは255です。
	 */
	static void convertYUV420SPToRGBA(int width, int height, byte[] yuv420sp, byte[] rgba) {
		// rgba needs at least frameSize * 4 bytes. For 640x480 that is 307200 pixels, 921600 RGB
		// bytes and 1228800 RGBA bytes.
		final int frameSize = width * height;
		// A temporary RGB buffer is allocated on every call.
		byte[] rgb = new byte[frameSize * 3];
		CameraVideoStream1.convertYUV420SPToRGB(width, height, yuv420sp, rgb);
		for (int i = 0; i < frameSize; i++) {
			rgba[i * 4] = rgb[i * 3];
			rgba[i * 4 + 1] = rgb[i * 3 + 1];
			rgba[i * 4 + 2] = rgb[i * 3 + 2];
			rgba[i * 4 + 3] = (byte) 0xff;
		}
	}
}
