/*
 * Describes each pixel layout by the bytes one frame needs and by the index of red, green, blue or
 * alpha within an interleaved pixel. Channel lookups return -1 when a layout has no such channel.
 * The red, green and blue lookups throw UnsupportedOperationException for both YUV layouts, which
 * store separate planes rather than interleaved pixels.
 */
package jp.torrerix.ar;

public enum PixelFormat {
    LUMINANCE,
    ALPHA,
    LUMINANCE_ALPHA,
    RGB,
    RGBA,
    BGRA,
    YUV422,
    YUV420;
    
    /**
     * For interleaved layouts this is pixel count times bytes per pixel. The arithmetic is int, so
     * products beyond Integer.MAX_VALUE wrap.
     */
    public int getByteLength(int width, int height) {
        switch (this) {
            case LUMINANCE:
                return width * height;
                
            case ALPHA:
                return width * height;
                
            case LUMINANCE_ALPHA:
                return width * height * 2;
                
            case RGB:
                return width * height * 3;
                
            case RGBA:
                return width * height * 4;
                
            case BGRA:
                return width * height * 4;
                
            case YUV422:
                // A full-size luma plane plus two chroma planes of half width and full height,
                // rounded up. A 5x3 frame gives 15 + 3*3*2 = 33 bytes.
                return width*height + ((width+1)/2) * height * 2;
                
            // Here the chroma planes are halved in both directions, rounding up. A 5x3 frame gives
            // 15 + 3*2*2 = 27 bytes, against 33 for YUV422.
            case YUV420:
                return width*height + ((width+1)/2) * ((height+1)/2) * 2;
        }
        
        // Every constant returns above. The throw is there because the compiler does not treat an
        // enum switch as exhaustive, so the method needs an exit after it.
        throw new RuntimeException("Never happens.");
    }
    
    /**
     * Both YUV layouts report one channel, so channels times width times height matches
     * getByteLength only for the interleaved layouts.
     */
    public int getNumberOfChannels() {
        switch (this) {
            case LUMINANCE:
                return 1;
                
            case ALPHA:
                return 1;
                
            case LUMINANCE_ALPHA:
                return 2;
                
            case RGB:
                return 3;
                
            case RGBA:
                return 4;
                
            case BGRA:
                return 4;
                
            case YUV422:
                return 1;
                
            case YUV420:
                return 1;
        }
        
        throw new RuntimeException("Never happens.");
    }
    
    /**
     * LUMINANCE and LUMINANCE_ALPHA point red, green and blue at their single gray channel 0. BGRA
     * keeps red third, at index 2.
     */
    public int getRedChannel() {
        switch (this) {
            case LUMINANCE:
                return 0;
                
            case ALPHA:
                return -1;
                
            case LUMINANCE_ALPHA:
                return 0;
                
            case RGB:
                return 0;
                
            case RGBA:
                return 0;
                
            case BGRA:
                return 2;
        }
        
        // Reached for YUV422 and YUV420, which have no case above.
        throw new UnsupportedOperationException("Unsupported format: " + this);
    }
    
    public int getGreenChannel() {
        switch (this) {
            case LUMINANCE:
                return 0;
                
            case ALPHA:
                return -1;
                
            case LUMINANCE_ALPHA:
                return 0;
                
            case RGB:
                return 1;
                
            case RGBA:
                return 1;
                
            case BGRA:
                return 1;
        }
        
        throw new UnsupportedOperationException("Unsupported format: " + this);
    }
    
    /**
     * BGRA puts blue first at index 0, the mirror of RGBA.
     */
    public int getBlueChannel() {
        switch (this) {
            case LUMINANCE:
                return 0;
                
            case ALPHA:
                return -1;
                
            case LUMINANCE_ALPHA:
                return 0;
                
            case RGB:
                return 2;
                
            case RGBA:
                return 2;
                
            case BGRA:
                return 0;
        }
        
        throw new UnsupportedOperationException("Unsupported format: " + this);
    }
    
    /**
     * Unlike the colour lookups, every constant has a case here, so the YUV layouts return -1
     * rather than throwing.
     */
    public int getAlphaChannel() {
        switch (this) {
            case LUMINANCE:
                return -1;
                
            case ALPHA:
                return 0;
                
            case LUMINANCE_ALPHA:
                return 1;
                
            case RGB:
                return -1;
                
            case RGBA:
                return 3;
                
            case BGRA:
                return 3;
                
            case YUV422:
                return -1;
                
            case YUV420:
                return -1;
        }
        
        throw new UnsupportedOperationException("Unsupported format: " + this);
    }
}
