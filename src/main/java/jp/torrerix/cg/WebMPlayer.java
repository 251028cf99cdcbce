/*
 * Plays a WebM file through a native library and feeds its decoded frames into registered
 * textures. The constructor creates the native player, polls every 100 ms until it reports ready,
 * then starts a timer. Every 33 ms the timer takes the play lock and then releaseLock, copies the
 * current frame into a byte buffer, wraps the buffer in an Image and passes it to each registered
 * Texture through updateImage. When the native side reports the end of the movie, the timer clears
 * the playing state and posts a task to the main looper that either finishes or loops. Every
 * native call is made under releaseLock and is skipped once release has run.
 */
package jp.torrerix.cg;

import android.opengl.GLES10;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.torrerix.util.LibraryLoader;

/**
 * A WebM movie player.
 */
public class WebMPlayer extends AbstractPlayer
{
	private native boolean isPrepared();
	private native void create(String path, boolean supportingAlpha);
	private native void destroy();
	private native void nativePlay();
	private native void nativePause();
	private native void nativeRewind();
	private native double nativeGetDuration();
	private native double nativeGetCurrentTime();
	private native void nativeSeek(double time);
	/**
	 * Fills the buffer with the current frame; the timer reads info[0] as "new frame", info[1] as
	 * "ended" and info[2] as the pixel format.
	 */
	private native int[] synchronizeTextureImage(byte[] imageBytes);
	/**
	 * Set to zero by release; the timer task stops doing work once it sees zero.
	 */
	private long pointer;
	/**
	 * Zero means finish after the current playback. Only positive values are counted down, so -1
	 * loops forever.
	 */
	private int numberOfLoops;
	private Object releaseLock;
	private Object loopLock;
	private List<Texture> textures;
	private Timer timer;
	private byte[] bytes;
	/**
	 * Created on the first timer tick with 4 bytes per pixel; for example, 640x360 gives 921,600
	 * bytes.
	 */
	private byte[] textureImageBuffer;
	private Image textureImage;
	/**
	 * Set whenever the texture list changes, so the next tick pushes the current frame even when
	 * no new frame was decoded.
	 */
	private boolean texturesUpdated;
	native int nativeGetWidth();
	native int nativeGetHeight();
	native void nativeSetSupportingAlpha(boolean supportingAlpha);
	private Timer textureSynchronizationTimer;
	private boolean released;
	
	private boolean supportingAlpha;
	
	static
	{
		// Must run before any native method in this class is called.
		LibraryLoader.loadLibrary("torrerix");
	}
	
	/**
	 * @param file File to open.
	 */
	public WebMPlayer(File file)
	{
		this(file.getAbsolutePath());
	}
	
	/**
	 * @param path File to open.
	 */
	public WebMPlayer(String path)
	{
		this(path, false);
	}
	
	WebMPlayer(String path, boolean supportingAlpha)
	{
		create(path, supportingAlpha);
		this.supportingAlpha = supportingAlpha;
		this.textures = new ArrayList<Texture>();
		this.loopLock = new Object();
		this.releaseLock = new Object();
		while (!isPrepared())
		{
			try
			{
				Thread.sleep(100);
			}
			catch (InterruptedException e)
			{
				new RuntimeException(e);
			}
		}
		// Starts only after the native player is ready, so the first tick can read its size.
		startTextureSynchronization();
	}
	
	@Override
	protected void finalize() throws Throwable
	{
		stopTextureSynchronization();
		release();
		super.finalize();
	}
	
	/**
	 * Safe to call more than once; only the first call destroys. Afterwards the getters return 0
	 * or NaN and the controls do nothing. The timer is stopped.
	 */
	public void release()
	{
		synchronized (releaseLock)
		{
			if (released)
				return;
			
			released = true;
			stopTextureSynchronization();
			destroy();
			pointer = 0;
		}
	}
	
	private void startTextureSynchronization()
	{
		this.textureSynchronizationTimer = new Timer();
		// A delay of 0 and a period of 33 ms give roughly 30 ticks per second.
		this.textureSynchronizationTimer.scheduleAtFixedRate(new TimerTask()
		{
			@Override
			public void run()
			{
				// The play lock is taken before the release lock, in the order play and rewind
				// take them.
				synchronized (getPlayLock())
				{
				synchronized (releaseLock)
				{
					if (pointer == 0)
						return;
					
					final int width = getWidth();
					final int height = getHeight();
					if (textureImageBuffer == null)
						textureImageBuffer = new byte[width * height * 4];
					
					final int[] info = synchronizeTextureImage(textureImageBuffer);
					// A new or removed texture forces one push; otherwise the tick returns early
					// when no new frame arrived.
					if (texturesUpdated)
					{
						texturesUpdated = false;
					}
					else
					{
						if (info[0] == 0)
							return;
					}
					
					final boolean ended = info[1] != 0;
					final int format = info[2];
					// The Image is rebuilt only when the size or format changes; otherwise the
					// same Image over the same buffer is reused.
					if (textureImage == null || textureImage.getWidth() != width || textureImage.getHeight() != height || textureImage.getFormat() != format)
						textureImage = new Image(width, height, format, GLES10.GL_UNSIGNED_BYTE, textureImageBuffer);
					// Holding the list lock keeps addTexture and removeTexture from changing the
					// list during this loop.
					synchronized (textures)
					{
						for (Texture texture : textures)
						{
							try
							{
								texture.updateImage(textureImage);
							}
							catch (Texture.IllegalImageSizeException e)
							{
								// A size mismatch is only logged, and the remaining textures are
								// still updated.
								Log.i(WebM.class.getName(), "Failed to update the texture image.", e);
							}
						}
					}
					if (ended)
					{
						synchronized (getPlayLock())
						{
							setPlaying(false);
							// The loop decision and the callbacks run on the main thread rather
							// than the timer thread.
							new Handler(Looper.getMainLooper()).post(new Runnable()
							{
								@Override
								public void run()
								{
									synchronized (loopLock)
									{
										// With numberOfLoops at 2, the ends go 2→1 (seek to 0,
										// play), then 1→0 (seek, play), and then didFinishPlaying;
										// that is three playbacks in all.
										if (numberOfLoops == 0)
											didFinishPlaying();
										else
										{
											if (numberOfLoops > 0)
												numberOfLoops--;
											setCurrentTime(0);
											didLoop();
											play();
										}
									}
								}
							});
						}
					}
				}
				}
			}
		}, 0, 33);
	}
	
	/**
	 * Nulling the timer makes a second call do nothing.
	 */
	private void stopTextureSynchronization()
	{
		if (this.textureSynchronizationTimer != null)
		{
			this.textureSynchronizationTimer.cancel();
			this.textureSynchronizationTimer = null;
		}
	}
	
	int getWidth()
	{
		synchronized (releaseLock)
		{
			if (released)
				return 0;
			else
				return nativeGetWidth();
		}
	}
	
	int getHeight()
	{
		synchronized (releaseLock)
		{
			if (released)
				return 0;
			else
				return nativeGetHeight();
		}
	}
	
	boolean isSupportingAlpha()
	{
		return this.supportingAlpha;
	}
	
	void setSupportingAlpha(boolean supportingAlpha)
	{
		// The field is stored even after release, so isSupportingAlpha still reports the last
		// value set.
		this.supportingAlpha = supportingAlpha;
		
		synchronized (releaseLock)
		{
			if (!released)
				nativeSetSupportingAlpha(supportingAlpha);
		}
	}
	
	/**
	 * Returns how many times the player should repeat playback.
	 * @see setNumberOfLoops
	 */
	@Override
	public int getNumberOfLoops()
	{
		return numberOfLoops;
	}
	
	/**
	 * Set how many times the player should repeat playback.
	 * @param numberOfLoops Value specifying how many times the player should repeat playback. Use -1 to loop forever
	 * @see getNumberOfLoops
	 */
	@Override
	public void setNumberOfLoops(int numberOfLoops)
	{
		synchronized (loopLock)
		{
			this.numberOfLoops = numberOfLoops;
		}
	}
	
	@Override
	public void doPlay()
	{
		synchronized (releaseLock)
		{
			if (!released)
				nativePlay();
		}
	}
	
	@Override
	public void doPause()
	{
		synchronized (releaseLock)
		{
			if (!released)
				nativePause();
		}
	}
	
	@Override
	public void rewind()
	{
		// Same lock order as the timer task: play lock first, then releaseLock. Native playback is
		// resumed after the rewind if the player is marked as playing.
		synchronized (getPlayLock())
		{
			synchronized (releaseLock)
			{
				if (!released)
					nativeRewind();
			}
			if (isPlaying())
			{
				synchronized (releaseLock)
				{
					if (!released)
						nativePlay();
				}
			}
		}
	}
	
	/**
	 * Return the duration of the movie in seconds. (Read-only)
	 */
	@Override
	public double getDuration()
	{
		synchronized (releaseLock)
		{
			if (released)
				return Double.NaN;
			else
				return nativeGetDuration();
		}
	}
	
	/**
	 * Return the current playback time in seconds.
	 */
	@Override
	public double getCurrentTime()
	{
		return privateGetCurrentTime();
	}
	
	private double privateGetCurrentTime()
	{
		synchronized (releaseLock)
		{
			if (released)
				return 0;
			else
				return nativeGetCurrentTime();
		}
	}
	
	/**
	 * Set the current playback time in seconds.
	 */
	@Override
	public void setCurrentTime(double time)
	{
		synchronized (releaseLock)
		{
			if (!released)
			nativeSeek(time);
		}
	}
	
	void addTexture(Texture texture)
	{
		synchronized (textures)
		{
			textures.add(texture);
			// Ensures the new texture gets the current frame on the next tick, even if paused.
			texturesUpdated = true;
		}
	}
	
	void removeTexture(Texture texture)
	{
		synchronized (textures)
		{
			textures.remove(texture);
			texturesUpdated = true;
		}
	}
}
