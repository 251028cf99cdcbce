/*
 * Bends the flat grid built by Surface into a sphere of diameter 1 centred at the origin. Grid row
 * j becomes a latitude from the south pole to the north pole, and column i becomes a longitude
 * around the z axis. Each position is also written as that vertex's normal. The strip indices,
 * colours and texture coordinates inherited from Surface stay as they are, so a texture wraps once
 * around and once from pole to pole.
 */
package jp.torrerix.cg;

import java.util.Iterator;

import jp.torrerix.math.Vector3;

/**
 * 頂点のシェーディングが滑らかになっている球を表すクラスです。
 * 
 * このクラスは Surface を参照してください。
 */
public class Sphere extends Surface {
    /**
     * Surface と同じです。
     * 
     * @see Surface#Surface(int, int, Color)
     */
    public Sphere(int numberOfXSubdivisions, int numberOfYSubdivisions,
            Color color) {
        this(numberOfXSubdivisions, numberOfYSubdivisions, color, null);
    }

    /**
     * Surface と同じです。
     * 
     * @see Surface#Surface(int, int, Texture)
     */
    public Sphere(int numberOfXSubdivisions, int numberOfYSubdivisions,
            Texture texture) {
        this(numberOfXSubdivisions, numberOfYSubdivisions, new Color(255, 255,
                255, 255), texture);
    }

    /**
     * Surface と同じです。
     * 
     * @see Surface#Surface(int, int, Color, Texture)
     */
    public Sphere(int numberOfXSubdivisions, int numberOfYSubdivisions,
            Color color, Texture texture) {
        super(numberOfXSubdivisions, numberOfYSubdivisions, color, texture);

        // Both iterators walk the lists in the row-major order Surface filled them (rows outer,
        // columns inner), so these loops must keep that nesting.
        Iterator<Vector3> vertexItr = getVertices().iterator();
        Iterator<Vector3> normalItr = getNormals().iterator();
        for (int j = 0; j <= numberOfYSubdivisions; ++j) {
            // With 4 Y subdivisions, j=1 gives y=-0.25 and phi=-π/4, so z≈-0.354 and the ring
            // radius r≈0.354. j=0 and j=4 collapse to the poles, where r is 0.
            double y = (double) j / (double) numberOfYSubdivisions - 0.5;
            double phi = y * Math.PI;
            double z = Math.sin(phi) / 2;
            double r = Math.cos(phi) / 2;
            for (int i = 0; i <= numberOfXSubdivisions; ++i) {
                Vector3 vertex = vertexItr.next();
                Vector3 normal = normalItr.next();
                double x = (double) i / (double) numberOfXSubdivisions;
                // i=0 and i=N both land at angle 0. This duplicates the seam column so texture u
                // can run the full 0 to 1.
                double theta = x * 2 * Math.PI;
                double a = Math.cos(theta) * r;
                double b = Math.sin(theta) * r;
                vertex.x = a;
                // The point lies on a sphere centred at the origin, so the same vector points
                // outward and serves as the normal.
                normal.x = a;
                vertex.y = b;
                normal.y = b;
                vertex.z = z;
                normal.z = z;
            }
        }

        // The edited lists reach the draw buffers only through this call.
        refreshBuffers();
    }
}
