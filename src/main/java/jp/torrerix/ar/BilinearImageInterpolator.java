/*
 * Returns one channel of an interleaved 8-bit image sampled at a real-valued position, blended
 * from the four nearest pixels by bilinear weights and scaled to 0..1; positions beyond the image
 * edge take the nearest edge row or column.
 */
package jp.torrerix.ar;

/**
 * バイリニア補間を行う {@link ImageInterpolator} 実装
 */
public class BilinearImageInterpolator extends AbstractImageInterpolator implements ImageInterpolator {
    
    /**
     * バイリニア補間による補間値を返します．<br>
     * 
     * image のピクセルフォーマットが luminance, luminance_alpha, rgb, rgba の場合に対応します．
     * yuv420, yuv422 の場合は channel に 0 が指定されたときのみ対応し，
     * それ以外の場合は {@link UnsupportedOperationException} がスローされます．
     * 
     * @param image 補間操作がかけられるイメージ
     * @param x x座標 (補間計算のためイメージの座標系と0.5ピクセルずれるので注意してください)
     * @param y y座標 (補間計算のためイメージの座標系と0.5ピクセルずれるので注意してください)
     * @param channel チャネル番号
     * @return double型の補間値
     */
    @Override
    public double getInterpolatedValue(Image image, double x, double y, int channel) {

        PixelFormat format = image.getFormat();
        switch (format) {
            case LUMINANCE:
            case LUMINANCE_ALPHA:
            case RGB:
            case RGBA:
                break;
            case YUV420:
            case YUV422:
                // For YUV formats only channel 0 breaks out of the switch; any other channel falls
                // through to the default throw.
                if (channel == 0) break;
            default:
                throw new UnsupportedOperationException("Unsupported format: " + format);
        }
        int nc = format.getNumberOfChannels();
        
        byte[] bytes = image.getBytes();
        int width = image.getWidth();
        int height = image.getHeight();
        
        // Pixel centres sit at integer + 0.5, so after this shift x = 3.5 becomes 3.0 and lands
        // exactly on pixel 3 with full weight.
        x -= 0.5;
        y -= 0.5;
        int ix = (int) Math.floor(x);
        int iy = (int) Math.floor(y);
        int ix2 = ix + 1;
        int iy2 = iy + 1;
        // Edge clamp: for x = -0.3, ix = -1 and ix2 = 0, so both become 0; xw and xw2 still sum to
        // 1, so the result is just that column's value.
        if (ix2 <= 0) {
            ix = ix2 = 0;
        } else if (ix >= width - 1) {
            ix = ix2 = width - 1;
        }
        if (iy2 <= 0) {
            iy = iy2 = 0;
        } else if (iy >= height - 1) {
            iy = iy2 = height - 1;
        }
        
        int inew = iy * width;
        int inext = iy2 * width;
        
        // The index is (row * width + column) * channels + channel, and & 0xff turns the signed
        // byte into 0..255.
        double i00 = bytes[(inew + ix) * nc + channel] & 0xff;
        double i10 = bytes[(inew + ix2) * nc + channel] & 0xff;
        double i01 = bytes[(inext + ix) * nc + channel] & 0xff;
        double i11 = bytes[(inext + ix2) * nc + channel] & 0xff;
        
        double xw = x - ix;
        double yw = y - iy;
        double xw2 = 1 - xw;
        double yw2 = 1 - yw;
        // Example: shifted (0.25, 0) with i00 = 100 and i10 = 200 gives (0.75 * 100 + 0.25 * 200)
        // / 255 ≈ 0.49.
        double interpolated = (i00 * (xw2 * yw2) + i10 * (yw2 * xw) + i01 * (xw2 * yw) + i11 * (xw * yw)) / 255.0;
        return interpolated;
    }
}
