/*
 * Maps unit-square coordinates (x, y), measured from vertex00 toward vertex10 and vertex01, onto a
 * quadrilateral in perspective. The constructor intersects the lines through opposite edges to get
 * one vanishing point per axis and keeps per-axis distances to it. getConvertedPoint turns x and y
 * into offsets along ab and ad, then intersects the lines from those offsets to the other axis's
 * vanishing point; (0, 0) lands on vertex00.
 */
package jp.torrerix.math;

public class Perspective {

    private Vector2 vertex00;
    private Vector2 vertex10;
    private Vector2 vertex11;
    private Vector2 vertex01;

    private Line2 ab;
    private Line2 ad;

    private Vector2 xInf;
    private Vector2 yInf;

    private boolean xPositive;
    private double lx;
    private double lx1;
    private double ax;

    private boolean yPositive;
    private double ly;
    private double ly1;
    private double ay;

    /**
     * <pre>
     *  0 1
     *  3 2
     * </pre>
     * 
     * @param quad
     *            四角形
     */
    public Perspective(Quad2 quad) throws IllegalArgumentException {
        this(quad.getVertices().get(0), quad.getVertices().get(1), quad.getVertices().get(2), quad.getVertices().get(3));
    }

    public Perspective(Vector2 vertex00, Vector2 vertex10, Vector2 vertex11, Vector2 vertex01) throws IllegalArgumentException {

        this.vertex00 = vertex00;
        this.vertex10 = vertex10;
        this.vertex11 = vertex11;
        this.vertex01 = vertex01;

        this.ab = new Line2(vertex00, vertex10);
        Line2 cd = new Line2(vertex01, vertex11);
        this.ad = new Line2(vertex00, vertex01);
        Line2 bc = new Line2(vertex10, vertex11);

        this.xInf = Line2.getIntersection(this.ab, cd);
        this.yInf = Line2.getIntersection(this.ad, bc);

        double dist00X = vertex00.getDistance(this.xInf);
        double dist10X = vertex10.getDistance(this.xInf);

        double dist00Y = vertex00.getDistance(this.yInf);
        double dist01Y = vertex01.getDistance(this.yInf);

        // xPositive tells whether vertex00 lies farther from the x vanishing point than vertex10.
        // lx is the farther distance and lx1 the difference between the two. ax = lx/lx1 - 1 makes
        // px reach lx1 at x = 1, since lx/(ax + 1) = lx1.
        if (this.xPositive = dist00X > dist10X) {
            lx = dist00X;
            lx1 = dist00X - dist10X;
            ax = lx / lx1 - 1;
        } else {
            lx = dist10X;
            lx1 = dist10X - dist00X;
            ax = lx / lx1 - 1;
        }

        if (this.yPositive = dist00Y > dist01Y) {
            ly = dist00Y;
            ly1 = dist00Y - dist01Y;
            ay = ly / ly1 - 1;
        } else {
            ly = dist01Y;
            ly1 = dist01Y - dist00Y;
            ay = ly / ly1 - 1;
        }
    }

    public Vector2 getVertex00() {
        return this.vertex00;
    }

    public Vector2 getVertex10() {
        return this.vertex10;
    }

    public Vector2 getVertex11() {
        return this.vertex11;
    }

    public Vector2 getVertex01() {
        return this.vertex01;
    }

    public Vector2 getConvertedPoint(Vector2 vector) {
        double x = vector.x;
        double y = vector.y;

        // When vertex10 is the farther point, distances run from it, so x is mirrored to 1 - x
        // here and converted back to a distance from vertex00 when dx is computed.
        if (!this.xPositive) {
            x = -x + 1;
        }

        if (!yPositive) {
            y = -y + 1;
        }

        // Example: lx = 4 and lx1 = 2 give ax = 1, and x = 0.5 gives px = 4·0.5/1.5 ≈ 1.33, past
        // the middle of 2; equal steps in x cover less distance toward the vanishing point.
        double px = lx * (x / (ax + x));
        double py = ly * (y / (ay + y));

        double dx = xPositive ? px : -(px - lx1);
        double dy = yPositive ? py : -(py - ly1);

        // The line from the x offset to yInf and the line from the y offset to xInf cross at the
        // mapped point.
        Vector2 alongX = vertex00.add(ab.getDirection().multiply(dx));
        Vector2 alongY = vertex00.add(ad.getDirection().multiply(dy));
        Line2 lineX;
        Line2 lineY;
        try {
            lineX = new Line2(alongX, yInf);
            lineY = new Line2(alongY, xInf);
        } catch (IllegalArgumentException e) {
            throw new Error("Never happens.", e);
        }
        return Line2.getIntersection(lineX, lineY);
    }
}
