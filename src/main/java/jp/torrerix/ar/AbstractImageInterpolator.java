/*
 * Provides luminance for any ImageInterpolator by combining its per-channel interpolated values,
 * so subclasses only implement getInterpolatedValue.
 */
package jp.torrerix.ar;

public abstract class AbstractImageInterpolator implements ImageInterpolator {

	/**
	 * 輝度を補間します。RGB系の形式では ITU-R BT.601 の重みで赤、緑、青を合わせ、それ以外はチャネル0を使います。
	 */
	@Override
	public double getInterpolatedLuminance(Image image, double x, double y) {
		PixelFormat format = image.getFormat();
		switch (format) {
		case RGB:
		case RGBA:
		case BGRA:
			// The weights sum to 1, so inputs in 0 to 1 give a result in 0 to 1; pure red (1, 0,
			// 0) gives 0.299.
			return 0.299 * getInterpolatedValue(image, x, y, format.getRedChannel())
					+ 0.587 * getInterpolatedValue(image, x, y, format.getGreenChannel())
					+ 0.114 * getInterpolatedValue(image, x, y, format.getBlueChannel());
		default:
			return getInterpolatedValue(image, x, y, 0);
		}
	}
}
