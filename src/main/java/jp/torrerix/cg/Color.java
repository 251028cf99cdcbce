/*
 * Holds an RGBA color as four bytes, each read as an unsigned 0–255 channel when it is converted
 * for OpenGL or blended with another color.
 */
package jp.torrerix.cg;

public class Color {
    private byte red;
    private byte green;
    private byte blue;
    private byte alpha;

    public Color(int red, int green, int blue, int alpha) {
        // Casting to byte keeps only the low 8 bits, so 255 is stored as -1 and 256 wraps to 0,
        // and the getters return these signed bytes.
        this((byte) red, (byte) green, (byte) blue, (byte) alpha);
    }

    public Color(byte red, byte green, byte blue, byte alpha) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.alpha = alpha;
    }

    public byte getRed() {
        return red;
    }

    public void setRed(byte red) {
        this.red = red;
    }

    public void setRed(int red) {
        setRed((byte) red);
    }

    public byte getGreen() {
        return green;
    }

    public void setGreen(byte green) {
        this.green = green;
    }

    public void setGreen(int green) {
        setGreen((byte) green);
    }

    public byte getBlue() {
        return blue;
    }

    public void setBlue(byte blue) {
        this.blue = blue;
    }

    public void setBlue(int blue) {
        setBlue((byte) blue);
    }

    public byte getAlpha() {
        return alpha;
    }

    public void setAlpha(byte alpha) {
        this.alpha = alpha;
    }

    public void setAlpha(int alpha) {
        setAlpha((byte) alpha);
    }

    public void setColor(Color color) {
        this.red = color.red;
        this.green = color.green;
        this.blue = color.blue;
        this.alpha = color.alpha;
    }

    @Override
    protected Color clone() {
        return new Color(red, green, blue, alpha);
    }

    /**
     * Masking with 0xff undoes the sign of the stored byte, so each channel maps to 0..1; for
     * example 255 gives 1.0 and 128 gives about 0.502.
     */
    public float[] toGLColor() {
        return new float[]{
                (float) (red & 0xff) / 0xff,
                (float) (green & 0xff) / 0xff,
                (float) (blue & 0xff) / 0xff,
                (float) (alpha & 0xff) / 0xff,
        };
    }

    /**
     * Blends each channel linearly from s at alpha 0 to e at alpha 1 and adds 0.5 before
     * truncating, which rounds; red 0 and 255 at alpha 0.5 gives 128.
     */
    public static Color interpolate(Color s, Color e, double alpha) {
        double t = 1 - alpha;
        return new Color(
                (int) ((s.red & 0xff) * t + (e.red & 0xff) * alpha + 0.5),
                (int) ((s.green & 0xff) * t + (e.green & 0xff) * alpha + 0.5),
                (int) ((s.blue & 0xff) * t + (e.blue & 0xff) * alpha + 0.5),
                (int) ((s.alpha & 0xff) * t + (e.alpha & 0xff) * alpha + 0.5));
    }
}
