/*
 * Renders a spinning, flat-shaded triangle mesh using integer fixed-point math, where 1024 stands
 * for 1.0. A model is either the built-in cube or one that loadModel reads from resource streams:
 * vertices, faces and optional per-face colours. allocBuffers must then size the projection and
 * depth buffers, or paint draws nothing. Each rotate call multiplies fixed Z, Y and X step
 * rotations into the model matrix. paint transforms every vertex by that matrix, sorts faces by
 * summed depth, skips faces whose normal z is positive, shades the rest from a fixed light and
 * fills them. The matrices, palette and scratch vectors are static, so all instances share them.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class ModelViewCanvas extends GameView {
    /**
     * Corners of the built-in cube sit at plus or minus this value on each axis.
     */
    private static byte cornerNeg = -80;
    private static byte cornerPos =  80;

    /**
     * Each corner index encodes the sign on each axis: bit 0 selects +x, bit 1 +y and bit 2 +z, so
     * index 5 is (80, -80, 80).
     */
    private static byte[][] cubeVertices = new byte[][] {
        { cornerNeg, cornerNeg, cornerNeg }, { cornerPos, cornerNeg, cornerNeg },
        { cornerNeg, cornerPos, cornerNeg }, { cornerPos, cornerPos, cornerNeg },
        { cornerNeg, cornerNeg, cornerPos }, { cornerPos, cornerNeg, cornerPos },
        { cornerNeg, cornerPos, cornerPos }, { cornerPos, cornerPos, cornerPos }
    };

    /**
     * Twelve triangles, two per cube side, each a triple of indices into cubeVertices. paint's
     * culling depends on the winding order of each triple, and sortFaces reorders this static
     * table in place whenever the cube is shown.
     */
    private static int[][] cubeFaces = new int[][] {
        { 0, 2, 3 }, { 3, 1, 0 },
        { 4, 5, 7 }, { 7, 6, 4 },
        { 0, 1, 5 }, { 5, 4, 0 },
        { 1, 3, 7 }, { 7, 5, 1 },
        { 3, 2, 6 }, { 6, 7, 3 },
        { 2, 0, 4 }, { 4, 6, 2 }
    };

    private int viewWidth;
    private int viewHeight;
    /**
     * Holds the screen centre x and y plus a z offset; resetView fills it from the view size.
     */
    private int[] center;
    /**
     * Values are scaled by 1 << 10 = 1024, and (x * y + 512) >> 10 multiplies two such values with
     * rounding.
     */
    private static int fixedShift = 10;
    /**
     * Shift that turns transformed coordinates into pixels and also shrinks face normals before
     * they are normalised; raising it by one halves the drawn size.
     */
    public int depthShift;

    // Animation state
    private int spinX;
    /**
     * Per-call rotation steps. rotate reduces each one with % 64 and multiplies it by scale before
     * turning it into a sine-table index.
     */
    private int spinY;
    private int spinZ;
    private int frameCount;

    /**
     * A full turn takes 64 steps, scaled so that 1024 is 1.0. Entry i is the sine of step i and
     * entry (i + 16) % 64 is its cosine, which is how rotate reads both.
     */
    private static int[] sineTable;
    /**
     * Scratch space for one axis rotation, plus a copy of the model matrix so multiplyMatrix never
     * reads a matrix it is writing.
     */
    private static int[][] rotMatrix;
    private static int[][] tempMatrix;
    /**
     * Holds the sine-table index, then the sine and cosine, for one axis at a time.
     */
    private static int[] trigBuffer;
    /**
     * Sixty-four grey levels built by resetView; paint indexes it by light intensity.
     */
    private static int[] paletteColors;
    /**
     * Light direction along -z at fixed-point length 1024; a face whose normal points straight
     * along -z gets the brightest grey.
     */
    private int[] lightDir = { 0, 0, -1024 };
    /**
     * Accumulated orientation. rotate and paint read only its upper-left 3×3 part.
     */
    private static int[][] modelMatrix;
    /**
     * Scratch copies of one face's three transformed vertices, reused for every face and then
     * overwritten with screen coordinates.
     */
    private static int[] vertA;
    private static int[] vertB;
    private static int[] vertC;
    private static int[] faceNormal;

    // Current model data
    private int vertexCount;
    /**
     * These counts bound every loop in paint and must match the sizes of the arrays below.
     */
    private int faceCount;
    /**
     * Signed model-space x, y and z for each vertex, taken from cubeVertices or a .vert resource.
     */
    private byte[][] vertexData;
    /**
     * Three vertex indices per face; sortFaces permutes its contents on every paint.
     */
    private int[][] faceIndices;
    /**
     * Per-face 0xRRGGBB mask, or null when the model has no palette; sortFaces keeps it aligned
     * with faceIndices.
     */
    private int[] facePalette;
    /**
     * Transformed vertex positions, one row per vertex, rewritten on each paint; null until
     * allocBuffers runs.
     */
    private int[][] projected;
    /**
     * Per-face sort key; only element 2, the summed z, is written or read.
     */
    private int[][] depthKeys;
    /**
     * Multiplier applied to the spin steps before the angle lookup; 100 with a step of 1 gives
     * table index 1.
     */
    private int scale;

    static {
        sineTable = new int[] {
              0,  100,  200,  297,  392,  483,  569,  650,
            724,  792,  851,  903,  946,  980, 1004, 1019,
           1024, 1019, 1004,  980,  946,  903,  851,  792,
            724,  650,  569,  483,  392,  297,  200,  100,
              0, -100, -200, -297, -392, -483, -569, -650,
           -724, -792, -851, -903, -946, -980, -1004, -1019,
          -1024, -1019, -1004, -980, -946, -903, -851, -792,
           -724, -650, -569, -483, -392, -297, -200, -100
        };

        rotMatrix = new int[4][4];
        tempMatrix = new int[4][4];
        trigBuffer = new int[2];
        paletteColors = null;
        modelMatrix = new int[4][4];
        vertA = new int[] { 0, 0, 0 };
        vertB = new int[] { 0, 0, 0 };
        vertC = new int[] { 0, 0, 0 };
        faceNormal = new int[] { 0, 0, 0 };
    }

    /**
     * Copies only the 3×3 rotation part and leaves row and column 3 of dst as they were.
     */
    private static void copyMatrix(int[][] src, int[][] dst) {
        dst[0][0] = src[0][0];
        dst[0][1] = src[0][1];
        dst[0][2] = src[0][2];
        dst[1][0] = src[1][0];
        dst[1][1] = src[1][1];
        dst[1][2] = src[1][2];
        dst[2][0] = src[2][0];
        dst[2][1] = src[2][1];
        dst[2][2] = src[2][2];
    }

    /**
     * Computes dst = a·b over the 3×3 part in fixed point, rounding each of the three products
     * separately before summing them; for example 1024 * 1024 gives (1048576 + 512) >> 10 = 1024.
     * dst must not be a or b, because entries are written while others are still being read, which
     * is why rotate passes in a copy.
     */
    private static void multiplyMatrix(int[][] a, int[][] b, int[][] dst) {
        dst[0][0] = ((a[0][0] * b[0][0] + 512) >> fixedShift) +
                    ((a[0][1] * b[1][0] + 512) >> fixedShift) +
                    ((a[0][2] * b[2][0] + 512) >> fixedShift);
        dst[0][1] = ((a[0][0] * b[0][1] + 512) >> fixedShift) +
                    ((a[0][1] * b[1][1] + 512) >> fixedShift) +
                    ((a[0][2] * b[2][1] + 512) >> fixedShift);
        dst[0][2] = ((a[0][0] * b[0][2] + 512) >> fixedShift) +
                    ((a[0][1] * b[1][2] + 512) >> fixedShift) +
                    ((a[0][2] * b[2][2] + 512) >> fixedShift);
        dst[1][0] = ((a[1][0] * b[0][0] + 512) >> fixedShift) +
                    ((a[1][1] * b[1][0] + 512) >> fixedShift) +
                    ((a[1][2] * b[2][0] + 512) >> fixedShift);
        dst[1][1] = ((a[1][0] * b[0][1] + 512) >> fixedShift) +
                    ((a[1][1] * b[1][1] + 512) >> fixedShift) +
                    ((a[1][2] * b[2][1] + 512) >> fixedShift);
        dst[1][2] = ((a[1][0] * b[0][2] + 512) >> fixedShift) +
                    ((a[1][1] * b[1][2] + 512) >> fixedShift) +
                    ((a[1][2] * b[2][2] + 512) >> fixedShift);
        dst[2][0] = ((a[2][0] * b[0][0] + 512) >> fixedShift) +
                    ((a[2][1] * b[1][0] + 512) >> fixedShift) +
                    ((a[2][2] * b[2][0] + 512) >> fixedShift);
        dst[2][1] = ((a[2][0] * b[0][1] + 512) >> fixedShift) +
                    ((a[2][1] * b[1][1] + 512) >> fixedShift) +
                    ((a[2][2] * b[2][1] + 512) >> fixedShift);
        dst[2][2] = ((a[2][0] * b[0][2] + 512) >> fixedShift) +
                    ((a[2][1] * b[1][2] + 512) >> fixedShift) +
                    ((a[2][2] * b[2][2] + 512) >> fixedShift);
    }

    // Quicksort of faces by depth key, keeping face indices and palette in step
    private void sortFaces(int[][] keys, int low, int high) {
        // Empty and single-element ranges end the recursion; faceCount 0 gives high = -1, which
        // returns at once.
        if (high <= low) {
            return;
        }
        int i = low;
        int j = high;
        // pivot holds a reference to the row rather than its index, so its key stays fixed while
        // rows move around it.
        int[] pivot = keys[(low + high) >> 1];

        while (i <= j) {
            // Sorts in ascending order of summed z; the bound checks stop each scan at the ends of
            // the range.
            while (i < high && keys[i][2] < pivot[2]) {
                i++;
            }
            while (j > low && pivot[2] < keys[j][2]) {
                j--;
            }
            if (i <= j) {
                // keys rows are swapped by reference, but faceIndices rows are swapped element by
                // element, so the row arrays of faceIndices stay in place and only their contents
                // move.
                int[] tmp = keys[i];
                keys[i] = keys[j];
                keys[j] = tmp;
                int t = faceIndices[i][0];
                faceIndices[i][0] = faceIndices[j][0];
                faceIndices[j][0] = t;
                t = faceIndices[i][1];
                faceIndices[i][1] = faceIndices[j][1];
                faceIndices[j][1] = t;
                t = faceIndices[i][2];
                faceIndices[i][2] = faceIndices[j][2];
                faceIndices[j][2] = t;
                // Palette entries must follow their faces, because paint reads facePalette by
                // sorted position.
                if (facePalette != null) {
                    t = facePalette[i];
                    facePalette[i] = facePalette[j];
                    facePalette[j] = t;
                }
                i++;
                j--;
            }
        }
        if (low < j) {
            sortFaces(keys, low, j);
        }
        if (i < high) {
            sortFaces(keys, i, high);
        }
    }

    /**
     * Uses a 160×160 view with the cube but allocates no buffers, so paint returns at once until
     * loadModel is called.
     */
    public ModelViewCanvas() {
        this.viewWidth = 160;
        this.viewHeight = this.viewWidth;
        this.center = new int[] { 0, 0, 0 };
        this.depthShift = 9;
        // resetView overwrites these spin values.
        this.spinX = -1;
        this.spinY = -1;
        this.spinZ = 0;
        this.frameCount = 0;
        this.vertexCount = 8;
        this.faceCount = 12;
        this.vertexData = cubeVertices;
        this.faceIndices = cubeFaces;
        this.facePalette = null;
        this.projected = null;
        this.depthKeys = null;
        this.scale = 100;
        resetView();
    }

    /**
     * Reads three signed bytes per vertex, x then y then z, from the resource, which must hold at
     * least count * 3 bytes.
     */
    private byte[][] loadVertices(String filename, int count) {
        byte[] raw = new byte[count];
        try {
            raw = readResource(filename);
        } catch (IOException e) {
            // ignored
        }
        byte[][] verts = new byte[count][3];
        int idx = 0;
        int raw_offset = 0;
        while (raw_offset < count * 3) {
            for (int k = 0; k < 3; k++) {
                verts[idx][k] = raw[raw_offset++];
            }
            idx++;
        }
        return verts;
    }

    /**
     * Each stored byte is offset by 127, so byte -127 is vertex 0 and byte 100 is vertex 227;
     * three bytes make one face.
     */
    private int[][] loadFaces(String filename, int count) {
        byte[] raw = new byte[count];
        try {
            raw = readResource(filename);
        } catch (IOException e) {
            // ignored
        }
        int[][] faces = new int[count][3];
        int idx = 0;
        int raw_offset = 0;
        while (raw_offset < count * 3) {
            for (int k = 0; k < 3; k++) {
                faces[idx][k] = raw[raw_offset++] + 127;
            }
            idx++;
        }
        return faces;
    }

    /**
     * Reads three bytes per face, offsets each by 127 into 0..254 and packs them as 0xRRGGBB; for
     * example bytes 127, -127, 0 give 0xFE007F.
     */
    private int[] loadPalette(String filename, int count) {
        byte[] raw = new byte[count];
        try {
            raw = readResource(filename);
        } catch (IOException e) {
            // ignored
        }
        int[] colors = new int[count];
        int idx = 0;
        int raw_offset = 0;
        while (raw_offset < count * 3) {
            int r = raw[raw_offset] + 127;
            int g = raw[raw_offset + 1] + 127;
            int b = raw[raw_offset + 2] + 127;
            colors[idx] = (r << 16) | (g << 8) | b;
            raw_offset += 3;
            idx++;
        }
        return colors;
    }

    /**
     * Reads the whole resource one byte at a time until end of stream and returns the collected
     * bytes.
     */
    private byte[] readResource(String resourcePath) throws IOException {
        InputStream is = this.getClass().getResourceAsStream(resourcePath);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int b;
        while ((b = is.read()) != -1) {
            baos.write(b);
        }
        is.close();
        byte[] result = baos.toByteArray();
        baos.close();
        return result;
    }

    /**
     * Applies the same defaults as the no-argument constructor but with the given size, and it
     * allocates the cube's buffers so paint can draw immediately.
     */
    public ModelViewCanvas(int width, int height) {
        this.viewWidth = 160;
        this.viewHeight = this.viewWidth;
        this.center = new int[] { 0, 0, 0 };
        this.depthShift = 9;
        this.spinX = -1;
        this.spinY = -1;
        this.spinZ = 0;
        this.frameCount = 0;
        this.vertexCount = 8;
        this.faceCount = 12;
        this.vertexData = cubeVertices;
        this.faceIndices = cubeFaces;
        this.facePalette = null;
        this.projected = null;
        this.depthKeys = null;
        this.scale = 100;
        // The size must be set before resetView, because that method derives the screen centre
        // from viewWidth and viewHeight.
        viewHeight = height;
        viewWidth = width;
        resetView();
        lightDir[0] = 0;
        lightDir[1] = 0;
        lightDir[2] = -1024;
        allocBuffers();
    }

    /**
     * Derives the centre from the view size, rebuilds the grey palette, resets the shared model
     * matrix to identity and sets the spin steps.
     */
    private void resetView() {
        // With the default 160×160 view, the centre is (80, 80) and the z offset is 160.
        center[0] = viewWidth / 2;
        center[1] = viewHeight / 2;
        center[2] = viewHeight;
        paletteColors = new int[64];
        int c = 0;
        // c runs 3, 6, ..., 192, so entry 0 is 0x030303 and entry 63 is 0xC0C0C0.
        for (int i = 0; i < 64; i++) {
            c += 3;
            paletteColors[i] = c + (c << 8) + (c << 16);
        }
        // 1024 on the diagonal is the identity in fixed point.
        modelMatrix[0][0] = 1024;
        modelMatrix[1][1] = 1024;
        modelMatrix[2][2] = 1024;
        modelMatrix[0][1] = modelMatrix[1][0] = modelMatrix[2][0] = modelMatrix[2][1] = 0;
        modelMatrix[1][2] = modelMatrix[0][2] = modelMatrix[2][3] = modelMatrix[1][3] = modelMatrix[0][3] = 0;
        modelMatrix[3][0] = 1024;
        modelMatrix[3][1] = 1024;
        modelMatrix[3][2] = 1024;
        modelMatrix[3][3] = 1024;
        // The net result is no spin about x and one step per call about y and about z.
        spinX = spinY = spinZ = 0;
        spinY = 1;
        spinZ = 1;
    }

    /**
     * Replaces the mesh. Ids 2 to 8 read resources whose sizes must match the counts set here, and
     * any other id, including 1, gives the cube. Models with a null facePalette are drawn in grey
     * only.
     */
    public final void loadModel(int modelId) {
        switch (modelId) {
            case 1:
                vertexCount = 8;
                faceCount = 12;
                vertexData = cubeVertices;
                faceIndices = cubeFaces;
                facePalette = null;
                projected = null;
                depthKeys = null;
                break;
            case 2:
                vertexCount = 42;
                faceCount = 80;
                vertexData = loadVertices("/models/star/star.vert", vertexCount);
                faceIndices = loadFaces("/models/star/star.face", faceCount);
                facePalette = loadPalette("/models/star/star.pal", faceCount);
                projected = null;
                depthKeys = null;
                break;
            case 3:
                vertexCount = 156;
                faceCount = 308;
                vertexData = loadVertices("/models/logo/logo.vert", vertexCount);
                faceIndices = loadFaces("/models/logo/logo.face", faceCount);
                facePalette = null;
                projected = null;
                depthKeys = null;
                break;
            case 4:
                vertexCount = 180;
                faceCount = 360;
                vertexData = loadVertices("/models/torus_knot/torus_knot.vert", vertexCount);
                faceIndices = loadFaces("/models/torus_knot/torus_knot.face", faceCount);
                facePalette = loadPalette("/models/torus_knot/torus_knot.pal", faceCount);
                projected = null;
                depthKeys = null;
                break;
            case 5:
                vertexCount = 122;
                faceCount = 208;
                vertexData = loadVertices("/models/teapot/teapot.vert", vertexCount);
                faceIndices = loadFaces("/models/teapot/teapot.face", faceCount);
                facePalette = null;
                projected = null;
                depthKeys = null;
                break;
            case 6:
                vertexCount = 57;
                faceCount = 110;
                vertexData = loadVertices("/models/cup/cup.vert", vertexCount);
                faceIndices = loadFaces("/models/cup/cup.face", faceCount);
                facePalette = loadPalette("/models/cup/cup.pal", faceCount);
                projected = null;
                depthKeys = null;
                break;
            case 7:
                vertexCount = 91;
                faceCount = 182;
                vertexData = loadVertices("/models/torus/torus.vert", vertexCount);
                faceIndices = loadFaces("/models/torus/torus.face", faceCount);
                facePalette = loadPalette("/models/torus/torus.pal", faceCount);
                projected = null;
                depthKeys = null;
                break;
            case 8:
                vertexCount = 68;
                faceCount = 132;
                vertexData = loadVertices("/models/cheese/cheese.vert", vertexCount);
                faceIndices = loadFaces("/models/cheese/cheese.face", faceCount);
                facePalette = loadPalette("/models/cheese/cheese.pal", faceCount);
                projected = null;
                depthKeys = null;
                break;
            default:
                vertexCount = 8;
                faceCount = 12;
                vertexData = cubeVertices;
                faceIndices = cubeFaces;
                facePalette = null;
                projected = null;
                depthKeys = null;
        }
        // Sizes the buffers to the new counts; paint indexes them by vertex and by face.
        allocBuffers();
    }

    private void allocBuffers() {
        // The previous model's buffers were nulled just before this call, so the collection
        // request can free them before the new ones are created.
        System.gc();
        projected = new int[vertexCount][3];
        depthKeys = new int[faceCount][3];
    }

    /**
     * Post-multiplies the model matrix by a Z, then a Y, then an X step rotation, skipping any
     * axis whose step is zero, so calling it once per frame turns the model by the same amount
     * each time.
     */
    public final void rotate() {
        spinX = spinX % 64;
        spinY = spinY % 64;
        spinZ = spinZ % 64;
        // Worked case: a step of 1 with scale 100 gives 100, so the index below is ((100 << 6) +
        // 512) / 6434 = 6912 / 6434 = 1, giving sine 100 and cosine sineTable[17] = 1019.
        int spinX2 = spinX * scale;
        int spinY2 = spinY * scale;
        int spinZ2 = spinZ * scale;
        int[][] m = modelMatrix;
        if (spinZ2 != 0) {
            // % binds tighter than <<, so the value is reduced modulo 6434 before the shift;
            // adding 16 moves a quarter turn along the table to reach the cosine.
            trigBuffer[0] = ((spinZ2 % 6434 << 6) + 512) / 6434;
            trigBuffer[1] = trigBuffer[0] + 16;
            trigBuffer[0] = sineTable[trigBuffer[0] % 64];
            trigBuffer[1] = sineTable[trigBuffer[1] % 64];
            // Rotation about z: rows (cos, -sin, 0), (sin, cos, 0), (0, 0, 1024).
            rotMatrix[0][0] = trigBuffer[1];
            rotMatrix[0][1] = -trigBuffer[0];
            rotMatrix[0][2] = 0;
            rotMatrix[1][0] = trigBuffer[0];
            rotMatrix[1][1] = trigBuffer[1];
            rotMatrix[1][2] = 0;
            rotMatrix[2][0] = 0;
            rotMatrix[2][1] = 0;
            rotMatrix[2][2] = 1024;
            // The copy comes first because multiplyMatrix writes m while still reading its left
            // operand.
            copyMatrix(m, tempMatrix);
            multiplyMatrix(tempMatrix, rotMatrix, m);
        }
        if (spinY2 != 0) {
            trigBuffer[0] = ((spinY2 % 6434 << 6) + 512) / 6434;
            trigBuffer[1] = trigBuffer[0] + 16;
            trigBuffer[0] = sineTable[trigBuffer[0] % 64];
            trigBuffer[1] = sineTable[trigBuffer[1] % 64];
            // Rotation about y: rows (cos, 0, -sin), (0, 1024, 0), (sin, 0, cos).
            rotMatrix[0][0] = trigBuffer[1];
            rotMatrix[0][1] = 0;
            rotMatrix[0][2] = -trigBuffer[0];
            rotMatrix[1][0] = 0;
            rotMatrix[1][1] = 1024;
            rotMatrix[1][2] = 0;
            rotMatrix[2][0] = trigBuffer[0];
            rotMatrix[2][1] = 0;
            rotMatrix[2][2] = trigBuffer[1];
            copyMatrix(m, tempMatrix);
            multiplyMatrix(tempMatrix, rotMatrix, m);
        }
        if (spinX2 != 0) {
            trigBuffer[0] = ((spinX2 % 6434 << 6) + 512) / 6434;
            trigBuffer[1] = trigBuffer[0] + 16;
            trigBuffer[0] = sineTable[trigBuffer[0] % 64];
            trigBuffer[1] = sineTable[trigBuffer[1] % 64];
            // Rotation about x leaves the x row and column as identity.
            rotMatrix[0][0] = 1024;
            rotMatrix[0][1] = 0;
            rotMatrix[0][2] = 0;
            rotMatrix[1][0] = 0;
            rotMatrix[1][1] = trigBuffer[1];
            rotMatrix[1][2] = -trigBuffer[0];
            rotMatrix[2][0] = 0;
            rotMatrix[2][1] = trigBuffer[0];
            rotMatrix[2][2] = trigBuffer[1];
            copyMatrix(m, tempMatrix);
            multiplyMatrix(tempMatrix, rotMatrix, m);
        }
        frameCount++;
    }

    /**
     * Transforms every vertex and sums each face's z as its depth key. It then sorts faces by that
     * key in ascending order, so later faces paint over earlier ones, and shades and fills each
     * face whose normal z is at most zero.
     */
    public final void paint(Graphics g) {
        // The buffers stay null after the no-argument constructor until loadModel allocates them.
        if (projected == null || depthKeys == null) {
            return;
        }
        g.setColor(0xE0);

        for (int vi = 0; vi < vertexCount; vi++) {
            int[][] m = modelMatrix;
            byte[] v = vertexData[vi];
            int[] proj = projected[vi];
            // Each term is (v * m + 512) >> 2, so a vertex value comes out scaled by m / 4. A cube
            // corner of 80 under the identity gives 20608 from the main term plus 128 from each
            // zero term, 20864 in all.
            proj[0] = ((v[0] * m[0][0] + 512) >> 2) +
                      ((v[1] * m[0][1] + 512) >> 2) +
                      ((v[2] * m[0][2] + 512) >> 2);
            proj[1] = ((v[0] * m[1][0] + 512) >> 2) +
                      ((v[1] * m[1][1] + 512) >> 2) +
                      ((v[2] * m[1][2] + 512) >> 2);
            proj[2] = ((v[0] * m[2][0] + 512) >> 2) +
                      ((v[1] * m[2][1] + 512) >> 2) +
                      ((v[2] * m[2][2] + 512) >> 2);
        }

        for (int fi = 0; fi < faceCount; fi++) {
            vertA[0] = projected[faceIndices[fi][0]][0];
            vertA[1] = projected[faceIndices[fi][0]][1];
            vertA[2] = projected[faceIndices[fi][0]][2];
            vertB[0] = projected[faceIndices[fi][1]][0];
            vertB[1] = projected[faceIndices[fi][1]][1];
            vertB[2] = projected[faceIndices[fi][1]][2];
            vertC[0] = projected[faceIndices[fi][2]][0];
            vertC[1] = projected[faceIndices[fi][2]][1];
            vertC[2] = projected[faceIndices[fi][2]][2];
            // Only the sum is kept; the next loop reloads the vertices after sorting.
            depthKeys[fi][2] = vertA[2] + vertB[2] + vertC[2];
        }

        // Sorting reorders faceIndices and facePalette, so the loop below visits faces in depth
        // order by plain index.
        sortFaces(depthKeys, 0, faceCount - 1);

        for (int fi = 0; fi < faceCount; fi++) {
            vertA[0] = projected[faceIndices[fi][0]][0];
            vertA[1] = projected[faceIndices[fi][0]][1];
            vertA[2] = projected[faceIndices[fi][0]][2];
            vertB[0] = projected[faceIndices[fi][1]][0];
            vertB[1] = projected[faceIndices[fi][1]][1];
            vertB[2] = projected[faceIndices[fi][1]][2];
            vertC[0] = projected[faceIndices[fi][2]][0];
            vertC[1] = projected[faceIndices[fi][2]][1];
            vertC[2] = projected[faceIndices[fi][2]][2];

            // Cross product of edges for normal
            int[] e1 = new int[3];
            int[] e2 = new int[3];
            e1[0] = vertC[0] - vertA[0];
            e1[1] = vertC[1] - vertA[1];
            e1[2] = vertC[2] - vertA[2];
            e2[0] = vertB[0] - vertA[0];
            e2[1] = vertB[1] - vertA[1];
            e2[2] = vertB[2] - vertA[2];
            faceNormal[0] = ((e1[1] * e2[2] + 512) >> fixedShift) - ((e1[2] * e2[1] + 512) >> fixedShift);
            faceNormal[1] = ((e1[2] * e2[0] + 512) >> fixedShift) - ((e1[0] * e2[2] + 512) >> fixedShift);
            faceNormal[2] = ((e1[0] * e2[1] + 512) >> fixedShift) - ((e1[1] * e2[0] + 512) >> fixedShift);
            // Faces with a positive normal z are skipped, so each triangle's winding decides
            // whether it is drawn.
            if (faceNormal[2] <= 0) {
                // Shrinks the normal by 2^(depthShift - 2), which is 128 for the default of 9, so
                // the squares below stay within int. Edges of about 40000 give components near 1.6
                // million, which drop to about 12000.
                faceNormal[0] = (faceNormal[0] + 512) >> depthShift;
                faceNormal[1] = (faceNormal[1] + 512) >> depthShift;
                faceNormal[2] = (faceNormal[2] + 512) >> depthShift;
                faceNormal[0] <<= 2;
                faceNormal[1] <<= 2;
                faceNormal[2] <<= 2;

                int[] n = faceNormal;

                // fast_sqrt
                int magnitude = ((n[0] * n[0] + 512) >> fixedShift) +
                                ((n[1] * n[1] + 512) >> fixedShift) +
                                ((n[2] * n[2] + 512) >> fixedShift);
                int epsilon = 1;
                int sqrt;
                // A zero-length normal short-circuits to 0, and invLen is then also 0, so no
                // division by zero happens.
                if (magnitude == 0) {
                    sqrt = 0;
                } else {
                    // Newton's method for the fixed-point square root of magnitude * 1024,
                    // stopping once quotient and estimate differ by at most epsilon. For example,
                    // 4096 (4.0) goes 1024, 2560, 2099, 2048 and ends at 2048 (2.0).
                    sqrt = magnitude >= 1024 ? 1024 : 1;
                    int quotient;
                    int delta;
                    do {
                        quotient = (magnitude << 10) / sqrt;
                        // + binds tighter than >>, so this line averages the estimate and the
                        // quotient.
                        sqrt = sqrt + quotient >> 1;
                        delta = quotient - sqrt;
                        if (delta <= 0) {
                            delta = -delta;
                        }
                    } while (delta > epsilon);
                }
                // 1024 * 1024 / sqrt is 1/length in fixed point; for sqrt 2048 it is 512, which
                // halves each component.
                int invLen = sqrt != 0 ? 1048576 / sqrt : sqrt;
                // n is faceNormal itself, so this normalises the normal in place before the dot
                // product reads it.
                n[0] = n[0] * invLen + 512 >> fixedShift;
                n[1] = n[1] * invLen + 512 >> fixedShift;
                n[2] = n[2] * invLen + 512 >> fixedShift;

                // With the light along -z, the dot is about -n[2], which is at least 0 for faces
                // that reach this point.
                int dot = ((lightDir[0] * faceNormal[0] + 512) >> fixedShift) +
                          ((lightDir[1] * faceNormal[1] + 512) >> fixedShift) +
                          ((lightDir[2] * faceNormal[2] + 512) >> fixedShift);
                // Maps 0..1024 to 0..64 by dividing by 16. A face square to the light gives 1024,
                // hence 64, which is clamped to 63, the brightest grey.
                int colorIdx = (dot << 6) / 1024;
                if (colorIdx >= 64) {
                    colorIdx = 63;
                }
                if (colorIdx < 0) {
                    colorIdx = 0;
                }

                // Turns model coordinates into pixels: shift down, add the centre, and flip y
                // because screen y grows downward. At the identity orientation, the cube value
                // 20864 gives (20864 + 512) >> 9 = 41, plus 80, so 121 on a 160-wide view.
                vertA[0] = (vertA[0] + 512) >> depthShift;
                vertA[1] = (vertA[1] + 512) >> depthShift;
                vertA[2] = (vertA[2] + 512) >> depthShift;
                vertA[0] += center[0];
                vertA[1] = -vertA[1] + center[1];
                vertA[2] += center[2];
                vertB[0] = (vertB[0] + 512) >> depthShift;
                vertB[1] = (vertB[1] + 512) >> depthShift;
                vertB[2] = (vertB[2] + 512) >> depthShift;
                vertB[0] += center[0];
                vertB[1] = -vertB[1] + center[1];
                vertB[2] += center[2];
                vertC[0] = (vertC[0] + 512) >> depthShift;
                vertC[1] = (vertC[1] + 512) >> depthShift;
                vertC[2] = (vertC[2] + 512) >> depthShift;
                vertC[0] += center[0];
                vertC[1] = -vertC[1] + center[1];
                vertC[2] += center[2];
                // A face colour masks the grey with AND, so grey 0xC0C0C0 with face colour
                // 0xFE007F gives 0xC00040.
                int color = paletteColors[colorIdx];
                if (facePalette != null) {
                    color &= facePalette[fi];
                }
                g.setColor(color);
                g.fillTriangle(vertA[0], vertA[1], vertB[0], vertB[1], vertC[0], vertC[1]);
            }
        }
    }
}
