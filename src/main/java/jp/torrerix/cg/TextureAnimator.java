/*
 * Pairs a texture with the Player that feeds it. The protected constructor limits creation to
 * subclasses and this package.
 */
package jp.torrerix.cg;

/**
 * Player が再生する映像を Texture に映すものの基底クラスです。
 */
public class TextureAnimator {

	private final Texture texture;

	private final Player player;

	protected TextureAnimator(Texture texture, Player player) {
		this.texture = texture;
		this.player = player;
	}

	public Texture getTexture() {
		return texture;
	}

	public Player getPlayer() {
		return player;
	}
}
