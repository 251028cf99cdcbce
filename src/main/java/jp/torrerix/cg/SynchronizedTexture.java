/*
 * Both overrides lock the same object, so prepare cannot run while updateImage is replacing the
 * image.
 */
package jp.torrerix.cg;

/**
 * 画像の更新（プレイヤーのスレッド）と準備（GL のスレッド）を排他する Texture です。
 */
public class SynchronizedTexture extends Texture {

	public SynchronizedTexture(Image image) {
		super(image);
	}

	@Override
	public synchronized void updateImage(Image image) throws IllegalImageSizeException {
		super.updateImage(image);
	}

	@Override
	public synchronized void prepare() {
		super.prepare();
	}
}
