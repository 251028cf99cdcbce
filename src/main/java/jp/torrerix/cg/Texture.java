package jp.torrerix.cg;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES10;
import android.opengl.GLES11Ext;
import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;

import jp.torrerix.math.Matrix3x3;

/**
 * Wraps one GL texture name. With no delegate it is a 2D texture whose image is padded to
 * power-of-two storage and uploaded in prepare(). With a delegate it is an external texture fed by
 * a SurfaceTexture at the delegate's size.
 */
public class Texture
{
	interface SurfaceTextureDelegate
	{
		public int getImageWidth();
		public int getImageHeight();
		public void didCreateSurfaceTexture(Texture texture, SurfaceTexture surfaceTexture);
	}
	
	/**
	 * Thrown when the new image size is different from the current one.
	 * @see updateImage()
	 */
	public static class IllegalImageSizeException extends Exception
	{
		private static final long serialVersionUID = 1L;
	}
	
	private int target;
	private int textureId;
	private int imageWidth;
	private int imageHeight;
	private int width;
	private int height;
	private int minFilter;
	private int magFilter;
	private int wrapS;
	private int wrapT;
	private boolean filterParameterChanged;
	private boolean textureParameterChanged;
	private Image image;
	private int internalFormat;
	private EGLContext context;
	private Looper looper;
	private SurfaceTextureDelegate surfaceTextureDelegate;
	private SurfaceTexture surfaceTexture;
	
	/**
	 * Initialize a new empty texture.  No texture settings, define it using updateImage(Image).
	 */
	public Texture()
	{
		this((Image) null);
	}
	
	/**
	 * Initialize a new texture.
	 * @param image Initial texture image
	 * @see updateImage()
	 */
	public Texture(Image image)
	{
		this(image, null);
	}
	
	Texture(SurfaceTextureDelegate delegate)
	{
		this(null, delegate);
	}
	
	private Texture(Image image, SurfaceTextureDelegate surfaceTextureDelegate)
	{
		this.surfaceTextureDelegate = surfaceTextureDelegate;
		this.target = this.surfaceTextureDelegate == null ? GLES10.GL_TEXTURE_2D : GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
		this.textureId = 0;
		this.minFilter = GLES10.GL_NEAREST;
		this.magFilter = GLES10.GL_LINEAR;
		this.wrapS = GLES10.GL_REPEAT;
		this.wrapT = GLES10.GL_REPEAT;
		try
		{
			// Cannot throw here: the current size is still 0, so calculateSize() skips the size
			// check.
			privateSetImage(image);
		}
		catch (IllegalImageSizeException e)
		{
			throw new RuntimeException("Never happens.", e);
		}
		this.filterParameterChanged = true;
		if (this.surfaceTextureDelegate != null)
		{
			// Surface textures are not padded. Width equals imageWidth, so getMaxU() and getMaxV()
			// are 1 when the size is nonzero.
			this.width = imageWidth = this.surfaceTextureDelegate.getImageWidth();
			this.height = imageHeight = this.surfaceTextureDelegate.getImageHeight();
		}
	}
	
	@Override
	protected void finalize() throws Throwable
	{
		// The first prepare() records the context and looper. If either is null, or no name was
		// generated, nothing is deleted.
		final EGLContext savedContext = this.context;
		if (savedContext != null)
		{
			final Looper l = this.looper;
			if (l != null)
			{
				final int savedTextureId = textureId;
				if (savedTextureId > 0)
				{
					// Delete the texture on the thread that created it, only if its context is still current.
					new Handler(l).post(new Runnable() {
						@Override
						public void run()
						{
							final EGLContext context = ((EGL10) EGLContext.getEGL()).eglGetCurrentContext();
							if (savedContext.equals(context))
							{
								android.opengl.GLES10.glDeleteTextures(1, new int[] { savedTextureId }, 0);
								GLUtils.checkError("glDeleteTextures");
							}
						}
					});
				}
			}
		}
		super.finalize();
	}
	
	public int getTarget()
	{
		return target;
	}
	
	public int getMinFilter()
	{
		return minFilter;
	}
	
	public void setMinFilter(int minFilter)
	{
		this.minFilter = minFilter;
		this.filterParameterChanged = true;
	}
	
	public int getMagFilter()
	{
		return magFilter;
	}
	
	public void setMagFilter(int magFilter)
	{
		this.magFilter = magFilter;
		this.filterParameterChanged = true;
	}
	
	public int getWrapS()
	{
		return wrapS;
	}
	
	public void setWrapS(int wrapS)
	{
		this.wrapS = wrapS;
		this.filterParameterChanged = true;
	}
	
	public int getWrapT()
	{
		return wrapT;
	}
	
	public void setWrapT(int wrapT)
	{
		this.wrapT = wrapT;
		this.filterParameterChanged = true;
	}
	
	/**
	 * Returns pixel width of the texture. (power of two)
	 */
	public int getWidth()
	{
		return width;
	}
	
	/**
	 * Returns pixel height of the texture. (power of two)
	 */
	public int getHeight()
	{
		return height;
	}
	
	/**
	 * Returns the width of the image.
	 */
	public int getImageWidth()
	{
		return imageWidth;
	}
	
	/**
	 * Returns the height of the image.
	 */
	public int getImageHeight()
	{
		return imageHeight;
	}
	
	/**
	 * Returns the {@code u} value of the bottom-right corner.	Useful to define texture coordinates for image.
	 * @see getMaxV()
	 */
	public float getMaxU()
	{
		// Example: a 300-pixel image in 512-pixel storage gives 0.5859375. With no image both
		// sizes are 0 and the result is NaN.
		return (float)imageWidth / (float)width;
	}
	
	/**
	 * Returns the {@code v} value of the bottom-right corner.	Useful to define texture coordinates for image.
	 * @see getMaxU()
	 */
	public float getMaxV()
	{
		return (float)imageHeight / (float)height;
	}
	
	/**
	 * Returns transformation of {@code u} and {@code v} values.  
	 * Useful to extract the part which corresponds to the image from the {@link SurfaceTexture}.
	 * @return Transformation matrix.
	 * @see getMaxU()
	 * @see getMaxV()
	 */
	@SuppressLint("NewApi")
	public Matrix3x3 getTransformation()
	{
		if (this.surfaceTexture == null)
		{
			float maxU = getMaxU();
			float maxV = getMaxV();
			// NaN means no image has been set, so the whole texture is mapped unchanged.
			if (!Float.isNaN(maxU) && !Float.isNaN(maxV))
				return new Matrix3x3(getMaxU(), 0, 0, 0, getMaxV(), 0, 0, 0, 1);
			else
				return Matrix3x3.getIdentity();
		}
		else
		{
			// getTransformMatrix() fills a column-major 4x4 matrix. Rows and columns 0, 1 and 3
			// are kept and z is dropped, giving a 2D homogeneous transform.
			float[] m = new float[16];
			surfaceTexture.getTransformMatrix(m);
			return new Matrix3x3(
					m[0],  m[4], m[12],
					m[1],  m[5], m[13],
					m[3],  m[7], m[15]);
		}
	}
	
	/**
	 * Returns OpenGL handle of the texture.
	 */
	public int getTextureId()
	{
		return textureId;
	}
	
	/**
	 * prepare() generates a name only while this is 0, so a nonzero value set here is bound as it
	 * is.
	 */
	void setTextureId(int textureId)
	{
		this.textureId = textureId;
	}
	
	private void calculateSize(int imageWidth, int imageHeight) throws IllegalImageSizeException
	{
		if (this.imageWidth != 0 && this.imageHeight != 0 && (imageWidth != this.imageWidth || imageHeight != this.imageHeight))
		{
			throw new IllegalImageSizeException();
		}
		
		// Rounds each side up to a power of two: 300 gives 512, 256 stays 256, and 0 gives 1.
		int width = 1;
		while (width < imageWidth) width *= 2;
		int height = 1;
		while (height < imageHeight) height *= 2;
		
		// The flag stays set until prepare() uses it to reallocate storage.
		this.textureParameterChanged = this.textureParameterChanged || this.width != width || this.height != height;
		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
		this.width = width;
		this.height = height;
	}

	private void privateSetImage(Image image) throws IllegalImageSizeException
	{
		// Clearing the sizes lets the next image take any size, and the flag forces reallocation.
		if (image == null)
		{
			textureParameterChanged = true;
			imageWidth = 0;
			imageHeight = 0;
			width = 0;
			height = 0;
			this.image = null;
			return;
		}
		
		calculateSize(image.getWidth(), image.getHeight());
		
		// A format change also needs new storage, because the image format is also the internal
		// format.
		textureParameterChanged = textureParameterChanged || internalFormat != image.getFormat();
		internalFormat = image.getFormat();
		
		this.image = image;
	}
	
	/**
	 * Updates the texture image.
	 * The size of the image should be the same as the current one.
	 * @param image New texture image.
	 * @throws IllegalImageSizeException When the image size is different from the current one.
	 */
	public void updateImage(Image image) throws IllegalImageSizeException
	{
		privateSetImage(image);
	}
	
	/**
	 * Must run on the GL thread with a current context. The first call generates the name and
	 * records the context and looper that finalize() uses. The texture is left bound to its
	 * target.
	 */
	@SuppressLint("NewApi")
	public void prepare()
	{
		final boolean prepared;
		
		if (textureId == 0)
		{
			context = ((EGL10) EGLContext.getEGL()).eglGetCurrentContext();
			looper = Looper.myLooper();
			int[] textures = new int[1];
			android.opengl.GLES10.glGenTextures(1, textures, 0);
			GLUtils.checkError("glGenTextures");
			textureId = textures[0];
			if (surfaceTextureDelegate != null)
			{
				this.surfaceTexture = new SurfaceTexture(textureId);
				// The delegate is told only once, right after the name exists.
				this.surfaceTextureDelegate.didCreateSurfaceTexture(this, this.surfaceTexture);
			}
			prepared = true;
		}
		else
		{
			prepared = false;
		}
		
		GLES10.glBindTexture(target, textureId);
		GLUtils.checkError("glBindTexture");
		
		if (surfaceTexture != null)
		{
			// Latches the newest frame on every call.
			surfaceTexture.updateTexImage();
		}
		else if (image != null)
		{
			final int format = image.getFormat();
			final int type = image.getDataType();
			
			if (textureParameterChanged)
			{
				textureParameterChanged = false;
				// Allocates the full padded size with no data. The image then goes into the
				// top-left corner, and the rest stays undefined.
				GLES10.glTexImage2D(target, 0, format, width, height, 0, format, type, null);
				GLUtils.checkError("glTexImage2D");
			}
			
			Bitmap bitmap = image.getBitmap();
			if (bitmap != null)
			{
				android.opengl.GLUtils.texSubImage2D(target, 0, 0, 0, bitmap);
				GLUtils.checkError("GLUtils.texImage2D");
			}
			else
			{
				GLES10.glTexSubImage2D(target, 0, 0, 0, image.getWidth(), image.getHeight(), format, type, ByteBuffer.wrap(image.getBytes()));
				GLUtils.checkError("glTexSubImage2D");
			}
			
			// Dropped after upload so later calls do not upload it again. Call updateImage() for
			// each new frame.
			image = null;
		}
		else if (prepared)
		{
			//dummy texture for avoiding gl error.
			final byte[] dummyTexel = {0, 0, 0, 0};
			// Happens only on the first prepare(). The sizes stay 0, so getTransformation() still
			// returns the identity.
			GLES10.glTexImage2D(target, 0, GLES10.GL_RGBA, 1, 1, 0, GLES10.GL_RGBA, GLES10.GL_UNSIGNED_BYTE, ByteBuffer.wrap(dummyTexel));
			GLUtils.checkError("glTexImage2D");
		}
		
		// These parameters apply to the bound texture, so this must follow glBindTexture().
		// External textures keep their default wrap modes.
		if (filterParameterChanged)
		{
			filterParameterChanged = false;
			android.opengl.GLES11.glTexParameteri(target, GLES10.GL_TEXTURE_MIN_FILTER, minFilter);
			GLUtils.checkError("glTexParameter/minFilter");
			android.opengl.GLES11.glTexParameteri(target, GLES10.GL_TEXTURE_MAG_FILTER, magFilter);
			GLUtils.checkError("glTexParameter/magFilter");
			if (surfaceTextureDelegate == null)
			{
				android.opengl.GLES11.glTexParameteri(target, GLES10.GL_TEXTURE_WRAP_S, wrapS);
				GLUtils.checkError("glTexParameter/wrapS");
				android.opengl.GLES11.glTexParameteri(target, GLES10.GL_TEXTURE_WRAP_T, wrapT);
				GLUtils.checkError("glTexParameter/wrapT");
			}
		}
	}
}
