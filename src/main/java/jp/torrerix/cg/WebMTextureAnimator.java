/*
 * Binds a SynchronizedTexture to a WebMPlayer by registering it, so the player's frame timer
 * updates it. The texture is unregistered when this animator is finalized. Alpha support is read
 * from and written to the player, so one setting applies to every texture that player feeds.
 */
package jp.torrerix.cg;

public class WebMTextureAnimator extends TextureAnimator
{
	private WebMPlayer player;
	
	public WebMTextureAnimator(SynchronizedTexture texture, WebMPlayer player)
	{
		super(texture, player);
		this.player = player;
		// Registered before the time sync below, so the forced push on the next tick reaches this
		// texture.
		this.player.addTexture(texture);
		// Synchronize player time.
		if (!player.isPlaying())
			player.setCurrentTime(player.getCurrentTime());
	}
	
	@Deprecated
	public WebMTextureAnimator(SynchronizedTexture texture, WebMPlayer player, boolean supportsAlpha)
	{
		this(texture, player);
		privateSetSupportingAlpha(supportsAlpha);
	}
	
	@Override
    protected void finalize() throws Throwable
    {
		player.removeTexture(getTexture());
	    super.finalize();
    }
	
	@Override
	public WebMPlayer getPlayer()
	{
		return player;
	}
	
	public boolean isSupportsAlpha()
	{
		return player.isSupportingAlpha();
	}
	
	private void privateSetSupportingAlpha(boolean supportingAlpha)
	{
		// Changes the native decoder for this player, so every texture it feeds is affected.
		player.setSupportingAlpha(supportingAlpha);
	}
	
	public void setSupportingAlpha(boolean supportingAlpha)
	{
		privateSetSupportingAlpha(supportingAlpha);
	}
	
	@Deprecated
	public boolean supportsAlpha()
	{
		return player.isSupportingAlpha();
	}
}
