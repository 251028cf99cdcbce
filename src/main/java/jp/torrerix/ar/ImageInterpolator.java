/*
 * Interpolates one channel, or the luminance, at fractional pixel coordinates.
 */
package jp.torrerix.ar;

/**
 * 画素の間の値を補間します。値は0から1です。
 */
public interface ImageInterpolator {

	double getInterpolatedValue(Image image, double x, double y, int channel);

	double getInterpolatedLuminance(Image image, double x, double y);
}
