/*
 * Describes pixel data for an OpenGL texture: size, a GL format and data type, and a byte array,
 * built from raw bytes, a solid color or an Android Bitmap. Constructors check the format and data
 * type against the GL constants they accept and size the array. An image built from a Bitmap
 * converts its pixels to RGBA bytes on the first getBytes call and keeps the result.
 */
package jp.torrerix.cg;

import static android.opengl.GLES20.GL_ALPHA;
import static android.opengl.GLES20.GL_LUMINANCE;
import static android.opengl.GLES20.GL_LUMINANCE_ALPHA;
import static android.opengl.GLES20.GL_RGB;
import static android.opengl.GLES20.GL_RGBA;
import static android.opengl.GLES20.GL_UNSIGNED_BYTE;
import static android.opengl.GLES20.GL_UNSIGNED_SHORT_4_4_4_4;
import static android.opengl.GLES20.GL_UNSIGNED_SHORT_5_5_5_1;
import static android.opengl.GLES20.GL_UNSIGNED_SHORT_5_6_5;

import android.graphics.Bitmap;

import jp.torrerix.validation.Nulls;

public class Image {
    private int width;
    private int height;
    private int format;
    private int dataType;
    private byte[] bytes;

    public Image(int width, int height, int format) {
        // Passes no bytes with GL_UNSIGNED_BYTE, so the main constructor allocates a zero-filled
        // buffer.
        this(width, height, format, GL_UNSIGNED_BYTE, null);
    }

    public Image(int width, int height, int format, int dataType, byte[] bytes) throws GLException {
        this.width = width;
        this.height = height;

        final int numberOfComponents;
        // Components per pixel are used for the byte count only with GL_UNSIGNED_BYTE; any other
        // format throws.
        switch(format)
        {
            case GL_ALPHA:
            case GL_LUMINANCE:
                numberOfComponents = 1;
                break;
            case GL_RGB:
                numberOfComponents = 3;
                break;
            case GL_RGBA:
                numberOfComponents = 4;
                break;
            case GL_LUMINANCE_ALPHA:
                numberOfComponents = 2;
                break;
            default:
                throw new GLException("Illegal 'format': " + format);
        }
        this.format = format;

        switch (dataType)
        {
            case GL_UNSIGNED_BYTE:
            case GL_UNSIGNED_SHORT_5_6_5:
            case GL_UNSIGNED_SHORT_4_4_4_4:
            case GL_UNSIGNED_SHORT_5_5_5_1:
                this.dataType = dataType;
                break;
            default:
                throw new GLException("Illegal 'dataType': " + dataType);
        }

        // width*height*components, or 2 bytes a pixel for the packed 16-bit types; for example,
        // 4x2 RGBA gives 32. Longer arrays are kept as given, and shorter ones are rejected.
        int numberOfBytes = width * height * (dataType == GL_UNSIGNED_BYTE ? numberOfComponents : 2);
        if (bytes != null) {
            if (bytes.length < numberOfBytes) {
                throw new GLException("'bytes' must be longer than " + numberOfBytes + ": length = " + bytes.length);
            }
            this.bytes = bytes;
        } else {
            if (dataType != GL_UNSIGNED_BYTE) {
                throw new GLException("'dataType' must be GL_UNSIGNED_BYTE when 'data' is null: 'dataType' = " + dataType);
            }
            this.bytes = new byte[numberOfBytes];
        }
    }

    public Image(int width, int height, Color color) {
        // Fills the GL_RGBA buffer row by row with the color's four bytes in R, G, B, A order, so
        // a 2x1 image gets 8 bytes.
        this(width, height, GL_RGBA);
        byte[] bytes = getBytes();
        int offset = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                bytes[offset++] = color.getRed();
                bytes[offset++] = color.getGreen();
                bytes[offset++] = color.getBlue();
                bytes[offset++] = color.getAlpha();
            }
        }
    }

    public Image(Bitmap bitmap) {
        // Leaves bytes null so getBytes fills them from the bitmap on first use; the image always
        // reports GL_RGBA with unsigned bytes.
        this.bitmap = Nulls.<Bitmap>discardNull(bitmap, "bitmap");
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        format = GL_RGBA;
        dataType = GL_UNSIGNED_BYTE;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getFormat() {
        return format;
    }

    public int getDataType() {
        return dataType;
    }

    public byte[] getBytes() {
        // Bitmap pixels are packed ARGB ints; the shifts pick out red (bits 16-23), green, blue
        // and then alpha (bits 24-31), so 0x80FF0000 becomes the bytes FF 00 00 80. The array is
        // kept, so later calls skip the conversion.
        if (bytes == null) {
            // Converts the ARGB pixels of the bitmap into RGBA bytes.
            bytes = new byte[width * height * 4];
            int offset = 0;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int pixel = bitmap.getPixel(x, y);
                    bytes[offset++] = (byte) (pixel >>> 16);
                    bytes[offset++] = (byte) (pixel >>> 8);
                    bytes[offset++] = (byte) (pixel >>> 0);
                    bytes[offset++] = (byte) (pixel >>> 24);
                }
            }
        }
        return bytes;
    }

    private Bitmap bitmap;

    /**
     * Returns null unless the image was built from a Bitmap.
     */
    Bitmap getBitmap() {
        return bitmap;
    }
}
