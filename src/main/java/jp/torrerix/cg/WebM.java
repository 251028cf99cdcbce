/*
 * Holds a video path and builds a player together with a texture sized to the video.
 */
package jp.torrerix.cg;

import android.opengl.GLES10;

/**
 * WebM の動画ファイルです。
 */
public class WebM {

	private final String path;

	public WebM(String path) {
		this.path = path;
	}

	/**
	 * この動画を再生する WebMPlayer と、動画の大きさの SynchronizedTexture をもつ WebMTextureAnimator を作ります。
	 */
	public WebMTextureAnimator createTextureAnimator() {
		WebMPlayer player = new WebMPlayer(path, false);
		// The texture size comes from the player, so the player must be created first.
		SynchronizedTexture texture = new SynchronizedTexture(new Image(player.getWidth(), player.getHeight(), GLES10.GL_RGBA));
		return new WebMTextureAnimator(texture, player);
	}
}
