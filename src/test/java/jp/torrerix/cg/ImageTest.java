package jp.torrerix.cg;

import android.opengl.GLES10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.torrerix.ar.PixelFormat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class ImageTest {

    @Test
    public void packedPixelsTakeTwoBytesAndYuv422ChromaIsFullHeightAndATextureKeepsItsSize() throws Exception {
        // 4x2 RGB in 5-6-5: 16 bytes are enough.
        Image packed = new Image(4, 2, GLES10.GL_RGB, GLES10.GL_UNSIGNED_SHORT_5_6_5, new byte[16]);
        assertEquals(4, packed.getWidth());
        // A 5x3 frame: 15 luma bytes and two chroma planes of 3x3.
        assertEquals(33, PixelFormat.YUV422.getByteLength(5, 3));
        assertEquals(27, PixelFormat.YUV420.getByteLength(5, 3));

        // A texture takes only images of its own size, even when one side matches.
        Texture texture = new Texture(new Image(4, 2, GLES10.GL_RGBA));
        try {
            texture.updateImage(new Image(8, 2, GLES10.GL_RGBA));
            fail();
        } catch (Texture.IllegalImageSizeException expected) {
        }
    }
}
