package jp.torrerix.math;

/**
 * A rectangle specified by its origin and size.
 */
public class Rect2 {

    /**
     * size may be negative, so origin is not always the minimum corner.
     */
    private Vector2 origin;
    private Vector2 size;

    /**
     * Constructs a rectangle.
     * 
     * @param origin
     *            the origin
     * @param size
     *            the size of this rectangle
     */
    public Rect2(Vector2 origin, Vector2 size) {
        this.origin = origin.clone();
        this.size = size.clone();
    }

    /**
     * Gets the origin of this rectangle.
     * 
     * @return the origin
     */
    public Vector2 getOrigin() {
        // Returns the stored vector itself, so changing it changes this rectangle.
        return origin;
    }

    /**
     * Gets the size of this rectangle.
     * 
     * @return the size
     */
    public Vector2 getSize() {
        return size;
    }

    /**
     * Gets the smallest x-coordinate of this rectangle.
     * 
     * @return the smallest x-coordinate
     */
    public double getMinX() {
        // For example, origin.x = 10 and size.x = -4 give minX 6 and maxX 10.
        return size.x < 0 ? origin.x + size.x : origin.x;
    }

    /**
     * Gets the largest x-coordinate of this rectangle.
     * 
     * @return the largest x-coordinate
     */
    public double getMaxX() {
        return size.x < 0 ? origin.x : origin.x + size.x;
    }

    /**
     * Gets the smallest y-coordinate of this rectangle.
     * 
     * @return the smallest y-coordinate
     */
    public double getMinY() {
        return size.y < 0 ? origin.y + size.y : origin.y;
    }

    /**
     * Gets the largest y-coordinate of this rectangle.
     * 
     * @return the largest y-coordinate
     */
    public double getMaxY() {
        return size.y < 0 ? origin.y : origin.y + size.y;
    }

    /**
     * Gets the center x-coordinate of this rectangle.
     * 
     * @return the center x-coordinate
     */
    public double getMidX() {
        // No sign check is needed: 10 + -4 / 2 = 8 is the centre for either sign of size.
        return origin.x + size.x / 2.0;
    }

    /**
     * Gets the center y-coordinate of this rectangle.
     * 
     * @return the center y-coordinate
     */
    public double getMidY() {
        return origin.y + size.y / 2.0;
    }

    @Override
    public Rect2 clone() {
        // Goes through the constructor, which calls clone() on both vectors.
        return new Rect2(origin, size);
    }
}
