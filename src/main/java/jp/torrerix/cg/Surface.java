/*
 * Builds a grid of (X+1)·(Y+1) vertices on the z=0 plane spanning -0.5 to 0.5, with +z normals,
 * per-vertex colours and texture coordinates. The grid is drawn as one GL ES 1.0 triangle strip
 * from direct client-side buffers. The lists have a fixed size, but their elements can be changed
 * in place, and refreshBuffers copies them into the buffers. Texture coordinates follow the
 * texture's transformation matrix, which is reapplied on setTexture and on every render. For
 * colour animation, willAnimate snapshots the colours. While animating, each render writes a blend
 * from that snapshot to the current colours, using the animation rate.
 */
package jp.torrerix.cg;

import android.opengl.GLES10;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import jp.torrerix.math.Matrix3x3;
import jp.torrerix.math.Vector2;
import jp.torrerix.math.Vector3;

/**
 * 平面や球面など、面を表す図形の基底になるクラスです。
 * 
 * 標準では (-0.5, -0.5, 0) - (+0.5, +0.5, 0) の大きさの平面で、
 * 頂点の数は幅と高さの分割数を指定することで変えられます。
 * 指定した {@link Texture} は頂点に対応するテクスチャー座標に従い、貼り付けられます。
 * 座標や法線、色などは頂点リストとして保持しています。これらの値を変更した場合は 最後に {@link #refreshBuffers()}
 * を呼んでください。
 */
public class Surface extends Element {
    /**
     * 白色でテクスチャのない Surface を作成します。
     * 
     * @param numberOfXSubdivisions このクラスが保持する x 軸の分割数です。
     * @param numberOfYSubdivisions このクラスが保持する y 軸の分割数です。
     */
    public Surface(int numberOfXSubdivisions, int numberOfYSubdivisions) {
        this(numberOfXSubdivisions, numberOfYSubdivisions, new Color(255, 255,
                255, 255));
    }

    /**
     * Surface を作成する際、画像の指定を行わない場合に必要になるコンストラクタです。
     * 
     * @param numberOfXSubdivisions このクラスが保持する x 軸の分割数です。
     * @param numberOfYSubdivisions このクラスが保持する y 軸の分割数です。
     * @param color 頂点の色です。
     */
    public Surface(int numberOfXSubdivisions, int numberOfYSubdivisions,
            Color color) {
        this(numberOfXSubdivisions, numberOfYSubdivisions, color, null);
    }

    /**
     * Surface を作成する際、色の指定を行わない場合に必要になるコンストラクタです。
     * 
     * @param numberOfXSubdivisions このクラスが保持する x 軸の分割数です。
     * @param numberOfYSubdivisions このクラスが保持する y 軸の分割数です。
     * @param texture 面に貼り付けるテクスチャを指定します。
     */
    public Surface(int numberOfXSubdivisions, int numberOfYSubdivisions,
            Texture texture) {
        this(numberOfXSubdivisions, numberOfYSubdivisions, new Color(255, 255,
                255, 255), texture);
    }

    /**
     * このクラスで実装しているメインのコンストラクタです。
     * 
     * @param numberOfXSubdivisions このクラスが保持する x 軸の分割数です。
     * @param numberOfYSubdivisions このクラスが保持する y 軸の分割数です。
     * @param color 頂点の色です。
     * @param texture 面に貼り付けるテクスチャです。null の場合は貼り付けません。
     */
    public Surface(int numberOfXSubdivisions, int numberOfYSubdivisions,
            Color color, Texture texture) {
        super.setSetting(StandardRenderSetting.createStandardSetting());

        this.numberOfXSubdivisions = numberOfXSubdivisions;
        this.numberOfYSubdivisions = numberOfYSubdivisions;

        // 三角形ストリップのインデックス。行ごとに走査方向を反転させる
        numberOfIndices = (this.numberOfXSubdivisions + 1)
                * this.numberOfYSubdivisions * 2;
        // Each row adds two indices per column, so X=2 and Y=1 give 3·1·2=6 indices, or 12 bytes.
        // The cast to short keeps the low 16 bits, which GL_UNSIGNED_SHORT reads as unsigned, so
        // at most 65536 vertices can be addressed.
        ByteBuffer ibb = ByteBuffer.allocateDirect(numberOfIndices * 2);
        ibb.order(ByteOrder.nativeOrder());
        indices = ibb.asShortBuffer();

        for (int i = 0; i < this.numberOfYSubdivisions; ++i) {
            // Even rows run from column X down to 0 and odd rows from 0 up to X. For X=1 and Y=2
            // the strip is 1,3,0,2,2,4,3,5. The repeated vertex 2 joins the rows through
            // degenerate triangles.
            if (i % 2 == 1) {
                for (int j = 0; j <= this.numberOfXSubdivisions; ++j) {
                    indices
                            .put((short) ((this.numberOfXSubdivisions + 1) * i + j));
                    indices
                            .put((short) ((this.numberOfXSubdivisions + 1)
                                    * (i + 1) + j));
                }
            } else {
                for (int j = this.numberOfXSubdivisions; j >= 0; --j) {
                    indices
                            .put((short) ((this.numberOfXSubdivisions + 1) * i + j));
                    indices
                            .put((short) ((this.numberOfXSubdivisions + 1)
                                    * (i + 1) + j));
                }
            }
        }

        numberOfVertices = (this.numberOfXSubdivisions + 1)
                * (this.numberOfYSubdivisions + 1);
        // Float.SIZE/8 is 4 bytes, so a 3×3 grid of 9 vertices takes 108 bytes. The colour buffer
        // needs no byte order because it holds single-byte RGBA values.
        ByteBuffer vbb = ByteBuffer.allocateDirect(numberOfVertices * 3
                * Float.SIZE / 8);
        vbb.order(ByteOrder.nativeOrder());
        vertexBuffer = vbb.asFloatBuffer();
        ByteBuffer nbb = ByteBuffer.allocateDirect(numberOfVertices * 3
                * Float.SIZE / 8);
        nbb.order(ByteOrder.nativeOrder());
        normalBuffer = nbb.asFloatBuffer();
        colorBuffer = ByteBuffer.allocateDirect(numberOfVertices * 4);
        ByteBuffer tbb = ByteBuffer.allocateDirect(numberOfVertices * 2
                * Float.SIZE / 8);
        tbb.order(ByteOrder.nativeOrder());
        texCoordBuffer = tbb.asFloatBuffer();

        // Vertex (i, j) is at list position j·(X+1)+i, which is the numbering the indices above
        // use.
        List<Vector3> vs = new ArrayList<Vector3>(numberOfVertices);
        List<Vector3> ns = new ArrayList<Vector3>(numberOfVertices);
        List<Color> cs = new ArrayList<Color>(numberOfVertices);
        List<Vector2> ts = new ArrayList<Vector2>(numberOfVertices);

        for (int j = 0; j <= this.numberOfYSubdivisions; ++j) {
            for (int i = 0; i <= this.numberOfXSubdivisions; ++i) {
                // With X=2, the x values are -0.5, 0 and 0.5.
                vs.add(new Vector3((double) i / (double) this.numberOfXSubdivisions - 0.5,
                        (double) j / (double) this.numberOfYSubdivisions
                                - 0.5, 0));
                ns.add(new Vector3(0, 0, 1));
            }
        }
        for (int i = 0; i < numberOfVertices; ++i) {
            // Placeholders that privateSetColor overwrites before the constructor returns.
            cs.add(new Color(0, 0, 0, 0));
            ts.add(new Vector2());
        }

        Iterator<Vector2> tItr = ts.iterator();
        for (int j = 0; j <= this.numberOfYSubdivisions; ++j) {
            for (int i = 0; i <= this.numberOfXSubdivisions; ++i) {
                Vector2 t = tItr.next();
                t.x = i / (double)numberOfXSubdivisions;
                // v runs from 1 on the first row to 0 on the last, while u runs from 0 to 1 across
                // each row.
                t.y = 1 - j / (double)numberOfYSubdivisions;
            }
        }

        // The lists cannot be resized, which keeps their lengths equal to the buffer capacities.
        // Their elements stay mutable.
        vertices = Collections.unmodifiableList(vs);
        normals = Collections.unmodifiableList(ns);
        colors = Collections.unmodifiableList(cs);
        texCoords = Collections.unmodifiableList(ts);

        // Identity records that texCoords currently carry no texture transformation;
        // updateTextureCoords compares against it.
        uvTransformation = Matrix3x3.getIdentity();
        this.texture = texture;
        updateTextureCoords();
        privateSetColor(color);
        privateRefreshBuffers();
    }

    /**
     * この面の頂点リストを返します。
     * 
     * @return 頂点リストを返します。
     */
    public List<Vector3> getVertices() {
        return vertices;
    }

    /**
     * この面の法線リストを返します。
     * 
     * @return 法線リストを返します。
     */
    public List<Vector3> getNormals() {
        return normals;
    }

    /**
     * この面の頂点カラーリストを返します。
     * 
     * @return 頂点カラーのリストを返します。
     */
    public List<Color> getColors() {
        return colors;
    }

    /**
     * この面のテクスチャー座標リストを返します。
     * 
     * @return テクスチャー座標リストを返します。
     */
    public List<Vector2> getTexCoords() {
        return texCoords;
    }

    /**
     * この面のテクスチャを返します。
     * 
     * @return テクスチャを返します。
     */
    public Texture getTexture() {
        return texture;
    }

    /**
     * この面のテクスチャを変更します。
     * 
     * @param texture この面のテクスチャとして使用されます。
     */
    public void setTexture(Texture texture) {
        this.texture = texture;
        updateTextureCoords();
    }

    @Override
    protected void willAnimate() {
        super.willAnimate();
        // The first call clones every colour. Later calls overwrite the existing clones in place.
        if (startingColors == null) {
            startingColors = new ArrayList<Color>();
            for (Color c : colors) {
                startingColors.add(c.clone());
            }
        } else {
            Iterator<Color> fromItr = colors.iterator();
            Iterator<Color> toItr = startingColors.iterator();
            while (fromItr.hasNext()) {
                toItr.next().setColor(fromItr.next());
            }
        }
    }

    private void privateSetColor(Color color) {
        registerInAnimation();
        for (Color c : colors) {
            // Each vertex's Color is updated in place, so every vertex gets the same value.
            c.setColor(color);
        }
        privateRefreshBuffers();
    }
    
    public void setColor(Color color) {
        privateSetColor(color);
    }

    /**
     * Maps the grid onto the rectangle at (x, y) of size w×h. With X=2, x=0.25 and w=0.5, u comes
     * out as 0.25, 0.5 and 0.75. Call refreshBuffers afterwards for the change to reach drawing.
     */
    public void setTextureCoords(float x, float y, float w, float h) {
        Iterator<Vector2> itr = texCoords.iterator();
        for (int j = 0; j <= numberOfYSubdivisions; ++j) {
            for (int i = 0; i <= numberOfXSubdivisions; ++i) {
                Vector2 t = itr.next();
                t.x = x + i / (double)numberOfXSubdivisions * w;
                t.y = y + (1 - j / (double)numberOfYSubdivisions) * h;
            }
        }
    }

    private void updateTextureCoords() {
        if (texture == null) {
            return;
        }
        Matrix3x3 m = getTexture().getTransformation();
        // The coordinates are rewritten only when the matrix has changed, so the per-frame call
        // usually costs just a comparison.
        if (!m.equals(uvTransformation)) {
            Vector3 from = new Vector3();
            Vector3 to = new Vector3();
            // Coordinates are taken as homogeneous points with w=1 and divided by the result's
            // third component, so projective matrices also work.
            from.z = 1;
            // 以前に適用した変換を打ち消してから新しい変換を適用する
            Matrix3x3 transformation = m.multiply(uvTransformation
                    .invert());

            // If the old matrix translated u by +0.5 and the new one is identity, the combined
            // matrix shifts u by -0.5, so 0.75 becomes 0.25.
            for (Vector2 t : texCoords) {
                from.x = t.x;
                from.y = t.y;
                transformation.multiply(from, to);
                t.x = to.x / to.z;
                t.y = to.y / to.z;
            }

            // This copy records the transformation now baked into texCoords, and the buffers
            // take the new coordinates.
            uvTransformation = m.clone();
            privateRefreshBuffers();
        }
    }

    private void privateRefreshBuffers() {
        // Every fill starts at position 0 and overwrites the same capacity; the GL pointer calls
        // reset the position again before reading.
        vertexBuffer.position(0);
        for (Vector3 p : vertices) {
            vertexBuffer.put((float) p.x);
            vertexBuffer.put((float) p.y);
            vertexBuffer.put((float) p.z);
        }
        normalBuffer.position(0);
        for (Vector3 n : normals) {
            normalBuffer.put((float) n.x);
            normalBuffer.put((float) n.y);
            normalBuffer.put((float) n.z);
        }
        colorBuffer.position(0);
        // This branch relies on startingColors having been filled by willAnimate. The colors list
        // itself is left untouched, so the target survives every frame of the blend.
        if (isAnimating()) {
            Iterator<Color> fromItr = colors.iterator();
            Iterator<Color> toItr = startingColors.iterator();
            while (fromItr.hasNext()) {
                Color c = Color.interpolate(toItr.next(), fromItr.next(),
                        getAnimationRate());
                colorBuffer.put(c.getRed());
                colorBuffer.put(c.getGreen());
                colorBuffer.put(c.getBlue());
                colorBuffer.put(c.getAlpha());
            }
        } else {
            for (Color c : colors) {
                colorBuffer.put(c.getRed());
                colorBuffer.put(c.getGreen());
                colorBuffer.put(c.getBlue());
                colorBuffer.put(c.getAlpha());
            }
        }
        texCoordBuffer.position(0);
        for (Vector2 t : texCoords) {
            texCoordBuffer.put((float) t.x);
            texCoordBuffer.put((float) t.y);
        }
    }

    /**
     * 頂点や法線、頂点カラー、テクスチャー座標を変更した後に呼び、
     * 描画に使うバッファへ変更を反映させるメソッドです。
     */
    public void refreshBuffers() {
        privateRefreshBuffers();
    }

    @Override
    protected void renderInLocalCoords() {
        // Runs every frame, so changes to the texture's transformation after setTexture still
        // reach the coordinates.
        updateTextureCoords();
        if (isAnimating()) {
            // Needed so each frame's interpolated colours reach colorBuffer, because the rate
            // changes while the colors list does not.
            refreshBuffers();
        }

        GLES10.glEnableClientState(GLES10.GL_VERTEX_ARRAY);
        GLUtils.checkError("glEnableClientState");
        // The buffers are left at their end after filling, and GL reads from the current position,
        // so each one is rewound.
        GLES10.glVertexPointer(3, GLES10.GL_FLOAT, 0, vertexBuffer
                .position(0));
        GLUtils.checkError("glVertexPointer");
        GLES10.glEnableClientState(GLES10.GL_NORMAL_ARRAY);
        GLUtils.checkError("glEnableClientState");
        GLES10.glNormalPointer(GLES10.GL_FLOAT, 0, normalBuffer.position(0));
        GLUtils.checkError("glNormalPointer");
        GLES10.glEnableClientState(GLES10.GL_COLOR_ARRAY);
        GLUtils.checkError("glEnableClientState");
        // Colours are four unsigned bytes per vertex, matching how colorBuffer was filled.
        GLES10.glColorPointer(4, GLES10.GL_UNSIGNED_BYTE, 0, colorBuffer
                .position(0));
        GLUtils.checkError("glColorPointer");

        Texture texture = getTexture();
        if (texture != null) {
            // The texture's target is enabled only around this draw call and disabled again below.
            GLES10.glEnable(texture.getTarget());
            GLUtils.checkError("glEnable");
            texture.prepare();

            GLES10.glEnableClientState(GLES10.GL_TEXTURE_COORD_ARRAY);
            GLUtils.checkError("glEnableClientState");
            GLES10.glTexCoordPointer(2, GLES10.GL_FLOAT, 0, texCoordBuffer
                    .position(0));
            GLUtils.checkError("glTexCoordPointer");
        }

        // The whole grid is one strip of numberOfIndices elements, read from the start of the
        // index buffer.
        GLES10.glDrawElements(GLES10.GL_TRIANGLE_STRIP, numberOfIndices,
                GLES10.GL_UNSIGNED_SHORT, indices.position(0));
        GLUtils.checkError("glDrawArrays");

        // Every enabled state is switched off again, so elements drawn later start with these
        // arrays and the texture target disabled.
        if (texture != null) {
            GLES10.glDisableClientState(GLES10.GL_TEXTURE_COORD_ARRAY);
            GLUtils.checkError("glDisableClientState");
            GLES10.glDisable(texture.getTarget());
            GLUtils.checkError("glDisable");
        }

        GLES10.glDisableClientState(GLES10.GL_COLOR_ARRAY);
        GLUtils.checkError("glDisableClientState");
        GLES10.glDisableClientState(GLES10.GL_NORMAL_ARRAY);
        GLUtils.checkError("glDisableClientState");
        GLES10.glDisableClientState(GLES10.GL_VERTEX_ARRAY);
        GLUtils.checkError("glDisableClientState");
    }

    private int numberOfXSubdivisions;
    private int numberOfYSubdivisions;
    private int numberOfIndices;
    private ShortBuffer indices;
    private int numberOfVertices;
    private FloatBuffer vertexBuffer;
    private FloatBuffer normalBuffer;
    private ByteBuffer colorBuffer;
    private FloatBuffer texCoordBuffer;
    private List<Vector3> vertices;
    private List<Vector3> normals;
    /**
     * Null until the first willAnimate. After that it holds the colours the animation blends from.
     */
    private List<Color> startingColors;
    private List<Color> colors;
    private List<Vector2> texCoords;
    /**
     * The transformation already applied to texCoords, which updateTextureCoords undoes before
     * applying a new one.
     */
    private Matrix3x3 uvTransformation;
    private Texture texture;
    private List<Vector3> startingVertices;
    private List<Vector3> startingNormals;
    private List<Vector2> startingTexCoords;
}
