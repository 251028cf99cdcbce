/*
 * Feeds a MediaPlayer's video frames into a Texture and passes both to TextureAnimator. When the
 * Texture creates its SurfaceTexture, the delegate wraps it in a Surface and sets that as the
 * player's output. The image size comes from the player's current video dimensions.
 */
package jp.torrerix.cg;

import android.annotation.SuppressLint;
import android.graphics.SurfaceTexture;

/**
 * MediaPlayer から取り込むフレームを Texture としてアニメーションさせるクラスです。
 * 
 * @see Texture
 * @see TextureAnimator
 * @see jp.torrerix.cg.MediaPlayer
 */
public class MediaPlayerTextureAnimator extends TextureAnimator {
    /**
     * MediaPlayer を引数にとり、初期化します。
     * 
     * @param player これが提供する映像をテクスチャとして、 このクラスでアニメーションします。
     */
    public MediaPlayerTextureAnimator(final MediaPlayer player) {
        super(new Texture(new Texture.SurfaceTextureDelegate() {
            @SuppressLint("NewApi")
            @Override
            public void didCreateSurfaceTexture(Texture texture,
                    SurfaceTexture surfaceTexture) {
                player.getMediaPlayer().setSurface(
                        new android.view.Surface(surfaceTexture));
            }

            @Override
            public int getImageWidth() {
                // The player reports 0 until it knows the video size, so the result depends on
                // when the texture asks.
                return player.getMediaPlayer().getVideoWidth();
            }

            @Override
            public int getImageHeight() {
                return player.getMediaPlayer().getVideoHeight();
            }
        }), player);
    }
}
