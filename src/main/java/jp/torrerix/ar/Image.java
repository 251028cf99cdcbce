/*
 * Holds width, height, format and pixel bytes in final fields. The three-argument constructor
 * allocates a zero-filled buffer sized by the format.
 */
package jp.torrerix.ar;

/**
 * 画素の配列とその大きさ、形式です。配列はコピーせずに保持します。
 */
public class Image {

	private final int width;

	private final int height;

	private final PixelFormat format;

	private final byte[] bytes;

	public Image(int width, int height, PixelFormat format) {
		// The buffer length comes from PixelFormat.getByteLength. The four-argument form stores
		// bytes as given, with no length check.
		this(width, height, format, new byte[format.getByteLength(width, height)]);
	}

	public Image(int width, int height, PixelFormat format, byte[] bytes) {
		this.width = width;
		this.height = height;
		this.format = format;
		this.bytes = bytes;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public PixelFormat getFormat() {
		return format;
	}

	public byte[] getBytes() {
		return bytes;
	}
}
