/*
 * Decodes an image resource twice: first bounds only, to learn its size, then with a power-of-two
 * sample size.
 */
package jp.torrerix.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class BitmapResizer {

	private BitmapResizer() {
	}

	/**
	 * 要求された大きさを下回らない範囲で、2のべき乗で間引いて画像リソースを読み込みます。
	 */
	public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resId, options);
		int sampleSize = 1;
		// The size doubles while half the current sampled size still fits: 4000×3000 requested at
		// 1000×700 goes 1, 2, 4 and stops, since 4000/2/4 = 500 < 1000, decoding about 1000×750.
		while (options.outWidth / 2 / sampleSize >= reqWidth && options.outHeight / 2 / sampleSize >= reqHeight) {
			sampleSize *= 2;
		}
		options.inSampleSize = sampleSize;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(res, resId, options);
	}
}
